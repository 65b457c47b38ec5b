package com.zendeza.editor.utlis;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Picture filters applied to a user's photo before it goes into a template.
 */
public class GPUImageUtil {

    public enum FilterEnum {
        /** Pencil drawing: grey lines on white. */
        Sketch
    }

    /**
     * Returns a new bitmap with the filter applied; the source is left as it is.
     */
    public static Bitmap getGpuImage(Bitmap bitmap, Context context, FilterEnum filter) {
        switch (filter) {
            case Sketch:
            default:
                return sketch(bitmap);
        }
    }

    /**
     * Grey image "colour-dodged" with its own blurred negative: flat areas turn white and only
     * the edges stay dark, like pencil strokes. Transparency is kept.
     */
    private static Bitmap sketch(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        int[] inverted = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int g = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            gray[i] = g;
            inverted[i] = 255 - g;
        }
        int radius = Math.max(2, Math.min(w, h) / 100);
        int[] temp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(inverted, temp, w, h, 1, w, radius);
            boxBlur(temp, inverted, h, w, w, 1, radius);
        }
        for (int i = 0; i < pixels.length; i++) {
            int b = inverted[i];
            int v = b >= 255 ? 255 : Math.min(255, gray[i] * 255 / (255 - b));
            pixels[i] = (pixels[i] & 0xff000000) | (v << 16) | (v << 8) | v;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One box-blur pass of a single-channel grid along `lines` lines of `length` values, neighbours
     * `step` apart and lines `lineStep` apart; edge values repeat past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sum = 0;
            for (int i = -radius; i <= radius; i++) {
                sum += in[base + Math.min(Math.max(i, 0), length - 1) * step];
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = sum / window;
                sum += in[base + Math.min(i + radius + 1, length - 1) * step]
                        - in[base + Math.max(i - radius, 0) * step];
            }
        }
    }
}
