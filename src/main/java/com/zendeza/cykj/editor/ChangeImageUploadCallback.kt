/*
 * Handles the result of uploading a replacement image for content review. When code is 0 and every
 * returned item has state 0, the new file becomes a "video/" source. This is written to the
 * segment, to the matter at mPosition, and to every segment in jianJson that shares its
 * materialId, and then changeVideo runs. When any item has failed review, a toast is shown and the
 * dialog is closed. The curr field holds a start time, used only to log how long the review took.
 */
package com.zendeza.cykj.editor

import android.os.Build
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.UpFileBean
import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils

/***
 * 变更图片时，上传回调
 */
class ChangeImageUploadCallback(
    val segment: JianJson.TracksDTO.SegmentsDTO,
    val activity: PerviewJianActivity,
    val path: String,
    val curr: Long
) : BaseView<UpFileBean> {

    override fun result(bean: UpFileBean) {
        if (bean.code == 0) {
            // 判断是否全部审核通过
            var c = true
            // If data is empty, c stays true and the upload is treated as passed.
            for (list in bean.data) {
                if (list.state != 0) {
                    c = false
                }
            }
            if (c) {
                // 更新指定图片元素
                segment.mimeType = "video/"
                activity.tmpConfig.matter[activity.mPosition].type = "video/"
                activity.tmpConfig.matter[activity.mPosition].img = path
                segment.path = path

                L.e("视频", "视频==33 ${segment.path}")


                // Every segment that reuses this material, on any track, gets the same path and
                // mime type, so all its uses show the new file.
                for (j in activity.jianJson.tracks) {
                    for (s in j.segments) {
                        if (s.materialId == segment.materialId) {
                            s.mimeType = "video/"
                            L.e("视频", "视频==44 ${segment.path}")
                            s.path = path
                        }
                    }
                }
                L.e(
                    "鉴黄",
                    "鉴黄用时 == " + (System.currentTimeMillis() - curr)
                )

                // Below API 28 the data is still updated, but changeVideo is not called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.changeVideo(segment)
                }
            } else {
                // 审核未通过

                L.e(
                    "鉴黄",
                    "鉴黄用时 == " + (System.currentTimeMillis() - curr)
                )
                ToastUtils.show("图片违规请重新选择")
                activity.downloadDialog?.dismiss()
            }
        }
    }

    override fun error() {
        ToastUtils.show("上传失败，请重试")
        activity.downloadDialog?.dismiss()
    }
}
