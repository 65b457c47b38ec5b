package com.zendeza.editvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The sticker frame of drag_view. The content (text or image) and the two handles share its
 * parent, a wrap_content frame: moving moves that whole frame, so the handles stay on the
 * content's corners; scaling gives the content a fixed box (the frame wraps it, centred, so it
 * grows about its centre); turning turns the content itself.
 */
public class PasteWithTextView extends AbstractPasteView {

    /** Smallest box side a scale can leave, in pixels. */
    private static final float MIN_SIZE = 1f;

    private float mBoxWidth;
    private float mBoxHeight;

    public PasteWithTextView(Context context) {
        super(context);
    }

    public PasteWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasteWithTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContentWidth(int contentWidth) {
        super.setContentWidth(contentWidth);
        mBoxWidth = contentWidth;
    }

    @Override
    public void setContentHeight(int contentHeight) {
        super.setContentHeight(contentHeight);
        mBoxHeight = contentHeight;
    }

    @Override
    public void moveContent(float dx, float dy) {
        View content = getContentView();
        if (content == null) {
            return;
        }
        ViewParent parent = content.getParent();
        View target = parent instanceof View ? (View) parent : content;
        target.setTranslationX(target.getTranslationX() + dx);
        target.setTranslationY(target.getTranslationY() + dy);
    }

    @Override
    public void scaleContent(float sx, float sy) {
        View content = getContentView();
        if (content == null) {
            return;
        }
        // The box starts from the last size given (or the content's own size) and keeps its
        // fractions, so many small steps do not drift through rounding.
        if (mBoxWidth <= 0 || Math.round(mBoxWidth) != getContentWidth()) {
            mBoxWidth = getContentWidth() > 0 ? getContentWidth() : content.getWidth();
        }
        if (mBoxHeight <= 0 || Math.round(mBoxHeight) != getContentHeight()) {
            mBoxHeight = getContentHeight() > 0 ? getContentHeight() : content.getHeight();
        }
        mBoxWidth = Math.max(MIN_SIZE, mBoxWidth * sx);
        mBoxHeight = Math.max(MIN_SIZE, mBoxHeight * sy);
        super.setContentWidth(Math.round(mBoxWidth));
        super.setContentHeight(Math.round(mBoxHeight));
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        if (lp != null) {
            lp.width = getContentWidth();
            lp.height = getContentHeight();
            content.setLayoutParams(lp);
        }
        invalidate();
    }

    @Override
    public void rotateContent(float radians) {
        View content = getContentView();
        if (content == null) {
            return;
        }
        content.setRotation(content.getRotation() + (float) Math.toDegrees(radians));
        invalidate();
    }
}
