/*
 * Lets the user pick a gallery image or take a camera photo, then finds faces in it with an OpenCV
 * frontal-face cascade and shows the result. onClick starts one of two activities with request
 * codes 101 and 102. onActivityResult turns what comes back into the shared bitmap field and hands
 * it to detectFace. detectFace draws a box around each detected face directly onto that bitmap,
 * and the bitmap is then set on the first image view.
 */
package com.zendeza.cykj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zendeza.cykj.R;
import com.zendeza.editor.ObjectDetector;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class FaceDetectionOpenCVActivity extends AppCompatActivity {
    //应用内临时文件名
    private static String CAMERAIMAGENAME="image.jpg";
    private TextView textView;
    private ImageView imageButton;
    private ImageView imageButton2;
    private Bitmap bitmap;

    private ObjectDetector mFaceDetector;
    private Bitmap rectBitmap;
    private Toast toast;
    private Bitmap resizeBitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detection_open_c_v);
        textView=findViewById(R.id.tv_face);
        imageButton=findViewById(R.id.iv_face);
        imageButton2=findViewById(R.id.iv_face2);

        // The detector is built once from the bundled frontal-face cascade resource and reused for
        // every image; its colour is given as RGBA.
        mFaceDetector = new ObjectDetector(this, R.raw.haarcascade_frontalface_alt,6,0.2f,0.2f,new Scalar(255,0,0,255));

    }
    /**
     * Dispatches on the clicked view's id: back closes the screen, addPic opens the gallery picker
     * with request code 101, and takePhoto opens the camera with request code 102.
     */
    public void onClick(final View v) {
        int i = v.getId();
        if (i == R.id.back) {
            this.finish();

        } else if (i == R.id.addPic) {
            Intent addPicture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(addPicture, 101);

        } else if (i == R.id.takePhoto) {
            Intent addCamera =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full photo to this file instead of returning it in the result
            // Intent, which is why case 102 decodes the file rather than reading data.
            addCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), CAMERAIMAGENAME)));
            startActivityForResult(addCamera, 102);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared first so that a cancelled pick, a failed load or an unknown request code ends
        // with a null bitmap and the toast, instead of showing the previous image again.
        bitmap = null;
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri imageUri = data.getData();
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/" + CAMERAIMAGENAME);
                }
                break;
        }


        Log.e("bitmap", String.valueOf(bitmap));

        if (bitmap == null) {
            toast = Toast.makeText(this, "未选择图像", Toast.LENGTH_SHORT);
            toast.show();
        } else {

            // detectFace changes bitmap in place, so it has to run before setImageBitmap for the
            // boxes to appear.
            detectFace(bitmap);

            int imageLen=imageButton.getWidth();
            int imageHei=imageButton.getHeight();
            imageButton.setImageBitmap(bitmap);
            imageButton2.setImageBitmap(resizeBitmap);
        }
    }

    //检测人脸
    private void detectFace(Bitmap bmMat) {
        try {
            //将Bitmap转换成Mat
            Mat tmp = new Mat();
            // bitmapToMat yields a four-channel RGBA Mat, which is why the conversion below uses
            // COLOR_RGBA2GRAY.
            Utils.bitmapToMat(bmMat, tmp);
            // Boxes are drawn on this copy so the grayscale input given to the detector stays
            // unmarked.
            Mat ResultImg = tmp.clone();
            //进行颜色空间转换（灰度）
            Mat gray = new Mat();
            Imgproc.cvtColor(tmp, gray, Imgproc.COLOR_RGBA2GRAY);
            // 人脸检测
            MatOfRect faces = new MatOfRect();
            Rect[] results = mFaceDetector.detectObjectImage(gray, faces);
            int max = 0;
            for (Rect rect : results) {
                //矩形两点
                Point p1 = new Point(rect.x, rect.y), p2 = new Point(rect.x + rect.width, rect.y + rect.height);
                Imgproc.rectangle(ResultImg, p1, p2, new Scalar(255,0,0), 3);
                //计算面积找到最大的
                int area = rect.width * rect.height;
                if (area > max) {
                    max = area;
                }
            }
            // Copies the annotated Mat back over the caller's Bitmap, so onActivityResult shows
            // the boxes without needing a new object.
            Utils.matToBitmap(ResultImg, bmMat);

        }catch (Exception e){
            e.printStackTrace();
        }

    }


}
