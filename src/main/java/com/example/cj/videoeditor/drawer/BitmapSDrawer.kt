/*
 * Draws one bitmap layer of a template frame on the GL thread. The caller hands in a texture id
 * and the output size; each draw then lazily builds the shader program, binds that texture,
 * uploads the current bitmap into it and sets the viewport to the matter's scaled rectangle before
 * drawing the quad. upDataTextures only swaps the bitmap reference, so the GL upload happens at
 * the next draw.
 */
package com.example.cj.videoeditor.drawer

import android.graphics.Bitmap
import com.example.cj.videoeditor.utils.OpenGLUtil
import android.opengl.GLES20
import android.opengl.GLUtils
import com.zendeza.editor.bean.TempData
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws mBitmap as it is in the matter's rectangle of the 720x1280 layout while the time lies in
 * [time_start, time_end]; outside that window nothing is drawn.
 */
class BitmapSDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    /**
     * Output size in pixels. Until setWorldSize is called both are 0, so every scaled rectangle
     * comes out 0x0 and nothing shows.
     */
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
     * Stays -1 until setTextureID; draw does nothing while it is -1.
     */
    private var mTextureId = -1
    /**
     * -1 means the program is not built yet; createGLPrg builds it once, on the first draw, when a
     * GL context is current.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    /**
     * Only fills direct buffers, which needs no GL context, so the drawer can be constructed on
     * any thread.
     */
    init {
        initPos()
    }

    private fun initPos() {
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

    /**
     * The bitmap is drawn into the matter's rectangle as it is, so the video size is not used.
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {}

    /**
     * The texture comes from the caller; release deletes it.
     */
    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    /**
     * The new bitmap shows from the next frame.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * The order matters: the program must be in use before its sampler uniform is set, and the
     * texture must be bound before texImage2D uploads into it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            mProgram = OpenGLUtil.createProgram(getVertexShader(), getFragmentShader())
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * GL_ONE for the source suits premultiplied alpha, which is what Android bitmaps hold, so
     * transparent parts let earlier layers show through.
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        // Uploaded on every draw, so a bitmap swapped in by upDataTextures shows on the next
        // frame. A recycled bitmap is skipped and the texture keeps its last contents.
        if (!mBitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    private fun doDraw(time: Long) {
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // Scaled from the 720x1280 layout with integer math, as in the other drawers.
            val w = mMatter.w * worldW / 720
            // For example, with a 1080x1920 output and w = 100, w becomes 100 * 1080 / 720 = 150;
            // with a 1000 width it becomes 100000 / 720 = 138, the fraction dropped.
            val h = mMatter.h * worldH / 1280
            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280
            // This viewport is left in place after the draw, so whatever draws next gets it unless
            // it sets its own.
            GLES20.glViewport(x, y, w, h)
        } else {
            // A 0x0 viewport rasterises nothing.
            GLES20.glViewport(0, 0, 0, 0)
        }
        // The arrays stay enabled after the draw; release disables them.
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes the texture given to setTextureID too.
     */
    override fun release() {
        // Needs the GL thread with the same context current, since it deletes the texture and the
        // program.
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

    private fun getFragmentShader() =
        "precision mediump float;" +
                "uniform sampler2D uTexture;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_FragColor = texture2D(uTexture, vCoordinate);" +
                "}"
}
