/*
 * Handles an event from a text DragView. A segment flagged isAnim only shows a toast saying that
 * animated text cannot be moved. Otherwise, when the ll_text panel is selected, the text display
 * is closed and isEvent is set back to true. The value is ignored.
 */
package com.zendeza.cykj.editor

import android.webkit.ValueCallback
import android.widget.LinearLayout

import com.zendeza.cykj.R
import com.zendeza.editor.bean.JianJson
import com.zendeza.editvideo.view.DragView
import com.hjq.toast.ToastUtils

internal class TextDrawerCallback(private val segments: JianJson.TracksDTO.SegmentsDTO, private val activity: PerviewJianActivity, private val dragView: DragView) : ValueCallback<Int> {
    override fun onReceiveValue(value: Int?) {
        if (segments.isAnim) {
            ToastUtils.show("因包含动画，该文字不支持移动")
        } else {
            if (activity.findViewById<LinearLayout>(R.id.ll_text).isSelected) {
                activity.closeTextDisplay()
                dragView.isEvent = true
            }
        }
    }
}
