/*
 * Renders one bitmap as a textured quad inside the screen rectangle given by a TempData.Matter,
 * with a zoom and a blur that follow fixed time windows. A caller supplies a GL texture id through
 * setTextureID and the world size through setWorldSize, which builds the projection and view
 * matrices. Each draw then builds the shader program once, binds that texture, uploads the current
 * bitmap into it and issues the draw. Only times inside the matter's start and end draw into a
 * nonzero viewport. Blur radius and scale live in fields between frames, so a window that does not
 * assign one keeps the previous frame's value.
 */
package com.example.cj.videoeditor.temp.y220712

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class SuiPianDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Rows are ordered so the top-left vertex samples t=0, the first bitmap row that texImage2D
     * uploads, which keeps the picture upright; the pairs follow the strip order top-left,
     * bottom-left, top-right, bottom-right.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private var mTextureId = -1
    var worldW = 0
    var worldH = 0

    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    var v0 = 15f
    var a = 0f

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this must stay
     * below the two coordinate arrays or initPos would read them before they are assigned.
     */
    init {
        initPos()
    }

    private val projectionMatrix = FloatArray(16)

    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1

    //模糊半径
    var blurRadius = 10
    /**
     * Must run before the first draw, because doDraw multiplies viewMatrix and projectionMatrix
     * and reads worldW and worldH. Before createGLPrg runs, the matrix location is still -1 and GL
     * ignores uploads to it; doDraw uploads a freshly built matrix every frame anyway.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        val ratio: Float = worldW.toFloat() / worldH
        // The horizontal bounds follow the aspect ratio, e.g. 1080x1920 gives ±0.5625, while the
        // vertical bounds are fixed and off-centre.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)
        // 计算投影和视图转换
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int, index: Int) {
        this.mTextureId = id
    }

    /**
     * Only swaps the reference; the new bitmap reaches the GPU on the next draw, when
     * bindBitmapToTexture uploads it.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun setAlpha(alpha: Float) {}


    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    var angle = 1f
    var scale = 1f

    var sTime = 440f
    /**
     * Does nothing until setTextureID has supplied an id. The program must be current before
     * activateTexture sets the sampler uniform, and the texture must be bound before the upload
     * targets GL_TEXTURE_2D.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    private fun initPos() {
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

    /**
     * Compiles and links only on the first call and caches the locations; later calls just make
     * the program current. Deleting the shaders after linking is allowed because GL keeps them
     * while they stay attached.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            val fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            mProgram = GLES20.glCreateProgram() // 创建OpenGL ES程序
            GLES20.glAttachShader(mProgram, vertexShaderId) // 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, fragmentShaderId) // 将片元着色器加入到程序中

            GLES20.glLinkProgram(mProgram) // 连接到着色器程序
            GLES20.glDeleteShader(vertexShaderId)
            GLES20.glDeleteShader(fragmentShaderId)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uSampler")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            uBlurRadiusLocation = GLES20.glGetUniformLocation(mProgram, "uBlurRadius")
            uBlurOffsetLocation = GLES20.glGetUniformLocation(mProgram, "uBlurOffset")
        }
        GLES20.glUseProgram(mProgram)
    }

    private var uBlurRadiusLocation: Int = 0
    private var uBlurOffsetLocation: Int = 0
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        // doDraw replaces this blend function before anything is drawn.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Uploads the whole bitmap into the bound texture every frame; a recycled bitmap is skipped
     * and exceptions are swallowed, so that frame draws whatever the texture already holds.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        } catch (e: Exception) {
        }
    }

    private fun doDraw(time: Long) {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        //绘制范围
        if ((time >= mMatter.time_start && time <= mMatter.time_end)) {
            //绘制范围的宽高
            val width = (mMatter.w * worldW / 720)
            // Matter geometry is laid out in a 720x1280 space and scaled to the world size,
            // multiplying before the integer division; e.g. w=360 with worldW=1080 gives
            // 360*1080/720 = 540.
            val height = (mMatter.h * worldH / 1280)
            //左下角的x，y坐标
            val viewX = (mMatter.x * worldW / 720)
            val viewY = (mMatter.y * worldH / 1280)

            if (time >= 440 && time < 1160) {
                //模糊向前
                scale = 1 + (time - 440) / 7200f
                // time is a Long, so the radius ramp uses integer division: at 800 it is 1 +
                // 360*19/720 = 1 + 9 = 10. Over the same window scale rises from 1.0 to 1.1. In
                // the hold window that follows, scale is not assigned and keeps its last value.
                blurRadius = 1 + ((time - 440) * (20 - 1) / (1160 - 440)).toInt()
            } else if (time >= 1160 && time < 1320) {
                //定格首帧
                blurRadius = 20
            } else if (time >= 1320 && time < 1720) {
                //模糊向后
                scale = 1.1f - (time - 1320) / 4000f
                // Integer division over the 400 ms span. At 1320 the radius is 20, and at 1719 it
                // is 20 - 399 * 19 / 400 = 2.
                blurRadius = 20 - ((time - 1320) * (20 - 1) / (1720 - 1320)).toInt()
            } else {
                // A radius of 1 sends the shader down its early-return branch, which outputs the
                // plain texture colour.
                scale = 1f
                blurRadius = 1
            }

            GLES20.glViewport(viewX, viewY, width, height)
        } else {
            angle = 1f
            scale = 1f
            // A zero-size viewport lets the draw below run without touching any pixels; blurRadius
            // keeps its last value.
            GLES20.glViewport(0, 0, 0, 0)
        }
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)


        // 模型矩阵：下移并按scale缩放
        Matrix.setIdentityM(modelMatrix, 0)
        // The model matrix is rebuilt from identity every frame, so scale is absolute rather than
        // accumulated.
        Matrix.translateM(modelMatrix, 0, -0.0f, -0.05f, 1f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)


        // The step is half a pixel of the world size, so the blur spread follows the output size
        // rather than the bitmap's; with worldW 720 the farthest step (i=19) reaches 9.5 world
        // pixels, along a diagonal because both components are nonzero.
        GLES20.glUniform1i(uBlurRadiusLocation, blurRadius)
        //模糊的定义的根据纹理大小而变，所以需要纹理大小传进着色器
        GLES20.glUniform2f(uBlurOffsetLocation, 0.5f / worldW, 0.5f / worldH)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // Four strip vertices form two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes the texture id received through setTextureID as well as the program, so that texture
     * must not be used after release.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }


    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        // 添加上面编写的着色器代码并编译它
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }


    /**
     * Adds a pair of samples at ±i offsets for each i below uBlurRadius (i=0 adds the centre twice
     * more), then divides by the 2*radius+1 samples summed; alpha comes from the centre sample
     * alone.
     */
    private val fragmentShader: String
        get() = "precision mediump float;\n" +
                "uniform sampler2D uSampler;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform int uBlurRadius;\n" +
                "uniform vec2 uBlurOffset;\n" +
                "vec2 clampCoordinate(vec2 coordinate) {\n" +
                "    return vec2(clamp(coordinate.x, 0.0, 1.0), clamp(coordinate.y, 0.0, 1.0));\n" +
                "}\n" +
                "\n" +
                "void main(){\n" +
                "    vec4 sourceColor = texture2D(uSampler, vCoordinate);\n" +
                "\n" +
                "    if (uBlurRadius <= 1) {\n" +
                "        gl_FragColor = sourceColor;\n" +
                "        return;\n" +
                "    }\n" +
                "\n" +
                "    vec3 finalColor = sourceColor.rgb;\n" +
                "\n" +
                "    for (int i = 0; i < 20; i++) {\n" +
                "        if (i >= uBlurRadius) break;\n" +
                "        finalColor += texture2D(uSampler, clampCoordinate(vCoordinate + uBlurOffset * float(i))).rgb;\n" +
                "        finalColor += texture2D(uSampler, clampCoordinate(vCoordinate - uBlurOffset * float(i))).rgb;\n" +
                "    }\n" +
                "\n" +
                "    finalColor /= float(2 * uBlurRadius + 1);\n" +
                "\n" +
                "    gl_FragColor = vec4(finalColor, sourceColor.a);\n" +
                "}"

    /**
     * aPosition is declared vec3 but fed two floats per vertex, so GL fills z with 0, and w is set
     * to 1.0 here.
     */
    private val vertexShader: String
        get() = "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"


}
