/*
 * Draws a video stream as a quad covering the whole viewport, sampling frames that arrive through
 * a SurfaceTexture. Every draw sets the viewport to the world size and creates the external
 * texture on its first call. It then builds or reuses the shader program, binds the texture with
 * blending on, latches the newest frame and draws. The SurfaceTexture is made lazily on the first
 * draw and passed to the callback given to getSurfaceTexture, so that callback has to be
 * registered first. translate and scale change mMatrix and the ratios kept beside it.
 */
package com.example.cj.videoeditor.jian

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class VideoDrawer2(var mMatter: JianJson.TracksDTO.SegmentsDTO) : IDrawer {
    private var mSftCb: ((SurfaceTexture) -> Unit)? = null
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
     * which covers the viewport with two triangles.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )
    /**
     * Texture corners paired with those vertices; v runs from 1 at the bottom to 0 at the top,
     * opposite to y.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    private var mWorldWidth = -1
    private var mWorldHeight = -1

    private var mTextureId = -1
    private var mProgram = -1

    private var mSurfaceTexture: SurfaceTexture? = null
    /**
     * Starts as the identity and accumulates every translate and scale call in order.
     */
    private val mMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private var mVertexMatrixHandler = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private var mAlphaHandler = -1
    private var mAlpha = 1f

    private var mWidthRatio = 0f
    private var mHeightRatio = 0f

    var x = 0
    var y = 0

    override fun translate(dx: Float, dy: Float) {
        // dx and dy are multiplied by the current ratio and by 2, and y is negated; e.g. after
        // scale(2, 2) the ratio is 0.5, so translate(0.25, 0.1) moves the matrix by 0.25 in x and
        // -0.1 in y.
        Matrix.translateM(mMatrix, 0, dx * mWidthRatio * 2, -dy * mHeightRatio * 2, 0f)
    }


    init {
        Log.e("VideoDrawer2 ", "初始化顶点坐标")
        // Buffers are built at construction so they exist before the first draw; ratios start at 1
        // so translate adds no extra scaling until scale is called.
        initPos()
        mWidthRatio = 1f
        mHeightRatio = 1f
    }

    private fun initPos() {
        // Each float takes 4 bytes; the buffers are direct and in native byte order as
        // glVertexAttribPointer needs, and position(0) rewinds after put so reading starts at the
        // first float.
        val vbb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        vbb.order(ByteOrder.nativeOrder())
        mVertexBuffer = vbb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        val tbb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        tbb.order(ByteOrder.nativeOrder())
        mTextureBuffer = tbb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        mWorldWidth = worldW
        mWorldHeight = worldH
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setAlpha(alpha: Float) {
        mAlpha = alpha
    }

    fun setPos(x: Int, y: Int) {
        this.x = x
        this.y = y
    }

    override fun draw(time: Long) {
        // Runs first on every call; until setWorldSize has run both sizes are still -1.
        GLES20.glViewport(0, 0, mWorldWidth, mWorldHeight)
        // The texture name is generated once, after which the check below holds and every frame
        // goes through the full bind-and-draw sequence.
        if (mTextureId == -1) {
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            mTextureId = textures[0]
        }
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            updateTexture()
            doDraw()
        }
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {

    }

    override fun setTextureID(id: Int, index: Int) {
        Log.e("VideoDrawer2", "mTextureId ${mTextureId}")
    }

    override fun release() {

    }

    override fun getSurfaceTexture(cb: (SurfaceTexture) -> Unit) {
        L.e("deCodedeCode","getSurfaceTexture ")
        mSftCb = cb
    }

    private fun createGLPrg() {
        // Shaders are compiled and linked only on the first call; later calls just make the
        // program current.
        if (mProgram == -1) {
            val vertex = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertex)
            GLES20.glAttachShader(mProgram, fragment)
            GLES20.glLinkProgram(mProgram)
            mVertexMatrixHandler = GLES20.glGetUniformLocation(mProgram, "uMatrix")
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mAlphaHandler = GLES20.glGetAttribLocation(mProgram, "alpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        // GL_ONE for the source treats the shader output as already multiplied by its alpha;
        // filtering and clamping are set again on every draw.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)


    }

    private fun updateTexture() {
        // The SurfaceTexture wraps mTextureId and is created once, the callback fires only at that
        // moment, and updateTexImage latches the newest available frame on every draw.
        if (mSurfaceTexture == null) {
            L.e("deCodedeCode","updateTexture ")
            mSurfaceTexture = SurfaceTexture(mTextureId)
            mSftCb?.invoke(mSurfaceTexture!!)
        }
        mSurfaceTexture?.updateTexImage()
    }

    private fun doDraw() {
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        // The alpha attribute gets a constant 1 rather than an array, so every vertex receives the
        // same value.
        GLES20.glVertexAttrib1f(mAlphaHandler, 1f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Scales mMatrix and divides the ratios by the factors; e.g. scale(4, 1) leaves mWidthRatio at
     * 0.25 and mHeightRatio at 1.
     */
    fun scale(sx: Float, sy: Float) {
        Matrix.scaleM(mMatrix, 0, sx, sy, 1f)
        mWidthRatio /= sx
        mHeightRatio /= sy
    }

    private fun getFragmentShader(): String {
        // alphaColor is fixed at (0, 0, 0, 1), so the output alpha rgbColor.r*alphaColor.r is
        // always 0, and with the blend set in activateTexture the frame's colour is added onto
        // what the framebuffer already holds.
        return """#extension GL_OES_EGL_image_external : require
precision mediump float;varying vec2 vCoordinate;varying float inAlpha;uniform samplerExternalOES uTexture;void main() {  vec4 rgbColor = texture2D(uTexture, vCoordinate);  vec4 alphaColor = vec4(0.0,0.0,0.0,1.0);    gl_FragColor = vec4(rgbColor.r, rgbColor.g, rgbColor.b,rgbColor.r*alphaColor.r);
}"""
    }

    private fun getVertexShader(): String {
        // gl_Position takes aPosition unchanged, so the quad's placement comes only from
        // mVertexCoors.
        return """attribute vec4 aPosition;precision mediump float;uniform mat4 uMatrix;attribute vec2 aCoordinate;varying vec2 vCoordinate;attribute float alpha;varying float inAlpha;void main() {    gl_Position = aPosition;    vCoordinate = aCoordinate;    inAlpha = alpha;}"""
    }
}
