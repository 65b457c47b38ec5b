/*
 * Handles a selection signal for the sticker held in the shared reference; the received integer is
 * ignored, and the sticker's type decides which activity flag gates the update.
 */
package com.zendeza.cykj.editor

import android.view.View
import android.webkit.ValueCallback
import android.widget.EditText

import com.zendeza.cykj.R
import com.zendeza.editvideo.view.DragView

import kotlin.jvm.internal.Ref

class AddStickerViewCallback(private val dragView: Ref.ObjectRef<DragView?>,private  val activity: EidtVideoActivity):
    ValueCallback<Int?> {
    override fun onReceiveValue(value: Int?) {
        // Type 0 copies the sticker's text into et_text; other types skip that step, and either
        // branch returns early when its activity flag is false.
        if (dragView.element!!.type == 0) {
            if (!activity.isTextClickCall) {
                return
            }
            activity.showKeyword()
            val editText = activity.findViewById<View>(R.id.et_text) as EditText
            editText.setText(dragView.element!!.content!!.text.toString())
        } else if (!activity.isImageClickCall) {
            return
        }
        activity.closeTextDisplay()
        if (dragView.element != null) {
            dragView.element?.isEvent = true
        }
        activity.currDragView = dragView.element
    }
}
