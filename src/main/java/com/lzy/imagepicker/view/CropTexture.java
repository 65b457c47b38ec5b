package com.lzy.imagepicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view under a crop box: it never measures smaller than the box, so the video always
 * covers it.
 */
public class CropTexture extends VideoView {

    private int mFocusWidth;
    private int mFocusHeight;

    public CropTexture(Context context) {
        super(context);
    }

    public CropTexture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Crop box width in px.
     */
    public void setFocusWidth(int width) {
        mFocusWidth = width;
        requestLayout();
    }

    public void setFocusHeight(int height) {
        mFocusHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(Math.max(getMeasuredWidth(), mFocusWidth), Math.max(getMeasuredHeight(), mFocusHeight));
    }
}
