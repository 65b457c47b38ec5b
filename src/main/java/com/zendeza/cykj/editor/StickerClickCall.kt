/*
 * On any received value, which it ignores, turns its drag view's events on and makes that view
 * KouActivity's currDragView.
 */
package com.zendeza.cykj.editor

import android.webkit.ValueCallback

import com.zendeza.editvideo.view.DragViewKou

class StickerClickCall(private val dragView: DragViewKou,
                       private val activity: KouActivity
)  : ValueCallback<Int> {
    override fun onReceiveValue(value: Int) {
        dragView.setEvent(true)
        activity.currDragView = dragView
    }
}
