/*
 * Draws one full-viewport quad in perspective whose fragment shader slides through five photo
 * textures in two timed passes, moving one way and then back. The host must call draw on the GL
 * thread each frame: it builds the program once, uploads the bitmaps once, and then draws with the
 * current time. setWorldSize fills the projection and view matrices that doDraw combines with a
 * fixed model offset. upDataTextures swaps in one bitmap and rebuilds all five textures, so it
 * needs the program's sampler locations to exist already.
 */
package com.example.cj.videoeditor.temp.y220712

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The bitmap list must hold at least five entries, because textures are built from indices 0 to 4
 * without a size check.
 */
class PhotoWallDrawer(
    var mMatter: TempData.Matter,
    private val mBitmap: ArrayList<Bitmap>
) : IDrawer {


    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * Four corners in triangle-strip order (top-left, bottom-left, top-right, bottom-right), drawn
     * as two triangles covering the quad.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * Matches each vertex in mVertexCoors by position; the top vertices get t=0 and the bottom
     * ones t=1.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )


    /**
     * One texture name per sampler texture0 to texture4; a 0 in slot 0 means the textures have not
     * been created yet.
     */
    private val mTextureId = IntArray(5)
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    /**
     * Sampler uniform locations, filled in the same index order as mTextureId so slot i samples
     * texture i.
     */
    private val mTextureHandle = IntArray(5)

    var worldW = 0
    var worldH = 0

    var a = 0.0f
    var v0 = 15.0f
    private val projectionMatrix = FloatArray(
        16
    )
    private val viewMatrix: FloatArray = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mITimeHandle = -1
    private val modelMatrix: FloatArray = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    init {
        initPos()
    }


    /**
     * Direct native-order buffers are needed because glVertexAttribPointer reads client memory
     * outside the Java heap; position(0) rewinds after put so GL reads from the first float.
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

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int, index: Int) {

    }

    override fun setAlpha(alpha: Float) {

    }

    /**
     * Builds the projection from the surface aspect, e.g. 1080x1920 gives aspect 0.5625, so x
     * spans -0.5625 to 0.5625 at the near plane. The value named top (-0.6) lands in frustumM's
     * bottom argument and bottom (0.53) in its top argument, so the vertical range is -0.6 to
     * 0.53. The eye sits at z=10 looking at the origin with +y up.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val aspect = worldW / worldH.toFloat()
        val left = -aspect
        val right = aspect
        val top = -0.6f
        val bottom = 0.53f
        val near = 5.10f
        val far = 20f

        Matrix.frustumM(projectionMatrix, 0, left, right, top, bottom, near, far);

        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 1.0f, 0f)

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

    }

    /**
     * Replaces the bitmap at index, then deletes and re-creates all five textures from the list,
     * not just the changed one. It then rebinds them to units 10 to 14 and points each sampler at
     * its unit. glUniform1i only affects the program in use, so this must run on the GL thread
     * after draw has created and bound the program.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap[index] = bitmap
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        for (i in mTextureId.indices) {
            L.e("activateTexture", "mTextureId == ${mTextureId[i]}")
            mTextureId[i] = OpenGLUtil.createTexture(mBitmap[i])
        }

        for (i in mTextureHandle.indices) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + 10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i + 10)
        }
    }

    /**
     * The order matters: createGLPrg binds the program and fills the handles before
     * activateTexture writes sampler uniforms, and doDraw needs both.
     */
    override fun draw(time: Long) {
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }

    /**
     * Compiles and links only on the first call, while mProgram is still -1. Later calls just
     * rebind the program. The attribute and uniform names queried here must match the shader
     * sources below.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            mProgram = GLES20.glCreateProgram() // 创建OpenGL ES程序，注意：需要在OpenGL渲染线程中创建，否则无法渲染
            GLES20.glAttachShader(mProgram, vertexShader) // 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, fragmentShader) // 将片元着色器加入到程序中
            GLES20.glLinkProgram(mProgram) // 连接到着色器程序
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler =
                GLES20.glGetAttribLocation(mProgram, "aPosition") // 获取顶点着色器的位置的句柄
            mTexturePosHandler =
                GLES20.glGetAttribLocation(mProgram, "vCoordinate") // 获取纹理坐标的句柄
            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "texture0")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "texture1")
            mTextureHandle[2] = GLES20.glGetUniformLocation(mProgram, "texture2")
            mTextureHandle[3] = GLES20.glGetUniformLocation(mProgram, "texture3")
            mTextureHandle[4] = GLES20.glGetUniformLocation(mProgram, "texture4")

            //透视变换矩阵
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            mITimeHandle = GLES30.glGetUniformLocation(mProgram, "iTime")

        }
        GLES20.glUseProgram(mProgram) // 将程序加入到OpenGL ES2.0环境
    }

    /**
     * The early return makes texture upload happen once, on the first draw. After that,
     * upDataTextures is the only path that rebuilds textures.
     */
    private fun activateTexture() {
        if (mTextureId[0] != 0) return
        for (i in mTextureId.indices) {
            L.e("activateTexture", "mTextureId == ${mTextureId[i]}")
            mTextureId[i] = OpenGLUtil.createTexture(mBitmap[i])
        }

        for (i in mTextureHandle.indices) {
            // Units start at 10, so texture i goes to unit 10+i and the sampler value set next
            // must use the same offset.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + 10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i + 10)
        }

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

    }

    private fun doDraw(time: Long) {
        // The viewport follows worldW and worldH, so setWorldSize has to have run first or the
        // viewport is 0x0.
        GLES20.glViewport(0, 0, worldW, worldH)

        // This runs every frame and overrides the GL_ONE source factor set in activateTexture, so
        // color is blended by source alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glEnableVertexAttribArray(mVertexPosHandler) // 启动顶点的句柄
        GLES20.glEnableVertexAttribArray(mTexturePosHandler) // 启动纹理坐标的句柄
        GLES20.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES20.GL_FLOAT, false,
            0, mVertexBuffer
        ) // 准备顶点坐标数据
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES20.GL_FLOAT, false,
            0, mTextureBuffer
        ) // 准备纹理坐标数据

        // 透视


        Matrix.setIdentityM(modelMatrix, 0)
        // The quad moves 1 unit toward the eye, leaving it 9 units from the camera at z=10. That
        // lies inside the near 5.1 and far 20 planes.
        Matrix.translateM(modelMatrix, 0, -0f, -0.05f, 1.0f)

        // MVP = projection * view * model, built in two steps because multiplyMM cannot write into
        // one of its own inputs.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0);


        // Milliseconds become seconds for the shader's iTime. In the shader, progress wraps back
        // to 0 each time iTime grows by 9.46.
        GLES20.glUniform1f(mITimeHandle, time.toFloat() / 1000);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);


        // Four vertices (eight floats / 2) drawn as a strip give the two triangles of the quad.
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_STRIP,
            0, mVertexCoors.size / 2
        )
    }

    private fun bindBitmapToTexture() {
    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader name without checking compile status, so a bad source only shows up as a
     * failed link or a blank draw.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * progress below 0.5 runs transitionRight with time 0 to 1, and the rest runs transitionLeft.
     * Each eases time with easeOutExpo and scales it by maxImageNum, so durationTime runs 0 to 4
     * and uv.x shifts by that much. floor(durationTime) mod 4 picks the outgoing texture (0 gives
     * texture1, 1 gives texture2, and so on), and the incoming one is the next in that order.
     * fract tiles the shifted uv. For example, with durationTime 1.5, uv.x 0.7 becomes -0.8, which
     * is at or above -1, so step yields 1 and mix returns the getFromColor sample. uv.x 0.3
     * becomes -1.2, which falls below -1, so it shows getToColor.
     */
    private fun getFragmentShader(): String {
        return (
                "precision highp float;\n" +
                        "const float PI = 3.141592653589793;\n" +
                        "vec2  direction = vec2(1.0, 0.0);\n" +
                        "const float maxImageNum = 4.0;\n" +
                        " float durationTime;\n" +
                        " float progress ;\n" +
                        "uniform float iTime;\n" +
                        "uniform sampler2D texture0;\n" +
                        "uniform sampler2D texture1;\n" +
                        "uniform sampler2D texture2;\n" +
                        "uniform sampler2D texture3;\n" +
                        "uniform sampler2D texture4;\n" +
                        "\n" +
                        "\n" +
                        "varying vec2 aCoordinate;\n" +
                        "\n" +
                        "vec4 getFromColor(vec2 fromUv) {\n" +
                        "    float x = floor(durationTime);\n" +
                        "    float y = mod(x, maxImageNum) ;\n" +
                        "    if (y == 0.0) {\n" +
                        "        return texture2D(texture1, fromUv);\n" +
                        "    } else if (y == 1.0) {\n" +
                        "        return texture2D(texture2, fromUv);\n" +
                        "    } else if (y == 2.0) {\n" +
                        "        return texture2D(texture3, fromUv);\n" +
                        "    } else if (y == 3.0) {\n" +
                        "        return texture2D(texture4, fromUv);\n" +
                        "    }\n" +
                        "    return texture2D(texture0, fromUv);\n" +
                        "}\n" +
                        "\n" +
                        "vec4 getToColor(vec2 toUv) {\n" +
                        "\n" +
                        "    float y = mod(floor(durationTime), maxImageNum);\n" +
                        "    if (y == 0.0) {\n" +
                        "        return texture2D(texture2, toUv);\n" +
                        "    } else if (y == 1.0) {\n" +
                        "        return texture2D(texture3, toUv);\n" +
                        "    } else if (y == 2.0) {\n" +
                        "        return texture2D(texture4, toUv);\n" +
                        "    } else if (y == 3.0) {\n" +
                        "        return texture2D(texture0, toUv);\n" +
                        "    }\n" +
                        "    return texture2D(texture0, toUv);\n" +
                        "}\n" +
                        "\n" +
                        "float easeOutSine(float x) {\n" +
                        "    return sin((x * PI) / 2.0);\n" +
                        "}\n" +
                        "\n" +
                        "float easeOutQuart(float x) {\n" +
                        "    return 1.0 - pow(1.0 - x, 8.0) ;\n" +
                        "}\n" +
                        "\n" +
                        "float easeOutExpo(float x) {\n" +
                        "    return x == 1.0 ? 1.0 : 1.0 - pow(2.0, -9.46 * x);\n" +
                        "}\n" +
                        "//右移\n" +
                        "vec4 transitionRight (vec2 uv, float time) {\n" +
                        "    float easing = sqrt((2.0 - time) * time)  ;\n" +
                        "    easing = easeOutExpo(time);\n" +
                        "    durationTime = easing * maxImageNum;\n" +
                        "    uv = uv - (durationTime * direction);\n" +
                        "    vec2 f = fract(uv);\n" +
                        "    return mix(\n" +
                        "    getToColor(f),\n" +
                        "    getFromColor(f),\n" +
                        "    step(0.0 - floor(durationTime),uv.x)\n" +
                        "    );\n" +
                        "}\n" +
                        "\n" +
                        "vec4 transitionLeft (vec2 uv , float time) {\n" +
                        "    float easing = sqrt((2.0 - time) * time)  ;\n" +
                        "    easing = easeOutExpo(time);\n" +
                        "    durationTime = easing * maxImageNum;\n" +
                        "    uv = uv + (durationTime * direction);\n" +
                        "    uv.y=  uv.y-0.2;\n" +
                        "    vec2 f = fract(uv);\n" +
                        "    return mix(\n" +
                        "    getToColor(f),\n" +
                        "    getFromColor(f),\n" +
                        "    step(uv.x, floor(durationTime) + 1.0)\n" +
                        "    );\n" +
                        "}\n" +
                        "float plot (vec2 st, float pct){\n" +
                        "    return  smoothstep( pct-0.01, pct, st.y) ;\n" +
                        "}\n" +
                        "void main() {\n" +
                        "    vec2 texCoord = aCoordinate.xy;\n" +
                        "    progress = mod(iTime / 9.46, 1.0);\n" +
                        "    if (progress < 0.5) {\n" +
                        "        gl_FragColor = transitionRight(texCoord, progress * 2.0);\n" +
                        "    } else {\n" +
                        "        gl_FragColor = transitionLeft(texCoord , (progress - 0.5) * 2.0);\n" +
                        "    }\n" +
                        "\n" +
                        "}\n"

                )
    }

    /**
     * aPosition is declared vec3, but only two floats per vertex are supplied, so GL fills z with
     * 0. The matrix then places the quad in the perspective scene.
     */
    private fun getVertexShader(): String {
        return "attribute vec3 aPosition;" + "attribute vec2 vCoordinate;" + "varying vec2 aCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  aCoordinate = vCoordinate;" +
                "}"
    }

}
