/*
 * Draws one bitmap as a textured quad in OpenGL ES, repeated three by three with the outer tiles
 * of the middle row mirrored. The quad is placed in a viewport taken from the material's
 * rectangle. The caller supplies the GL texture id and the world size. Each draw then builds the
 * program once, binds the texture, re-uploads the current bitmap and renders. Before one second
 * the quad shrinks from 1.4 to 1; from two seconds on it turns with a growing angle. Outside the
 * material's time range the viewport is set to zero size.
 */
package com.example.cj.videoeditor.temp.y220712

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * mMatter supplies the time window and a rectangle in 720x1280 units; mBitmap may be swapped by
 * upDataTextures and is uploaded again on every frame.
 */
class SuoFang2Drawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Triangle-strip order is top-left, bottom-left, top-right, bottom-right, covering the whole
     * clip square, so only the viewport decides where the image lands.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )
    /**
     * v is 0 at the top vertices, so the bitmap's first row, uploaded as t = 0, appears at the top
     * and the image stays upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    /**
     * -1 means unset: draw skips everything until setTextureID supplies an id, and createGLPrg
     * builds the program only while mProgram is -1.
     */
    private var mTextureId = -1
    private var mProgram = -1

    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    /**
     * Scales the rotation that starts at two seconds: one second later the angle reaches
     * rotateRange * 0.8, which is 64 degrees.
     */
    var rotateRange = 80f

    init {
        L.e("图片旋转","a== "+rotateRange)

        initPos()
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    /**
     * glVertexAttribPointer reads client memory, so these are direct buffers in native byte order
     * at 4 bytes per float; position(0) rewinds after put so reading starts at the first
     * coordinate.
     */
    private fun initPos() {
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    var worldW = 0
    var worldH = 0   // gl画面宽高
    /**
     * Stores the size for the viewport mapping and builds projection and view once; doDraw reuses
     * both and rebuilds only the model part. For 1080x1920 the ratio is 0.5625, so the frustum
     * spans ±0.5625 across and ±0.55 vertically. The eye sits at z = 12, looking at the origin.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 20f, 10f)
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 12.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.1f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * From here on the id is owned by this drawer, since release deletes this texture.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    /**
     * Only the reference changes; the new image reaches the GPU on the next draw.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * Order matters: the program must be in use before activateTexture sets the sampler uniform,
     * and the texture must be bound before texImage2D writes into it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    /**
     * doDraw recomputes scale and rotateM each frame, except between 1000 and 2000 ms, where
     * rotateM keeps its last value.
     */
    var angle = 60f
    var scale = 1f
    var translateY = 0f
    var jTime = 2000f
    var sTime = 400f
    var rotateM = 0f
    var time1 = 1120
    var time2 = 1520

    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    /**
     * Times are compared against the raw draw time, not against time_start.
     */
    private fun doDraw(currentTime: Long) {
        if (currentTime < mMatter.time_start || currentTime >= mMatter.time_end) {
            angle = 1f
            scale = 1f
            rotateM = 0f
            // A zero-size viewport hides the draw that still follows; the resets keep a later
            // frame from starting with a stale zoom or rotation.
            GLES20.glViewport(0, 0, 0, 0)
        } else {
            // 素材坐标基于 720x1280 画布，换算到实际画面
            val vw = mMatter.w * worldW / 720
            // The arithmetic is integer and truncates: with worldH 1920 and h 640, vh = 640 * 1920
            // / 1280 = 960.
            val vh = mMatter.h * worldH / 1280
            val vx = mMatter.x * worldW / 720
            val vy = mMatter.y * worldH / 1280
            if (currentTime < 1000L) {
                // Linear zoom-out: t = 0 gives 1.4, t = 500 gives 1.2, and t = 1000 would reach
                // 1.0.
                scale = 1.4f - currentTime * 0.0004f
                rotateM = 0f
            } else if (currentTime >= 2000L) {
                val xgTime = (currentTime - 2000f) / 1000f
                // Quadratic ease-in: at t = 2500, xgTime = 0.5, so rotateM = 80 * 0.25 * 0.8 = 16
                // degrees.
                rotateM = rotateRange * xgTime * xgTime* 0.8f
                scale = 1f
            } else {
                // rotateM is left at whatever the previous frame set.
                scale = 1f
            }
            GLES20.glViewport(vx, vy, vw, vh)
        }
        // The pointers are set again every frame because the data lives in client-side buffers,
        // not GPU buffer objects.
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        //每次画画之前，重置一下矩阵
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        // rotateM normalises the axis, so only its direction (-z) counts; a positive angle about
        // -z turns the opposite way to the same angle about +z.
        Matrix.rotateM(modelMatrix, 0, rotateM, 0f, 0f, -0.1f);
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // The result is projection * view * model: each vertex is scaled and rotated, then seen
        // from z = 12, then projected.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Frees the texture received through setTextureID and the linked program, and turns off the
     * blending that activateTexture enabled.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }


    /**
     * Builds the program only on the first call; later calls just make it current. Deleting the
     * shaders after linking is allowed because the linked program keeps their code.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            mProgram = GLES20.glCreateProgram() // Creates an empty program obj and returns a key that references it after success
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha");
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * Uses texture unit 0 and points the sampler at it. Linear min filtering is needed because the
     * default minifying filter expects mipmaps, and without them the texture would be incomplete.
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * texImage2D redefines the whole texture on each frame; a recycled bitmap is skipped, leaving
     * the previous image in place.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    //顶点着色器程序
    private fun getVertexShader(): String {
        // aPosition is declared vec3 but fed two components, so GL fills in z = 0 and w = 1.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }
    //片段着色器程序
    private fun getFragmentShader(): String {
        // fract(uv * 3) repeats the image three times each way, which makes the clamp wrap mode
        // irrelevant. In the middle row the outer tiles are mirrored: at x = 0.1, 1 - (0.1 - 1/3)
        // * 3 = 1.7 and fract gives 0.7 instead of 0.3; at x = 0.9 the value is -0.7, and fract
        // gives 0.3 instead of 0.7. PI and PI2 hold the 1/3 and 2/3 tile boundaries.
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "const float PI = 0.33333333333;\n" +
                "const float PI2 = 0.6666666666;\n" +
                "void main(){\n" +
                "    vec2 uv = vCoordinate.xy;\n" +
                "    if(uv.y >= PI && uv.y <= PI2){ // 上\n" +
                "          if(uv.x<=PI ){\n" +
                "              uv.x = 1.0 -(uv.x - PI) * 3.0;\n" +
                "              uv.y = uv.y * 3.0;\n" +
                "          }else if(uv.x>=PI2){\n" +
                "              uv.x =  1.0 -(uv.x - PI) * 3.0;\n" +
                "             uv.y = uv.y * 3.0;\n" +
                "          }else{\n" +
                "              uv.x = uv.x * 3.0;\n" +
                "              uv.y = uv.y * 3.0;\n" +
                "          }\n" +
                "    }else{\n" +
                "          uv.x = uv.x * 3.0;\n" +
                "          uv.y = uv.y * 3.0;\n" +
                "      }\n" +
                "\n" +
                "    gl_FragColor = texture2D(vTexture, fract(uv));\n" +
                "\n" +
                "\n" +
                "\n" +
                "}\n" +
                "\n" +
                "\n"
    }


}
