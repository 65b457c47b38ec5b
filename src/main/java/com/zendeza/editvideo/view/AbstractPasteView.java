package com.zendeza.editvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Base of a sticker frame. It sits beside its content view in the same parent and fills that
 * parent; it keeps the content's box size (contentWidth/contentHeight), moves, scales and rotates
 * the content, and while selected draws a border around the content, turned with it.
 */
public abstract class AbstractPasteView extends View {

    private View mContentView;
    private int mContentWidth;
    private int mContentHeight;
    private boolean mEditCompleted = false;

    protected final MatrixUtil mMatrixUtil = new MatrixUtil();
    private final Matrix mBorderMatrix = new Matrix();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbstractPasteView(Context context) {
        this(context, null);
    }

    public AbstractPasteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractPasteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                getResources().getDisplayMetrics()));
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
        invalidate();
    }

    public View getContentView() {
        return mContentView;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public void setContentWidth(int contentWidth) {
        mContentWidth = contentWidth;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public void setContentHeight(int contentHeight) {
        mContentHeight = contentHeight;
    }

    /**
     * True once the user has scaled or turned the content; from then on the box size is the
     * user's, not the content's own measured size.
     */
    public boolean getEditCompleted() {
        return mEditCompleted;
    }

    public void setEditCompleted(boolean editCompleted) {
        mEditCompleted = editCompleted;
    }

    /** Moves the content by dx, dy pixels. */
    public abstract void moveContent(float dx, float dy);

    /** Scales the content's box by sx, sy relative to its current size. */
    public abstract void scaleContent(float sx, float sy);

    /** Turns the content by the given angle in radians. */
    public abstract void rotateContent(float radians);

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Until the user sets a box, the box follows the content's own size.
        if (!mEditCompleted && mContentView != null && mContentView.getWidth() > 0) {
            mContentWidth = mContentView.getWidth();
            mContentHeight = mContentView.getHeight();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View content = mContentView;
        if (!isSelected() || content == null || content.getVisibility() != VISIBLE) {
            return;
        }
        float halfW = content.getWidth() / 2f;
        float halfH = content.getHeight() / 2f;
        mMatrixUtil.translateX = content.getLeft() + halfW;
        mMatrixUtil.translateY = content.getTop() + halfH;
        mMatrixUtil.scaleX = 1f;
        mMatrixUtil.scaleY = 1f;
        mMatrixUtil.rotation = content.getRotation();
        mMatrixUtil.composeTSR(mBorderMatrix);
        canvas.save();
        canvas.concat(mBorderMatrix);
        canvas.drawRect(-halfW, -halfH, halfW, halfH, mBorderPaint);
        canvas.restore();
    }

    /**
     * Splits a matrix made of scale, rotation and translation (no skew) into those parts, and
     * builds such a matrix from them. Rotation is in degrees.
     */
    public static class MatrixUtil {
        public float translateX;
        public float translateY;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public float rotation;
        private final float[] mValues = new float[9];

        public void decomposeTSR(Matrix matrix) {
            matrix.getValues(mValues);
            float a = mValues[Matrix.MSCALE_X];
            float b = mValues[Matrix.MSKEW_X];
            float c = mValues[Matrix.MSKEW_Y];
            float d = mValues[Matrix.MSCALE_Y];
            translateX = mValues[Matrix.MTRANS_X];
            translateY = mValues[Matrix.MTRANS_Y];
            scaleX = (float) Math.hypot(a, c);
            scaleY = (float) Math.hypot(b, d);
            rotation = (float) Math.toDegrees(Math.atan2(c, a));
        }

        public void composeTSR(Matrix out) {
            out.reset();
            out.postScale(scaleX, scaleY);
            out.postRotate(rotation);
            out.postTranslate(translateX, translateY);
        }
    }
}
