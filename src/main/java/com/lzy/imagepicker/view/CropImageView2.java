package com.lzy.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Picture with a crop box in its middle. The picture starts just covering the box and can be
 * dragged and pinch-zoomed under it; everything outside the box is dimmed. getCropBitmap returns
 * what is inside the box.
 */
public class CropImageView2 extends AppCompatImageView {

    private static final int MASK_COLOR = 0xAF000000;
    private int mFocusWidth;
    private int mFocusHeight;
    private final RectF mFocusRect = new RectF();
    private final Matrix mMatrix = new Matrix();
    private final Path mFocusPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public CropImageView2(Context context) {
        this(context, null);
    }

    public CropImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFocusWidth = (int) (250 * getResources().getDisplayMetrics().density);
        mFocusHeight = mFocusWidth;
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(mMatrix);
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    /**
     * Crop box width in px; the picture is placed again.
     */
    public void setFocusWidth(int width) {
        mFocusWidth = width;
        resetImage();
    }

    public void setFocusHeight(int height) {
        mFocusHeight = height;
        resetImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetImage();
    }

    /**
     * Centres the crop box and scales the picture so that it just covers the box.
     */
    private void resetImage() {
        float left = (getWidth() - mFocusWidth) / 2f;
        float top = (getHeight() - mFocusHeight) / 2f;
        mFocusRect.set(left, top, left + mFocusWidth, top + mFocusHeight);
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0) {
            invalidate();
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        float scale = Math.max(mFocusWidth / (float) width, mFocusHeight / (float) height);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(mFocusRect.centerX() - width * scale / 2, mFocusRect.centerY() - height * scale / 2);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Adds the outline of the crop box to path.
     */
    protected void addFocusShape(Path path, RectF focusRect) {
        path.addRect(focusRect, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mFocusPath.reset();
        addFocusShape(mFocusPath, mFocusRect);
        mFocusPath.setFillType(Path.FillType.INVERSE_WINDING);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        canvas.drawPath(mFocusPath, mPaint);
        mFocusPath.setFillType(Path.FillType.WINDING);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        canvas.drawPath(mFocusPath, mPaint);
    }

    /**
     * What is inside the crop box, scaled to expectWidth x exceptHeight px. isSaveRectangle only
     * matters for the circle style of CropImageView. The picture has to be a bitmap.
     */
    public Bitmap getCropBitmap(int expectWidth, int exceptHeight, boolean isSaveRectangle) {
        return cropBitmap(((BitmapDrawable) getDrawable()).getBitmap(), expectWidth, exceptHeight);
    }

    /**
     * Draws the part of source that lies inside the crop box into a new width x height bitmap,
     * with source stretched over the shown picture. Parts of the box outside the picture stay
     * transparent.
     */
    protected Bitmap cropBitmap(Bitmap source, int width, int height) {
        Drawable drawable = getDrawable();
        Matrix matrix = new Matrix();
        matrix.setScale(drawable.getIntrinsicWidth() / (float) source.getWidth(),
                drawable.getIntrinsicHeight() / (float) source.getHeight());
        matrix.postConcat(mMatrix);
        matrix.postTranslate(-mFocusRect.left, -mFocusRect.top);
        matrix.postScale(width / mFocusRect.width(), height / mFocusRect.height());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
