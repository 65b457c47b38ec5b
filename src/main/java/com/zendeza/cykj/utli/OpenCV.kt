/*
 * Applies a fixed perspective warp to an image and writes the result back to the same path, and
 * also logs face positions found in a bitmap. perspective, perspective2 and perspectiveFile each
 * load an image, send it through doPerspectiveTransform and overwrite the input file, returning
 * the path they were given. doPerspectiveTransform picks one of two hard-coded corner mappings
 * from getPerspectiveTransform1 or getPerspectiveTransform2 and always produces a 376x577 image.
 * Write errors are caught and logged, so callers get the path back whether or not the file
 * changed.
 */
package com.zendeza.cykj.utli

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.media.FaceDetector
import android.util.Log
import com.zendeza.editor.utlis.L
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.opencv.utils.Converters

object OpenCV {
    /**
     * Caps how many faces persFace asks FaceDetector for and sizes the array that receives them,
     * so both uses must keep the same value.
     */
    private const val numberOfFace = 5
    fun perspective(filePath: String, option: Int): String{
        val mRgb = Mat(1, 1, CvType.CV_8UC1, Scalar(3.0))
        // bitmapToMat reallocates mRgb as an 8-bit four-channel RGBA Mat the size of the decoded
        // bitmap, so the 1x1 shape given above does not last.
        Utils.bitmapToMat(BitmapFactory.decodeFile(filePath), mRgb)
        val dst = doPerspectiveTransform(mRgb, option)
        // The bitmap takes the size of dst, which is always 376x577 because doPerspectiveTransform
        // fixes the output size.
        val bitmap = Bitmap.createBitmap(dst.width(), dst.height(),Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, bitmap)
        try {
            // Opening the stream truncates the source file, so the PNG replaces the original image
            // in place. If compress or close fails, the exception is logged and the same path is
            // still returned.
            val out = FileOutputStream(filePath)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            L.e("保存成功","sssssss == $filePath")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            L.e("保存成功","FileNotFoundException == $e")
        } catch (e: IOException) {
            e.printStackTrace()
            L.e("保存成功","IOException == $e")
        }
        return filePath
    }

    fun perspective2(filePath: String, option: Int): String{
        val gray = Mat()
        val myBitmap = BitmapFactory.decodeFile(filePath)
        val mRgb = Mat(1, 1, CvType.CV_8UC1, Scalar(3.0))
        Utils.bitmapToMat(myBitmap, mRgb)  //获取原始图像
        Imgproc.cvtColor(mRgb, gray, Imgproc.COLOR_BGR2BGRA)

        val dst = doPerspectiveTransform(mRgb, option)

        // The colour-converted copy goes into mRgb, and mRgb rather than dst is what matToBitmap
        // saves below.
        Imgproc.cvtColor(dst, mRgb, Imgproc.COLOR_BGR2BGRA)

        L.e("保存成功","bitmap.width == ${mRgb.width()}")
        L.e("保存成功"," bitmap.height == ${mRgb.height()}")
        val file = File(filePath)
        if (!file.exists()) {file.mkdir() }
        val bitmap = Bitmap.createBitmap(dst.width(), dst.height(),Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mRgb, bitmap)

        try {
            val out = FileOutputStream(filePath)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            L.e("保存成功","sssssss == $filePath")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            L.e("保存成功","FileNotFoundException == $e")
        } catch (e: IOException) {
            e.printStackTrace()
            L.e("保存成功","IOException == $e")
        }
        return filePath
    }

    /**
     * Android's FaceDetector only accepts RGB_565 bitmaps. Results are logged and nothing is
     * returned.
     */
    fun persFace(myBitmap: Bitmap){
        //获取脸部数组
        val myFaces = arrayOfNulls<FaceDetector.Face>(numberOfFace)
        val myFaceDetect = FaceDetector(myBitmap.width, myBitmap.height, numberOfFace)

        // findFaces returns how many faces it found, at most numberOfFace; slots past that count
        // stay null, so the loop stops at the count.
        val findFaces = myFaceDetect.findFaces(myBitmap, myFaces)
        for (i in 0 until findFaces) {
            val myFace = myFaces[i]
            val myMidPoint = PointF()
            myFace!!.getMidPoint(myMidPoint)
            val fEyesDis = myFace.eyesDistance()
            // The four values are the edges of a square reaching one eye distance around the
            // midpoint, e.g. midpoint (100, 80) with distance 20 gives 80, 60, 120, 100.
            Log.e("myMidPoint ",(myMidPoint.x - fEyesDis).toString())
            Log.e("myMidPoint ",(myMidPoint.y - fEyesDis).toString())
            Log.e("myMidPoint ",(myMidPoint.x + fEyesDis).toString())
            Log.e("myMidPoint ",(myMidPoint.y + fEyesDis).toString())
        }
    }


    fun perspectiveFile2(filePath: String, option: Int): String{
        val mRgb = Mat()
        val mat = Mat()
        return filePath
    }

    fun perspectiveFile(filePath: String, option: Int): String{
        //读取指定路径的图片
        try {
            L.e("保存成功","开始 == ")
            val mRgb = Mat()
            val gradientX = Mat()
            // imread returns pixels in BGR order, and an empty Mat if the file cannot be read;
            // cvtColor then throws, the catch below logs it, and the path is returned unchanged.
            val bitSrc = Imgcodecs.imread(filePath, Imgcodecs.IMREAD_UNCHANGED)
            Imgproc.cvtColor(bitSrc, mRgb, Imgproc.COLOR_BGR2RGB)// BGR转RGB

            val dst = doPerspectiveTransform(mRgb, option)

            L.e("保存成功","sssssss == $filePath")
            val file = File(filePath)
            if (!file.exists()) {
                file.mkdir()
            }
            // imwrite picks the encoder from the file extension in the path.
            Imgcodecs.imwrite(file.path, dst)
            L.e("保存成功","sssssss == $filePath")
        } catch (e: Exception) {
            L.e("保存成功","Exception == $e")
        }
        return filePath
    }
    /**
     * 对图像进行透视变换处理
     *
     * @param mRgb 原始图像
     * @return 透视变换之后的图像
     */
    private fun doPerspectiveTransform(mRgb: Mat, option: Int): Mat {
        val mat = getPerspectiveTransform1()

        // Option 1 selects the first corner set; every other value, including 0 and negatives,
        // selects the second.
        val modelMatrix = if (option == 1) getPerspectiveTransform1() else getPerspectiveTransform2()

        val dst = Mat()

        // The output size matches the destination rectangle's corners. Output pixels whose source
        // position falls outside the image take the default constant border.
        Imgproc.warpPerspective(mRgb, dst, modelMatrix, Size(376.0, 577.0), Imgproc.INTER_LINEAR)

        L.e("保存成功","doPerspectiveTransform == ${dst.type()}")

        return dst
    }

    private fun getPerspectiveTransform1(): Mat {
        // Points pair by index: top-left, top-right, bottom-left, bottom-right of the 376x577
        // rectangle map to these four corners.
        val img1_corners = arrayListOf(Point(26.0,0.0),Point(210.0,100.0),Point(0.0,451.0),Point(204.0,508.0))
        val img1_corners_mat = Converters.vector_Point2f_to_Mat(img1_corners)
        val img2_corners = arrayListOf(Point(0.0,0.0),Point(376.0,0.0),Point(0.0,577.0),Point(376.0,577.0))
        val img2_corners_mat = Converters.vector_Point2f_to_Mat(img2_corners)

        L.e("保存成功","getPerspectiveTransform1 == ")
        // The matrix maps rectangle to quadrilateral, so after warpPerspective the source pixel at
        // (0,0) appears at (26,0) and the one at (376,577) at (204,508), squeezing the image into
        // a tilted shape.
        return Imgproc.getPerspectiveTransform(img2_corners_mat, img1_corners_mat)
    }

    private fun getPerspectiveTransform2(): Mat {
        val img1_corners = arrayListOf(Point(0.0,111.0),Point(146.0,0.0),Point(6.0,518.0),Point(163.0,455.0))
        val img1_corners_mat = Converters.vector_Point2f_to_Mat(img1_corners)
        val img2_corners = arrayListOf(Point(0.0,0.0),Point(376.0,0.0),Point(0.0,577.0),Point(376.0,577.0))
        val img2_corners_mat = Converters.vector_Point2f_to_Mat(img2_corners)

        L.e("保存成功","getPerspectiveTransform2 == ")
        // Same construction as getPerspectiveTransform1 with a different quadrilateral, e.g.
        // source (0,0) lands at (0,111).
        return Imgproc.getPerspectiveTransform(img2_corners_mat, img1_corners_mat)
    }


}
