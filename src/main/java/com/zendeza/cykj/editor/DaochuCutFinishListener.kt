/*
 * Closes the dialog held in the shared reference once cutting finishes; a stop does nothing.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.dialog.ZIpDialog
import com.example.cj.videoeditor.mediacodec.OnVideoCutFinishListener

import kotlin.jvm.internal.Ref

class DaochuCutFinishListener(private val dialog: Ref.ObjectRef<ZIpDialog?>): OnVideoCutFinishListener {
    override fun onStop() {

    }

    override fun onFinish() {
        dialog.element!!.dismiss()
    }
}
