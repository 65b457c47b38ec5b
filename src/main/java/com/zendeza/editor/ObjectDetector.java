package com.zendeza.editor;

import android.content.Context;
import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OpenCV cascade detector (Haar face cascade in the app). The OpenCV native library must already
 * be loaded.
 */
public class ObjectDetector {

    private static ObjectDetector sInstance;
    private final CascadeClassifier mClassifier;
    private final int mMinNeighbors;
    private final float mScale;
    private final float mMinSize;

    /**
     * id is the raw resource of the cascade XML. Each detection step shrinks the image by 1 +
     * scale; objects smaller than minSize times the shorter image side are not looked for; a hit
     * needs minNeighbors overlapping candidates. rectColor is the colour callers draw the found
     * boxes in; detection does not use it.
     */
    public ObjectDetector(Context context, int id, int minNeighbors, float scale, float minSize, Scalar rectColor) {
        mClassifier = new CascadeClassifier(copyRaw(context, id).getAbsolutePath());
        mMinNeighbors = minNeighbors;
        mScale = scale;
        mMinSize = minSize;
    }

    /**
     * The app's face detector (haarcascade_frontalface_alt), made on first use.
     */
    public static synchronized ObjectDetector instance(Context context) {
        if (sInstance == null) {
            sInstance = new ObjectDetector(context, R.raw.haarcascade_frontalface_alt, 6, 0.2f, 0.2f, new Scalar(255, 0, 0, 255));
        }
        return sInstance;
    }

    /**
     * CascadeClassifier reads files only, so the resource is copied to the cache folder.
     */
    private static File copyRaw(Context context, int id) {
        File file = new File(context.getCacheDir(), context.getResources().getResourceEntryName(id) + ".xml");
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot copy the cascade file", e);
        }
        return file;
    }

    /**
     * Detects objects in a grey image; the hits are also left in objects.
     */
    public Rect[] detectObjectImage(Mat gray, MatOfRect objects) {
        int minSize = Math.round(Math.min(gray.rows(), gray.cols()) * mMinSize);
        mClassifier.detectMultiScale(gray, objects, 1 + mScale, mMinNeighbors, 0,
                new Size(minSize, minSize), new Size());
        return objects.toArray();
    }

    /**
     * The largest face in bitmap, or with allFaces the box around all faces; in bitmap pixels.
     * An empty Rect (width 0) when there is no face.
     */
    public Rect detectFace(Bitmap bitmap, boolean allFaces) {
        Mat gray = toGray(bitmap);
        Rect[] faces = detectObjectImage(gray, new MatOfRect());
        gray.release();
        Rect result = new Rect();
        for (Rect face : faces) {
            if (allFaces && result.width != 0) {
                int left = Math.min(result.x, face.x);
                int top = Math.min(result.y, face.y);
                int right = Math.max(result.x + result.width, face.x + face.width);
                int bottom = Math.max(result.y + result.height, face.y + face.height);
                result = new Rect(left, top, right - left, bottom - top);
            } else if (face.area() > result.area()) {
                result = face;
            }
        }
        return result;
    }

    /**
     * Grey 8-bit Mat of bitmap, with the luma weights of OpenCV's RGB to grey conversion.
     */
    private static Mat toGray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, gray);
        return mat;
    }
}
