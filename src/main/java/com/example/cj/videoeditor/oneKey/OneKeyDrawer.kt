package com.example.cj.videoeditor.oneKey

import android.graphics.Bitmap
import com.zendeza.editor.bean.TempData

/**
 * The photo of a one-key template: drawn sharp in the matter's rectangle of the 720x1280 layout
 * while the time lies in [time_start, time_end], fading into the next matter's photo at the end
 * of that window. Added after OneKeyDrawer2, so it lies over the blurred backdrop, and under the
 * template video, which VapRender draws last.
 */
class OneKeyDrawer(
    mMatter: TempData.Matter,
    mBitmaps: ArrayList<Bitmap>,
    index: Int,
    isLast: Boolean
) : OneKeyLayer(mMatter, mBitmaps, index, isLast) {

    override fun startTime(): Long = mMatter.time_start

    override fun endTime(): Long = mMatter.time_end

    /**
     * Scaled from the 720x1280 layout with integer math, as in the other drawers.
     */
    override fun area(): IntArray = intArrayOf(
        mMatter.x * worldW / 720,
        mMatter.y * worldH / 1280,
        mMatter.w * worldW / 720,
        mMatter.h * worldH / 1280
    )

    override fun getFragmentShader() =
        "precision mediump float;" +
                "uniform sampler2D uFrom;" +
                "uniform sampler2D uTo;" +
                "uniform vec4 uCropFrom;" +
                "uniform vec4 uCropTo;" +
                "uniform float uProgress;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  vec4 from = texture2D(uFrom, uCropFrom.xy + vCoordinate * uCropFrom.zw);" +
                "  vec4 to = texture2D(uTo, uCropTo.xy + vCoordinate * uCropTo.zw);" +
                "  gl_FragColor = mix(from, to, uProgress);" +
                "}"
}
