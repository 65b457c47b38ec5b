package com.zendeza.cykj.editor

import android.webkit.ValueCallback

import com.zendeza.editvideo.view.DragViewKou

import kotlin.jvm.internal.Ref

class AddStickerCallback(private val dragView: Ref.ObjectRef<DragViewKou>,
                         private val activity: KouActivity
)  : ValueCallback<Int?> {
    /**
     * The received value is ignored; the sticker just gets events enabled and becomes current.
     */
    override fun onReceiveValue(value: Int?) {
        dragView.element.setEvent(true)
        activity.currDragView = dragView.element
    }
}
