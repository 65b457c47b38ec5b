/*
 * Adds a circle option to CropImageView2. setFocusStyle picks the shape, addFocusShape gives the
 * base class's dimming and outline that shape, and getCropBitmap cuts the base class's rectangular
 * crop to a circle when needed. The style starts as RECTANGLE.
 */
package com.lzy.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * The crop view of the picture picker; its crop box is a rectangle or a circle.
 */
public class CropImageView extends CropImageView2 {

    public enum Style {
        RECTANGLE, CIRCLE
    }

    private Style mStyle = Style.RECTANGLE;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * invalidate makes onDraw redraw the mask and outline in the new shape.
     */
    public void setFocusStyle(Style style) {
        mStyle = style;
        invalidate();
    }

    /**
     * The circle fits the smaller side of the box.
     */
    @Override
    protected void addFocusShape(Path path, RectF focusRect) {
        if (mStyle == Style.CIRCLE) {
            path.addCircle(focusRect.centerX(), focusRect.centerY(),
                    Math.min(focusRect.width(), focusRect.height()) / 2, Path.Direction.CW);
        } else {
            super.addFocusShape(path, focusRect);
        }
    }

    /**
     * With the circle style and isSaveRectangle false, the corners outside the circle are
     * transparent.
     */
    @Override
    public Bitmap getCropBitmap(int expectWidth, int exceptHeight, boolean isSaveRectangle) {
        // The base class yields the full expectWidth x exceptHeight rectangle, which is returned
        // unchanged for the rectangle style or when the rectangle is to be kept.
        Bitmap bitmap = super.getCropBitmap(expectWidth, exceptHeight, isSaveRectangle);
        if (mStyle == Style.RECTANGLE || isSaveRectangle) {
            return bitmap;
        }
        // ARGB_8888 keeps an alpha channel, so the corners can stay transparent.
        Bitmap circle = Bitmap.createBitmap(expectWidth, exceptHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle's diameter is the smaller side: at 800 x 600 px it is centred at (400, 300)
        // with a radius of 300.
        canvas.drawCircle(expectWidth / 2f, exceptHeight / 2f, Math.min(expectWidth, exceptHeight) / 2f, paint);
        // SRC_IN keeps the crop's pixels only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return circle;
    }
}
