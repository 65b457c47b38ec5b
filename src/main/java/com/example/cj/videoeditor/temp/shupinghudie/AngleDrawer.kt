/*
 * Draws one bitmap as a flat textured quad in a perspective scene, showing it only while the frame
 * time lies in the matter's start-to-end window and animating its opacity and size over that
 * window. setWorldSize builds the projection and view matrices and setTextureID supplies the
 * texture. Each draw then builds the program on first use, binds and configures the texture,
 * uploads the current bitmap and calls doDraw. doDraw picks the animation phase, sets the viewport
 * and model matrix, and issues the draw. setWorldSize must run before draw, and every call needs
 * the GL thread with a current context.
 */
package com.example.cj.videoeditor.temp.shupinghudie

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

/**
 * The texture id handed in through setTextureID is deleted by release, so this drawer ends that
 * texture's life.
 */
class AngleDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {
    override fun setAlpha(alpha: Float) {
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    /**
     * The frustum is asymmetric vertically (-0.6 to 0.53) with near plane 5.1. With the eye at
     * z=10, the quad sits about 9 units away, inside the 5.1 to 20 depth range.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    /**
     * The index is ignored. The new bitmap is uploaded on the next draw.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }


    /**
     * Texture (0,0) pairs with vertex (-1,1), so the bitmap's first row lands at the quad's top
     * edge.
     */
    private val mTextureCoors = floatArrayOf(
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f)
    private var mTextureId = -1
    var a = 0f
    /**
     * jTime is recomputed from the matter's window on every in-window draw, so its initial value
     * is only used before that.
     */
    var translateY = 0f
    var worldW = 0
    var worldH = 0
    var v0 = 15f
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * Four 2D corners in triangle-strip order. The shader's vec3 aPosition receives z = 0 because
     * only two components are supplied.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * angle is not a rotation: doDraw passes it to the inAlpha uniform, which becomes the
     * fragment's alpha.
     */
    var angle = 60f
    var scale = 1f
    var jTime = 2000f
    var sTime = 400f

    init {
        initPos()
    }

    private fun initPos() {
        // Direct buffers in native byte order are needed so glVertexAttribPointer can read them
        // from native code.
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
     * Nothing is drawn until setTextureID has supplied an id other than -1.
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
     * The program and its handles are built once and reused. glUseProgram still runs every frame
     * because other drawers may switch programs.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES20.glCreateProgram()             // 创建OpenGL ES程序，注意：需要在OpenGL渲染线程中创建，否则无法渲染
            GLES20.glAttachShader(mProgram, vertexShader)   // 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, fragmentShader) // 将片元着色器加入到程序中
            GLES20.glLinkProgram(mProgram)                  // 连接到着色器程序
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        //设置缩小过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        //设置放大过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        //设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        //设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * The bitmap is re-uploaded on every frame. A recycled bitmap is skipped, leaving the
     * texture's previous contents, and any upload exception is swallowed.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }

    private fun doDraw(time: Long) {
        // This overrides the blend function set in activateTexture, so drawing uses straight
        // (non-premultiplied) alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        if (time in mMatter.time_start..mMatter.time_end) {
            // Matter geometry is given in a 720x1280 space and scaled to the world size with
            // integer arithmetic. For example, x=100 with worldW=1080 gives 100*1080/720 = 150.
            val w = mMatter.w * worldW / 720
            val h = mMatter.h * worldH / 1280
            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280
            // jTime is what remains of the window after the intro phase. For example, start 1000,
            // end 4000 and sTime 400 give jTime = 2600. The three phases are then 1000–1400,
            // 1400–3600 and 3600–4000.
            jTime = (mMatter.time_end - mMatter.time_start - sTime).toFloat()
            val f = time.toFloat()
            when {
                // Intro phase: with the numbers above, time 1200 gives alpha (1200-1000)/400 = 0.5
                // and scale 2-0.5 = 1.5. Alpha rises from 0 to 1 while scale shrinks from 2 to 1.
                // At exactly 1400 this branch wins because it is tested first.
                f <= mMatter.time_start + sTime -> {//mScale 过程期(缩小)
                    angle = 1f / sTime * (time - mMatter.time_start)
                    scale = ((2 - 1f / sTime * (time - mMatter.time_start)))
                }
                // Middle phase: (jTime - end) + time equals time - 1400. Alpha falls and scale
                // grows linearly, each by up to half of (time-1400)/2600. At 3600 that gives alpha
                // ≈ 0.577 and scale ≈ 1.423.
                f >= mMatter.time_end - jTime && f <= mMatter.time_end - sTime -> {//夹逼期(上)
                    angle = 1 - 1f / jTime * ((jTime - mMatter.time_end) + time) * 0.5f
                    scale = 1 + 1f / jTime * ((jTime - mMatter.time_end) + time) * 0.5f
                }
                // Closing phase: (sTime - end) + time equals time - 3600. Alpha goes from 0.5 to 0
                // and scale from 1.5 to 2 as time reaches 4000.
                f >= mMatter.time_end - sTime && time <= mMatter.time_end -> {//过程期
                    angle = 0.5f - (0.5f / sTime) * ((sTime - mMatter.time_end) + time)
                    scale = 1.5f + (0.5f / sTime) * ((sTime - mMatter.time_end) + time)
                }
                else -> {
                    angle = 1f
                    scale = 1f
                }
            }
            GLES20.glViewport(x, y, w, h)
        } else {
            angle = 1f
            scale = 1f
            // A zero-sized viewport makes the draw call below produce no pixels outside the
            // window.
            GLES20.glViewport(0, 0, 0, 0)
        }
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, -0f, -0.05f, 1f)
        // A z scale of 0 flattens the quad onto its plane. Only x and y grow with the phase's
        // scale.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        // The MVP is rebuilt here from the model matrix, replacing the view-only product uploaded
        // by setWorldSize.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader handle without checking compile status.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;" +
                "void main(){ \n" +
                "    vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                "gl_FragColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);" +
                "}"
    }

    /**
     * vMatrix carries the combined model-view-projection from doDraw.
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
