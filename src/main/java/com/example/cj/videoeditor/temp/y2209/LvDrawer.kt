/*
 * Draws one bitmap as a textured quad with OpenGL ES and animates it while the frame time lies
 * within the matter's start and end times. setWorldSize stores the surface size and builds the
 * projection and view matrices. draw does nothing until setTextureID has supplied a texture id.
 * Each draw builds the shader program once, binds the texture and re-uploads the current bitmap.
 * doDraw then picks a viewport and a slide, fade or scale by the matter's tag, and the translateX,
 * scale and angle fields carry that state into the model matrix and the alpha uniform.
 */
package com.example.cj.videoeditor.temp.y2209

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

/**
 * The drawer keeps the passed bitmap and replaces it only through upDataTextures; mMatter supplies
 * the time window, tag and the layout values that doDraw scales from 720 by 1280 units.
 */
class LvDrawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap
) : IDrawer {
    private var mVertexBuffer: FloatBuffer? = null
    private var mTextureBuffer: FloatBuffer? = null

    /**
     * Quad corners in triangle strip order: top-left, bottom-left, top-right, bottom-right. Each
     * corner pairs with the texture coordinate at the same index of mTextureCoors.
     */
    private var mVertexCoors = floatArrayOf(
        -0.68f, 0.56f,
        -0.68f, -0.57f,
        0.68f, 0.56f,
        0.68f, -0.57f
    )

    var worldW: Int = 0
    var worldH: Int = 0

    /**
     * t = 0 sits on the top vertices, so the bitmap's first row maps to the top of the quad.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private var mTextureId = -1

    /**
     * These stay -1 until the first draw runs createGLPrg, and mProgram == -1 is what triggers the
     * one-time build.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    /**
     * Runs after the coordinate arrays above are initialised; placing this block before them would
     * hand initPos null arrays.
     */
    init {
        initPos()
    }

    /**
     * Copies both arrays into direct, native-order buffers for glVertexAttribPointer, at 4 bytes
     * per float, so 8 floats take 32 bytes. Rewinding to position 0 makes GL read from the first
     * float.
     */
    private fun initPos() {
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer!!.put(mVertexCoors)
        mVertexBuffer!!.position(0)

        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer!!.put(mTextureCoors)
        mTextureBuffer!!.position(0)
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle: Int = -1
    var mInAlphaHandle: Int = -1

    /**
     * The frustum's left and right bounds are ±worldW/worldH, e.g. 1080 by 1920 gives ±0.5625. A
     * worldH of 0 makes the ratio infinite or NaN.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW / worldH.toFloat()
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.45f, 0.48f, 7.55f, 20f)
        //设置摄像机视窗
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        // The eye sits at z = 10 looking at the origin, so a quad moved to z = 1 by doDraw is 9
        // units away, inside the 7.55 to 20 near/far range. doDraw rebuilds mMVPMatrix on every
        // frame.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    /**
     * index is ignored; the drawer holds one texture and deletes this id in release.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun setAlpha(alpha: Float) {

    }

    /**
     * Only swaps the reference; the next draw uploads the new bitmap.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap;
    }

    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    /**
     * Compiles and links only on the first call, then looks up locations by the names used in the
     * shader sources; glUseProgram runs on every call.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            // create empty OpenGL ES Program
            mProgram = GLES20.glCreateProgram()
            // add the vertex shader to program
            GLES20.glAttachShader(mProgram, vertexShader)
            // add the fragment shader to program
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            // After linking this only flags the shaders; the linked program keeps working.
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

    /**
     * The filter and clamp settings apply to the currently bound texture, so they must follow
     * glBindTexture. Source factor GL_ONE expects the premultiplied colour the fragment shader
     * outputs.
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Re-uploads the whole bitmap on every frame. A recycled bitmap is skipped, leaving the
     * texture's last contents, and upload errors are only logged.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("LvDrawer", "texImage2D failed", e)
        }
    }

    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mViewModelMatrix = FloatArray(16)
    /**
     * Animation state written by doDraw; values a branch doesn't reset carry over from the
     * previous frame, e.g. angle for tags 0, 2, 4 and 6.
     */
    var translateY = 1f
    var translateX = 1f
    var scale = 1f
    var angle = 1f
    /**
     * Slide duration in milliseconds for tags 0, 2, 4 and 6.
     */
    var aTime = 960f
    private fun doDraw(time: Long) {
        // The window is inclusive at both ends. Outside it the viewport shrinks to zero size, so
        // the draw call below still runs but covers no pixels.
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            translateX = 0f
            translateY = 0f
            scale = 1f
            // Integer scaling to world size, e.g. w = 360 with worldW = 1080 gives 540.
            var w = mMatter.w * worldW / 720
            var h = mMatter.h * worldH / 1280
            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280
            translateX = 0f
            val ms = time - mMatter.time_start
            when (mMatter.tag) {
                0 -> {
                    if (ms <= aTime) {
                        // Quartic ease-out from -1 to 0: ms = 0 gives -1, ms = 480 gives 1 - 0.5^4
                        // - 1 = -0.0625, and ms = 960 gives 0, so the quad slides in from the
                        // left.
                        translateX =
                            ((1 - Math.pow((1 - ms / aTime).toDouble(), 4.0))).toFloat() * 1f - 1f
                    } else {
                        translateX = 0f
                    }
                    w = w - 24
                    // The trimmed size is divided by 3, e.g. w = 540 and h = 300 give a 172 by 90
                    // viewport.
                    GLES20.glViewport(x, y, w / 3, (h - 30) / 3)
                }
                1 -> {
                    if (ms <= 840) {
                        // Cosine ease-in-out used as alpha: ms = 0 gives 0, ms = 420 gives 0.5, ms
                        // = 840 gives 1.
                        angle = ((-(Math.cos(ms / 840f * Math.PI) - 1) / 2).toFloat()) * 1f
                    } else {
                        angle = 1.0f;
                    }
                    w = w - 24
                    GLES20.glViewport(x, y, w / 3, (h - 30) / 3)
                }
                2 -> {
                    if (ms <= aTime) {
                        // Cubic ease-out from +1 to 0, so the quad slides in from the right; ms =
                        // 480 gives 0.125.
                        translateX =
                            (1f - 1f * ((1 - Math.pow((1 - ms / aTime).toDouble(), 3.0))).toFloat())
                    } else {
                        translateX = 0f
                    }
                    w = w - 24
                    GLES20.glViewport(x, y, w / 3, (h - 30) / 3)
                }
                3 -> {
                    if (ms <= 1800) {
                        // Linear growth from 0.7 to 1 over 1800 ms, e.g. 0.85 at ms = 900.
                        scale = (0.7f + (ms * 0.3f) / 1800f) * 1f;
                    } else {
                        scale = 1f;
                    }
                    if (ms <= 840) {
                        angle = ((-(Math.cos(ms / 840f * Math.PI) - 1) / 2).toFloat()) * 1f
                    } else {
                        angle = 1.0f;
                    }

                    // This tag uses the full scaled rectangle with no trimming.
                    GLES20.glViewport(x, y, w, h)
                }
                4 -> {
                    if (ms <= aTime) {
                        translateX =
                            ((1 - Math.pow((1 - ms / aTime).toDouble(), 3.0))).toFloat() * 1f - 1f
                    } else {
                        translateX = 0f
                    }
                    w = w - 24
                    // Tags 4 to 6 mirror tags 0 to 2 but trim 40 from the height, and tag 4 eases
                    // with a cube instead of a fourth power.
                    GLES20.glViewport(x, y, w / 3, (h - 40) / 3)
                }
                5 -> {
                    if (ms <= 840) {
                        angle = ((-(Math.cos(ms / 840f * Math.PI) - 1) / 2).toFloat()) * 1f
                    } else {
                        angle = 1.0f;
                    }
                    w = w - 24
                    GLES20.glViewport(x, y, w / 3, (h - 40) / 3)

                }
                6 -> {
                    if (ms <= aTime) {
                        translateX =
                            (1f - 1f * ((1 - Math.pow((1 - ms / aTime).toDouble(), 3.0))).toFloat())
                    } else {
                        translateX = 0f
                    }
                    w = w - 24
                    GLES20.glViewport(x, y, w / 3, (h - 40) / 3)
                }
                else -> {
                }
            }
        } else {
            GLES20.glViewport(0, 0, 0, 0)
        }
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // Only two floats per vertex feed the vec3 aPosition, so GL supplies z = 0.
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        Matrix.setIdentityM(modelMatrix, 0)
        // Moves the quad by translateX along x and 1 along z; scaling z by 0 flattens depth before
        // the translation applies.
        Matrix.translateM(modelMatrix, 0, translateX, 0f, 1f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.multiplyMM(mViewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // The final matrix is projection × view × model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mViewModelMatrix, 0)

        // angle is used by the fragment shader as the overall alpha
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        // Four strip vertices give the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    }

    /**
     * Deletes the texture id given by setTextureID and the program; the bitmap itself is not
     * recycled here.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Creates and compiles a shader of the given type and returns its handle for createGLPrg to
     * attach.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        val shader = GLES20.glCreateShader(type)
        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Multiplies RGB by inAlpha and outputs inAlpha as alpha, giving premultiplied colour; the
     * texture's own alpha is unused.
     */
    private fun getFragmentShader(): String {
        return "" +
                "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;" +
                "void main(){ \n" +
                "  vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                "gl_FragColor = vec4(nColor.r*inAlpha, nColor.g*inAlpha, nColor.b*inAlpha, inAlpha);" +
                "}"
    }

    /**
     * Passes texture coordinates through and transforms each position by the matrix uploaded as
     * vMatrix.
     */
    private fun getVertexShader(): String {
        return "" +
                "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }
}
