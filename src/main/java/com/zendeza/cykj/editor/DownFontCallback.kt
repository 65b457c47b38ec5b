/*
 * Download callback for font files that appends each saved path to a shared list. When the list's
 * size equals the activity's fontPaths count, it calls readyMatisse. An error only logs and shows
 * a toast, so the count stays short and readyMatisse is not reached.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException

class DownFontCallback(private val listZip2: ArrayList<String>, private val activity: KouActivity) :
    DownloadProgressCallBack<String>() {
    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
    }

    override fun onStart() {

    }

    override fun onComplete(path: String) {
        L.e("KouActivity 文件保存路径  ", path)
        listZip2.add(path)
        L.e("KouActivity", "listZip2.size()== " + listZip2.size)
        if (listZip2.size == activity.fontPaths.size) {
            activity.readyMatisse()
        }
    }

    override fun onError(e: ApiException) {
        L.e("KouActivity onError ", e.message)
        ToastUtils.show("图片下载失败，请重试")
    }
}
