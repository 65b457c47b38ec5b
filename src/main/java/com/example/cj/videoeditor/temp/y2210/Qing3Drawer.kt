/*
 * Draws one bitmap as a full-screen textured quad with OpenGL ES. The bitmap shows through a
 * heart-curve mask that grows over the first 280 ms of the matter's time window, and afterwards
 * the quad slowly zooms in. setWorldSize builds the projection and view matrices, and setTextureID
 * supplies the texture. Each draw then builds the program if needed, binds the texture, re-uploads
 * the bitmap and lets doDraw turn the time into the mask progress and zoom. The mask progress is
 * kept in `angle` and sent to the shader's `progress` uniform. Every call needs a current GL
 * context on the rendering thread.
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

class Qing3Drawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap
) : IDrawer {
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Triangle-strip order is top-left, bottom-left, top-right, bottom-right, so the four vertices
     * form two triangles covering clip space.
     */
    private val mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Texture t is 0 on the top vertices, so the bitmap's first row, uploaded first by GLUtils,
     * appears at the top of the quad.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    /**
     * -1 means no texture yet, and draw does nothing until setTextureID is called.
     */
    private var mTextureId = -1
    /**
     * -1 marks the program as not yet built, and createGLPrg checks this so it compiles only once.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    /**
     * Has no effect, because the viewport and aspect ratio come only from setWorldSize.
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    var a = 80f

    /**
     * Set by setWorldSize and used as the viewport size while the time is inside the window.
     */
    var worldW = 0
    var worldH = 0

    private val projectionMatrix: FloatArray
    private val viewMatrix: FloatArray
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    private val modelMatrix: FloatArray

    private val mMVPMatrix: FloatArray
    private val mTempMatrix = FloatArray(16)

    /**
     * Holds the mask progress rather than a rotation, and doDraw overwrites it before each upload.
     */
    var angle = 60.0f
    var scale = 1.0f
    var sTime = 400.0f
    var translateY = 0f

    init {
        initPos()

        projectionMatrix = FloatArray(16)
        viewMatrix = FloatArray(16)
        modelMatrix = FloatArray(16)
        mMVPMatrix = FloatArray(16)
    }

    var rotateM = 0f
    private fun initPos() {
        // glVertexAttribPointer reads client arrays from direct, native-order buffers, at 4 bytes
        // per float. position(0) makes GL read from the first element.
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

        // Example: 1080x1920 gives a ratio of 0.5625. With the eye at z=10 and near=5.7, the
        // visible half-height at z=0 is 0.56*10/5.7 ≈ 0.98 and the half-width is ≈ 0.99, so the
        // unit quad slightly overfills the view.
        val ratio: Float = worldW.toFloat() / worldH
        Matrix.frustumM(
            projectionMatrix,
            0,
            -ratio,
            ratio,
            -0.56f,
            0.56f,
            5.7f,
            20f
        ) // 透视
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before the first draw the handle is still -1, and GL ignores uniform uploads to location
        // -1. doDraw uploads the full matrix every frame anyway.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    /**
     * index is ignored, and only one texture is used.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    /**
     * The new bitmap is uploaded on the next draw, not here.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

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
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            // These names must match the identifiers in getVertexShader and getFragmentShader, or
            // the lookups return -1.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // The sampler reads unit 0, which matches GL_TEXTURE0 activated above.
        GLES20.glUniform1i(mTextureHandler, 0)
        // Blending lets the transparent black outside the heart show whatever was drawn
        // underneath.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        //设置缩小过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        //设置放大过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        //设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        //设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    private fun bindBitmapToTexture() {
        try {
            // The bitmap is re-uploaded every frame. If it is recycled, the texture keeps its last
            // contents, and upload errors are logged.
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("Qing3Drawer", "texImage2D failed", e)
        }
    }

    private fun doDraw(time: Long) {
        // The window is half-open: time_start is drawn and time_end is not.
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val w = worldW
            val h = worldH
            val elapsed = time - mMatter.time_start
            // Reveal phase: progress runs from 0 to 1, so an elapsed time of 140 gives 0.5.
            if (elapsed <= 280L) {
                angle = elapsed / 280f
            } else {
                // This branch runs only when the window is longer than 280 ms, so the denominator
                // is positive. Example: a 1280 ms window at elapsed 780 gives f=0.5, so scale =
                // 0.0625*0.2+1 = 1.0125, reaching 1.2 at the end.
                angle = 1.1f
                val f = (elapsed - 280f) / (mMatter.time_end - mMatter.time_start - 280f)
                scale = f * f * f * f * 0.2f + 1f
            }
            GLES20.glViewport(0, 0, w, h)
        } else {
            angle = 1.0f
            scale = 1f
            rotateM = 0f
            // A zero-size viewport makes the draw call below produce no pixels outside the window.
            GLES20.glViewport(0, 0, 0, 0)
        }
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // Only two components are supplied for the vec3 aPosition, so GL fills z with 0 and w with
        // 1.
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES20.GL_FLOAT,
            false, 0, mTextureBuffer
        )
        // Z is scaled by 0, which has no effect because every vertex lies at z=0.
        Matrix.setIdentityM(modelMatrix, 0)
        // 缩放
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // The product is P*V*M. The copy into mTempMatrix keeps the result array from also being
        // an input of multiplyMM.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        L.e("mInAlphaHandle", "angle ${angle}")
        GLES20.glUniform1f(mInAlphaHandle, angle)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        // Four vertices as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // This also deletes the texture id passed in through setTextureID, so the caller must not
        // use it afterwards.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * inHeart scales the offset from the centre by 1/(1.6*progress), so a larger progress grows
     * the shape, and progress 0 returns 0 outright. The step function yields 1 where (x²+y²-0.3)³
     * ≤ x²y³. mix then picks the texel inside the shape and transparent black outside.
     */
    private fun getFragmentShader(): String {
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
                "float inHeart (vec2 p, vec2 center, float size) {\n" +
                "    if (size==0.0) return 0.0;\n" +
                "    vec2 o = (center-p)/(1.6*size);\n" +
                "    float a = o.x*o.x+o.y*o.y-0.3;\n" +
                "    return step(a*a*a, o.x*o.x*o.y*o.y*o.y);\n" +
                "}\n" +
                "vec4 transition (vec2 uv) {\n" +
                "    return mix(\n" +
                "    getToColor(uv),\n" +
                "    getFromColor(uv),\n" +
                "    inHeart(uv, vec2(0.5, 0.5 ), progress)\n" +
                "    );\n" +
                "}\n" +
                "void main(){\n" +
                "    \n" +
                "    gl_FragColor= transition(vCoordinate);\n" +
                "\n" +
                "}"
    }

    /**
     * Applies vMatrix to the position and passes the texture coordinate through unchanged.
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

    override fun setAlpha(alpha: Float) {
    }
}
