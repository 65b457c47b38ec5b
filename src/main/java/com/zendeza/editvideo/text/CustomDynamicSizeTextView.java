package com.zendeza.editvideo.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose text size follows its box: once the view is given a fixed width and height
 * (exact layout params, e.g. when a sticker frame scales it), the text size is chosen as the
 * largest that lets the whole text, wrapped to the width, fit the height. With wrap_content the
 * view behaves like a plain TextView.
 */
public class CustomDynamicSizeTextView extends AppCompatTextView {

    /** Smallest text size the fitting goes down to, in sp. */
    private static final float MIN_TEXT_SIZE_SP = 6f;
    /** Steps of the binary search; 12 halvings of the box height are below a pixel. */
    private static final int FIT_STEPS = 12;

    private boolean mFitting = false;

    public CustomDynamicSizeTextView(Context context) {
        super(context);
    }

    public CustomDynamicSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDynamicSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True when the box is fixed: both layout params are exact sizes.
     */
    protected boolean shouldFit() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp != null && lp.width > 0 && lp.height > 0;
    }

    /**
     * Sets the text size to the largest one whose wrapped text fits the current box.
     */
    public void fitTextSize() {
        if (mFitting || !shouldFit()) {
            return;
        }
        int availW = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availH = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (availW <= 0 || availH <= 0 || text == null || text.length() == 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float lo = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float hi = Math.max(lo, availH);
        for (int i = 0; i < FIT_STEPS; i++) {
            float mid = (lo + hi) / 2f;
            if (fits(text, paint, mid, availW, availH)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        if (Math.abs(getTextSize() - lo) >= 0.5f) {
            mFitting = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
            mFitting = false;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean fits(CharSequence text, TextPaint paint, float size, int availW, int availH) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, availW, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (layout.getHeight() > availH) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > availW) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitTextSize();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        fitTextSize();
    }
}
