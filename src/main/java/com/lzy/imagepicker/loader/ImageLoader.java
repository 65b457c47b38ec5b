package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Loads local pictures for the picker screens; the app sets one through
 * ImagePicker.setImageLoader.
 */
public interface ImageLoader {

    /**
     * A grid thumbnail, cropped to fill width x height px.
     */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    /**
     * A whole picture, fitted into width x height px.
     */
    void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height);

    /**
     * Frees the loader's memory cache; called when the picker closes.
     */
    void clearMemoryCache();
}
