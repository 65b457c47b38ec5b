package com.zhihu.matisse.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Starts the camera app with a file of ours as its output, as CaptureStrategy says. The file is
 * known (getCurrentPhotoPath, getCurrentPhotoUri) before the camera returns.
 */
public class MediaStoreCompat {

    private final Activity mActivity;
    private CaptureStrategy mCaptureStrategy;
    private Uri mCurrentPhotoUri;
    private String mCurrentPhotoPath;

    public MediaStoreCompat(Activity activity) {
        mActivity = activity;
    }

    public void setCaptureStrategy(CaptureStrategy strategy) {
        mCaptureStrategy = strategy;
    }

    public void dispatchCaptureIntent(Context context, int requestCode) {
        dispatchCaptureIntent(context, requestCode, false);
    }

    /**
     * Takes a photo, or a video when video is true. Does nothing when no camera app is there.
     */
    public void dispatchCaptureIntent(Context context, int requestCode, boolean video) {
        Intent captureIntent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(context.getPackageManager()) == null) {
            return;
        }
        File file = createFile(video);
        mCurrentPhotoPath = file.getAbsolutePath();
        mCurrentPhotoUri = FileProvider.getUriForFile(mActivity, mCaptureStrategy.authority, file);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivityForResult(captureIntent, requestCode);
    }

    /**
     * A new, not yet existing file named after the current time, e.g. JPEG_20240131_120000.jpg.
     */
    private File createFile(boolean video) {
        String type = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        File dir = mCaptureStrategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(type)
                : mActivity.getExternalFilesDir(type);
        if (mCaptureStrategy.directory != null) {
            dir = new File(dir, mCaptureStrategy.directory);
        }
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, video ? "VIDEO_" + timeStamp + ".mp4" : "JPEG_" + timeStamp + ".jpg");
    }

    public Uri getCurrentPhotoUri() {
        return mCurrentPhotoUri;
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }
}
