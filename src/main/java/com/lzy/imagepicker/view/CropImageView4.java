package com.lzy.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Crop box over a picture of its own size that stands in for another picture, e.g. a video
 * frame: getCropBitmap(source, ...) cuts source as if it were shown in place of that picture.
 */
public class CropImageView4 extends CropImageView2 {

    public CropImageView4(Context context) {
        super(context);
    }

    public CropImageView4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * source is stretched over the shown picture; isSaveRectangle has no effect, the box is
     * rectangular.
     */
    public Bitmap getCropBitmap(Bitmap source, int expectWidth, int exceptHeight, boolean isSaveRectangle) {
        return cropBitmap(source, expectWidth, exceptHeight);
    }
}
