/*
 * Draws a bitmap as a Gaussian-blurred layer with OpenGL ES 2.0, but only while the time passed to
 * draw lies inside the matter's start and end times. The bitmap is kept in mBitmap and uploaded on
 * every draw into the texture given by setTextureID; the upDataTextures overloads only swap the
 * bitmap. The first draw compiles the program and caches its attribute and uniform locations.
 * After that, each frame sets the viewport from the world size and the matter's aspect ratio,
 * rebuilds the normalized weight table and draws a four-vertex strip. setTextureID must be called
 * before draw does anything, and setWorldSize gives the layer its size.
 */
package com.example.cj.videoeditor.temp.bufushig

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLUtils
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10
import kotlin.math.pow

/**
 * mMatter supplies the time window and the w/h aspect ratio. mBitmap is replaced by either
 * upDataTextures overload and is read only when a frame is drawn.
 */
class GaosiDrawer(
        var mMatter: TempData.Matter,
        private var mBitmap: Bitmap
) : IDrawer {

    var worldH = 0
    var worldW = 0

    /**
     * Full-viewport quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private var mVertexCoors = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)

    /**
     * Texture t is 1 at the bottom vertices and 0 at the top. This flips the image vertically,
     * because GLUtils.texImage2D stores the bitmap's top row at t = 0.
     */
    private val mTextureCoors = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

    /**
     * Stays -1 until setTextureID is called, and draw does nothing while it is -1.
     */
    private var mTextureId = -1
    /**
     * -1 marks the program as not yet built, so createGLPrg compiles and links it only once.
     */
    private var mProgram = -1

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    private val modelMatrix = FloatArray(16)


    private val mMVPMatrix = FloatArray(16)
    /**
     * Normalized kernel, rebuilt by gaussianWeights and uploaded as the gaussianWeights uniform
     * array.
     */
    private var gaussianWeightsBuffer: FloatBuffer? = null
    private var sumWeight: Float = 0f


    init {
        // Fills the direct, native-order buffers that glVertexAttribPointer reads on every draw.
        initPos()
    }


    override fun getSurfaceTexture(function: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }


    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }


    /**
     * Alpha is ignored, and the blend mode set in activateTexture stays fixed.
     */
    override fun setAlpha(alpha: Float) {

    }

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


    /**
     * Only replaces the bitmap; index and time are ignored, and the upload happens on the next
     * draw.
     */
    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {
        mBitmap = bitmap
    }


    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldH = worldH
        this.worldW = worldW

        // The kernel depends only on blurRadius and sigma, not on the world size, and doDraw
        // rebuilds it on every frame anyway.
        gaussianWeights()

    }

    /**
     * Video size is ignored; the layer's size comes from the world height and the matter's aspect
     * ratio.
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    /**
     * Order matters: the program must be in use before uniforms are set, and the texture must be
     * bound before texImage2D uploads into it.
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
            val vertexShader = loadShader(GL_VERTEX_SHADER, vertexShader)
            val fragmentShader = loadShader(GL_FRAGMENT_SHADER, fragmentShader)

            mProgram = glCreateProgram()
            glAttachShader(mProgram, vertexShader)
            glAttachShader(mProgram, fragmentShader)
            glLinkProgram(mProgram)
            // Deleting the shaders right after linking is allowed, because GL keeps a shader that
            // is marked for deletion alive while it stays attached to a program.
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)

            mVertexPosHandler = glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = glGetUniformLocation(mProgram, "uTexture")

            mMVPMatrixHandle = glGetUniformLocation(mProgram, "vMatrix")

            widthOfsetHandle = glGetUniformLocation(mProgram,"widthOfset")
            heightOfsetHandle = glGetUniformLocation(mProgram,"heightOfset")
            gaussianWeightsHandle = glGetUniformLocation(mProgram,"gaussianWeights")
            blurRadiusHandle = glGetUniformLocation(mProgram,"blurRadius")
        }
        glUseProgram(mProgram)
    }

    private fun activateTexture() {
        glActiveTexture(GL10.GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, mTextureId)
        glUniform1i(mTextureHandler, 0)

        glEnable(GL10.GL_BLEND)
        // ONE with ONE_MINUS_SRC_ALPHA treats the source color as already multiplied by its alpha.
        glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR.toFloat())
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
        // Clamping stops edge taps of the blur, which can reach outside 0..1, from wrapping around
        // to the opposite side of the image.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

    }

    private fun bindBitmapToTexture() {
        // A recycled bitmap is skipped, so the texture keeps whatever it last held.
        if (!mBitmap.isRecycled) {
            // Uploads the whole bitmap at mip level 0 on every frame; the LINEAR filters mean no
            // mipmaps are needed.
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    private fun doDraw(time: Long) {
        // Outside the matter's time window, a zero-size viewport makes the strip cover no pixels,
        // while the rest of the draw still runs.
        if (time < mMatter.time_start || time > mMatter.time_end) {
            glViewport(0, 0, 0, 0)
        } else {
            // The layer is 90% of the width that would keep the matter's w/h ratio at full world
            // height. For example, worldH 1920 with w 1080 and h 1920 gives 1920*1080/1920*0.9 =
            // 972.
            val b_w = (worldH * mMatter.w / mMatter.h * 0.9).toInt()
            // The x origin centers the layer: with worldW 1080 it is -((972 - 1080) / 2) = 54.
            // When b_w is larger than worldW, the origin goes negative and both sides are cut off
            // equally.
            glViewport(-((b_w - worldW) / 2), 0, b_w, worldH)
        }


        glEnableVertexAttribArray(mVertexPosHandler)
        glEnableVertexAttribArray(mTexturePosHandler)
        glVertexAttribPointer(mVertexPosHandler, 2, GL_FLOAT, false, 0, mVertexBuffer)
        glVertexAttribPointer(mTexturePosHandler, 2, GL_FLOAT, false, 0, mTextureBuffer)


        //高斯模糊
        gaussianWeights()

        // Each tap moves 1/300 of the texture horizontally and 1/530 vertically, whatever the
        // bitmap's pixel size. With radius 6, the blur therefore reaches 6/300 = 0.02 of the width
        // to each side.
        glUniform1f(widthOfsetHandle,1f/scaleWidth)
        glUniform1f(heightOfsetHandle,1f/scaleHeight)
        glUniform1i(blurRadiusHandle,blurRadius)
        // The count is (6*2+1)^2 = 169, the full array the shader declares.
        glUniform1fv(gaussianWeightsHandle,(blurRadius*2+1).let { it*it },gaussianWeightsBuffer)

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)


    }

    /**
     * Takes effect at the next draw, because doDraw rebuilds the weights every frame. A value of 0
     * makes gaussianWeights derive sigma from the kernel size.
     */
    fun setSigma(sigma: Double) {
        this.sigma = sigma
    }

    /**
     * A value of 0 would make gaussianWeights return early and the shader sample only once.
     */
    private val blurRadius = 6

    private var sigma = 11.0

    /**
     * These are not the real texture size; together with scaleHeight they set the step between
     * taps in texture coordinates.
     */
    private val scaleWidth = 300f

    private val scaleHeight = 530f

    private var widthOfsetHandle = 0
    private var heightOfsetHandle = 0
    private var gaussianWeightsHandle = 0
    private var blurRadiusHandle = 0
    /**
     *  计算 (2 * blurRadius + 1)^2 个归一化的高斯权重；sigma 为 0 时按核大小计算
     */
    fun gaussianWeights() {
        if (blurRadius == 0) return
        val time = System.currentTimeMillis()
        sumWeight = 0F
        val size = blurRadius.times(2).plus(1)

        if (sigma == 0.0) {
            // With size 13 this gives (12*0.5 - 1)*0.3 + 0.8 = 2.3. The result is stored back into
            // sigma, so later calls keep 2.3 until setSigma changes it.
            sigma = ((size.minus(1)).times(0.5f).minus(1).times(0.3f).plus(0.8f)).toDouble()
        }

        val weight = FloatArray(size.times(size))
        var index = 0
        for (i in -blurRadius..blurRadius) {
            for (j in -blurRadius..blurRadius) {
                // The PI/2 * sigma² factor is the same for every tap and cancels out in the
                // normalization below, so only exp(-(i²+j²)/(2σ²)) shapes the kernel. With σ = 11,
                // the corner tap (6,6) gets exp(-72/242) ≈ 0.74 of the center's value before
                // normalization.
                weight[index] = (Math.PI.div(2).times(sigma.pow(2)).times(Math.exp(-(i.times(
                        i).plus(j.times(j)).div(2.0.times(sigma.pow(2)))))).toFloat())
                sumWeight += weight[index]
                index++
            }
        }

        // Dividing by the sum makes the 169 weights add up to 1, so the blur neither brightens nor
        // darkens the image.
        for (i in weight.indices) {
            weight[i] = weight[i] / sumWeight
        }

        // A new direct buffer is allocated on each call, which means once per frame.
        gaussianWeightsBuffer = ByteBuffer.allocateDirect(weight.size.times(4))
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(weight)
        // Rewinds the buffer so glUniform1fv reads from the first weight.
        gaussianWeightsBuffer?.position(0);
        Log.d("==================", "time = ${System.currentTimeMillis() - time}")
    }

    /**
     * Like draw, this must run on the thread where the GL context is current.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader handle without checking compile status, so a failed compile shows up only
     * as a failed link.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = glCreateShader(type)
        glShaderSource(shader, shaderCode)
        glCompileShader(shader)
        return shader
    }

    /**
     * The gaussianWeights array holds 169 = 13 × 13 floats, so blurRadius may be at most 6; its
     * loop order (i outer, j inner) must match the order in which the weights are filled.
     */
    private val fragmentShader: String
        get() = "" +
                "varying highp vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform highp float widthOfset;\n" +
                "uniform highp float heightOfset;\n" +
                "uniform highp float gaussianWeights[169];\n" +
                "uniform highp int blurRadius;\n" +
                "void main() {\n" +
                "    if(blurRadius == 0){\n" +
                "        gl_FragColor = texture2D(vTexture,vCoordinate);\n" +
                "    }else{\n" +
                "        highp vec2 offset = vec2(widthOfset,heightOfset);\n" +
                "        highp vec4 sum = vec4(0.0);\n" +
                "        highp int x = 0;\n" +
                "        for (int i = -blurRadius; i <= blurRadius; i++) {\n" +
                "            for (int j = -blurRadius; j <= blurRadius; j++) {\n" +
                "                highp float weight = gaussianWeights[x];\n" +
                "                sum += (texture2D(vTexture, vCoordinate+offset*vec2(i,j))*weight);\n" +
                "                x++;\n" +
                "            }\n" +
                "        }\n" +
                "        gl_FragColor = sum;\n" +
                "    }\n" +
                "\n" +
                "}"

    /**
     * Positions pass through unchanged, so where the quad lands is decided only by the viewport
     * set in doDraw.
     */
    private val vertexShader: String
        get() = "" +
                "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
}
