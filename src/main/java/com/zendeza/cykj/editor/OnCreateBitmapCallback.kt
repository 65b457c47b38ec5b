/*
 * Shows a received bitmap in the image view held by the shared reference, which must be set before
 * the callback fires.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap
import android.webkit.ValueCallback

import com.zendeza.editvideo.view.RoundImageView

import kotlin.jvm.internal.Ref

class OnCreateBitmapCallback(private val  contentImage:Ref.ObjectRef<RoundImageView?>):ValueCallback<Bitmap> {
    override fun onReceiveValue(value: Bitmap) {
        contentImage.element!!.setImageBitmap(value)
    }
}
