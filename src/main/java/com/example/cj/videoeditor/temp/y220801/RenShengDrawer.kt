/*
 * Draws a horizontal band of the screen in which six bitmaps slide sideways in a loop, with the
 * image switching done in a fragment shader driven by frame time. Every draw call runs the same
 * steps in order: it links the program once, builds the six textures from the bitmap list once and
 * leaves them bound to units 0 to 5, then draws a four-vertex strip through a perspective matrix.
 * setWorldSize must be called before drawing, because the viewport and projection both depend on
 * worldW and worldH. upDataTextures replaces one bitmap and clears every texture ID, so the next
 * draw rebuilds all six.
 */
package com.example.cj.videoeditor.temp.y220801

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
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
 * mBitmap is read at indices 0 to 5 and written in place by upDataTextures, so it must hold at
 * least six bitmaps.
 */
class RenShengDrawer(var mMatter: TempData.Matter, private val mBitmap: ArrayList<Bitmap>) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    var v0 = 15f
    var a = 0f
    var translateX = 0f
    /**
     * Two-component positions for a triangle strip. x runs from -1 to 2, so the quad is three
     * units wide and not centred on the origin. The vertex shader reads aPosition as a vec3, so z
     * is filled in as 0.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        2f, 1f,
        2f, -1f
    )


    /**
     * Matches mVertexCoors vertex by vertex: v is 0 at the top vertices and 1 at the bottom, and
     * the full 0 to 1 range is stretched across the three-unit-wide quad.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    /**
     * 纹理ID
     */
    private var mTextureId = IntArray(6)
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    /**
     * Sampler uniform locations, kept in the same order as mTextureId so that entry i is pointed
     * at texture unit i.
     */
    private var mTextureHandle = IntArray(6)

    var worldW = 0
    var worldH = 0

    private val projectionMatrix = FloatArray(16)

    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    private val modelMatrix = FloatArray(16)

    private val mMVPMatrix = FloatArray(16)

    private val mTempMatrix = FloatArray(16)


    init {
        initPos()
    }

    override fun setTextureID(id: Int, index: Int) {

    }

    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    /**
     * 初始化顶点坐标和纹理坐标
     */
    private fun initPos() {
        // glVertexAttribPointer needs direct buffers in native byte order; each float takes 4
        // bytes. position(0) rewinds after put so GL reads from the first vertex.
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

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // For example, 1080 by 1920 gives a ratio of 0.5625, which becomes the left and right
        // bounds of the frustum.
        val ratio: Float = worldW.toFloat() / worldH

        // The near plane at 5.1 and far plane at 20 bracket the quad, which sits about 9 units
        // from the eye (camera at z 10, model moved to z 1). The bottom and top bounds are not
        // symmetric, so the quad lands slightly off the vertical centre.
        Matrix.frustumM(
            projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f,
            20.0f
        )

        Matrix.setLookAtM(
            viewMatrix, 0,
            -0f, 0.08f, 10f,
            0f, 0f, 0f,
            0f, 1f, 0f
        )

        // This product leaves out the model matrix. doDraw rebuilds and uploads the full matrix
        // every frame, replacing this value.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setAlpha(alpha: Float) {

    }


    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // The textures are dropped here and rebuilt from the list on the next draw.
        mBitmap[index] = bitmap
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        mTextureId.fill(0)
    }

    /**
     * The order matters: textures and samplers need a linked program in use, and doDraw needs the
     * attribute and uniform locations that createGLPrg sets.
     */
    override fun draw(time: Long) {
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }

    /**
     * 创建GL程序
     */
    private fun createGLPrg() {
        // A value of -1 marks a program that has not been linked yet. The shader objects can be
        // deleted straight after linking because the program keeps them alive.
        if (mProgram == -1) {

            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            // 创建渲染程序
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "vCoordinate")

            // 片元shader获取外部图像数据
            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "texture0")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "texture1")
            mTextureHandle[2] = GLES20.glGetUniformLocation(mProgram, "texture2")
            mTextureHandle[3] = GLES20.glGetUniformLocation(mProgram, "texture3")
            mTextureHandle[4] = GLES20.glGetUniformLocation(mProgram, "texture4")
            mTextureHandle[5] = GLES20.glGetUniformLocation(mProgram, "texture5")

            // iTime receives elapsed seconds, which the fragment shader uses for its animation.
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "iTime")

        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * 激活纹理，创建纹理
     */
    private fun activateTexture() {
        // Textures and sampler units are set up only while none exist, and later draws rely on
        // units 0 to 5 staying bound.
        if (mTextureId[0] != 0) {
            return
        }

        // Throws IndexOutOfBoundsException if mBitmap holds fewer than six entries.
        for (i in 0 until mTextureId.size) {
            L.e("activateTexture", "mTextureId == ${mTextureId[i]}")
            mTextureId[i] = OpenGLUtil.createTexture(mBitmap[i])
        }
        for (i in 0 until mTextureHandle.size) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            // glUniform1i acts on the program in use, which createGLPrg has already made current
            // within draw.
            GLES20.glUniform1i(mTextureHandle[i], i)
        }

        GLES20.glEnable(GLES20.GL_BLEND)

        // A source factor of GL_ONE treats the shader output as colour already multiplied by
        // alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

    }

    private fun bindBitmapToTexture() {

    }

    private fun doDraw(
        time: Long
    ) {
        val deviceW = worldW
        val deviceH = worldH
        val width = deviceW
        // Only a band of the surface is drawn. For example, worldH 1920 gives a viewport starting
        // 672 pixels up with a height of 691 (691.2 truncated), across the full width.
        val height = deviceH * 0.36
        GLES20.glViewport(0, (0.35 * deviceH).toInt(), width, height.toInt())
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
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

        // Rebuilt from identity every frame, so the one-unit shift toward the camera never
        // accumulates.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, 0f, -0f, 1f)

        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)

        // Converts milliseconds to seconds; a time of 7365 gives 7.365.
        GLES30.glUniform1f(mInAlphaHandle, time / 1000f)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // Four vertices drawn as a strip form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }


    override fun release() {
        // Deletes the textures and program created in activateTexture and createGLPrg, and unbinds
        // the 2D texture target.
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader object handle for createGLPrg to attach. The compile status is not read
     * here.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private val fragmentShader: String
        get() {
            // progress repeats from 0 to 1 every 14.731 seconds, and durationTime = progress * 5
            // stays in [0, 5). floor(durationTime) therefore picks k from 0 to 4, with texture k
            // as the outgoing image and texture k+1 as the incoming one. uv is shifted right by
            // durationTime and wrapped with fract. step picks the outgoing image wherever
            // floor(durationTime) + 1 >= 3 * shifted uv.x, and the incoming one elsewhere.
            // Example: 7365 ms gives progress of about 0.49997 and durationTime of about 2.4998,
            // so texture2 is outgoing and texture3 incoming.
            return "precision highp float;\n" +
                    "const float PI = 3.141592653589793;\n" +
                    "vec2  direction = vec2(1.0, 0.0);\n" +
                    "const float maxImageNum = 5.0;\n" +
                    " float durationTime;\n" +
                    " float progress ;\n" +
                    "uniform float iTime;\n" +
                    "uniform sampler2D texture0;\n" +
                    "uniform sampler2D texture1;\n" +
                    "uniform sampler2D texture2;\n" +
                    "uniform sampler2D texture3;\n" +
                    "uniform sampler2D texture4;\n" +
                    "uniform sampler2D texture5;\n" +
                    "\n\n" +
                    "varying vec2 aCoordinate;\n" +
                    "\n" +
                    "vec4 getFromColor(vec2 fromUv) {\n" +
                    "\n" +
                    "    float x = floor(durationTime);\n" +
                    "    float y = mod(x, maxImageNum) ;\n" +
                    "    if (y == 0.0) {\n" +
                    "        return texture2D(texture0, fromUv);\n" +
                    "    } else if (y == 1.0) {\n" +
                    "        return texture2D(texture1, fromUv);\n" +
                    "    } else if (y == 2.0) {\n" +
                    "        return texture2D(texture2, fromUv);\n" +
                    "    } else if (y == 3.0) {\n" +
                    "        return texture2D(texture3, fromUv);\n" +
                    "    } else if (y == 4.0) {\n" +
                    "        return texture2D(texture4, fromUv);\n" +
                    "    }\n" +
                    "    return texture2D(texture5, fromUv);\n" +
                    "}\n" +
                    "\n" +
                    "vec4 getToColor(vec2 toUv) {\n" +
                    "\n" +
                    "    float y = mod(floor(durationTime), maxImageNum);\n" +
                    "    if (y == 0.0) {\n" +
                    "        return texture2D(texture1, toUv);\n" +
                    "    } else if (y == 1.0) {\n" +
                    "        return texture2D(texture2, toUv);\n" +
                    "    } else if (y == 2.0) {\n" +
                    "        return texture2D(texture3, toUv);\n" +
                    "    } else if (y == 3.0) {\n" +
                    "        return texture2D(texture4, toUv);\n" +
                    "    }else if (y == 4.0) {\n" +
                    "        return texture2D(texture5, toUv);\n" +
                    "    }\n" +
                    "    return texture2D(texture5, toUv);\n" +
                    "}\n" +
                    "\n" +
                    "vec4 transitionLeft (vec2 uv , float time) {\n" +
                    "    durationTime = time * maxImageNum;\n" +
                    "    uv = uv + (durationTime * direction);\n" +
                    "    uv.y=  uv.y;\n" +
                    "    uv.x=  uv.x*1.0;\n" +
                    "    vec2 f = fract(uv);\n" +
                    "    return mix(\n" +
                    "    getToColor(f),\n" +
                    "    getFromColor(f),\n" +
                    "    step(uv.x*3.0, floor(durationTime) + 1.0)\n" +
                    "    );\n" +
                    "}\n" +
                    "void main() {\n" +
                    "    vec2 texCoord = aCoordinate.xy;\n" +
                    "    progress = mod(iTime / 14.731, 1.0);\n" +
                    "  gl_FragColor = transitionLeft(texCoord, progress );\n" +
                    "\n" +
                    "}\n"

        }

    private val vertexShader: String
        get() {
            // Multiplies each vertex by vMatrix and passes its texture coordinate to the fragment
            // shader unchanged as aCoordinate.
            return "attribute vec3 aPosition;" +
                    "attribute vec2 vCoordinate;" +
                    "varying vec2 aCoordinate;" +
                    "uniform mat4 vMatrix;" +
                    "void main() {" +
                    "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                    "  aCoordinate = vCoordinate;" +
                    "}"
        }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

}
