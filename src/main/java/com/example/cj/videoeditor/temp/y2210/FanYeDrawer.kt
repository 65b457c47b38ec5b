/*
 * Draws one bitmap as a quad with an OpenGL ES 2 program whose fragment shader reveals the image
 * along a straight moving edge during a timed window. The host first supplies a texture name
 * through setTextureID and the frustum through setWorldSize. Each draw call then builds the
 * program once, binds that texture, uploads the current bitmap into it and runs doDraw. doDraw
 * turns elapsed time and mMatter.tag into the shader's progress and direction uniforms and
 * rebuilds the MVP matrix. Outside the window the viewport shrinks to zero, so nothing is drawn.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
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

class FanYeDrawer(
    var mMatter: TempData.Matter, private var mBitmap: Bitmap
) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer

    private lateinit var mTextureBuffer: FloatBuffer

    var worldW = 0
    var worldH = 0
    var rotateM = 0f
    var translateY = 0f

    /**
     * Quad corners in triangle-strip order: top-left, bottom-left, top-right, bottom-right, with
     * two floats each. The shader's vec3 aPosition gets z = 0 for the missing third component.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * Paired vertex by vertex with mVertexCoors, putting (0,0) at the top-left corner. The
     * bitmap's first row lands at t = 0 after texImage2D, so the image appears upright.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)

    /**
     * A value of -1 means no texture has been given yet, and draw then does nothing.
     */
    private var mTextureId = -1

    private var mProgram = -1

    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1


    init {
        initPos()
    }


    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    private fun initPos() {
        // GL reads this data from client memory, so it must be a direct buffer in native byte
        // order with 4 bytes per float. position(0) rewinds after put so glVertexAttribPointer
        // starts at the first corner.
        val byteBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        byteBuffer.order(ByteOrder.nativeOrder())
        mVertexBuffer = byteBuffer.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        val texture = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        texture.order(ByteOrder.nativeOrder())
        mTextureBuffer = texture.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }


    var distance = 80f

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // The eye sits 10 units from the quad plane and the near plane is at 5.7, so the visible
        // half-height at z = 0 is about 0.56 × 10 / 5.7 ≈ 0.98 and the ±1 quad is cropped slightly
        // at top and bottom. The half-width scales with ratio: worldW 1080 and worldH 1920 give
        // ratio 0.5625 and a half-width of about 0.99.
        val ratio = worldW.toFloat() / worldH
        val left = -ratio
        val right = ratio
        val bottom = -0.56f
        val top = 0.56f
        val near = 5.7f
        val far = 20f
        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far)
        val eyeX = -0
        val eyeY = 0.08f
        val eyeZ = 10f//直视前方
        val lookX = 0
        val lookY = 0f
        val lookZ = 0f
        val upX = 0f
        val upY = 1f
        val upZ = 0f
        Matrix.setLookAtM(
            viewMatrix, 0,
            eyeX.toFloat(), eyeY, eyeZ,
            lookX.toFloat(), lookY, lookZ,
            upX, upY, upZ
        )
        // doDraw recomputes and re-uploads the MVP every frame. Before createGLPrg has run,
        // mMVPMatrixHandle is -1, and glUniform calls with location -1 are ignored.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

    }

    var directionHandle = -1
    var direction = floatArrayOf(0f, 0f)

    /**
     * Only the name is kept; index plays no part.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }


    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * Only the reference changes here; bindBitmapToTexture uploads the new bitmap on the next
     * draw.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        // The order matters: the program must be in use before activateTexture sets the sampler
        // uniform and doDraw sets the others.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        // The program is linked once. The shaders can be deleted right after linking because the
        // program holds them until it is deleted itself. The cached locations stay -1 if a name is
        // absent from the linked program.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix");
            directionHandle = GLES30.glGetUniformLocation(mProgram, "direction");
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress");

        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // 设置纹理单元
        GLES20.glUniform1i(mTextureHandler, 0)
        // OpenGL ES 2 needs non-mipmapped filtering and CLAMP_TO_EDGE on both axes to sample a
        // non-power-of-two bitmap. These parameters apply to whichever texture is bound, so they
        // follow the bind.
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())

        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    private fun bindBitmapToTexture() {
        try {
            // The whole bitmap is re-uploaded every frame, reallocating texture storage. A
            // recycled bitmap is skipped, leaving the last contents, and exceptions are logged so
            // the frame continues.
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("FanYeDrawer", "texImage2D failed", e)
        }
    }


    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    /**
     * Sent as the shader's progress uniform: 0 shows nothing and 1 shows the whole bitmap.
     */
    var angle = 60f
    var scale = 1f
    var mInAlphaHandle = -1
    var sTime = 400f


    private fun doDraw(time: Long) {
        // The window is half-open, so time_start is drawn and time_end is not; l is the time
        // elapsed since the start.
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val w = worldW
            val h = worldH
            val l = time - mMatter.time_start

            // The tag selects the direction the page is turned away in
            when (mMatter.tag) {
                // Tags 0, 2, 3 and anything above 4 use diagonal directions. Tags 1 and 4 use
                // (0.5, -1) and (0.5, 1), which lean closer to vertical.
                0 -> {
                    direction[0] = -1f
                    direction[1] = -1f
                }
                1 -> {
                    direction[0] = 0.5f
                    direction[1] = -1f

                }
                2 -> {
                    direction[0] = 1f
                    direction[1] = -1f

                }
                3 -> {
                    direction[0] = 1f
                    direction[1] = 1f
                }
                4 -> {
                    direction[0] = 0.5f
                    direction[1] = 1f
                }
                else -> {
                    direction[0] = -1f
                    direction[1] = 1f
                }
            }

            // For example, with tag 2 and l = 400, angle becomes 0.5. Past 800, angle keeps its
            // last value. For tag 0, angle is untouched and stays at whatever an earlier frame
            // left: 60 initially, or 1 after a frame outside the window.
            if (mMatter.tag != 0) {
                if (l <= 800) {
                    angle = l / 800f
                }
            }

            GLES20.glViewport(0, 0, w, h)

        } else {
            angle = 1f
            scale = 1f
            rotateM = 0f
            // A zero-size viewport makes the draw call below produce no pixels, while the
            // attribute and uniform setup still runs.
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)

        GLES20.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES20.GL_FLOAT,
            false, 0, mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES20.GL_FLOAT,
            false, 0, mTextureBuffer
        )
        Matrix.setIdentityM(modelMatrix, 0)
        // A z factor of 0 flattens depth, and this quad's z is already 0.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)

        // copyInto returns mTempMatrix, so the projection multiplies a copy. This keeps the result
        // array separate from an operand, which Matrix.multiplyMM requires.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniform2f(directionHandle, direction[0], direction[1])

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * This deletes the texture name received through setTextureID, so the caller must not use that
     * texture afterwards.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * The handle is returned without checking compile status; createGLPrg attaches it.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * The direction is normalised and then divided by |x|+|y|, so (-1,-1) becomes (-0.5,-0.5) with
     * d = -0.5. m is 1 where v·uv ≤ d − 1 + 1.5·progress and falls to 0 across a band 0.5 wide.
     * Because v·uv spans d ± 0.5 over the square, progress 0 gives m = 0 everywhere, which is
     * transparent black, and progress 1 gives m = 1 everywhere. At progress 0.5 with (-1,-1), only
     * points with u + v ≥ 1.5 are fully shown, so the edge starts at texture corner (1,1). Inside
     * the band, samples shrink toward the centre by a factor of m.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float progress ;\n" +
                "uniform vec2 direction ;\n" +
                "vec4 getFromColor(vec2 fromUv) {\n" +
                "    return texture2D(vTexture, fromUv);\n" +
                "}\n" +
                "\n" +
                "vec4 getToColor(vec2 toUv) {\n" +
                "    return vec4(0.0);\n" +
                "}\n" +
                "\n" +
                "const vec2 center = vec2(0.5, 0.5);\n" +
                "\n" +
                "vec4 transition (vec2 uv) {\n" +
                "    vec2 v = normalize(direction);\n" +
                "    v /= abs(v.x) + abs(v.y);\n" +
                "    float d = v.x * center.x + v.y * center.y;\n" +
                "    float m = 1.0 - smoothstep(-0.5, 0.0, v.x * uv.x + v.y * uv.y - (d - 0.5 + progress * (1.0 + 0.5)));\n" +
                "    return mix(getToColor((uv - 0.5) * (1.0 - m) + 0.5), getFromColor((uv - 0.5) * m + 0.5), m);\n" +
                "}\n" +
                "void main(){\n" +
                "    \n" +
                "    gl_FragColor= transition(vCoordinate);\n" +
                "\n" +
                "}"
    }

    /**
     * Texture coordinates pass through unchanged, and each corner is placed by vMatrix, the MVP
     * uploaded by doDraw.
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
