/*
 * Shows images in views through Glide and hands decoded bitmaps to ValueCallbacks. Glide.with ties
 * each request to the given Context's lifecycle. Blurred backdrops use BlurTransformation, which
 * downsamples the image and box-blurs its pixels in plain Java. Its constant ID is the disk cache
 * key and, together with equals and hashCode, lets Glide reuse a cached blurred result instead of
 * computing it again.
 */
package com.zendeza.editor.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.webkit.ValueCallback;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.security.MessageDigest;

/**
 * Glide entry points for every image the app shows. The ValueCallback variants deliver the decoded
 * bitmap on the main thread.
 */
public class ImgLoader {

    public static void display(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /** Round avatar. */
    public static void displayAvatar(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).circleCrop().into(imageView);
    }

    /** Blurred backdrop behind a header. */
    public static void displayBlur(Context context, String url, ImageView imageView) {
        // CenterCrop runs first, so the blur works on the already cropped image.
        Glide.with(context).load(url).transform(new CenterCrop(), new BlurTransformation()).into(imageView);
    }

    /** Template thumbnail filling its cell. */
    public static void displayTemp(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().into(imageView);
    }

    /** Cover with a listener, so the caller can hide its progress view when the load ends. */
    @SuppressWarnings("unchecked")
    public static void displayMusic(Context context, String url, ImageView imageView, RequestListener listener) {
        Glide.with(context).load(url).listener((RequestListener<Drawable>) listener).into(imageView);
    }

    public static void displayBitmap(Context context, String url, ValueCallback<Bitmap> callback) {
        // asBitmap makes Glide decode to a Bitmap rather than a Drawable, which is what
        // CallbackTarget is typed for.
        Glide.with(context).asBitmap().load(url).into(new CallbackTarget(callback));
    }

    public static void displayFileToBitmap(Context context, File file, ValueCallback<Bitmap> callback) {
        Glide.with(context).asBitmap().load(file).into(new CallbackTarget(callback));
    }

    /**
     * Holds no view, so the bitmap goes straight to the callback; clearing needs no cleanup here.
     */
    private static class CallbackTarget extends CustomTarget<Bitmap> {
        private final ValueCallback<Bitmap> callback;

        CallbackTarget(ValueCallback<Bitmap> callback) {
            this.callback = callback;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            callback.onReceiveValue(resource);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    }

    /**
     * Shrinks the image to an eighth and runs three box-blur passes over it; the ImageView scales
     * the small result back up, which softens it further.
     */
    private static class BlurTransformation extends BitmapTransformation {
        private static final String ID = "com.zendeza.editor.utlis.ImgLoader.BlurTransformation";
        private static final int SCALE = 8;
        private static final int RADIUS = 3;

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Math.max keeps tiny images valid: a 5x20 source gives 1x2 instead of a zero width,
            // which createScaledBitmap rejects.
            int w = Math.max(1, toTransform.getWidth() / SCALE);
            int h = Math.max(1, toTransform.getHeight() / SCALE);
            Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true);
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] temp = new int[w * h];
            // Each pass blurs rows into temp (neighbours 1 apart, rows w apart) and then columns
            // back into pixels (neighbours w apart); three box passes approximate a Gaussian blur.
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, temp, w, h, 1, w);
                boxBlur(temp, pixels, h, w, w, 1);
            }
            // The result is w by h, not outWidth by outHeight; setPixels overwrites every pixel
            // the pooled bitmap held.
            Bitmap out = pool.get(w, h, Bitmap.Config.ARGB_8888);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            // createScaledBitmap can return the source itself when the size does not change, as
            // for a 1x1 image; recycling it would destroy Glide's input.
            if (small != toTransform) small.recycle();
            return out;
        }

        /**
         * One blur pass along lines of a pixel grid: `lines` lines of `length` pixels, neighbours
         * `step` apart, lines `lineStep` apart. Edge pixels are repeated past the ends.
         */
        private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
            int window = RADIUS * 2 + 1;
            for (int line = 0; line < lines; line++) {
                int base = line * lineStep;
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = -RADIUS; i <= RADIUS; i++) {
                    // Clamping repeats the first pixel before the line starts: with RADIUS 3, the
                    // starting sum is four copies of pixel 0 plus pixels 1 to 3.
                    int c = in[base + Math.min(Math.max(i, 0), length - 1) * step];
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                }
                for (int i = 0; i < length; i++) {
                    // Integer division by window (7) truncates, so a red sum of 700 writes 100.
                    out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                    // Slides the window one step by dropping pixel i-RADIUS and adding pixel
                    // i+RADIUS+1, both clamped, so the next sum needs no rescan.
                    int cOut = in[base + Math.max(i - RADIUS, 0) * step];
                    int cIn = in[base + Math.min(i + RADIUS + 1, length - 1) * step];
                    a += (cIn >>> 24) - (cOut >>> 24);
                    r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                    g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                    b += (cIn & 0xff) - (cOut & 0xff);
                }
            }
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The ID is constant, so changing SCALE or RADIUS without changing ID would keep
            // serving the earlier blur from the disk cache.
            messageDigest.update(ID.getBytes(CHARSET));
        }

        @Override
        public boolean equals(Object o) {
            // All instances are equal, in line with hashCode and the cache key, since the
            // transform has no per-instance settings.
            return o instanceof BlurTransformation;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }
    }
}
