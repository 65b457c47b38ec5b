/*
 * Draws progress as a partial rectangle outline. The setters store the frame size or the value and
 * request a redraw. onDraw rebuilds the border path centered in the view, measures its length, and
 * draws only the leading fraction of it.
 */
package com.zendeza.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Progress drawn along the border of a mWidth x mHeigh rectangle laid over the export preview:
 * the line starts at the middle of the top edge and runs clockwise; 100 closes the frame.
 */
public class SquareBarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path border = new Path();
    private final Path done = new Path();
    private final PathMeasure measure = new PathMeasure();
    private int mWidth;
    private int mHeigh;
    private float progressNum;

    public SquareBarView(Context context) {
        this(context, null);
    }

    public SquareBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        paint.setColor(Color.WHITE);
    }

    public void setmWidth(int mWidth) {
        this.mWidth = mWidth;
        invalidate();
    }

    public void setmHeigh(int mHeigh) {
        this.mHeigh = mHeigh;
        invalidate();
    }

    /**
     * 0 to 100.
     */
    public void setProgressNum(float progress) {
        progressNum = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until both sizes are set and the progress is above zero.
        if (mWidth <= 0 || mHeigh <= 0 || progressNum <= 0) return;
        float half = paint.getStrokeWidth() / 2;
        // Edges are inset by half the stroke, so the drawn line stays inside the mWidth x mHeigh
        // frame centered in the view.
        float left = (getWidth() - mWidth) / 2f + half;
        float top = (getHeight() - mHeigh) / 2f + half;
        float right = left + mWidth - 2 * half;
        float bottom = top + mHeigh - 2 * half;
        border.reset();
        border.moveTo((left + right) / 2, top);
        border.lineTo(right, top);
        border.lineTo(right, bottom);
        border.lineTo(left, bottom);
        border.lineTo(left, top);
        // close adds the last stretch, from the top-left corner back to the start at the middle of
        // the top edge.
        border.close();
        measure.setPath(border, true);
        done.reset();
        // Example: a 400 x 300 frame with a 4 px stroke gives a 396 x 296 path of length 1384. At
        // 25 the segment is 346 long: 198 to the top-right corner, then 148 down the right side.
        measure.getSegment(0, measure.getLength() * progressNum / 100, done, true);
        canvas.drawPath(done, paint);
    }
}
