package com.example.cj.videoeditor.activity

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws one video, which a player writes into the SurfaceTexture handed out by getSurfaceTexture,
 * over the whole surface, zoomed and panned by setScale and setTranslate. Both take steps, as a
 * pinch or a drag gives them, and add to what came before.
 */
class Video4Renderer : GLSurfaceView.Renderer {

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
     * SurfaceTexture coordinates; its transform matrix turns them the right way up.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    )
    private val mVertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(mVertexCoors)
        .apply { position(0) }
    private val mTextureBuffer: FloatBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(mTextureCoors)
        .apply { position(0) }

    private var mSurfaceTexture: SurfaceTexture? = null
    private var mSurfaceCallback: ((SurfaceTexture) -> Unit)? = null
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private var mMatrixHandler = -1
    private var mTexMatrixHandler = -1

    private val mTexMatrix = FloatArray(16)
    private val mModelMatrix = FloatArray(16)

    /**
     * Accumulated zoom and pan; the pan is in clip space, where the surface spans 2 units.
     */
    @Volatile
    private var mScaleX = 1f
    @Volatile
    private var mScaleY = 1f
    @Volatile
    private var mTranslateX = 0f
    @Volatile
    private var mTranslateY = 0f

    /**
     * cb gets the SurfaceTexture the video is to be written into, on the GL thread once the
     * surface exists, or at once if it already does, and again on the GL thread with the new
     * one whenever the surface is recreated.
     */
    fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {
        val st = synchronized(this) {
            mSurfaceCallback = cb
            mSurfaceTexture
        }
        if (st != null) {
            cb(st)
        }
    }

    /**
     * Multiplies the zoom by sx and sy, about the centre of the video.
     */
    fun setScale(sx: Float, sy: Float) {
        mScaleX *= sx
        mScaleY *= sy
    }

    /**
     * Moves the video by dx and dy, as fractions of the surface's width and height (y up).
     */
    fun setTranslate(dx: Float, dy: Float) {
        mTranslateX += dx * 2f
        mTranslateY += dy * 2f
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        mTextureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId)
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        mProgram = OpenGLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
        mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
        mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
        mMatrixHandler = GLES20.glGetUniformLocation(mProgram, "uMatrix")
        mTexMatrixHandler = GLES20.glGetUniformLocation(mProgram, "uTexMatrix")
        Matrix.setIdentityM(mTexMatrix, 0)
        val st = SurfaceTexture(mTextureId)
        val cb = synchronized(this) {
            mSurfaceTexture?.release()
            mSurfaceTexture = st
            mSurfaceCallback
        }
        cb?.invoke(st)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val st = mSurfaceTexture ?: return
        st.updateTexImage()
        st.getTransformMatrix(mTexMatrix)

        Matrix.setIdentityM(mModelMatrix, 0)
        Matrix.translateM(mModelMatrix, 0, mTranslateX, mTranslateY, 0f)
        Matrix.scaleM(mModelMatrix, 0, mScaleX, mScaleY, 1f)

        GLES20.glUseProgram(mProgram)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glUniformMatrix4fv(mMatrixHandler, 1, false, mModelMatrix, 0)
        GLES20.glUniformMatrix4fv(mTexMatrixHandler, 1, false, mTexMatrix, 0)
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
    }

    companion object {
        private const val VERTEX_SHADER =
            "attribute vec4 aPosition;" +
                    "attribute vec4 aCoordinate;" +
                    "uniform mat4 uMatrix;" +
                    "uniform mat4 uTexMatrix;" +
                    "varying vec2 vCoordinate;" +
                    "void main() {" +
                    "  gl_Position = uMatrix * aPosition;" +
                    "  vCoordinate = (uTexMatrix * aCoordinate).xy;" +
                    "}"

        private const val FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;" +
                    "uniform samplerExternalOES uTexture;" +
                    "varying vec2 vCoordinate;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(uTexture, vCoordinate);" +
                    "}"
    }
}
