package com.lorritix.samples.renderer

import android.graphics.Bitmap
import com.example.cj.videoeditor.utils.OpenGLUtil
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import com.zendeza.editor.bean.JianJson.TracksDTO
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.KeyframeUtils
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

/**
 * One sticker segment. The sticker's package is unpacked under the external "effect" folder as
 * <resource_id>/; its images, in file-name order, are the sticker's frames (one image is a still
 * sticker, several play at 25 fps and loop). Without that folder a local sticker path is used.
 *
 * At scale 1 the sticker keeps its pixel size on the 720-wide design frame. Its centre sits at the
 * clip position ([-1, 1], y up), turned clockwise by rotation degrees, mirrored by the clip flips
 * and faded by the clip alpha; KFTypeScaleX/Y, KFTypeRotation, KFTypeGlobalAlpha and
 * KFTypePositionX/Y keyframes animate those values from the segment start. Animations referred to
 * by the segment (effectsDTO) fade the sticker in ("in") or out ("out") over their duration. It
 * shows from target start to start + duration (microseconds in the segment, ms in draw()).
 */
class StickerDrawer(var mMatter: TracksDTO.SegmentsDTO) : IDrawer {

    companion object {
        private const val FRAME_MS = 40L
    }

    /**
     * Rebuilt every frame, strip order bottom-left, bottom-right, top-left, top-right.
     */
    private val mVertexCoors = FloatArray(8)
    private val mTextureCoors = FloatArray(8)
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private var mAlphaHandler = -1

    var worldW = 0
    var worldH = 0
    var startTime: Long = 0
    var endTime: Long = 0
    var scaleX = 1f
    var scaleY = 1f
    var rotate = 0f
    private var alpha = 1f
    var translateFX = 0f
    var translateFY = 0f

    /**
     * The sticker's frames; empty when its files are missing, and then nothing is drawn.
     */
    var frames = ArrayList<File>()
    private var mBitmap: Bitmap? = null
    private var mFrameIndex = -1
    private var isUploaded = false

    var KFTypeScaleX = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeScaleY = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeRotation = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeGlobalAlpha = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypePositionX = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypePositionY = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()

    init {
        startTime = mMatter.targetTimerange.start.toLong() / 1000
        endTime = (mMatter.targetTimerange.start.toLong() + mMatter.targetTimerange.duration) / 1000
        mMatter.clip?.let {
            scaleX = it.scale?.x ?: 1f
            scaleY = it.scale?.y ?: scaleX
            rotate = it.rotation
            alpha = it.alpha
            translateFX = it.transform?.x ?: 0f
            translateFY = it.transform?.y ?: 0f
        }
        mMatter.commonKeyframes?.forEach {
            when (it.propertyType) {
                "KFTypeScaleX" -> KFTypeScaleX.addAll(it.keyframeList)
                "KFTypeScaleY" -> KFTypeScaleY.addAll(it.keyframeList)
                "KFTypeRotation" -> KFTypeRotation.addAll(it.keyframeList)
                "KFTypeGlobalAlpha" -> KFTypeGlobalAlpha.addAll(it.keyframeList)
                "KFTypePositionX" -> KFTypePositionX.addAll(it.keyframeList)
                "KFTypePositionY" -> KFTypePositionY.addAll(it.keyframeList)
            }
        }
        findFrames()
        val flip = mMatter.clip?.flip
        val u0 = if (flip?.horizontal == true) 1f else 0f
        val v0 = if (flip?.vertical == true) 1f else 0f
        // The bitmap's first row (v = 0) goes to the top vertices unless flipped.
        floatArrayOf(
            u0, 1f - v0,
            1f - u0, 1f - v0,
            u0, v0,
            1f - u0, v0
        ).copyInto(mTextureCoors)
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    private fun findFrames() {
        val sticker = mMatter.sticker ?: return
        val images = setOf("png", "jpg", "jpeg", "webp")
        val dir = sticker.resourceId?.let { File(GLAlication.getContext().getExternalFilesDir("effect"), it) }
        dir?.listFiles()?.filter { it.isFile && it.extension.lowercase() in images }
            ?.sortedBy { it.name }?.let { frames.addAll(it) }
        if (frames.isEmpty() && sticker.path != null && File(sticker.path).isFile) {
            frames.add(File(sticker.path))
        }
        L.e("StickerDrawer", "${sticker.resourceId} frames == ${frames.size}")
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
        isUploaded = false
    }

    override fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    /**
     * Replaces the sticker's image by bitmap for the rest of the export.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        frames.clear()
        mBitmap = bitmap
        isUploaded = false
    }

    /**
     * Decodes the frame for time when it differs from the one on the texture.
     */
    private fun loadFrame(time: Long) {
        if (frames.isEmpty()) return
        val index = (((time - startTime) / FRAME_MS) % frames.size).toInt()
        if (index != mFrameIndex || mBitmap == null) {
            val bitmap = BitmapFactory.decodeFile(frames[index].path) ?: return
            mBitmap = bitmap
            mFrameIndex = index
            isUploaded = false
        }
    }

    /**
     * Fade from the segment's "in" and "out" animations: value is the duration and start the
     * offset from the segment start, both in microseconds.
     */
    private fun animAlpha(time: Long): Float {
        var a = 1f
        for (e in mMatter.effectsDTO) {
            val durationMs = (e.value ?: 0.0) / 1000.0
            if (durationMs <= 0) continue
            when (e.categoryName) {
                "in" -> {
                    val t = time - startTime - (e.start ?: 0L) / 1000
                    a *= (t / durationMs).coerceIn(0.0, 1.0).toFloat()
                }
                "out" -> {
                    a *= ((endTime - time) / durationMs).coerceIn(0.0, 1.0).toFloat()
                }
            }
        }
        return a
    }

    /**
     * Works out the values at time (ms) and the quad's corners in GL coordinates.
     */
    private fun place(time: Long, bitmap: Bitmap) {
        val t = time - startTime
        if (KFTypeScaleX.size > 0) {
            scaleX = KeyframeUtils.keyframeValue(KFTypeScaleX, t)
        }
        // Without a KFTypeScaleY list the scale is uniform.
        if (KFTypeScaleY.size > 0) {
            scaleY = KeyframeUtils.keyframeValue(KFTypeScaleY, t)
        } else if (KFTypeScaleX.size > 0) {
            scaleY = scaleX
        }
        if (KFTypeRotation.size > 0) {
            rotate = KeyframeUtils.keyframeValue(KFTypeRotation, t)
        }
        if (KFTypeGlobalAlpha.size > 0) {
            alpha = KeyframeUtils.keyframeValue(KFTypeGlobalAlpha, t)
        }
        if (KFTypePositionX.size > 0) {
            translateFX = KeyframeUtils.keyframeValue(KFTypePositionX, t)
        }
        if (KFTypePositionY.size > 0) {
            translateFY = KeyframeUtils.keyframeValue(KFTypePositionY, t)
        }
        // In output pixels, y up: the design frame is 720 wide.
        val cx = worldW * (translateFX + 1) / 2f
        val cy = worldH * (translateFY + 1) / 2f
        val hw = bitmap.width / 2f * scaleX * worldW / 720f
        val hh = bitmap.height / 2f * scaleY * worldW / 720f
        // Clockwise on screen is a negative angle with y up.
        val a = Math.toRadians(-rotate.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        val corners = floatArrayOf(
            -hw, -hh,
            hw, -hh,
            -hw, hh,
            hw, hh
        )
        for (i in 0 until 4) {
            val dx = corners[i * 2]
            val dy = corners[i * 2 + 1]
            mVertexCoors[i * 2] = (cx + dx * c - dy * s) / worldW * 2f - 1f
            mVertexCoors[i * 2 + 1] = (cy + dx * s + dy * c) / worldH * 2f - 1f
        }
        mVertexBuffer.position(0)
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
    }

    override fun draw(time: Long) {
        if (mTextureId == -1) return
        if (time < startTime || time >= endTime) return
        loadFrame(time)
        val bitmap = mBitmap ?: return
        if (bitmap.isRecycled || worldW == 0 || worldH == 0) return
        place(time, bitmap)
        createGLPrg()
        GLES20.glViewport(0, 0, worldW, worldH)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        if (!isUploaded) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            isUploaded = true
        }
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUniform1f(mAlphaHandler, (alpha * animAlpha(time)).coerceIn(0f, 1f))
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            mProgram = OpenGLUtil.createProgram(getVertexShader(), getFragmentShader())
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
            mAlphaHandler = GLES20.glGetUniformLocation(mProgram, "uAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    private fun getVertexShader() =
        "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_Position = aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"

    /**
     * GLUtils uploads the bitmap premultiplied, so all four channels scale with the alpha.
     */
    private fun getFragmentShader() =
        "precision mediump float;" +
                "uniform sampler2D uTexture;" +
                "uniform float uAlpha;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_FragColor = texture2D(uTexture, vCoordinate) * uAlpha;" +
                "}"
}
