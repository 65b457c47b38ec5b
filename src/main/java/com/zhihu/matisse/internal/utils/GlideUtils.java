package com.zhihu.matisse.internal.utils;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Image loading of the picker screens.
 */
public class GlideUtils {

    /**
     * Loads an image or the first frame of a video, fitted the way the view's scaleType says.
     */
    public static void loadPicNormal(ImageView imageView, Uri uri) {
        Glide.with(imageView).load(uri).into(imageView);
    }
}
