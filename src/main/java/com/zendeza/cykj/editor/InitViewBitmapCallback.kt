/*
 * Forwards a produced bitmap, paired with the name given at construction, to the activity to add
 * as a sticker.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap
import android.webkit.ValueCallback

class InitViewBitmapCallback(private val activity: EidtVideoActivity,private val name :String):ValueCallback<Bitmap> {
    override fun onReceiveValue(value: Bitmap) {
        activity.addStickerView(value, name)
    }
}
