/*
 * Draws one bitmap as a textured quad, seen through a perspective camera, inside a viewport placed
 * from the matter's rectangle, with scale and blur animated by the frame time. The constructor
 * fills the vertex buffers and setWorldSize builds the projection and view matrices. Once
 * setTextureID has supplied a texture, each draw call builds the program the first time, binds the
 * texture, uploads the current bitmap, then lets doDraw pick scale and blur for that time and
 * draw. Scale, blur and the matrices are fields that carry over from one frame to the next.
 */
package com.example.cj.videoeditor.temp.y220801

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class KeAi1Drawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {
    /**
     * Pairs with mVertexCoors corner by corner, so texture row 0 (the bitmap's first row, as
     * uploaded by GLUtils) lands on the top edge and the image stays upright.
     */
    private val mTextureCoors = floatArrayOf(
        // 图片
        0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f
    )
    private var mTextureId = -1
    /**
     * Four corners as x,y pairs in triangle-strip order: top-left, bottom-left, top-right,
     * bottom-right.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    var a = 80f

    init {
        initPos()
    }

    private fun initPos() {
        // A direct buffer in native byte order at 4 bytes per float is needed because
        // glVertexAttribPointer reads the raw memory, and position(0) makes GL start reading at
        // the first corner.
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
    var worldH = 0
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    var uBlurRadiusLocation = -1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // 视椎题
        val ratio: Float = worldW.toFloat() / worldH.toFloat()
        // With the camera at z=10 and the quad at z=0, the visible half-height there is
        // 0.55*10/5.65 ≈ 0.97 units. So a quad scaled to 5.1 (10.2 units tall, folded into five
        // texture bands by the shader) shows about one band.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 5.65f, 20f)
        // 设置相机位置 （x, y, z）为视点的位置，中心点，up的方向
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 0.1f, 0.0f)
        // doDraw rebuilds mMVPMatrix every frame with the model scale, so only projectionMatrix
        // and viewMatrix from here persist.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * The index is ignored, and draw does nothing until an id other than -1 arrives here.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    // 更新画面
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // Only the reference is swapped; bindBitmapToTexture uploads it again on the next draw.
        mBitmap = bitmap
    }

    /**
     * The order matters: the program must be in use before activateTexture sets its sampler
     * uniform, and the texture must be bound before texImage2D writes into it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    // 创建一个OpenGL 程序
    private fun createGLPrg() {
        // Built lazily on the first draw, so it runs on the thread that owns the GL context.
        if (mProgram == -1) {
            // 编译顶点着色器
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            // 编译片段着色器
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            // 创建一个GLES 2.0 程序并初始化
            mProgram = GLES20.glCreateProgram()
            // 将顶点着色器加入程序
            GLES20.glAttachShader(mProgram, vertexShader)
            // 将片段着色器加入程序
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            // Deleting the shaders after linking only flags them, and GL frees them when the
            // program is deleted.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
            uBlurRadiusLocation = GLES30.glGetUniformLocation(mProgram, "uBlurRadius")

        }
        // 将程序加入到OpenGLES2.0  环境
        GLES20.glUseProgram(mProgram)
    }

    /**
     *  激活纹理
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // 把这个纹理发送给着色器中的片段着色器的 vTexture 变量
        GLES20.glUniform1i(mTextureHandler, 0)
        // 开启混合
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        // Clamping keeps the blur taps, which step from the folded coordinate toward the tile
        // centre, from wrapping to the opposite edge.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    /**
     * 把Bitmap 颜色数据加载到texture中
     */
    private fun bindBitmapToTexture() {
        try {
            // A recycled bitmap is skipped, so the texture keeps whatever it held from the last
            // upload; otherwise the full bitmap is uploaded on every frame.
            if (!mBitmap.isRecycled) {
                // 在活跃的2D绑定图片到纹理
                GLUtils.texImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0, mBitmap, 0
                )
            }
        } catch (e: Exception) {
            Log.e("KeAi1Drawer", "texImage2D failed", e)
        }
    }

    /**
     * These fields persist between frames, and a time window that does not assign one keeps the
     * previous frame's value. For example, the 16200–17000 windows leave blurRadius as it was.
     */
    var angle = 60f
    var scaleX = 1f
    var scaleY = 1f
    var blurRadius = 30


    private fun doDraw(time: Long) {
        // Outside [time_start, time_end) the viewport shrinks to zero, so the draw call still runs
        // but covers no pixels.
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val zW = worldW
            val zH = worldH

            // Matter geometry is given in a 720×1280 space and scaled to the world size; w=360 on
            // a 1080-wide world gives 360*1080/720 = 540 px, using integer division.
            val w = mMatter.w * zW / 720
            val h = mMatter.h * zH / 1280
            val x = mMatter.x * zW / 720
            val y = mMatter.y * zH / 1280
            if (mMatter.tag == 0) {
                when {
                    // In the first 480 time units the blur falls from 31 to 1 while the scale
                    // grows from 0.1. At +240: d=0.5 gives blur 16, and s≈0.4615 gives scaleX≈2.64
                    // and scaleY≈2.78. At +480 they reach about 5.18 and 5.45.
                    time <= mMatter.time_start + 480 -> {
                        val d = (time - mMatter.time_start).toFloat() / 480
                        blurRadius = (31 - 30 * d).toInt()
                        val s = (time - mMatter.time_start).toFloat() / 520
                        scaleX = 0.1f + s * 5.5f
                        scaleY = 0.1f + s * 5.8f
                    }
                    // These windows are absolute times, not offsets from time_start, and the first
                    // matching branch wins. Over them x goes 5.6→5.8→5.4→5.0 while y goes
                    // 5.9→5.7→5.0 and holds, which stretches one axis while squashing the other.
                    time in 16200L until 16400L -> {
                        val s = ((time - 16200) / 200f) * 0.2f
                        scaleX = 5.6f + s
                        scaleY = 5.9f - s

                    }
                    time in 16400L until 16680L -> {
                        val s = ((time - 16400) / 280f)
                        scaleX = 5.8f - s * 0.4f
                        scaleY = 5.7f - s * 0.7f

                    }
                    time in 16680L until 17000L -> {
                        val s = ((time - 16680) / 320f)
                        scaleX = 5.4f - s * 0.4f
                        scaleY = 5f

                    }
                    // In the last 840 units both axes grow by up to 2.5; halfway through, s=1.25
                    // gives 6.25 and 6.35.
                    time >= mMatter.time_end - 840 -> {
                        val s = (time - (mMatter.time_end - 840)) / 840f * 2.5f
                        scaleX = 5f + s
                        scaleY = 5.1f + s
                    }
                    else -> {
                        // Blur 1 is below the shader's threshold of 10, so the texture is sampled
                        // without blur.
                        blurRadius = 1
                        scaleX = 5f
                        scaleY = 5.1f
                    }
                }
            } else {
                // Other tags zoom evenly from 4.5 to 6.5 over the matter's lifetime; at the
                // midpoint both scales are 5.5.
                scaleY = (time - mMatter.time_start).toFloat() / (mMatter.time_end - mMatter.time_start) * 2f + 4.5f
                scaleX = scaleY
                blurRadius = 1
            }
            // GL viewports start at the bottom-left corner, so y counts up from the bottom of the
            // surface.
            GLES20.glViewport(x, y, w, h)

        } else {
            angle = 1f
            scaleX = 0.8f
            scaleY = scaleX
            GLES20.glViewport(0, 0, 0, 0)
        }
        // 启用顶点的句柄
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)

        // 准备坐标数据
        GLES20.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0,
            mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0,
            mTextureBuffer
        )

        // The model matrix scales only x and y. A z scale of 0 is harmless because every vertex
        // has z=0.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // The MVP is P*V*M. The copy into mTempMatrix is needed because Matrix.multiplyMM gives
        // undefined results when the result array is also an input.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0);
        // 画图
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniform1i(uBlurRadiusLocation, blurRadius)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        // Four strip vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    // 释放资源
    override fun release() {
        // Must run on the GL thread, after which this drawer's texture and program are gone.
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    // 加载着色器
    private fun loadShader(type: Int, shaderCode: String): Int {
        // 根据type 创建顶点着色器 或者 片段着色器
        val shader = GLES20.glCreateShader(type)
        // 将资源加入到着色器中， 并且编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    // 获取片段着色器
    private fun getFragmentShader(): String {
        // The shader folds each axis into five bands, and every second band is mirrored. For
        // example, y=0.3 maps to 1-(0.1*5)=0.5, and y=0.7 maps to fract(-1.5)=0.5. A radius of 10
        // or less returns the plain sample. Otherwise it adds taps stepping toward the tile
        // centre, for as many steps as uBlurRadius-1 with at most 30, weighted by a Gaussian with
        // sigma=radius/3. The loop bound is the constant 31 because GLSL ES 1.0 loops need
        // constant limits, so the radius takes effect through the break.
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "const float PI = 3.1415926;\n" +
                "uniform int uBlurRadius;\n" +// 通过shader设置模糊半径
                "// 模糊步长\n" +
                "const float uBlurOffset=0.009259259;\n" +
                "// 总权重\n" +
                "const float uSumWeight=0.51836455;\n" +
                "// 中心点\n" +
                "const vec2 CENTER = vec2(0.5, 0.5);\n" +
                "\n" +
                "vec2 clampCoordinate(vec2 coordinate) {\n" +
                "    return vec2(clamp(coordinate.x, 0.0, 1.0), clamp(coordinate.y, 0.0, 1.0));\n" +
                "}\n" +
                "// 计算权重\n" +
                "float getWeight(int i) {\n" +
                "    float sigma = float(uBlurRadius) / 3.0;\n" +
                "    return (1.0 / sqrt(2.0 * PI * sigma * sigma)) * exp(-float(i * i) / (2.0 * sigma * sigma)) / uSumWeight; }\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "void  ddd(vec2 uv){\n" +
                "\n" +
                "    if(uv.x <= 0.2){\n" +
                "        //        uv.x = uv.x * 5.0;\n" +
                "        uv.x = 1.0 -(uv.x - 0.2) * 5.0;\n" +
                "\n" +
                "\n" +
                "    } else if(uv.x <= 0.4){\n" +
                "        uv.x = uv.x * 5.0;\n" +
                "    } else if(uv.x <= 0.6){\n" +
                "        uv.x = uv.x * 5.0;\n" +
                "    } else if(uv.x <= 0.8){\n" +
                "        uv.x = uv.x * 5.0;\n" +
                "\n" +
                "    }else{\n" +
                "        uv.x = uv.x * 5.0;\n" +
                "    }\n" +
                "}\n" +
                "void main(){\n" +
                "    vec2 uv = vCoordinate.xy;\n" +
                "\n" +
                "\n" +
                "\n" +
                "    if(uv.y <= 0.2){\n" +
                "\n" +
                "        uv.y = uv.y * 5.0;\n" +
                "\n" +
                "    } else if(uv.y <= 0.4){\n" +
                "\n" +
                "        uv.y = 1.0 -(uv.y - 0.2) * 5.0;\n" +
                "\n" +
                "\n" +
                "    } else if(uv.y <= 0.6){\n" +
                "        uv.y = uv.y * 5.0;\n" +
                "    } else if(uv.y <= 0.8){\n" +
                "\n" +
                "        uv.y = 1.0 -(uv.y - 0.2) * 5.0;\n" +
                "\n" +
                "    }else{\n" +
                "        uv.y = uv.y * 5.0;\n" +
                "    }\n" +
                "    if(uv.x <= 0.2){\n" +
                "        uv.x = uv.x * 5.0;\n" +
                "    } else if(uv.x <= 0.4){\n" +
                "        uv.x = 1.0 -(uv.x - 0.2) * 5.0;\n" +
                "\n" +
                "    } else if(uv.x <= 0.6){\n" +
                "        uv.x = uv.x * 5.0;\n" +
                "    } else if(uv.x <= 0.8){\n" +
                "        uv.x = 1.0 -(uv.x - 0.2) * 5.0;\n" +
                "    }else{\n" +
                "        uv.x = uv.x * 5.0;\n" +
                "    }\n" +
                "\n" +
                "    vec4 sourceColor=texture2D(vTexture, fract(uv));\n" +
                "    if (uBlurRadius <= 10) {\n" +
                "        gl_FragColor = sourceColor;\n" +
                "        return;\n" +
                "    }\n" +
                "    // 模糊方向\n" +
                "    vec2 direction = (CENTER - fract(uv)) * uBlurOffset;\n" +
                "    vec3 finalColor = sourceColor.rgb * getWeight(0);\n" +
                "    for (int i = 1; i < 31; i++) {\n" +
                "        if (i >= uBlurRadius) break;\n" +
                "        finalColor += texture2D(vTexture, fract(uv) + direction * float(i)).rgb * getWeight(i);\n" +
                "    }\n" +
                "    gl_FragColor = vec4(finalColor, sourceColor.a);\n" +
                "\n" +
                "}\n" +
                "\n"
    }

    // 获取顶点着色器
    private fun getVertexShader(): String {
        // aPosition is declared as vec3 but receives two floats per vertex, so z defaults to 0
        // before vMatrix applies the scaled MVP.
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
