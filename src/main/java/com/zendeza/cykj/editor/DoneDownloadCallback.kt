/*
 * Receives the downloaded image for the matter at mPosition. When the template uses full images,
 * the file is first redrawn into a new file sized to the first checked matter. The final path goes
 * into both tmpConfig.matter and the adapter item at mPosition, and then selectPics runs on the UI
 * thread. Download progress and start events are ignored, and errors are only logged and shown as
 * a toast.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.bean.UpFileData
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import kotlin.jvm.internal.Ref

class DoneDownloadCallback(
    val mPosition: Int,
    val upFileData: UpFileData,
    val activity: PerviewJianActivity,
    val imgL: Ref.ObjectRef<String>
) : DownloadProgressCallBack<String>() {
    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {

    }

    override fun onStart() {

    }

    override fun onComplete(p: String) {
        var path = p
        if (activity.tmpConfig.isFullImg) {
            val tmpDir = activity.file2.toString() + "/" + activity.tmpConfig.tmpDetail.name
            // The new name is the current milliseconds, then "k", then imgL's value, inside the
            // template folder under file2.
            val fileName =
                tmpDir + "/" + System.currentTimeMillis() + "k" + imgL.element
            CodeUtils.fullBitmapToPath(
                fileName,
                path,
                activity.chekMatter[0].matter.width.toInt(),
                activity.chekMatter[0].matter.height.toInt(),
            )

            path = fileName
        }

        // Both copies of the matter data are updated, so the template config and the list show the
        // same image.
        activity.tmpConfig.matter[mPosition].img = path
        val item = activity.adapter!!.data[mPosition]
        item.img = path
        activity.runOnUiThread {
            activity.selectPics(item)
        }
    }

    override fun onError(e: ApiException) {
        L.e(
            "文件保存路径 onError ", e.message
        )
        L.e(
            "文件保存路径 onError $mPosition ", upFileData.koutu_cut_img_url.toString()
        )
        L.e(
            "文件保存路径 onErrorww  $mPosition ", activity.chekMatter[mPosition].ref_url.toString()
        )
        ToastUtils.show("图片下载失败，请重试")
    }
}
