package com.zendeza.cykj.editor

import android.graphics.Bitmap
import android.webkit.ValueCallback
import com.zendeza.editor.utlis.CodeUtils
import java.io.File
import kotlin.jvm.internal.Ref

class ChangeImageBitmapCallback(
    val activity: PerviewJianActivity,
    val path2: Ref.ObjectRef<String>,
    val file: Ref.ObjectRef<File>
) : ValueCallback<Bitmap> {
    override fun onReceiveValue(value: Bitmap?) {
        val tmpDir =
            activity.getExternalFilesDir("template/" + activity.tmpConfig.tmpDetail.name)
        // The bitmap is saved under this template's external files folder, keeping the original
        // file name; a null bitmap or folder throws.
        path2.element = tmpDir!!.path + "/" + file.element.name
        val bit = CodeUtils.bitFull(value!!, activity.tmpConfig.fullColor)
        CodeUtils.saveBitmaptoFile(bit, path2.element)
        activity.changeImage2(path2.element)
    }

}
