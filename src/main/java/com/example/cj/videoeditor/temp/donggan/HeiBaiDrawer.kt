/*
 * For the first duration ms, draw copies whatever is already in the framebuffer into the texture
 * from setTextureID, then draws it back over the whole viewport as grey, with blending off. The
 * program is built on the first draw that gets past the checks and is reused after that. worldW
 * and worldH set both the region that is copied and the viewport. setWorldSize and setTextureID
 * must therefore come before draw, and every call needs the GL thread.
 */
package com.example.cj.videoeditor.temp.donggan

import android.graphics.Bitmap
import com.example.cj.videoeditor.utils.OpenGLUtil
import android.opengl.GLES20
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Black and white for the first `duration` ms: the finished frame is copied into this drawer's
 * texture and drawn back in grey, so it must come after everything it greys (MainRenderer's front
 * list).
 */
class HeiBaiDrawer(private val duration: Long = 800L) : IDrawer {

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
     * The copied frame keeps GL's bottom-up rows, so t = 0 is the bottom.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    )
    /**
     * Filled once in init. The vertex buffer is never rewritten.
     */
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Stays -1 until setTextureID is called, and draw does nothing until then. Each draw replaces
     * the texture's storage with the copied frame.
     */
    private var mTextureId = -1
    /**
     * -1 means the program has not been built yet.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    /**
     * Both stay 0 before setWorldSize. A 0 x 0 copy and viewport would draw nothing useful.
     */
    var worldW = 0
    var worldH = 0

    init {
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mVertexCoors)
        // put leaves the position at the end, and glVertexAttribPointer reads from the current
        // position, so it is rewound.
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
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {}

    override fun draw(time: Long) {
        // The effect runs for times 0 until duration. With 800, time 799 draws and time 800
        // returns.
        if (mTextureId == -1 || time >= duration) return
        if (mProgram == -1) {
            mProgram = OpenGLUtil.createProgram(getVertexShader(), getFragmentShader())
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
        }
        GLES20.glUseProgram(mProgram)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // The copy fills only mip level 0, so the min filter must not need mipmaps. Otherwise the
        // texture is incomplete and samples as black.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        // Clamping lets a frame whose size is not a power of two be sampled under GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // RGB only: the preview's surface may have no alpha channel to copy.
        GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 0, 0, worldW, worldH, 0)
        // The sampler reads unit 0, where the texture was just bound.
        GLES20.glUniform1i(mTextureHandler, 0)
        // The grey frame replaces the colour one.
        GLES20.glDisable(GLES20.GL_BLEND)
        // The viewport matches the copied size, so each texel lands back on its own pixel.
        GLES20.glViewport(0, 0, worldW, worldH)
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        // The four strip vertices form two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
    }

    /**
     * Needs the GL thread. It frees both the texture given by setTextureID and the program.
     */
    override fun release() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Positions pass straight through as clip coordinates, and texture coordinates go to the
     * fragment shader.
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
     * Luminance with the Rec. 709 weights.
     */
    private fun getFragmentShader() =
        "precision mediump float;" +
                "uniform sampler2D uTexture;" +
                "varying vec2 vCoordinate;" +
                "const vec3 W = vec3(0.2125, 0.7154, 0.0721);" +
                "void main() {" +
                "  vec4 color = texture2D(uTexture, vCoordinate);" +
                "  float luminance = dot(color.rgb, W);" +
                "  gl_FragColor = vec4(vec3(luminance), 1.0);" +
                "}"
}
