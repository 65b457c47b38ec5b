/*
 * A Glide target that stores each decoded bitmap in MainToken.mBitMap, keyed by segment id. Once
 * the map holds as many entries as chekMatter, it logs the time since curr. It then refreshes
 * textures, updates the adapter, closes the dialog and starts the preview.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.R
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.widget.VideoPreviewView2
import kotlin.jvm.internal.Ref

class ChangeVideoTarget(
    val segment: JianJson.TracksDTO.SegmentsDTO,
    val activity: PerviewJianActivity,
    val curr: Ref.LongRef
) : SimpleTarget<Bitmap>() {


    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
        // Entries are keyed by id, so a repeated id replaces its bitmap without raising the count
        // the completion check depends on.
        MainToken.mBitMap[segment.id] = bitmap
        // 等待图片处理完毕

        if (MainToken.mBitMap.size == activity.chekMatter.size) {
            L.e(
                "坐标计算",
                " 图片解析用时 : " + (System.currentTimeMillis() - curr.element)
            )
            // These steps touch views, so they are posted to the UI thread.
            activity.runOnUiThread {
                activity.upDataTextures2()
                activity.adapter?.notifyDataSetChanged()
                activity.downloadDialog?.dismiss()
                activity.findViewById<VideoPreviewView2>(R.id.videoView).start()
            }


        }
    }
}
