/*
 * Takes a bitmap loaded by Glide and stores it in MainToken.mBitMapEff under the effect id of the
 * material at activity.mPosition, then refreshes the activity's textures. The position is read
 * when the bitmap arrives.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.editor.MainToken
import com.zendeza.editor.utlis.L

internal class ResultTarget(private val activity: PerviewJianActivity) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        L.e("更新图片", "GlideGlideGlide== " + activity.chekMatter[activity.mPosition].videoEffects!!.id)
        MainToken.mBitMapEff[activity.chekMatter[activity.mPosition].videoEffects!!.id] = resource
        activity.upDataTextures()
    }
}
