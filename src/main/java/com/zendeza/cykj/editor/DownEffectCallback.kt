/*
 * Download callback that adds each saved file path to a shared list, listZip2. When that list's
 * size equals the expected total in effectNum, it copies the paths into listZip and asks the
 * activity to unzip them. On error it closes the activity's download dialog and shows the error
 * message.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog

import kotlin.jvm.internal.Ref

class DownEffectCallback(
    private val activity: KouActivity,
    private val listZip2: ArrayList<String>,
    private val effectNum: Ref.IntRef,
    private val listZip: ArrayList<String>
) : DownloadProgressCallBack<String>() {

    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
    }

    override fun onStart() {

    }

    override fun onComplete(path: String) {
        L.e("文件保存路径", path)
        listZip2.add(path)
        L.e("文件保存路径", "effectNum ${effectNum.element}")
        // effectNum is read again on every completion; with effectNum 3, the third saved path
        // starts the unzip.
        if (listZip2.size == effectNum.element) {
            listZip.addAll(listZip2)
            activity.upZipEffectFile(listZip)
        }
    }

    override fun onError(e: ApiException) {
        HttpLog.i("======" + Thread.currentThread().name)
        L.e("文件保存路径 onError ", e.message)
        activity.downloadDialog.dismiss()
        ToastUtils.show(e.message)
    }
}
