/*
 * Handles the choice made in the activity's camera popup, which is always dismissed first. "image"
 * opens ImagePicker's camera with request code 1001. "video" starts the system video capture with
 * REQUEST_VIDEO_CAPTURE, but only if some app resolves the intent. Any other value only closes the
 * popup.
 */
package com.zendeza.cykj.editor

import android.content.Intent
import android.provider.MediaStore
import android.webkit.ValueCallback

import com.lzy.imagepicker.ImagePicker

internal class PhotoResultCallback(private val activity: PerviewJianActivity) : ValueCallback<String> {
    override fun onReceiveValue(s: String) {
        activity.cameraPopup!!.dismiss()
        if (s == "image") {
            ImagePicker.getInstance().takePicture(activity, 1001)
        }
        if (s == "video") {
            val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (takeVideoIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(takeVideoIntent, activity.REQUEST_VIDEO_CAPTURE)
            }
        }
    }
}
