/*
 * Draws one bitmap as a textured quad with OpenGL ES, visible only while the frame time lies
 * between the matter's time_start and time_end. The constructor fills direct buffers for the quad,
 * and draw does nothing until setTextureID supplies a texture id. On the first draw the shader
 * program is built and its handles cached. Each later draw binds the texture, re-uploads the
 * current bitmap, derives a scale and an alpha from the time, and sets a viewport from the
 * matter's 720x1280 layout. setWorldSize fills the projection and view matrices that every draw
 * reuses, so it must run before drawing.
 */
package com.example.cj.videoeditor.temp.y220609

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class DongFangDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) :
    IDrawer {
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Quad corners in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )
    /**
     * The top vertices take t=0, the bitmap's first uploaded row, so the image shows upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    /**
     * -1 means no texture yet, and draw skips all work in that state.
     */
    private var mTextureId: Int = -1
    /**
     * -1 means the program has not been built; createGLPrg builds it once and reuses it.
     */
    private var mProgram: Int = -1
    private var mVertexPosHandler: Int = -1
    private var mTexturePosHandler: Int = -1
    private var mTextureHandler: Int = -1

    /**
     * Projection and view are set in setWorldSize, the model matrix is rebuilt each frame, and
     * mTempMatrix holds view times model.
     */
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

    private fun initPos() {
        // Four bytes per float, in native order as GL expects; position(0) makes GL read from the
        // first vertex.
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(mVertexCoors)
                position(0)
            }
        }

        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(mTextureCoors)
                position(0)
            }
        }
    }

    override fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(cb)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // For a 720x1280 world the ratio is 0.5625, so the frustum spans x -0.5625..0.5625 and y
        // -0.5..0.5 with near 5.1 and far 20. The camera sits at z 10, slightly raised, looking at
        // the origin.
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.5f, 0.5f, 5.1f, 20.0f)
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 0.1f, 0.0f)
        // The product here has no model part; doDraw recomputes the full matrix before it draws.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * Every GL call below needs the thread that owns the current GL context.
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
            val vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            val fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)

            mProgram = GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, vertexShaderId)
                GLES20.glAttachShader(it, fragmentShaderId)
                GLES20.glLinkProgram(it)
                // Linked shaders can be deleted at once; GL frees them only when they are detached
                // from the program.
                GLES20.glDeleteShader(vertexShaderId)
                GLES20.glDeleteShader(fragmentShaderId)
                mVertexPosHandler = GLES20.glGetAttribLocation(it, "aPosition")
                mTexturePosHandler = GLES20.glGetAttribLocation(it, "aCoordinate")

                mTextureHandler = GLES20.glGetUniformLocation(it, "vTexture")
                mMVPMatrixHandle = GLES30.glGetUniformLocation(it, "vMatrix")
                mInAlphaHandle = GLES30.glGetUniformLocation(it, "inAlpha")
            }
        }
        // Runs every frame so the uniform and attribute calls that follow target this program.
        GLES20.glUseProgram(mProgram);
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        // doDraw later replaces this blend function with SRC_ALPHA before it draws.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Linear filtering without mipmaps keeps the single-level texture complete.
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
     * Uploads the whole bitmap every frame, so a bitmap passed to upDataTextures shows on the next
     * draw. A recycled bitmap is skipped and the texture keeps its last content; upload errors are
     * swallowed.
     */
    private fun bindBitmapToTexture() {
        try {
            if (mBitmap.isRecycled) return
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        } catch (e: Exception) {
        }
    }

    var v0: Float = 15f
    var a: Float = 0f
    var translateX: Float = 0f
    /**
     * Length of the fade-in and fade-out, in the same units as time.
     */
    var sTime: Float = 400f
    /**
     * Holds the alpha for the shader, not a rotation.
     */
    var angle: Float = 1f
    var scale: Float = 1f

    private fun doDraw(time: Long) {
        GLES20.glBlendFunc(
            GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA
        )
        // Outside the time window the viewport is zero-sized, so the draw below writes no pixels.
        if (time < mMatter.time_start || time > mMatter.time_end) {
            angle = 1f
            GLES20.glViewport(0, 0, 0, 0)
        } else {

            // Layout values are given on a 720x1280 design canvas
            val viewW = this.mMatter.w * this.worldW / 720
            // Example: worldW 1080 and matter w 360 give viewW 360*1080/720 = 540.
            val viewH = this.mMatter.h * this.worldH / 1280
            val viewX = this.mMatter.x * this.worldW / 720
            val viewY = this.mMatter.y * this.worldH / 1280

            // With tag 0 the scale falls from 1.2 to 1.0 at mid-time, then rises back to 1.2. For
            // start 0 and end 2000, ti is 1000, so time 500 gives 1.1 and time 1500 gives 1.1.
            if (mMatter.tag == 0) {
                val ti = (mMatter.time_end - mMatter.time_start) / 2
                scale = if (time >= mMatter.time_start && time <= mMatter.time_start + ti) {
                    (1.2f) - (time - mMatter.time_start) * (0.2f / ti)
                } else {
                    (time - mMatter.time_start - ti) * (0.2f / ti) + 1f
                }
            } else {
                // Other tags grow linearly from 1.0 to 1.2; halfway through gives 1.1.
                scale = (time - mMatter.time_start) * (0.2f / (mMatter.time_end - mMatter.time_start)) + 1f
            }

            // angle is passed to the shader as alpha: fade in at start, fade out at end
            if (time >= mMatter.time_start && time <= mMatter.time_start + sTime) {
                // Example: 100 after time_start gives 100/400 = 0.25.
                angle = (time - mMatter.time_start) * (1.0f / sTime)
            } else if (time >= mMatter.time_end - sTime && time <= mMatter.time_end) {
                // Tag 2 stays fully opaque at the end and skips the fade-out.
                if (mMatter.tag == 2) {
                    angle = 1f
                } else {
                    // Example: 100 before time_end gives 1 - 300/400 = 0.25.
                    angle =
                        1.0f - (time + sTime - mMatter.time_end) * (1.0f / sTime)
                }
            } else {
                angle = 1f
            }

            // The viewport origin is the lower-left corner, so the scaled y counts up from the
            // bottom edge.
            GLES20.glViewport(viewX, viewY, viewW, viewH)
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // Two floats per vertex; GL fills the z of the vec3 attribute with 0.
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )

        // Vertices are scaled first, then moved down 0.05 and 1 toward the camera; the final
        // matrix is projection times view times model.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, 0.0f, -0.05f, 1f)
        Matrix.scaleM(modelMatrix, 0, scale, scale,0f)
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)

        // The fragment shader takes this value as its alpha and ignores the texture's own alpha.
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(
            mMVPMatrixHandle,
            1,
            false,
            mMVPMatrix,
            0
        )

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Set by setWorldSize and zero until then, which makes every scaled viewport empty.
     */
    var worldW = 0
    var worldH = 0
    /**
     * Deletes the texture given through setTextureID along with the program; it must run on the GL
     * thread.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        return GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, shaderCode)
            GLES20.glCompileShader(it)
        }
    }

    private val vertexShader: String
        get() = "" +
                "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"

    /**
     * The output keeps the texture's RGB and takes its alpha from inAlpha.
     */
    private val fragmentShader: String
        get() = "" +
                "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;" +
                "void main(){ \n" +
                "    vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                "gl_FragColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);" +
                "}"

    override fun setAlpha(alpha: Float) {

    }
}
