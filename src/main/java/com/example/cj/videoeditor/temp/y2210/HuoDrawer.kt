/*
 * Renders one bitmap as a textured quad through a perspective camera, animating it only while the
 * time passed to draw lies inside the matter's start/end window. draw builds the shader program
 * once, binds the texture id it was given, re-uploads the current bitmap and hands off to doDraw.
 * doDraw derives alpha, blur radius and scale from the elapsed time and issues the draw.
 * setTextureID must run before anything is drawn. setWorldSize fills the projection and view
 * matrices and the viewport size that doDraw reuses every frame.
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
import kotlin.math.pow

class HuoDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * Quad corners in normalized coordinates, ordered top-left, bottom-left, top-right,
     * bottom-right, so GL_TRIANGLE_STRIP with 4 vertices covers the whole rectangle.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )
    /**
     * Texture coordinates match the vertices one-to-one; t = 0 sits on the top vertices, so bitmap
     * row 0 appears at the top of the quad.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    /**
     * -1 means the program has not been built yet; createGLPrg checks it to compile and link only
     * once.
     */
    private var  mProgram: Int = -1

    // 顶点坐标句柄
    private var mVertexPosHandler: Int = -1
    // 纹理坐标句柄
    private var mTexturePosHandler: Int = -1

    private var mTextureHandler: Int = -1

    init {
        initPos()
    }

    private fun initPos() {
        // Direct buffers in native byte order at 4 bytes per float, as glVertexAttribPointer
        // requires; position(0) rewinds after put so GL reads from the first float.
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

    // 因为要将宽或者高修正到符合 OpenGL 世界坐标系，因此需要记录 View 的尺寸
    var worldW: Int = 0
    var worldH: Int = 0
    /**
     * At the quad's distance of 10 units, the frustum shows a half-height of 0.56×10/5.7 ≈ 0.98,
     * so the unscaled quad (half-height 1) slightly overfills vertically. For a 1080×1920 surface,
     * w = 0.5625 and the visible half-width is also ≈ 0.99.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // 按宽高比设置透视投影
        val w = worldW / worldH.toFloat()
        Matrix.frustumM(projectionMatrix, 0, -w, w, -0.56f, 0.56f,5.7f, 20f)
        Matrix.setLookAtM(
            viewMatrix, 0,
            -0f, 0.08f, 10f,
            0f, 0f, 0f,
            0f, 1f, 0f
        )
        //总变换矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before createGLPrg has run, the handle is still -1, and GL ignores uniform uploads to
        // location -1. doDraw recomputes and uploads the MVP on every frame anyway.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }


    /**
     * Stays -1 until setTextureID; draw does nothing while it is -1.
     */
    private var mTextureId = -1

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * Order matters: the program must be in use before uniforms are set, and the texture must be
     * bound before texImage2D and the texture parameters apply to it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            // (1) 编译着色器
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            // (2) 创建 GL 程序
            mProgram = GLES20.glCreateProgram()
            // (3) 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            // (4) 将片元着色器加入到程序
            GLES20.glAttachShader(mProgram, fragmentShader)

            // (5) 连接到着色器程序
            GLES20.glLinkProgram(mProgram)
            // The shaders can be flagged for deletion right after linking; they stay alive while
            // attached to the program.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")
            uBlurRadiusHandle = GLES30.glGetUniformLocation(mProgram, "uBlurRadius")
        }
        // (6) 使用程序
        GLES20.glUseProgram(mProgram)
    }

    var uBlurRadiusHandle: Int = -1   // 模糊 Handle
    /**
     * Ranges from 30 down to 9 during the first second. The fragment shader only blurs when the
     * value is 10 or more.
     */
    var uBlurRadius: Int = 1             // 模糊 半径


    /**
     * The filter and wrap parameters apply to whichever texture is bound to GL_TEXTURE_2D, so they
     * must come after glBindTexture.
     */
    private fun activateTexture() {
        // (1) 激活纹理单元 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // (2) 绑定当前纹理到纹理单元 0
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // (3) 将此纹理单元与着色器中的采样器句柄关联起来
        GLES20.glUniform1i(mTextureHandler, 0)

        // (4) 开启透明混合
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // (5) 设置纹理过滤、剪裁方式
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
        )
    }

    /**
     * Re-uploads the whole bitmap on every draw, so a bitmap swapped in by upDataTextures shows on
     * the next frame. A recycled bitmap is skipped, leaving the texture's previous content in
     * place.
     */
    private fun bindBitmapToTexture() {

        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            }
        } catch (e: Exception) {
            Log.e("HuoDrawer", "texImage2D failed", e)
        }

    }

    private fun doDraw(time: Long) {

        // Outside the window, the animation values are reset to their starting state and a
        // zero-size viewport is set, so the draw call below rasterizes nothing.
        if (time < mMatter.time_start || time >= mMatter.time_end) {
            angle = 1f
            scale = 1f
            uBlurRadius = 30
            rotateM = 0f
            GLES20.glViewport(0, 0, 0, 0)
        } else {
            val times = time - mMatter.time_start
            // angle is sent as progress, which the fragment shader writes as the output alpha. It
            // equals the elapsed seconds, for example 500 ms gives 0.5.
            if (angle <= 1000f) {
                angle = times / 1000f
            } else {
                angle = 1f
            }
            // The radius falls linearly by 21 over 1000 ms. At 500 ms, 21×500/1000 = 10.5
            // truncates to 10, giving 20. Below 10 the shader stops blurring, which happens from
            // about 953 ms on.
            if (times <= 1000L) {
                uBlurRadius = 30 - (21 * times / 1000f).toInt()
            } else {
                uBlurRadius = 0
            }

            // Cubic ease-in-out from 1.0 to 1.4 over the first second. At p = 0.25, s = 0.0625 and
            // scale is 1.025. At p = 0.75, s = 1 − 0.5³/2 = 0.9375 and scale is 1.375.
            if (times <= 1000L) {
                val percent = times / 1000f
                val s = if (percent < 0.5f) {
                    4f * percent * percent * percent
                } else {
                    (1.0 - (-2f * percent + 2f).toDouble().pow(3.0) / 2).toFloat()
                }
                scale = 1f + (0.4f * s)
            } else if (times <= 1400L) {
                // Linear return from 1.4 to 1.0 between 1000 and 1400 ms. At 1200 ms, scale is 1.4
                // − 0.5×0.4 = 1.2.
                scale = 1.4f - ((times - 1000) / 400f) * 0.4f
            } else {
                scale = 1f
            }
            GLES20.glViewport(0, 0, worldW, worldH);
        }
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )
        Matrix.setIdentityM(modelMatrix, 0);

        L.e("mInAlphaHandle", "scale $scale")
        // The z scale of 0 flattens depth, which leaves this z = 0 quad unchanged.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)  // 缩放

        // MVP = projection × view × model, rebuilt from the identity each frame so the scale never
        // accumulates.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0);

        //本质设置透明度
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniform1i(uBlurRadiusHandle, uBlurRadius)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes the texture id that was passed in through setTextureID, so that texture becomes
     * unusable to its supplier after this call.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler);
        GLES20.glDisableVertexAttribArray(mTexturePosHandler);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0);
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDisable(GLES20.GL_BLEND)
    }


    var a = 80f
    var angle = 60f
    var scale = 1f

    //模型矩阵
    private val modelMatrix = FloatArray(16)


    //总变换矩阵
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        // 加入资源
        GLES20.glShaderSource(shader, shaderCode)
        // 编译
        GLES20.glCompileShader(shader)

        return shader
    }


    var rotateM: Float = 0f
    var translateY: Float = 0f
    var sTime: Float = 400f

    private fun getFragmentShader(): String {
        val builder = StringBuilder()
        builder.apply {
            append("precision highp float;")

            // A blur along the line from each pixel toward the centre. It takes up to 29 extra
            // samples, stopping at uBlurRadius because GLSL ES loops need a constant bound.
            // Samples are weighted by a Gaussian with sigma = radius/3 divided by a fixed sum. The
            // texture's alpha is replaced by progress.
            append(
                "\n  varying vec2 vCoordinate;\n" +
                " uniform sampler2D vTexture;\n" +
                "  const float PI = 3.1415926;\n" +
                "  uniform int uBlurRadius;\n" +
                "  uniform float progress;\n" +
                "                // \u6a21\u7cca\u6b65\u957f\n" +
                "const float uBlurOffset=0.009259259;\n" +
                "// \u603b\u6743\u91cd\n" +
                "const float uSumWeight=0.51836455;\n" +
                "// \u4e2d\u5fc3\u70b9\n" +
                "const vec2 CENTER = vec2(0.5, 0.5);\n" +
                "\n" +
                "vec2 clampCoordinate(vec2 coordinate) {\n" +
                "    return vec2(clamp(coordinate.x, 0.0, 1.0), clamp(coordinate.y, 0.0, 1.0));\n" +
                "}\n" +
                "// \u8ba1\u7b97\u6743\u91cd\n" +
                "float getWeight(int i) {\n" +
                "    float sigma = float(uBlurRadius) / 3.0;\n" +
                "    return (1.0 / sqrt(2.0 * PI * sigma * sigma)) * exp(-float(i * i) / (2.0 * sigma * sigma)) / uSumWeight; }\n" +
                "\n" +
                "void main(){\n" +
                "    vec2 uv = vCoordinate.xy;\n" +
                "    vec4  uColor;\n" +
                "    vec4 sourceColor=texture2D(vTexture,vCoordinate);\n" +
                "    if (uBlurRadius >= 10) {\n" +
                "        vec2 direction = (CENTER - fract(uv)) * uBlurOffset;\n" +
                "        vec3 finalColor = sourceColor.rgb * getWeight(0);\n" +
                "        for (int i = 1; i < 30; i++) {\n" +
                "            if (i >= uBlurRadius) break;\n" +
                "            finalColor += texture2D(vTexture, fract(uv) + direction * float(i)).rgb * getWeight(i);\n" +
                "        }\n" +
                "        uColor=vec4(finalColor, sourceColor.a);\n" +
                "    }else{\n" +
                "        uColor=sourceColor;\n" +
                "    }\n" +
                "    gl_FragColor = vec4(uColor.r,uColor.g,uColor.b ,progress);\n" +
                "}\n"
            )
        }

        return builder.toString()

    }
    /**
     * aPosition is declared as vec3 but is fed 2 components, so GL supplies z = 0.
     */
    private fun getVertexShader(): String{
        // vMatrix 为总变换矩阵：投影矩阵 × 视图矩阵 × 模型矩阵
        val builder = StringBuilder()
        builder.apply {
            append(
                "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
            )
        }
        return builder.toString()
    }

    override fun setAlpha(alpha: Float) {
    }
}
