/*
 * Draws one bitmap as a full-screen quad with OpenGL ES, revealing it through a soft-edged circle
 * that grows from the centre during the matter's time window while the quad slowly enlarges. The
 * host sets the world size, which builds the projection and camera matrices, passes a texture name
 * through setTextureID and then calls draw each frame. Each draw builds the shader program once,
 * binds the texture, uploads the current bitmap into it, works out reveal progress and scale from
 * the time, then draws the quad. Matrices, handles and the bitmap are mutable state shared across
 * these calls, and every call needs a current GL context on the calling thread.
 */
package com.example.cj.videoeditor.temp.y2210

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
import kotlin.math.pow

class SanDrawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap
) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * Four corners in triangle-strip order (top-left, bottom-left, top-right, bottom-right),
     * filling clip space before the matrices are applied.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f, 1f, 1f, 1f, -1f
    )
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Pairs the top-left vertex with texture (0,0), so the bitmap's first uploaded row shows at
     * the top rather than upside down.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f, 1f, 0f, 1f, 1f
    )
    private var mTextureId = -1
    private var mProgram = -1

    /**
     * This block must stay below both coordinate arrays, because property initializers run in
     * source order and initPos reads them.
     */
    init {
        initPos()
    }

    // 顶点坐标接收者
    private var mVertexPosHandler = -1

    // 纹理坐标接收者
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1


    var a = 80f
    private val projectionMatrix = FloatArray(16)

    private val viewMatrix = FloatArray(16)

    // 总变换矩阵句柄
    var mMVPMatrixHandle = -1
    //透明度
    var mInAlphaHandle = -1

    var directionHandle = -1
    var direction = floatArrayOf(0f, 0f)

    //模型变换矩阵
    private val modelMatrix = FloatArray(16)


    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)


    /**
     * Copies both coordinate arrays into direct native-order buffers, which glVertexAttribPointer
     * reads from. Position is reset to 0 so GL reads from the first float.
     */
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

    var worldW = 0
    var worldH = 0
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW.toFloat() / worldH
        // Near plane 5.7 with half-height 0.56 and the eye 10 units from the quad gives a visible
        // half-height of about 0.56 × 10 / 5.7 ≈ 0.98, so the unscaled quad (half-height 1)
        // slightly overfills the view.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        Matrix.setLookAtM(
            viewMatrix,
            0,
            -0f,
            0.08f,
            10f,
            0f,
            0f,
            0f,
            0f,
            1.0f,
            0.0f
        )
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before createGLPrg has run, the handle is still -1 and GL ignores this upload; doDraw
        // uploads the full matrix every frame anyway.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setAlpha(alpha: Float) {}
    override fun setVideoSize(videoW: Int, videoH: Int) {}
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * A texture name of -1 means none has been given yet, so nothing is drawn. The steps must run
     * in this order because each one works on the program or texture bound by the step before.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    /**
     * Compiles and links the program only on the first call and caches the attribute and uniform
     * locations. Shaders are deleted once linked because the program keeps what it needs.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader =
                loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader =
                loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            //创建一个OpenGL程序
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //链接着色器程序
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            directionHandle = GLES30.glGetUniformLocation(mProgram, "direction")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")

        }
        //使用OpenGL程序
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        //激活第0纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        //绑定纹理ID
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        //把纹理Id传给片元着色器的vTexture
        GLES20.glUniform1i(mTextureHandler, 0)
        //设置环绕和过滤方式
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        // These parameters apply to whichever texture is currently bound, so they must come after
        // glBindTexture.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        try {
            // The bitmap is uploaded again on every frame, so a bitmap swapped in by
            // upDataTextures shows on the next draw. A recycled bitmap is skipped, leaving the
            // texture's previous contents.
            mBitmap.takeUnless { it.isRecycled }?.let {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, it, 0)
            }
        } catch (e: Exception) {
            Log.e("SanDrawer", "texImage2D failed", e)
        }
    }


    var angle = 0f
    var rotateM = 0f
    var translateY = 0f
    var scale = 1f
    var sTime = 400f
    private fun doDraw(time: Long) {
        when {
            (time >= mMatter.time_start && time < mMatter.time_end) -> {
                val W = worldW
                val H = worldH
                val t = time - mMatter.time_start
                // Reveal progress ramps linearly over the first 360 units of elapsed time. For
                // example, t = 180 gives 0.5, and from 360 on it stays at 1.
                angle = if (t > 360L) {
                    1f
                } else {
                    t / 360f
                }
                // p divides elapsed time by the window length. For example, with start 1000, end
                // 3000 and time 2000, p = 1000/2000 = 0.5 and scale = 1 + 0.2 × (1 − 0.5³) = 1.175.
                val p = t.toFloat() / (mMatter.time_end - mMatter.time_start)
                // Ease-out cubic growth from scale 1 toward 1.2 at the end of the window.
                scale = 1f + 0.2f * (1 - (1 - p).toDouble().pow(3)).toFloat()
                GLES20.glViewport(0, 0, W, H)

            }
            else -> {
                angle = 1f
                scale = 1f
                rotateM = 0f
                // Outside the window the viewport is collapsed to zero size, so the draw below
                // covers no pixels.
                GLES20.glViewport(0, 0, 0, 0)
            }
        }

        //允许使用顶点坐标
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        //允许使用纹理坐标
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)

        //为顶点坐标接收者指定顶点数据
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        //为纹理坐标接收者指定纹理数据
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        Matrix.setIdentityM(modelMatrix, 0)


        // A z scale of 0 is harmless because the quad lies in the z = 0 plane.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // Builds projection × view × model. The intermediate product is copied into mTempMatrix
        // first because multiplyMM gives undefined results when its output array overlaps an
        // input.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // Four vertices as a triangle strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Reveals the texture outward from the centre. m is 0 where the scaled distance to the centre
     * falls below the growing radius, and 1 beyond it, with a soft edge. Where m is 1 the output
     * is transparent black. At inAlpha 0.5 the centre shows the image (value −0.65 gives m 0),
     * while a corner at distance 0.707 gives 1 − 0.65 = 0.35 and m 1, so it stays transparent. At
     * inAlpha 1 the whole quad shows the image.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;\n" +
                " float smoothness= 0.3;\n" +
                            " bool opening = true ;\n" +
                        "\n" +
                        "vec4 getFromColor(vec2 fromUv) {\n" +
                        "    return vec4(0.0);\n" +
                        "}\n" +
                        "\n" +
                        "vec4 getToColor(vec2 toUv) {\n" +
                        "    return texture2D(vTexture, toUv);\n" +
                        "}\n" +

                        "const vec2 center = vec2(0.5, 0.5);\n" +
                        "const float SQRT_2 = 1.414213562373;\n" +
                        "\n" +
                        "vec4 transition (vec2 uv) {\n" +
                "  float x = opening ? inAlpha : 1.-inAlpha;\n" +
                "  float m = smoothstep(-smoothness, 0.0, SQRT_2*distance(center, uv) - x*(1.+smoothness));\n" +
                "  return mix(getFromColor(uv), getToColor(uv), opening ? 1.-m : m);\n" +
                        "}\n" +
                "void main(){\n" +
                "    gl_FragColor= transition(vCoordinate);\n" +
                "\n" +
                "}"




    }

    /**
     * aPosition is declared as vec3, but only two components are supplied per vertex, so GL fills
     * z with 0.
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

    //   加载顶点着色器和片元着色器
    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Deletes the texture name passed through setTextureID along with the program, so the caller
     * must not use that texture afterwards.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }


}
