package com.zendeza.editor.eventbus;

import android.graphics.Bitmap;

/**
 * A frame read back from the GL preview; subscribers may replace the bitmap with a composed one.
 */
public class OpenGLImageEvent {
    private Bitmap bitmap;

    public OpenGLImageEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
