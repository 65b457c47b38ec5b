package com.example.cj.videoeditor.oneKey

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A layer of a one-key template. mBitmaps holds the matter's photo (0) and the photo of the next
 * matter (1); the last matter gets its own photo twice. The photo is cropped to fill the layer's
 * area (centred, aspect kept) and, in the last TRANSITION_MS of the layer's time window, fades
 * into the next photo, so the cut to the next matter is smooth. No fade for the last matter.
 * index is the matter's place in the template, counted from 1.
 */
abstract class OneKeyLayer(
    var mMatter: TempData.Matter,
    protected val mBitmaps: ArrayList<Bitmap>,
    protected val index: Int,
    protected val isLast: Boolean
) : IDrawer {

    var worldW = 0
    var worldH = 0

    /**
     * Strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )

    /**
     * The bitmap's first row goes to the top vertices.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * 0 is the id the renderer gives; 1 is made on the first draw.
     */
    private val mTextureIds = intArrayOf(-1, -1)

    /**
     * Set when a bitmap still has to be uploaded into its texture.
     */
    private val mDirty = booleanArrayOf(true, true)
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mFromHandler = -1
    private var mToHandler = -1
    private var mCropFromHandler = -1
    private var mCropToHandler = -1
    private var mProgressHandler = -1
    protected var mStepHandler = -1

    init {
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mVertexCoors)
        mVertexBuffer.position(0)
        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun setTextureID(id: Int) {
        mTextureIds[0] = id
        mDirty[0] = true
    }

    /**
     * index 0 replaces the matter's photo, 1 the next one. It shows from the next frame.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmaps[index] = bitmap
        mDirty[index] = true
    }

    /**
     * Start of the layer's time window in ms.
     */
    protected abstract fun startTime(): Long

    /**
     * End of the layer's time window in ms.
     */
    protected abstract fun endTime(): Long

    /**
     * The viewport: x, y, w, h in surface pixels.
     */
    protected abstract fun area(): IntArray

    protected abstract fun getFragmentShader(): String

    /**
     * Sets the uniforms the subclass's shader adds, after glUseProgram.
     */
    protected open fun setUniforms(areaW: Int, areaH: Int) {}

    override fun draw(time: Long) {
        if (mTextureIds[0] == -1) {
            return
        }
        createGLPrg()
        if (time < startTime() || time > endTime()) {
            return
        }
        bindTextures()
        doDraw(time)
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            mProgram = OpenGLUtil.createProgram(getVertexShader(), getFragmentShader())
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mFromHandler = GLES20.glGetUniformLocation(mProgram, "uFrom")
            mToHandler = GLES20.glGetUniformLocation(mProgram, "uTo")
            mCropFromHandler = GLES20.glGetUniformLocation(mProgram, "uCropFrom")
            mCropToHandler = GLES20.glGetUniformLocation(mProgram, "uCropTo")
            mProgressHandler = GLES20.glGetUniformLocation(mProgram, "uProgress")
            mStepHandler = GLES20.glGetUniformLocation(mProgram, "uStep")
            L.e("OneKeyLayer", "program $mProgram for matter $index isLast=$isLast")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun bindTextures() {
        if (mTextureIds[1] == -1) {
            mTextureIds[1] = OpenGLUtil.createTexture2(null)
        }
        for (i in 0..1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds[i])
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // A recycled bitmap is skipped and the texture keeps its last contents.
            if (mDirty[i] && !mBitmaps[i].isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmaps[i], 0)
                mDirty[i] = false
            }
        }
        GLES20.glUniform1i(mFromHandler, 0)
        GLES20.glUniform1i(mToHandler, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * 0 until the last TRANSITION_MS of the window, then up to 1 at its end. Always 0 for the
     * last matter, whose pair is the same photo.
     */
    private fun progress(time: Long): Float {
        if (isLast) {
            return 0f
        }
        val end = mMatter.time_end
        val fade = minOf(TRANSITION_MS, end - mMatter.time_start)
        if (fade <= 0) {
            return 0f
        }
        return ((time - (end - fade)).toFloat() / fade).coerceIn(0f, 1f)
    }

    /**
     * Offset (x, y) and scale (z, w) of the texture coordinates that crop bitmap to an areaW x
     * areaH area, centred.
     */
    private fun crop(bitmap: Bitmap, areaW: Int, areaH: Int): FloatArray {
        if (areaW <= 0 || areaH <= 0 || bitmap.width <= 0 || bitmap.height <= 0) {
            return floatArrayOf(0f, 0f, 1f, 1f)
        }
        val bitRatio = bitmap.width.toFloat() / bitmap.height
        val areaRatio = areaW.toFloat() / areaH
        return if (bitRatio > areaRatio) {
            val s = areaRatio / bitRatio
            floatArrayOf((1f - s) / 2f, 0f, s, 1f)
        } else {
            val s = bitRatio / areaRatio
            floatArrayOf(0f, (1f - s) / 2f, 1f, s)
        }
    }

    private fun doDraw(time: Long) {
        val area = area()
        GLES20.glViewport(area[0], area[1], area[2], area[3])
        val cropFrom = crop(mBitmaps[0], area[2], area[3])
        val cropTo = crop(mBitmaps[1], area[2], area[3])
        GLES20.glUniform4f(mCropFromHandler, cropFrom[0], cropFrom[1], cropFrom[2], cropFrom[3])
        GLES20.glUniform4f(mCropToHandler, cropTo[0], cropTo[1], cropTo[2], cropTo[3])
        GLES20.glUniform1f(mProgressHandler, progress(time))
        setUniforms(area[2], area[3])
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    /**
     * Deletes both textures, the one given to setTextureID too.
     */
    override fun release() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        for (i in 0..1) {
            if (mTextureIds[i] != -1) {
                GLES20.glDeleteTextures(1, intArrayOf(mTextureIds[i]), 0)
                mTextureIds[i] = -1
            }
        }
        if (mProgram != -1) {
            GLES20.glDeleteProgram(mProgram)
            mProgram = -1
        }
    }

    private fun getVertexShader() =
        "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_Position = aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"

    companion object {
        /**
         * Length of the fade into the next photo, in ms.
         */
        const val TRANSITION_MS = 500L
    }
}
