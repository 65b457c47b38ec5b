/*
 * Draws one bitmap as a textured quad with OpenGL ES, placed in a viewport from the matter's
 * position and size and animated during the matter's time window. setWorldSize fills the
 * projection and view matrices and the world size that doDraw needs, and draw does nothing until
 * setTextureID supplies a texture. Each draw builds the shader program on the first call, binds
 * the texture, uploads the current bitmap and runs doDraw. upDataTextures swaps in a new composite
 * bitmap that the next draw uploads. In doDraw the time elapsed inside the window drives a fade, a
 * scale and a spin, which are combined into the MVP matrix sent to the shaders.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.CodeUtils
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Shou5Drawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap,
    private var heartBit: Bitmap,
    private var layer: ArrayList<Int>
) : IDrawer {
    /**
     * Triangle strip order is top-left, bottom-left, top-right, bottom-right, and mTextureCoors
     * follows the same order with t = 0 at the top, so the bitmap's first row lands at the top of
     * the quad.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )
    /**
     * Direct buffers in native byte order, filled in init and rewound to 0, because
     * glVertexAttribPointer reads from native memory starting at the buffer position.
     */
    private val mVertexBuffer: FloatBuffer

    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    private val mTextureBuffer: FloatBuffer

    private var mTextureId = -1

    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var a = 80f
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    private val mMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    /**
     * Serves as the shader's progress value from 0 to 1, so it controls the fade and not a
     * rotation.
     */
    var angle = 60f
    var scale = 1f
    var worldW: Int = 0
    var worldH: Int = 0
    var sTime: Float = 400f
    var rotateM = 0f
    var translateX: Float = 0f

    init {
        val vbb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        vbb.order(ByteOrder.nativeOrder())
        mVertexBuffer = vbb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        val cbb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cbb.order(ByteOrder.nativeOrder())
        mTextureBuffer = cbb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW.toFloat() / worldH
        // The eye sits at z = 10, so the quad at z = 0 falls between the near plane at 5.7 and the
        // far plane at 20; the horizontal extent ±ratio keeps the image's aspect ratio.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before createGLPrg runs, the handle is still -1, and GL ignores uploads to location -1;
        // doDraw sends the matrix again on every frame.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // The index is ignored; the composite is uploaded by bindBitmapToTexture on the next draw.
        mBitmap = CodeUtils.bitBg(bitmap, heartBit, layer)
    }

    override fun draw(time: Long) {
        if (mTextureId != -1) {
            // The program must be in use first, because glUniform1i in activateTexture applies to
            // the current program.
            createGLPrg()
            activateTexture()
            // The whole bitmap is uploaded again on every frame; a recycled bitmap is skipped,
            // leaving the previous texture contents in place.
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
            // Attached shaders may be deleted after linking; GL frees them together with the
            // program.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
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
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("Shou5Drawer", "texImage2D failed", e)
        }
    }

    private fun doDraw(time: Long) {
        // The window is half-open, running from time_start up to but not including time_end.
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val dttTime = time - mMatter.time_start

            // Matter geometry is given in a 720×1280 reference space; for example, with worldW
            // 1080 a width of 360 becomes 360*1080/720 = 540.
            val w = mMatter.w * worldW / 720
            val h = mMatter.h * worldH / 1280

            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280

            // Fade in, grow and spin during the first 1400 ms
            if (dttTime <= 1400L) {
                // At dttTime 700, angle and scale become 0.5 and rotateM becomes -180, giving half
                // opacity, half size and half a turn.
                angle = dttTime / 1400f
                scale = angle
                rotateM = dttTime * -360f / 1400
            } else {
                angle = 1f
                scale = 1f
                // 360 degrees leaves the quad in the same orientation as 0, so there is no jump at
                // the end of the animation.
                rotateM = 360f

            }
            GLES20.glViewport(x, y, w, h)
        } else {
            angle = 1f
            scale = 1f
            rotateM = 0f
            // A zero-size viewport makes the draw call below produce no pixels outside the window.
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        Matrix.setIdentityM(mMatrix, 0)

        Matrix.translateM(mMatrix, 0, translateX, 0f, 0f)
        Matrix.scaleM(mMatrix, 0, scale, scale, 0f)
        // rotateM normalises the axis, so (0, 0.1, 0) spins the quad about the Y axis.
        Matrix.rotateM(mMatrix, 0, rotateM, 0f, 0.1f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, mMatrix, 0)
        // The result is projection × view × model; copyInto returns mTempMatrix, so the multiply
        // reads a copy instead of the array it is writing.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        GLES20.glUniform1f(mInAlphaHandle, angle)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Deletes the texture id received through setTextureID, so this drawer owns that texture
        // after release is called.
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

    private fun getFragmentShader(): String {
        // All four channels are multiplied by progress, so a value of 0 draws nothing and a value
        // of 1 draws the bitmap unchanged.
        return "precision highp float;\n" +
            "varying vec2 vCoordinate;\n" +
            "uniform sampler2D vTexture;\n" +
            "uniform float progress ;\n" +
            "\n" +
            "void main(){\n" +
            "    \n" +
            "  vec4  rgbColor=  texture2D(vTexture, vCoordinate);\n" +
            "    gl_FragColor = vec4(progress*rgbColor.r,progress* rgbColor.g,progress* rgbColor.b,  progress*rgbColor.a);\n" +
            "\n" +
            "}"
    }

    private fun getVertexShader(): String {
        // aPosition is declared as vec3, but the buffer supplies two components, so GL fills z
        // with 0.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;"+

                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    /**
     * Opacity comes only from the time-based progress, so any alpha passed here has no effect.
     */
    override fun setAlpha(alpha: Float) {
    }
}
