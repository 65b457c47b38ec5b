/*
 * Pads the received bitmap with the template's fullColor, saves it into the template's external
 * files folder under the source file's name, and passes that saved path to changeImage2.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap
import android.webkit.ValueCallback
import com.zendeza.editor.utlis.CodeUtils
import java.io.File

class ChangeImageBitmapCallback(
    val activity: PerviewJianActivity,
    var path2: String,
    val file: File
) : ValueCallback<Bitmap> {
    override fun onReceiveValue(value: Bitmap?) {
        val tmpDir =
            activity.getExternalFilesDir("template/" + activity.tmpConfig.tmpDetail.name)
        // The path given to the constructor is always overwritten here before it is used.
        path2 = tmpDir!!.path + "/" + file.name
        val bit = CodeUtils.bitFull(value!!, activity.tmpConfig.fullColor)
        CodeUtils.saveBitmaptoFile(bit, path2)
        activity.changeImage2(path2)
    }

}
