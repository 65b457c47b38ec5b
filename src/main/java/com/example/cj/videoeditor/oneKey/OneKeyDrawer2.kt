package com.example.cj.videoeditor.oneKey

import android.graphics.Bitmap
import android.opengl.GLES20
import com.zendeza.editor.bean.TempData

/**
 * The backdrop of a one-key template: the matter's photo blurred over the whole frame, under the
 * sharp photo of OneKeyDrawer, so the frame around the matter's rectangle is never empty. It fades
 * into the next photo with OneKeyDrawer. The first matter's backdrop shows from time 0 and the
 * last one's stays to the end of the video.
 */
class OneKeyDrawer2(
    mMatter: TempData.Matter,
    mBitmaps: ArrayList<Bitmap>,
    index: Int,
    isLast: Boolean
) : OneKeyLayer(mMatter, mBitmaps, index, isLast) {

    override fun startTime(): Long = if (index == 1) 0L else mMatter.time_start

    override fun endTime(): Long = if (isLast) Long.MAX_VALUE else mMatter.time_end

    override fun area(): IntArray = intArrayOf(0, 0, worldW, worldH)

    /**
     * The blur reaches BLUR_RADIUS of the area's shorter side on each side.
     */
    override fun setUniforms(areaW: Int, areaH: Int) {
        val side = minOf(areaW, areaH).coerceAtLeast(1).toFloat()
        GLES20.glUniform2f(mStepHandler, BLUR_RADIUS * side / areaW / 4f, BLUR_RADIUS * side / areaH / 4f)
    }

    /**
     * A 9x9 box of samples, weighted by distance, uStep apart in the area's coordinates.
     */
    override fun getFragmentShader() =
        "precision mediump float;" +
                "uniform sampler2D uFrom;" +
                "uniform sampler2D uTo;" +
                "uniform vec4 uCropFrom;" +
                "uniform vec4 uCropTo;" +
                "uniform float uProgress;" +
                "uniform vec2 uStep;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  vec4 from = vec4(0.0);" +
                "  vec4 to = vec4(0.0);" +
                "  float sum = 0.0;" +
                "  for (int i = -4; i <= 4; i++) {" +
                "    for (int j = -4; j <= 4; j++) {" +
                "      vec2 d = vec2(float(i), float(j));" +
                "      float w = exp(-dot(d, d) / 8.0);" +
                "      vec2 uv = clamp(vCoordinate + d * uStep, 0.0, 1.0);" +
                "      from += texture2D(uFrom, uCropFrom.xy + uv * uCropFrom.zw) * w;" +
                "      to += texture2D(uTo, uCropTo.xy + uv * uCropTo.zw) * w;" +
                "      sum += w;" +
                "    }" +
                "  }" +
                "  gl_FragColor = mix(from / sum, to / sum, uProgress);" +
                "}"

    companion object {
        /**
         * Blur reach as a share of the shorter side.
         */
        const val BLUR_RADIUS = 0.04f
    }
}
