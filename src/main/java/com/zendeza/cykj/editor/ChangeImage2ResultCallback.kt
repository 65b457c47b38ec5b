/*
 * Tracks one image-generation job through the status messages it reports under the "msg" key, and
 * keeps the download dialog's text in step with them. A "no" result ends the job with a toast.
 * "waiting:" and "running:" results only change the dialog text. Each "ok:" result adds an
 * UpFileData to the shared upFileDatas list. When that list holds as many entries as indexs, every
 * collected result is passed to activity.done with the same file.
 */
package com.zendeza.cykj.editor

import android.webkit.ValueCallback
import com.zendeza.editor.bean.UpFileData
import com.hjq.toast.ToastUtils
import java.io.File
import java.util.HashMap

class ChangeImage2ResultCallback(
    val activity: PerviewJianActivity,
    val upFileDatas: java.util.ArrayList<UpFileData>,
    val indexs: java.util.ArrayList<Int>,
    val file: File
) : ValueCallback<HashMap<String, String>> {
    override fun onReceiveValue(map: HashMap<String, String>) {
        val result = map["msg"]!!
        // Once the dialog is no longer showing, later messages are dropped: no progress text is
        // set and no result is recorded.
        if (!activity.downloadDialog!!.isShowing) {
            return
        }
        if (result == "no") {
            ToastUtils.show("生成失败，请重新选择图片")
            activity.downloadDialog!!.dismiss()
        } else if (result.startsWith("ok:")) {
            // 记录合成结果，全部返回后逐个下载
            val upFileData = UpFileData()
            // The prefix is stripped and the same URL is used for both fields, so "ok:X" sets both
            // the share and the cut URL to X.
            upFileData.koutu_share_img_url = result.replace("ok:", "")
            upFileData.koutu_cut_img_url = result.replace("ok:", "")
            upFileDatas.add(upFileData)
            // Downloads start only when one result has arrived for each entry in indexs; each result
            // goes to the matter index at the same position in indexs.
            if (upFileDatas.size == indexs.size) {
                for (it in upFileDatas) {
                    activity.done(indexs[upFileDatas.indexOf(it)], it, file)
                }
            }
        } else if (result.startsWith("waiting:")) {
            // The part after the prefix must be an integer, or parseInt throws. "waiting:0" shows
            // the preparing text, while "waiting:3" shows a queue of 3.
            val num = Integer.parseInt(result.replace("waiting:", ""))
            if (num == 0) {
                activity.downloadDialog!!.setMessage(
                    "图片准备中")
            } else {
                activity.downloadDialog!!.setMessage(
                    "当前排队" + num + "人")
            }
        } else if (result.startsWith("running:")) {
            val num = Integer.parseInt(result.replace("running:", ""))
            activity.downloadDialog!!.setMessage(
                "图片合成中..." + num + "%")
        }
    }
}
