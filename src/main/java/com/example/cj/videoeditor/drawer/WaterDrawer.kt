/*
 * Draws a watermark bitmap as a textured quad, using a viewport placed in the bottom-right corner
 * of the world. setTextureID and upDataTextures both clear isUploaded, so the next draw uploads
 * the current bitmap into the current texture once. The program is compiled on the first draw.
 * Size and margin scale only with the world width from setWorldSize, so the mark keeps the
 * bitmap's aspect ratio. Nothing is drawn until a texture id has been set.
 */
package com.example.cj.videoeditor.drawer

import android.graphics.Bitmap
import com.example.cj.videoeditor.utils.OpenGLUtil
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The watermark: mBitmap at its own size on the 720-wide design frame, in the bottom-right corner,
 * on every frame. MainRenderer draws it after all other layers.
 */
class WaterDrawer(private var mBitmap: Bitmap) : IDrawer {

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
    /**
     * Both are assigned by initPos, which runs from init.
     */
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    /**
     * True once the current bitmap is in the current texture; a change to either one clears it.
     */
    private var isUploaded = false

    /**
     * Both are 0 until setWorldSize is called; then w, h and m all come out 0 and the viewport is
     * 0x0, so nothing shows.
     */
    var worldW = 0
    var worldH = 0

    /**
     * Gap to the frame's right and bottom edges, in design pixels.
     */
    private val margin = 20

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
     * Placement depends only on the world width and the bitmap size.
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun setTextureID(id: Int) {
        // A newly supplied texture holds no image yet, so the bitmap has to be uploaded again.
        mTextureId = id
        isUploaded = false
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
        isUploaded = false
    }

    override fun draw(time: Long) {
        // Without a texture the program is not compiled either.
        if (mTextureId == -1) return
        createGLPrg()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        // Set on every draw against the bound texture; CLAMP_TO_EDGE stops the opposite edge's
        // texels from bleeding in at the quad border.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // The watermark does not change, so it is uploaded once per texture.
        if (!isUploaded && !mBitmap.isRecycled) {
            // If the bitmap is recycled, isUploaded stays false and the upload is tried again on
            // the next frame.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            isUploaded = true
        }
        // Blending is switched on each time because VideoDrawer turns it off before it draws the
        // video.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Scaled from the 720-wide design frame, so a 200 px wide mark on a 1080 frame is 300.
        val w = mBitmap.width * worldW / 720
        // Height is also scaled by worldW / 720 rather than by a height ratio, which keeps the
        // shape: a 200x100 bitmap on a 1080-wide world becomes 300x150.
        val h = mBitmap.height * worldW / 720
        val m = margin * worldW / 720
        // The GL viewport origin is bottom-left, so y = m sits at the bottom. For 1080 wide and a
        // 200x100 bitmap: w 300, h 150, m 30, x = 1080 - 300 - 30 = 750.
        GLES20.glViewport(worldW - w - m, m, w, h)

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        // The attributes are left enabled here; release is the place that disables them.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * The program is compiled here rather than in init because compiling needs the GL context
     * current on the drawing thread.
     */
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
     * The texture received through setTextureID is deleted as well, and mTextureId and mProgram
     * keep the deleted names afterwards.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * No matrix is applied, so the quad fills exactly the viewport computed in draw.
     */
    private fun getVertexShader() =
        "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_Position = aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"

    /**
     * GLUtils uploads the bitmap premultiplied, which matches the ONE / ONE_MINUS_SRC_ALPHA blend.
     */
    private fun getFragmentShader() =
        "precision mediump float;" +
                "uniform sampler2D uTexture;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_FragColor = texture2D(uTexture, vCoordinate);" +
                "}"
}
