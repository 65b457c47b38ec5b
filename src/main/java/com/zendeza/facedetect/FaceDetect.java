package com.zendeza.facedetect;

import android.content.Context;
import android.graphics.Bitmap;

import com.zendeza.editor.ObjectDetector;
import com.zendeza.editor.R;

import org.opencv.core.Rect;
import org.opencv.core.Scalar;

/**
 * Second face check, for pictures where ObjectDetector.instance finds no face: the same cascade
 * with looser settings, so smaller and less certain faces count too.
 */
public class FaceDetect {

    private static ObjectDetector sDetector;

    /**
     * The largest face in bitmap, or an empty Rect (width 0).
     */
    public static synchronized Rect getFace(Context context, Bitmap bitmap) {
        if (sDetector == null) {
            sDetector = new ObjectDetector(context, R.raw.haarcascade_frontalface_alt, 3, 0.1f, 0.1f, new Scalar(255, 0, 0, 255));
        }
        return sDetector.detectFace(bitmap, false);
    }
}
