/*
 * Draws one bitmap on a full-screen quad with an OpenGL ES program whose fragment shader reveals
 * the image in rotating wedges as a progress value rises, then slowly enlarges the quad. Call
 * setWorldSize first to build the projection and view matrices, and setTextureID before draw,
 * which does nothing while the id is -1. Each draw compiles the program on first use, binds the
 * texture, uploads the current bitmap and runs doDraw. doDraw takes progress and scale from the
 * time's position inside the matter's time_start to time_end window.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Qing2Drawer(mMatter: TempData.Matter, mBitmap: Bitmap) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    var rotateM = 0f
    var translateY = 0f
    var worldW = 0
    var worldH = 0
    var mMatter: TempData.Matter = mMatter
    private var mBitmap: Bitmap = mBitmap

    /**
     * Four corners in triangle-strip order. The shader reads them as vec3, so z defaults to 0.
     */
    private var mVertexCoors = floatArrayOf(
            -1f, 1f,
            -1f, -1f,
            1f, 1f,
            1f, -1f
    )

    /**
     * The top-left vertex maps to t = 0, which is the bitmap's first row once texImage2D uploads
     * it, so the image appears upright.
     */
    private val mTextureCoors = floatArrayOf(
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
    )

    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    var a = 80f


    init {
        initPos()
    }

    private fun initPos() {
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer()
        }.apply {
            put(mVertexCoors)
            position(0)
        }


        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer()
        }.apply {
            put(mTextureCoors)
            position(0)
        }

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH


        // A zero worldH gives an infinite ratio. With near 5.7 and the eye 10 units from the quad,
        // the visible half-height is 0.56·10/5.7 ≈ 0.98, so the unit quad slightly overfills it
        // vertically.
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1f, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before createGLPrg runs, the handle is -1, and GL ignores uploads to location -1. doDraw
        // recomputes and uploads the matrix every frame in any case.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }


    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        // -1 means setTextureID has not been called, so the whole frame is skipped.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        // -1 marks a program not yet built, so shaders are compiled and linked only once. After
        // that, each call only makes the program current.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())
            //创建合成绘制程序
            mProgram = GLES30.glCreateProgram()
            //向程序中加入顶点着色器
            //向程序中加入片段着色器
            GLES30.glAttachShader(mProgram, vertexShader)
            GLES30.glAttachShader(mProgram, fragmentShader)

            //创建OpenGL ES程序可执行文件
            GLES30.glLinkProgram(mProgram)
            // Linked shaders stay attached to the program, so flagging them for deletion here
            // frees them when the program is deleted.
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)


            //aPosition
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            //aCoordinate
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            //vTexture
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "vTexture")


            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")


        }
        GLES30.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        GLES30.glUniform1i(mTextureHandler, 0)
        // 开启混合
        GLES30.glEnable(GLES30.GL_BLEND)
        // 设置混合模式
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)


        // These parameters apply to the texture bound just above, so the bind must come first.
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        try {
            // A recycled bitmap is skipped, and the texture keeps the last image uploaded to it.
            // texImage2D re-specifies the whole texture level every frame.
            if (!mBitmap.isRecycled()) {
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("Qing2Drawer", "texImage2D failed", e)
        }
    }




    /**
     * Feeds the shader's progress uniform. doDraw sets it in both of its branches before the
     * upload.
     */
    var angle = 60f
    var sTime = 400f
    private fun doDraw(time: Long) {
        // The window includes time_start and excludes time_end.
        if (time in mMatter.time_start until mMatter.time_end) {
            val w = worldW
            val h = worldH
            val interval = (time - mMatter.time_start)
            // 前280ms推进转场进度，之后缓慢放大
            if (interval <= 280L) {
                // Progress rises linearly, for example 140 ms gives 0.5. In the shader, progress
                // above π/4 ≈ 0.785 already reveals every pixel.
                angle = interval / 280f
            } else {
                angle = 1f
                // The denominator is the window length after the first 280 ms. The scale is 0.2·p⁴ +
                // 1, so p = 0.5 gives 1.0125 and p = 1 gives 1.2.
                val diff = mMatter.time_end - mMatter.time_start - 280f
                val p = (interval - 280f) / diff
                this.scale = 0.2f * (p * p * p * p) + 1f
            }
            GLES30.glViewport(0, 0, w, h)
        } else {
            angle = 1f
            scale = 1f
            rotateM = 0f
            // A zero-size viewport makes the draw below produce no pixels outside the window.
            GLES30.glViewport(0, 0, 0, 0)
        }


        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)

        //设置顶点信息
        GLES30.glVertexAttribPointer(mVertexPosHandler, 2, GLES30.GL_FLOAT, false, 0, mVertexBuffer)
        GLES30.glVertexAttribPointer(mTexturePosHandler, 2, GLES30.GL_FLOAT, false, 0, mTextureBuffer)

        Matrix.setIdentityM(modelMatrix, 0)
        // Scaling z by 0 is harmless because the quad is flat at z = 0.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto returns mTempMatrix, so multiplyMM reads view·model from a separate array
        // rather than from the mMVPMatrix it is writing.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        L.e("mInAlphaHandle", "angle $angle")
        GLES30.glUniform1f(mInAlphaHandle, angle)
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        // Eight floats give 4 vertices, which form two triangles covering the quad.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, mVertexCoors.size / 2)

    }


    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        // Deletes the texture whose id was passed to setTextureID, so that id must not be used
        // after release.
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    override fun setAlpha(alpha: Float) {
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1


    private val modelMatrix = FloatArray(16)             // 模型变换矩阵，应用在模型数据上
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)


    private fun loadShader(type: Int, shaderCode: String?): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader = GLES30.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        return shader
    }


    private fun getFragmentShader(): String {
        // step(signed, 0.5) is 1 when progress ≤ modPos, which picks the transparent color. At
        // progress 0 the whole image is hidden. At 0.5, pixels whose angle mod π/4 falls below 0.5
        // show, about 64% of each of the eight sectors, and the added progress term also rotates
        // the sector boundaries.
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float progress ;\n" +
                "vec4 getFromColor(vec2 fromUv) {\n" +
                "    return texture2D(vTexture, fromUv);\n" +
                "}\n" +
                "\n" +
                "vec4 getToColor(vec2 toUv) {\n" +
                "    return vec4(0.0);\n" +
                "}\n" +
                "\n" +
                "vec4 transition(vec2 uv) {\n" +
                "    float speed=1.0; // = 2.0;\n" +
                "    vec2 p = uv.xy / vec2(1.0).xy;\n" +
                "\n" +
                "    float circPos = atan(p.y - 0.5, p.x - 0.5) + progress * speed;\n" +
                "    float modPos = mod(circPos, 3.1415 / 4.);\n" +
                "    float signed = sign(progress - modPos);\n" +
                "\n" +
                "    return mix(getFromColor(p), getToColor(p), step(signed, 0.5));\n" +
                "\n" +
                "}\n" +

                "void main(){\n" +
                "    \n" +
                "    gl_FragColor= transition(vCoordinate);\n" +
                "\n" +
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


    /**
     * Multiplies the quad's x and y in doDraw. It is reset to 1 only outside the time window.
     */
    var scale = 1f

}
