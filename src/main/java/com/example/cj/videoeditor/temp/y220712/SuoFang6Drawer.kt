/*
 * Draws one bitmap as a textured quad in OpenGL ES, inside the rectangle given by a
 * TempData.Matter, and only between the matter's start and end times. setWorldSize builds the
 * projection and view matrices. setTextureID must supply a texture before draw does anything. Each
 * draw then compiles the program once, re-uploads the current bitmap and renders. Within the time
 * window the quad shrinks from 1.2 to 0.8 scale and untilts from 5 degrees over the first 400 ms.
 * A blur radius set near the start and end drives a radial blur, and the fragment shader tiles the
 * image 3x3, mirroring some tiles.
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
 * All GL calls assume the caller's GL context is current; scale, rotateM and uBlurRadius persist
 * between frames and are rewritten by doDraw.
 */
class SuoFang6Drawer : IDrawer {

    /**
     * -1 means no texture yet, and draw does nothing until setTextureID supplies one; release
     * deletes this texture.
     */
    private var mTextureId = -1
    /**
     * Stays -1 until the first draw links the program in createGLPrg, which also fills the handles
     * below.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    var mMatter: TempData.Matter
    private var mBitmap: Bitmap

    /**
     * Ordered top-left, bottom-left, top-right, bottom-right so a 4-vertex triangle strip covers
     * the whole quad.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Pairs with mVertexCoors vertex by vertex: t=0 goes to the top vertices, so bitmap row 0
     * appears at the top.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f, 0f, 1f,
        1f, 0f, 1f, 1f
    )
    /**
     * Output size in pixels, set by setWorldSize; doDraw scales the matter's 720x1280-based
     * rectangle by these.
     */
    var worldW = 0
    var worldH = 0
    var a = 80f

    constructor(mMatter: TempData.Matter, mBitmap: Bitmap) : super() {
        L.e("图片旋转", "a== $a")
        this.mMatter = mMatter
        this.mBitmap = mBitmap
        initPos()
    }

    /**
     * Direct, native-order buffers (4 bytes per float) are what glVertexAttribPointer reads;
     * position(0) rewinds after put, otherwise GL would start reading at the buffer's end.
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

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    /**
     * A 1080x1920 world gives ratio 0.5625, so x spans ±0.5625 against y ±0.55; the camera sits at
     * z=12 looking at the origin with y up. doDraw rebuilds mMVPMatrix each frame from these two
     * matrices, and before the first draw mMVPMatrixHandle is -1, so GL ignores this upload.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        val ratio = worldW.toFloat() / worldH.toFloat()
        Matrix.frustumM(
            projectionMatrix, 0,
            -ratio, ratio, -0.55f,
            0.55f, 20f, 10.0f
        )
        Matrix.setLookAtM(
            viewMatrix, 0,
            0f, 0f,
            12.0f,
            0f, 0f, 0f, 0f, 0.1f, 0.0f
        )
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    /**
     * Only swaps the reference; the new bitmap reaches the GPU on the next draw through
     * bindBitmapToTexture.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        this.mBitmap = bitmap
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun draw(time: Long) {
        // The program must be in use before uniforms are set, and the texture bound before the
        // bitmap upload and the draw.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }


    /**
     * Links once, then makes the program current on every call; the deleted shaders stay alive in
     * GL while attached to the program.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            //创建一个空的OpenGLES程序
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //连接到着色器程序
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            // Despite its name, this handle locates the uBlurRadius uniform, which doDraw fills
            // from the uBlurRadius field.
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "uBlurRadius")
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * 激活纹理
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // The sampler points at unit 0, matching glActiveTexture above.
        GLES20.glUniform1i(mTextureHandler, 0)
        //启用混合模式以支持透明
        GLES20.glEnable(GLES20.GL_BLEND)
        //设置混合因子
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        // The 3x3 tiling is done in the shader with fract, not by texture wrap; clamping also
        // stops blur samples from wrapping at the border.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
        )
    }

    /**
     * 把 bitmap 纹理绑定到 OpenGL 中
     */
    private fun bindBitmapToTexture() {
        // Recycled bitmaps are skipped and an exception from the upload is dropped, so the frame
        // draws with the texture's previous contents; the whole bitmap is re-uploaded every frame.
        try {
            if (!mBitmap.isRecycled) {
                val type = GLES20.GL_TEXTURE_2D
                val level = 0
                val border = 0
                GLUtils.texImage2D(type, level, mBitmap, border)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * doDraw sets this each frame: it falls from 20 over the first 80 ms, is 1 in the middle and
     * rises toward 20 in the last 80 ms. The shader blurs only above 10.
     */
    var uBlurRadius = 20
    var mInAlphaHandle = -1
    private val modelMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1

    private fun doDraw(time: Long) {
        // Outside [time_start, time_end) the transform resets, and a zero-size viewport makes the
        // draw cover no pixels.
        if (time < mMatter.time_start || time >= mMatter.time_end) {
            angle = 1f
            scale = 1.2f
            rotateM = 0f
            GLES20.glViewport(0, 0, 0, 0)
        } else {
            // For example, w=360 on a 1080-wide world gives 360*1080/720 = 540 px; multiplying
            // before the integer division loses precision only once.
            val width: Int = mMatter.w * worldW / 720
            val height: Int = mMatter.h * worldH / 1280
            val x: Int = mMatter.x * worldW / 720
            val y: Int = mMatter.y * worldH / 1280
            val s = (mMatter.time_end - mMatter.time_start).toFloat()
            // Shadows the parameter: milliseconds elapsed since time_start.
            val time = (time - mMatter.time_start).toFloat()
            // With s=2000 and time=1000, scale = 1.2 - 1000*0.4/2000 = 1.0; at the end it reaches
            // 0.8.
            scale = 1.2f - time * 0.4f / s
            // Tag 6 starts at +5 degrees and other tags at -5, both easing to 0 by 400 ms
            // (time=200 gives ±2.5). After that rotateM keeps the last value it was given.
            if (mMatter.tag == 6) {
                if (time <= 400) {
                    rotateM = 5f - time / 400f * 5
                }
            } else {
                if (time <= 400) {
                    rotateM = -5f + time / 400f * 5
                }
            }

            // 模糊半径按整数毫秒计算
            if (time <= 80) {
                // time.toLong() drops the fraction; at time=40 this gives 20-10 = 10, so the
                // shader already shows the plain image. This branch wins when the matter is
                // shorter than 160 ms.
                uBlurRadius = 20 - (20 * time.toLong() / 80).toInt()
            } else if (time >= s - 80) {
                // For s=2000 and time=1980, 20*60/80 = 15, which blurs.
                uBlurRadius = (20 * (time - (s - 80)).toLong() / 80).toInt()
            } else {
                uBlurRadius = 1
            }
            GLES20.glViewport(x, y, width, height)
        }
        //使能顶点属性
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        //顶点坐标数据传入渲染管线
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2, GLES20.GL_FLOAT,
            false, 0, mVertexBuffer
        )
        //纹理坐标数据传入渲染管线
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2, GLES20.GL_FLOAT, false,
            0, mTextureBuffer
        )
        Matrix.setIdentityM(modelMatrix, 0)    // 将此矩阵设置为单位阵,破除之前所有位移形状放入内存效果


        // Scaling z by 0 flattens the quad onto z=0; aPosition carries only x and y anyway.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        // Matrix.rotateM normalises the axis, so this turns about -z: a positive rotateM is
        // clockwise as seen from the camera at +z.
        Matrix.rotateM(modelMatrix, 0, rotateM, 0f, 0f, -0.1f)
        // The result is projection * view * model, so the quad scales and rotates about its centre
        // before the camera transform.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)
        GLES20.glUniform1i(mInAlphaHandle, uBlurRadius)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    var rotateM = 0f
    var angle = 60f
    var scale = 1f
    override fun setAlpha(alpha: Float) {}

    var translateX = 0f

    var sTime = 400f


    /**
     * This also deletes the texture passed to setTextureID and disables blending for the whole
     * context.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        //创建一个vertex shader类型(GLES30.GL_VERTEX_SHADER)
        //或fragment shader类型(GLES30.GL_FRAGMENT_SHADER)
        val shader: Int = GLES20.glCreateShader(type)
        //添加上面编写的着色器代码并编译它
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }


    /**
     * uv is multiplied by 3 and wrapped with fract into a 3x3 grid. Where uv.y >= PI1, columns
     * with uv.x <= PI1 or >= PI2 use 1-(x-PI1)*3, which mirrors the tile: x=0.1 gives 1.7, fract
     * 0.7, where plain tiling gives 0.3. Above radius 10 it adds up to 19 samples stepping toward
     * (0.5,0.5), with Gaussian weights (sigma = radius/3) divided by a fixed sum, and keeps the
     * source alpha.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "const float PI1 = 0.33333333333;\n" +
                "const float PI2 = 0.6666666666;\n" +
                "const float PI = 3.1415926;\n" +
                "uniform int uBlurRadius;\n" +
                "const float uBlurOffset=0.009259259;\n" +
                "const float uSumWeight=0.51836455;\n" +
                "const vec2 CENTER = vec2(0.5, 0.5);\n" +
                "\n" +
                "vec2 clampCoordinate(vec2 coordinate) {\n" +
                "    return vec2(clamp(coordinate.x, 0.0, 1.0), clamp(coordinate.y, 0.0, 1.0));\n" +
                "}\n" +
                "float getWeight(int i) {\n" +
                "    float sigma = float(uBlurRadius) / 3.0;\n" +
                "    return (1.0 / sqrt(2.0 * PI * sigma * sigma)) * exp(-float(i * i) / (2.0 * sigma * sigma)) / uSumWeight; }\n" +
                "\n" +
                "void main(){\n" +
                "    vec2 uv = vCoordinate.xy;\n" +
                "    if(uv.y >= PI1 ){ // 上\n" +
                "          if(uv.x<=PI1 ){\n" +
                "              uv.x = 1.0 -(uv.x - PI1) * 3.0;\n" +
                "              uv.y = uv.y * 3.0;\n" +
                "          }else if(uv.x>=PI2){\n" +
                "              uv.x =  1.0 -(uv.x - PI1) * 3.0;\n" +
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
                "    vec4 sourceColor=texture2D(vTexture, fract(uv));\n" +
                "    if (uBlurRadius <= 10) {\n" +
                "        gl_FragColor = sourceColor;\n" +
                "        return;\n" +
                "    }\n" +
                "    // 模糊方向\n" +
                "    vec2 direction = (CENTER - fract(uv)) * uBlurOffset;\n" +
                "    vec3 finalColor = sourceColor.rgb * getWeight(0);\n" +
                "    for (int i = 1; i < 20; i++) {\n" +
                "        if (i >= uBlurRadius) break;\n" +
                "        finalColor += texture2D(vTexture, fract(uv) + direction * float(i)).rgb * getWeight(i);\n" +
                "    }\n" +
                "    gl_FragColor = vec4(finalColor, sourceColor.a);\n" +
                "}"
    }

    /**
     * aPosition is declared vec3 but gets two floats per vertex, so GL fills z with 0 before
     * vMatrix applies.
     */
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
}
