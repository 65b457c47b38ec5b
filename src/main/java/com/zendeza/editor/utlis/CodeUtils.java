package com.zendeza.editor.utlis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.FaceDetector;
import android.util.Log;
import android.view.View;

import com.zendeza.editor.MainToken;
import com.zendeza.editor.ObjectDetector;
import com.zendeza.editor.bean.JianJson;
import com.zendeza.facedetect.FaceDetect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CodeUtils {

    /**
     * Splits each version at its first dot. The part before is compared as an int and the rest as
     * a double, so "1.2.3" has remainder 2.3. An empty local version returns false. A version with
     * no dot, or a remainder with a second dot, throws.
     */
    public static boolean isUpData(String softvers, String servicevers) {
        if (softvers.equals("")) {
            return false;
        } else {
            String[] vers1 = {softvers.substring(0, softvers.indexOf(".")), softvers.substring(softvers.indexOf(".") + 1, softvers.length())}; //版本号
            String[] vers2 = {servicevers.substring(0, servicevers.indexOf(".")), servicevers.substring(servicevers.indexOf(".") + 1, servicevers.length())}; //版本号
            for (String str : vers1) {
                L.INSTANCE.e("isUpData", "vers1== " + str);
            }
            for (String str : vers2) {
                L.INSTANCE.e("isUpData", "vers2== " + str);
            }
            if (Integer.parseInt(vers1[0]) > Integer.parseInt(vers2[0])) {
                return true;
            } else if (Integer.parseInt(vers1[0]) < Integer.parseInt(vers2[0])) {
                return false;
            } else {
                if (Double.parseDouble(vers1[1]) > Double.parseDouble(vers2[1])) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Fades the bottom 15 rows. Alpha drops by 100/15 percent per row, so the first faded row gets
     * 238 and the last gets 0. Existing alpha is replaced, not scaled. The bitmap needs at least
     * 15 rows or the start index is negative.
     */
    public static Bitmap getTransAlphaBitmap(Bitmap bitmap) {
        int count;
        int[] argbarr = new int[count = (bitmap.getWidth() * bitmap.getHeight())];
        int row;
        int column;
        bitmap.getPixels(argbarr, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        float index = 100;
        float setvalue = 255;
        // 最后 15 行逐行降低透明度
        row = bitmap.getWidth() * (bitmap.getHeight() - 15);

        for (int i = row; i < count; i++) {
            column = i % bitmap.getWidth();
            if (column == 0) {
                index -= (100 / 15F);
                setvalue = (index * 255) / 100 ;
            }
            // Pixels equal to 0 (transparent black) are left untouched.
            if (argbarr[i] != 0) {
                int n = (int) setvalue;
                argbarr[i] = argbarr[i] & 0x00FFFFFF | (n << 24);
            }
        }
        return Bitmap.createBitmap( argbarr, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * 图片质量压缩
     * 根据最大大小,将图片压缩数据流读入内存
     *
     * @param image
     * @return
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bao);
        int options = 99;
        // Stops once the data is at most 100 KB by integer division (up to 103,423 bytes). It also
        // stops after the quality steps 99, 89 … 9, so there are at most ten re-encodings.
        while (bao.toByteArray().length / 1024 > 100 && options > 0) {
            bao.reset();
            image.compress(Bitmap.CompressFormat.PNG, options, bao);
            options -= 10;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bao.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(bis, null, null);
        return bitmap;
    }

    //人脸识别，返回人脸中间点坐标减去眼距后的 X 或 Y 值，未识别到人脸返回 0
    public static float persFace(Bitmap myBitmap, boolean iSX) {
        Log.e("myMidPoint ", "myBitmap== " + 111);
        int numberOfFaceDetected;
        FaceDetector.Face[] faces = new FaceDetector.Face[10];
        // The detector requires an RGB_565 bitmap. Only the first of up to 10 faces is used. A
        // real result of 0 looks the same as "no face".
        FaceDetector faceDetector = new FaceDetector(myBitmap.getWidth(), myBitmap.getHeight(), 10);
        numberOfFaceDetected = faceDetector.findFaces(myBitmap, faces);
        Log.e("myMidPoint ", "numberOfFaceDetected== " + numberOfFaceDetected);
        if (numberOfFaceDetected != 0) {
            FaceDetector.Face face = faces[0];

            PointF myMidPoint = new PointF(); //创建一个 pointF 对象
            face.getMidPoint(myMidPoint);  //把值传递过去
            float myEyesDistance = face.eyesDistance();//眼睛距离
            Log.e("myMidPoint ", "" + (myMidPoint.x - myEyesDistance));
            Log.e("myMidPoint ", "" + (myMidPoint.y - myEyesDistance));

            Log.e("myMidPoint ", "" + (myMidPoint.x + myEyesDistance));
            Log.e("myMidPoint ", "" + (myMidPoint.y + myEyesDistance));
            if (iSX) {
                return myMidPoint.x - myEyesDistance;
            } else {
                return myMidPoint.y - myEyesDistance;
            }
        }
        return 0;
    }

    /**
     * 裁剪位图
     * 求出填充满整个imageView的最小缩放比例,imageView的背景色就不会被漏出来
     *
     * @param bitmap
     * @return
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int vw, int vh, boolean isGame) {

        // Crops to the view's aspect ratio around a detected face, then scales to exactly vw×vh.
        // The input is recycled on success but returned unrecycled when cropping throws, so
        // callers should use only the return value.
        float x = 0, y = 0;
        float newX = bitmap.getWidth();
        float newY = bitmap.getHeight();

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        L.INSTANCE.e("zoomBitmap", "width== " + width);
        L.INSTANCE.e("zoomBitmap", "height== " + height);

        L.INSTANCE.e("zoomBitmap", "vw== " + vw);
        L.INSTANCE.e("zoomBitmap", "vh== " + vh);

        Matrix matrix = new Matrix();
        float scaleWidht = 0;
        // Image relatively taller than the view: scale to the view width and crop vertically.
        // Example: 1000×2000 into 500×500 gives scale 0.5 and crop height 1000.
        if ((width / height) <= (Float.valueOf((float) vw / vh))) {
            scaleWidht = (float) vw / width;
            L.INSTANCE.e("zoomBitmap", "\u8ba1\u7b97\u9ad8\u5ea6 ");

            Rect face = ObjectDetector.instance(MainToken.INSTANCE.getApplication()).detectFace(bitmap, false);
            // A zero-width rect means no face; only then is the second detector tried.
            if (face.width == 0) {
                face = FaceDetect.getFace(MainToken.INSTANCE.getApplication(), bitmap);
            }
            // isGame, or no face, keeps the crop at the top.
            if (face.width == 0 || isGame) {
                y = 0;
            } else {
                L.INSTANCE.e("zoomBitmap", "face.y " + face.y);
                // Lower faces keep a smaller fraction of their top offset: face.y 800 starts the
                // crop at 80, face.y 180 at 90.
                if (face.y > 700) {
                    y = (float) (face.y * 0.1);
                } else if (face.y > 200) {
                    y = (float) (face.y * 0.3);
                } else if (face.y > 150) {
                    y = (float) (face.y * 0.5);
                } else {
                    y = (float) (face.y * 0.7);
                }
            }

            newY = ((float) vh / scaleWidht);

            L.INSTANCE.e("zoomBitmap", "(y+newY)== " + (y + newY));
            // Pulls the crop up so it ends at the bottom edge.
            if ((y + newY) > height) {
                y = (height - newY);
            }

            L.INSTANCE.e("zoomBitmap", "(y)== " + y);


        } else {
            L.INSTANCE.e("zoomBitmap", "\u8ba1\u7b97\u5bbd\u5ea6 ");

            // Image relatively wider: scale to the view height and crop horizontally, centered on
            // the face.
            scaleWidht = (float) vh / height;
            L.INSTANCE.e("zoomBitmap", "scaleWidht ==  " + scaleWidht);
            Rect face = ObjectDetector.instance(MainToken.INSTANCE.getApplication()).detectFace(bitmap, true);
            if (face.width == 0) {
                face = FaceDetect.getFace(MainToken.INSTANCE.getApplication(), bitmap);
            }
            newX = ((float) vw / scaleWidht);
            if (face.width == 0) {
                x = 0;
            } else {
                // Example: face x 400, width 200 and crop width 600 give x = 500 - 300 = 200.
                x = (face.x + face.width / 2) - (newX / 2);
                if (x < 0) {
                    x = 0;
                }
            }

            L.INSTANCE.e("zoomBitmap", "(x+newX)== " + (x + newX));
            // Clamps at the right edge.
            if ((x + newX) > width) {
                x = width - newX;
            }

            newY = height;
        }

        scaleWidht = scaleWidht / 1f;
        // The scale is applied inside createBitmap; createScaledBitmap then absorbs rounding so
        // the result is exactly vw×vh.
        matrix.postScale(scaleWidht, scaleWidht); // 使用后乘

        L.INSTANCE.e("zoomBitmap", "x== " + x);
        L.INSTANCE.e("zoomBitmap", "y== " + y);
        L.INSTANCE.e("zoomBitmap", "newX== " + newX);
        L.INSTANCE.e("zoomBitmap", "newY== " + newY);
        Bitmap zoomctBitmap = null;
        try {
            if (width - x > 0 && height - y > 0 && bitmap != null) {
                zoomctBitmap = Bitmap.createBitmap(bitmap, (int) Math.abs(x), (int) Math.abs(y), (int) Math.abs(newX), (int) Math.abs(newY)
                        , matrix, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.INSTANCE.e("zoomBitmap", "Exception== " + e.toString());
            return bitmap;
        }
        Bitmap zoombtmap = Bitmap.createScaledBitmap(zoomctBitmap, vw, vh, true);
        // Both the source and the intermediate bitmap are released here.
        bitmap.recycle();
        zoomctBitmap.recycle();
        L.INSTANCE.e("zoomBitmap", "\u8ba1\u7b97\u7ed3\u675fwidth== " + zoombtmap.getWidth());
        L.INSTANCE.e("zoomBitmap", "\u8ba1\u7b97\u7ed3\u675fheight== " + zoombtmap.getHeight());
        return zoombtmap;
    }

    /**
     * 解码 \\uXXXX 形式的 Unicode 转义
     */
    public static String decode(String theString) {
        if (theString == null) {
            return null;
        }
        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for (int x = 0; x < len; x++) {
            aChar = theString.charAt(x);
            // Needs five characters after the backslash; an escape cut short at the end is copied
            // as is.
            if (aChar == '\\' && x < len - 5) {
                char next = theString.charAt(x + 1);
                if (next == 'u' || next == 'U') {
                    try {
                        outBuffer.append((char) Integer.parseInt(theString.substring(x + 2, x + 6), 16));
                        x += 5;
                    } catch (NumberFormatException e) {
                        outBuffer.append(aChar);
                    }
                    continue;
                }
            }
            outBuffer.append(aChar);
        }
        return outBuffer.toString();
    }

    /**
     * Shared by all calls; holds the size of the last view rendered.
     */
    private static int mW, mH;

    /**
     * 转bitmap
     */
    public static Bitmap viewSaveToBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(1024 * 1024);
        view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

        Bitmap bitmap = null;
        // loadBitmapFromView draws the view itself and never reads the drawing cache configured
        // above.
        bitmap = loadBitmapFromView(view);
        if (bitmap == null) {
            return null;
        }
        return bitmap;
    }

    private static Bitmap loadBitmapFromView(View camView2) {
        mW = camView2.getWidth();
        mH = camView2.getHeight();
        L.INSTANCE.e("loadBitmapFromView", "mW==" + mW);
        L.INSTANCE.e("loadBitmapFromView", "mH==" + mH);
        try {
            // Throws for a zero width or height, e.g. before layout, and the method then returns
            // null.
            Bitmap b = Bitmap.createBitmap(mW, mH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Lays the view out at its own size at the parent's origin before drawing, which moves
            // it until the next layout pass.
            camView2.layout(0, 0, mW, mH);
            camView2.draw(c);
            return b;
        } catch (Exception e) {
            L.INSTANCE.e("loadBitmapFromView", "Exception==" + e);
        }
        return null;
    }


    /**
     * 圆形Bitmap
     *
     * @param bitmap
     * @return
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),//返回的Bitmap的宽
                bitmap.getHeight(),                     //返回的Bitmap的高
                Bitmap.Config.ARGB_8888);    //设定Bitmap的颜色位深，此处为4字节的32位ARGB
        // 图片裁剪所需要的矩形
        android.graphics.Rect rect = new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // 创建画布
        Canvas canvas = new Canvas(output);

        // 计算圆形图片中心点位置（圆心点）
        int cx = bitmap.getWidth() / 2;
        int cy = bitmap.getHeight() / 2;

        // 画笔，帮助绘制
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(0xff424242);

        // 绘制圆，半径取宽高一半中的较小值
        canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);

        // SRC_IN 取两层绘制交集。显示上层。
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // 参数1：绘制的图片；参数2：图片位置（矩形大小）；参数3：内容（只要上面的矩形大小与这里的矩形大小相同就行）；参数4：画笔
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * 存储图像并将其路径返回给调用者。
     */
    public static String saveBitmaptoFile(Bitmap mBitmap, String strFileName) {
        // Overwrites any existing file; returns the path, or null if opening or writing fails.
        File myCaptureFile;
        try {
            L.INSTANCE.e("saveBitmaptoFile", "11111== " + strFileName);
            myCaptureFile = new File(strFileName);
            FileOutputStream mFileOutputStream = new FileOutputStream(myCaptureFile);
            try {
            L.INSTANCE.e("saveBitmaptoFile", "22222");
            // PNG is lossless, so the quality value has no effect.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);
            L.INSTANCE.e("saveBitmaptoFile", "4444");
            mFileOutputStream.flush();
            } finally {
                mFileOutputStream.close();
            }
            L.INSTANCE.e("saveBitmaptoFile", "66666");
        } catch (Exception e) {
            L.INSTANCE.e("saveBitmaptoFile", "Exception== " + e);
            e.printStackTrace();
            return null;
        }
        L.INSTANCE.e("saveBitmaptoFile", myCaptureFile.getPath());

        return myCaptureFile.getPath();
    }

    /**
     * 背景去除抠人
     */
    public static Bitmap removeBackground(Bitmap bitmap) {
        Mat image = new Mat();
        Utils.bitmapToMat(bitmap, image);

        // Rectangle inset 1% from each edge by integer division: 1000×800 gives (10, 8) to (990,
        // 792). Below 100 pixels the inset is 0.
        int r = image.rows();
        int c = image.cols();
        Point p1 = new Point(c / 100, r / 100);
        Point p2 = new Point(c - c / 100, r - r / 100);
        Rect rc = new Rect(p1, p2);

        Mat mask = new Mat();
        Mat foreground = new Mat();
        Mat background = new Mat();
        Mat bwmask = new Mat();

        // grabCut needs 3 channels; the input is the 4-channel RGBA that bitmapToMat produces.
        Imgproc.cvtColor(image, bwmask, Imgproc.COLOR_RGBA2RGB);

        // Five iterations, started from the rectangle alone.
        Imgproc.grabCut(bwmask, mask, rc, background, foreground, 5, Imgproc.GC_INIT_WITH_RECT);
        // Only pixels labelled 3 (probable foreground) form the copy mask.
        Core.compare(mask, new Mat(1, 1, CvType.CV_8U, new Scalar(3.0)), mask, Core.CMP_EQ);
        // Background outside the mask is white here; the Mat overload uses black.
        Mat finalresult = new Mat(image.size(), CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        image.copyTo(finalresult, mask);

        Bitmap destImage = Bitmap.createBitmap((int) finalresult.size().width, (int) finalresult.size().height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(finalresult, destImage);
        return destImage;
    }

    /**
     * 背景去除抠人
     */
    public static Mat removeBackground(Mat image) {
        // Same as the Bitmap overload, but takes an RGBA Mat and leaves the background black.
        int r = image.rows();
        int c = image.cols();
        Point p1 = new Point(c / 100, r / 100);
        Point p2 = new Point(c - c / 100, r - r / 100);
        Rect rc = new Rect(p1, p2);

        Mat mask = new Mat();
        Mat foreground = new Mat();
        Mat background = new Mat();
        Mat bwmask = new Mat();

        Imgproc.cvtColor(image, bwmask, Imgproc.COLOR_RGBA2RGB);

        Imgproc.grabCut(bwmask, mask, rc, background, foreground, 5, Imgproc.GC_INIT_WITH_RECT);
        Core.compare(mask, new Mat(1, 1, CvType.CV_8U, new Scalar(3.0)), mask, Core.CMP_EQ);
        Mat finalresult = new Mat(image.size(), CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        image.copyTo(finalresult, mask);
        return finalresult;
    }

    /**
     * Lays an overlay (the text and sticker layer captured from the preview) over a frame read
     * back from the GL preview. The overlay is stretched to the frame's size, because the preview
     * view and the GL surface show the same picture at different sizes. A missing overlay leaves
     * the frame as it is; a missing frame gives null.
     */
    public static Bitmap bitADD(Bitmap bitmap, Bitmap overlay) {
        if (bitmap == null) {
            return null;
        }
        if (overlay == null) {
            return bitmap;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(overlay, null, new android.graphics.Rect(0, 0, out.getWidth(), out.getHeight()), paint);
        return out;
    }

    /**
     * Puts a photo into a background picture: the result has the background's size, the background
     * is drawn first and the photo, cropped to fill, on top inside the box layer = [x, y, width,
     * height] (background pixels). Without a full box the photo fills the whole background.
     */
    public static Bitmap bitBg(Bitmap bitmap, Bitmap bg, java.util.List<Integer> layer) {
        Bitmap out = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bg, 0, 0, paint);
        android.graphics.Rect box = layer != null && layer.size() >= 4
                ? new android.graphics.Rect(layer.get(0), layer.get(1), layer.get(0) + layer.get(2), layer.get(1) + layer.get(3))
                : new android.graphics.Rect(0, 0, bg.getWidth(), bg.getHeight());
        canvas.drawBitmap(bitmap, cropRect(bitmap.getWidth(), bitmap.getHeight(), box.width(), box.height()), box, paint);
        return out;
    }

    /**
     * The centred part of a w×h picture that has the aspect ratio of a vw×vh box (what a
     * centre-crop keeps).
     */
    private static android.graphics.Rect cropRect(int w, int h, int vw, int vh) {
        if (vw <= 0 || vh <= 0) {
            return new android.graphics.Rect(0, 0, w, h);
        }
        if ((long) w * vh > (long) h * vw) {
            int cw = (int) ((long) h * vw / vh);
            return new android.graphics.Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
        }
        int ch = (int) ((long) w * vh / vw);
        return new android.graphics.Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
    }

    /**
     * A static text's picture for export: the capture of its DragView cut down to the text itself
     * (the box of its non-transparent pixels), the same form as the text pictures the preview
     * stores for keyframed texts, so the export drawer can place it by the segment's clip. A
     * capture with nothing visible is returned as it is.
     */
    public static Bitmap bitC3(Bitmap bitmap, JianJson.TracksDTO.SegmentsDTO segment) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((px[y * w + x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        L.INSTANCE.e("bitC3", "segment " + (segment == null ? "" : segment.getId()) + " box " + left + "," + top + "," + right + "," + bottom);
        if (right < 0) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * The whole picture on a 9:16 portrait canvas (the shape of the app's videos, 720×1280) filled
     * with color ("#AARRGGBB" or "#RRGGBB"; black when empty or not a colour), centred and not
     * cropped.
     */
    public static Bitmap bitFull(Bitmap bitmap, String color) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = w;
        int ch = h;
        if ((long) w * 16 > (long) h * 9) {
            ch = (int) ((long) w * 16 / 9);
        } else {
            cw = (int) ((long) h * 9 / 16);
        }
        int fill = Color.BLACK;
        try {
            fill = Color.parseColor(color);
        } catch (Exception e) {
            L.INSTANCE.e("bitFull", "color " + color + " " + e);
        }
        Bitmap out = Bitmap.createBitmap(Math.max(1, cw), Math.max(1, ch), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(fill);
        canvas.drawBitmap(bitmap, (out.getWidth() - w) / 2f, (out.getHeight() - h) / 2f, null);
        return out;
    }

    /**
     * Reads the w×h area at x, y of the current GL framebuffer into an ARGB bitmap, upright (GL
     * rows run bottom to top). Must run on the GL thread, after drawing and before the buffer
     * swap. Null when the read fails.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, javax.microedition.khronos.opengles.GL10 gl) {
        int[] bitmapBuffer = new int[w * h];
        int[] bitmapSource = new int[w * h];
        java.nio.IntBuffer intBuffer = java.nio.IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        try {
            gl.glReadPixels(x, y, w, h, javax.microedition.khronos.opengles.GL10.GL_RGBA,
                    javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE, intBuffer);
            for (int i = 0; i < h; i++) {
                int offset1 = i * w;
                int offset2 = (h - i - 1) * w;
                for (int j = 0; j < w; j++) {
                    // GL gives R, G, B, A bytes, read here as a little-endian int ABGR; swap R and
                    // B to get Android's ARGB.
                    int texturePixel = bitmapBuffer[offset1 + j];
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    bitmapSource[offset2 + j] = (texturePixel & 0xff00ff00) | red | blue;
                }
            }
        } catch (android.opengl.GLException e) {
            L.INSTANCE.e("createBitmapFromGLSurface", "GLException== " + e);
            return null;
        }
        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Full-image mode for a file: the picture at srcPath, whole and centred on a transparent w×h
     * canvas (fullBitmapToPath2), saved as PNG at dstPath. Returns dstPath, or null when the
     * picture cannot be read or saved.
     */
    public static String fullBitmapToPath(String dstPath, String srcPath, int w, int h) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            L.INSTANCE.e("fullBitmapToPath", "cannot decode " + srcPath);
            return null;
        }
        Bitmap full = fullBitmapToPath2(bitmap, w, h);
        bitmap.recycle();
        String path = saveBitmaptoFile(full, dstPath);
        full.recycle();
        return path;
    }

    /**
     * Full-image mode: the whole picture scaled to fit inside w×h (nothing cropped), centred on a
     * transparent w×h canvas. The input is left as it is.
     */
    public static Bitmap fullBitmapToPath2(Bitmap bitmap, int w, int h) {
        Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float scale = Math.min((float) out.getWidth() / bitmap.getWidth(), (float) out.getHeight() / bitmap.getHeight());
        float dw = bitmap.getWidth() * scale;
        float dh = bitmap.getHeight() * scale;
        float left = (out.getWidth() - dw) / 2f;
        float top = (out.getHeight() - dh) / 2f;
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, new android.graphics.RectF(left, top, left + dw, top + dh), paint);
        return out;
    }

    /**
     * Saves a picture for the user's gallery: PNG at strFileName (missing folders are made), then
     * the media scanner is asked to add it, so gallery apps list it. Returns the file, or null when
     * saving fails.
     */
    public static File saveBitmaptoFile2(Bitmap mBitmap, String strFileName) {
        File parent = new File(strFileName).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String path = saveBitmaptoFile(mBitmap, strFileName);
        if (path == null) {
            return null;
        }
        if (MainToken.INSTANCE.getApplication() != null) {
            android.media.MediaScannerConnection.scanFile(MainToken.INSTANCE.getApplication(), new String[]{path}, new String[]{"image/png"}, null);
        }
        return new File(path);
    }

    /**
     * Saves a camera picture into the gallery at once: PNG at strFileName (missing folders are
     * made), then its row is written into MediaStore on this thread, so a gallery query made right
     * after already finds it (the media scanner is the fallback). Returns the path, or null when
     * saving fails.
     */
    public static String saveBitmaptoFile3(Bitmap mBitmap, String strFileName) {
        File parent = new File(strFileName).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String path = saveBitmaptoFile(mBitmap, strFileName);
        if (path == null || MainToken.INSTANCE.getApplication() == null) {
            return path;
        }
        File file = new File(path);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.Images.Media.DATA, path);
        values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(android.provider.MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(android.provider.MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(android.provider.MediaStore.Images.Media.SIZE, file.length());
        values.put(android.provider.MediaStore.Images.Media.WIDTH, mBitmap.getWidth());
        values.put(android.provider.MediaStore.Images.Media.HEIGHT, mBitmap.getHeight());
        try {
            MainToken.INSTANCE.getApplication().getContentResolver()
                    .insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            L.INSTANCE.e("saveBitmaptoFile3", "MediaStore " + e);
            android.media.MediaScannerConnection.scanFile(MainToken.INSTANCE.getApplication(), new String[]{path}, new String[]{"image/png"}, null);
        }
        return path;
    }

    /**
     * A count as shown on the template cards: below 10000 as it is, then in 万 (ten thousands) and
     * 亿 (hundred millions) with one decimal, e.g. 12345 → "1.2万"; a whole value drops the ".0".
     */
    public static String setNum(int num) {
        if (num < 10000) {
            return String.valueOf(num);
        }
        String unit = "万";
        double value = num / 10000.0;
        if (num >= 100000000) {
            unit = "亿";
            value = num / 100000000.0;
        }
        String text = String.format(java.util.Locale.US, "%.1f", Math.floor(value * 10) / 10);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + unit;
    }

    /**
     * A video frame for a matter of vw×vh: the centred part with the matter's aspect ratio, scaled
     * to exactly vw×vh (no face search, unlike zoomBitmap, since it runs on every frame). The
     * source frame is recycled unless it is returned itself, so callers keep only the result.
     */
    public static Bitmap zoomFrames(Bitmap bitmap, int vw, int vh) {
        if (bitmap == null || vw <= 0 || vh <= 0) {
            return bitmap;
        }
        android.graphics.Rect src = cropRect(bitmap.getWidth(), bitmap.getHeight(), vw, vh);
        Bitmap.Config config = bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig();
        Bitmap out = Bitmap.createBitmap(vw, vh, config);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, src, new android.graphics.Rect(0, 0, vw, vh), paint);
        bitmap.recycle();
        return out;
    }

    /**
     * One character's picture for the text layout: centred on a transparent square as big as its
     * longer side, so every character of a text gets a cell of the same size (the line layout
     * measures all cells by the first one).
     */
    public static Bitmap zoomTextBit(Bitmap bitmap) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (bitmap.getWidth() == side && bitmap.getHeight() == side) {
            return bitmap;
        }
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f, (side - bitmap.getHeight()) / 2f, null);
        return out;
    }

    public static void writeData(String filename1, String name) {
        // Appended to data.txt, never overwritten, so entries from earlier calls remain.
        String data = "file " + "'" + filename1 + "' " + "\n" + "file " + "'" + name + "'";
        writeTxtToFile(data, "/sdcard/Gyt/", "data.txt");
    }

    private static void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(filePath, fileName);

        String strFilePath = filePath + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // "rwd" writes content synchronously to storage; seeking to the end makes this an
            // append.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();

            Log.e("TestFile", "Error on write File:" + file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }


    //生成文件
    private static File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    //生成文件夹
    private static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates one level only, so a missing parent makes it fail without an
                // exception.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }
}
