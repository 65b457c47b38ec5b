package com.zendeza.editvideo.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * The text of a sticker: a fill colour (setCurrentColor) with an optional outline
 * (setTextStrokeColor; transparent means none). While the text has not been scaled by the user it
 * wraps its content; once editCompleted is set (the frame's handle has been used) and the frame has
 * given it a fixed box, the text size is fitted to that box.
 */
public class AutoResizingTextView extends CustomDynamicSizeTextView {

    private int mCurrentColor = Color.WHITE;
    private int mTextStrokeColor = Color.TRANSPARENT;
    private boolean mEditCompleted = false;
    /** Set while onDraw swaps colours, so the swaps do not schedule another frame. */
    private boolean mDrawingStroke = false;

    public AutoResizingTextView(Context context) {
        super(context);
    }

    public AutoResizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCurrentColor(int color) {
        mCurrentColor = color;
        setTextColor(color);
    }

    public int getCurrentColor() {
        return mCurrentColor;
    }

    public void setTextStrokeColor(int color) {
        mTextStrokeColor = color;
        invalidate();
    }

    public int getTextStrokeColor() {
        return mTextStrokeColor;
    }

    public boolean getEditCompleted() {
        return mEditCompleted;
    }

    public void setEditCompleted(boolean editCompleted) {
        mEditCompleted = editCompleted;
        if (editCompleted) {
            fitTextSize();
        }
    }

    @Override
    protected boolean shouldFit() {
        return mEditCompleted && super.shouldFit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Color.alpha(mTextStrokeColor) == 0) {
            super.onDraw(canvas);
            return;
        }
        // The outline is the text drawn once more with a stroke, under the fill.
        TextPaint paint = getPaint();
        int fill = getCurrentTextColor();
        mDrawingStroke = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(1f, getTextSize() / 10f));
        setTextColor(mTextStrokeColor);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(fill);
        mDrawingStroke = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!mDrawingStroke) {
            super.invalidate();
        }
    }
}
