package com.zendeza.editor.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers. Effect, mask and transition packages are unpacked into the app's external "effect"
 * folder; readLuaFile and readImageFile take paths relative to it ("<effectId>/event.lua").
 * New files go to java.io.tmpdir, which on Android is the app's cache folder.
 */
public class FileUtli {

    /** Longest side, in px, of an image after compress / compressBmpToBitmap. */
    private static final int MAX_SIDE = 1920;
    /** compressBmpToFile lowers the JPEG quality until the file is at most this many bytes. */
    private static final int MAX_COVER_BYTES = 100 * 1024;

    /**
     * Writes a downscaled, upright copy of an image for upload and returns its path. PNG stays PNG
     * (it may carry transparency), anything else becomes JPEG. A file that does not decode as an
     * image is returned unchanged.
     */
    public static String compress(String path) {
        Bitmap bitmap = decodeSampled(path, MAX_SIDE);
        if (bitmap == null) return path;
        bitmap = applyOrientation(path, bitmap);
        boolean png = path.toLowerCase().endsWith(".png");
        try {
            File out = File.createTempFile("upload_", png ? ".png" : ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, os);
            }
            return out.getPath();
        } catch (IOException e) {
            L.INSTANCE.e("FileUtli", "compress " + path + " " + e);
            return path;
        }
    }

    /**
     * Decodes an image file, downscaled so its longest side is at most MAX_SIDE. Null when the file
     * is missing or not an image.
     */
    public static Bitmap compressBmpToBitmap(String path) {
        return decodeSampled(path, MAX_SIDE);
    }

    /**
     * Saves a bitmap as a JPEG of at most about 100 KB and returns the file path ("" on failure).
     */
    public static String compressBmpToFile(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > MAX_COVER_BYTES && quality > 10) {
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        try {
            File out = File.createTempFile("cover_", ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                baos.writeTo(os);
            }
            return out.getPath();
        } catch (IOException e) {
            L.INSTANCE.e("FileUtli", "compressBmpToFile " + e);
            return "";
        }
    }

    /**
     * Scales a bitmap so its longer side is maxSize px, keeping the aspect ratio (share thumbnails).
     */
    public static Bitmap zoomImage(Bitmap bitmap, double maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) (maxSize / Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Deletes a file, or a folder with everything in it. Null or missing is ignored.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static boolean existFile(String path) {
        return new File(path).exists();
    }

    /**
     * Text of a file under the external "effect" folder, "" when it is absent.
     */
    public static String readLuaFile(Context context, String relPath) {
        return readJsonFile(new File(context.getExternalFilesDir("effect"), relPath).getPath());
    }

    /**
     * Image under the external "effect" folder, null when it is absent.
     */
    public static Bitmap readImageFile(Context context, String relPath) {
        File file = new File(context.getExternalFilesDir("effect"), relPath);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Whole text of a file as UTF-8, "" when it is absent or not a regular file.
     */
    public static String readJsonFile(String path) {
        File file = new File(path);
        if (!file.isFile()) return "";
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            L.INSTANCE.e("FileUtli", "read " + path + " " + e);
            return "";
        }
    }

    private static Bitmap applyOrientation(String path, Bitmap bitmap) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.postScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.postRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.postRotate(-90); matrix.postScale(-1, 1); break;
            default: return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
