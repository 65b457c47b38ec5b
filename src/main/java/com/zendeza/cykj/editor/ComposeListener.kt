/*
 * Receives Mp4Composer events for one export and routes the written file onward. A zero
 * MainToken.renderDelay passes the current value of outputPath straight to the activity's
 * onCompleted2. Any other delay first runs a further FFmpegUtil clip from outputPath into
 * outputPath2, and OutputPathCallback then completes the hand-off. A failure is reported through
 * the activity's dialogs on the UI thread.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.MainToken
import com.zendeza.editor.utlis.FFmpegUtil
import com.zendeza.editor.utlis.L
import com.daasuu.mp4compose.composer.Mp4Composer

import kotlin.jvm.internal.Ref

internal class ComposeListener(private val activity: PerviewJianActivity, private val outputPath: Ref.ObjectRef<String>, private val outputPath2: Ref.ObjectRef<String>) : Mp4Composer.Listener {
    override fun onProgress(progress: Double) {}

    override fun onCurrentWrittenVideoTime(timeUs: Long) {}

    override fun onCompleted() {
        // With a render delay the output needs another clipping pass before it is finished
        if (MainToken.renderDelay == 0L) {
            activity.onCompleted2(outputPath.element)
        } else {
            // The same outputPath holder goes to the callback, which overwrites it with the path
            // it receives before calling onCompleted2.
            FFmpegUtil.doClipUseGl1(MainToken.renderDelay.toInt(),
                ExportJianActivity.videoDuration.toInt(), outputPath.element, outputPath2.element,
                OutputPathCallback(outputPath, activity)
            )
        }
    }

    override fun onCanceled() {
        L.e("Mp4Composer", "onCanceled：")
    }

    override fun onFailed(exception: Exception) {
        activity.runOnUiThread {
            activity.exportMsgDialog?.show()
            activity.zIpDialog!!.dismiss()
        }
    }
}
