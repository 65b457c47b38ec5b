/*
 * Handles a signal for the sticker held in the shared reference, which is read when the callback
 * runs rather than when it is built; the integer value is unused.
 */
package com.zendeza.cykj.editor

import android.view.View
import android.webkit.ValueCallback
import android.widget.EditText

import com.zendeza.cykj.R
import com.zendeza.editvideo.view.DragView

import kotlin.jvm.internal.Ref

class OnCreateStickerCallback(private val dragView: Ref.ObjectRef<DragView?>,private val activity: EidtVideoActivity):ValueCallback<Int?> {
    override fun onReceiveValue(value: Int?) {
        // Type 0 stickers need isTextClickCall and get their text copied into et_text; others need
        // isImageClickCall. Passing either check closes the text display, sets isEvent, and makes
        // the sticker currDragView.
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
            dragView.element!!.isEvent = true
        }
        activity.currDragView = dragView.element
    }
}
