/*
 * Draws one bitmap as a textured quad under a perspective camera and slides it horizontally while
 * the playback time is inside the matter's start and end times. The host supplies a GL texture id
 * through setTextureID and the output size through setWorldSize. Each draw then builds the shader
 * program on first use, binds that texture, uploads the current bitmap into it and issues the
 * draw. The projection and view matrices from setWorldSize are combined with a model matrix that
 * doDraw rebuilds every frame. release deletes the program and the supplied texture, so it needs
 * the same current GL context.
 */
package com.example.cj.videoeditor.temp.y2209

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * mMatter supplies the time window, compared directly with the time given to draw; mBitmap is
 * uploaded on every frame and can be replaced through upDataTextures.
 */
class ZiMuDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    /**
     * Corners in strip order top-left, bottom-left, top-right, bottom-right, so GL_TRIANGLE_STRIP
     * makes two triangles covering the quad; only x and y are given, and GL fills the shader's
     * vec3 z with 0.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * Texture t = 0 pairs with the top vertices, so the bitmap's first row, which texImage2D
     * stores at t = 0, appears at the top without a flip.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * -1 means no texture yet; draw does nothing until setTextureID supplies one.
     */
    private var mTextureId = -1
    /**
     * Stays -1 until the first draw builds the program, because program creation needs a current
     * GL context.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    /**
     * Runs before the property initializers declared below it, so initPos may only use the
     * coordinate arrays declared above.
     */
    init {
        initPos()
    }


    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun setAlpha(alpha: Float) {
    }

    private fun initPos() {
        // Direct buffer in native byte order at 4 bytes per float, since glVertexAttribPointer
        // reads client memory; position(0) makes reading start at the first vertex.
        val bb: ByteBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        val cc: ByteBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    var worldW = 0
    var worldH= 0

    // 使用 透视投影
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // 宽高比
        val ratio: Float = worldW.toFloat() / worldH
        // A 1080x1920 world gives ratio 0.5625, so the near plane at distance 5.1 spans
        // -0.5625..0.5625 across and -0.6..0.53 vertically.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        // The eye sits 10 units in front of the origin, slightly raised, with y up, so the quad at
        // z = 0 falls between the near (5.1) and far (20) planes.
        Matrix.setLookAtM(
            viewMatrix, 0,
            -0.0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f
        );

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before the first draw the location is still -1, which GL ignores; doDraw recomputes and
        // uploads this matrix every frame.
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int, index: Int) {
        this.mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        if (mTextureId != -1) {
            // The program must be in use before uniforms are set, and the texture bound before
            // texImage2D uploads into it.
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())
            //create empty OpenGL ES Program
            mProgram = GLES30.glCreateProgram()
            //add the vertex shader to program
            GLES30.glAttachShader(mProgram, vertexShader)
            //add the fragment shader to program
            GLES30.glAttachShader(mProgram, fragmentShader)
            //creates OpenGL ES program executable
            GLES30.glLinkProgram(mProgram)
            // Shaders still attached to a program are only flagged for deletion and are freed
            // together with the program.
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(this.mProgram, "inAlpha")
        }
        GLES30.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        GLES30.glUniform1i(mTextureHandler, 0)

        //控制滤波 原图，原图+特效
        GLES30.glEnable(GLES30.GL_BLEND)
        // Premultiplied-alpha blending; doDraw switches to SRC_ALPHA blending when the time is
        // inside the window.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR.toFloat())

        //设置采样时x的wrap属性,GLES30.GL_CLAMP_TO_EDGE:隔断纹理
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        //设置采样时y的wrap属性
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                // Uploads the whole bitmap to level 0 of the bound texture on every frame, so a
                // swapped bitmap shows on the next draw; a recycled bitmap is skipped and the
                // texture keeps its last contents.
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("ZiMuDrawer", "texImage2D failed", e)
        }
    }

    private fun doDraw(time: Long) {
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            translateX = 0f
            scale = 1f
            // Moves from 1.1 at time 0 to -2.2 at time_end; with time_end 3000 and time 1500 this
            // gives 1.1 - 1500 * 0.0011 = -0.55.
            translateX =  1.1f - time * (3.3f / mMatter.time_end)
            // Scales the bitmap size from a 720x1280 reference to the world size in integer math:
            // a 360x100 bitmap in a 1080x1920 world gives a 540x150 viewport at (-20, 160).
            GLES30.glViewport(-20, 160, mBitmap.width * worldW / 720, mBitmap.height * worldH / 1280)
        } else {
            // A zero-size viewport makes the draw below produce no pixels while the rest of the
            // path runs unchanged.
            GLES30.glViewport(0, 0, 0, 0)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)

        GLES30.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )

        GLES30.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, translateX, 0f, 0f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto fills mTempMatrix with view*model and returns it, so multiplyMM never reads the
        // array it writes, which Matrix.multiplyMM forbids; the result is projection*view*model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        // angle is passed to the shader as the inAlpha uniform.
        GLES30.glUniform1f(mInAlphaHandle, angle)

        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)



        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        // Deletes the id received through setTextureID, so this drawer owns that texture once it
        // is handed over.
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
    }

    /**
     * Returns the handle right after compiling; createGLPrg attaches it and deletes it after
     * linking.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader: Int = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        return shader
    }


    private val modelMatrix = FloatArray(16)

    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +

                "uniform float inAlpha;" +
                "void main(){ \n" +
                "   gl_FragColor = texture2D(vTexture, vCoordinate);\n" +
                "}"
    }


    private fun getVertexShader(): String {
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }


    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    var translateX = 1f
    var scale = 1f
    var angle = 1f
}
