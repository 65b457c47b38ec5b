package com.example.cj.videoeditor.drawer

import android.graphics.Bitmap
import android.graphics.SurfaceTexture

/**
 * draw and release issue GL calls in these drawers, so they need the thread holding the GL
 * context.
 */
interface IDrawer {

    /**
     * 画框尺寸
     */
    fun setWorldSize(worldW: Int, worldH: Int)

    /**
     * 视频的宽高
     */
    fun setVideoSize(videoW: Int, videoH: Int)

    /**
     * 设置对应的纹理Id
     */
    fun setTextureID(id: Int) {}

    /**
     * The form the newer drawers override; index is the drawer's place in its renderer list.
     * MainRenderer calls only this form, and drawers that override the one-argument form get the
     * id from here.
     */
    fun setTextureID(id: Int, index: Int) {
        setTextureID(id)
    }

    /**
     * 设置视图的偏移位置
     */
    fun translate(dx: Float, dy: Float) {}

    /**
     * 获取对应的SurfaceTexture进行回调
     */
    fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {}


    /**
     * 绘制纹理和创建纹理
     */
    fun draw(time: Long)

    /**
     * 设置透明度
     */
    fun setAlpha(alpha: Float) {}

    /**
     * 释放资源
     */
    fun release()

    fun upDataTextures(bitmap: Bitmap, index: Int)
}
