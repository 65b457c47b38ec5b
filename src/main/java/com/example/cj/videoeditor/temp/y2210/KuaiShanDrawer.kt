/*
 * Renders one full-screen quad that samples three bitmaps through a fragment shader read from
 * assets. Rotation, scale and a timed progress value drive the effect. Each draw builds the
 * program once and creates the three textures once; doDraw then turns the frame time into uniforms
 * and draws a four-vertex triangle strip. The projection and view matrices come from setWorldSize
 * and are combined with a per-frame model matrix, so setWorldSize must run before frames are
 * drawn. Frames outside the matter's time window still issue the draw, but with a zero-size
 * viewport.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.ArrayList
import kotlin.math.cos

/**
 * mBitmap must hold at least three bitmaps, one per texture, indexed the same as mTextureId.
 */
class KuaiShanDrawer(
    var mMatter: TempData.Matter,
    private val mBitmap: ArrayList<Bitmap>
) : IDrawer {

    /**
     * Triangle-strip order is top-left, bottom-left, top-right, bottom-right, applied before the
     * MVP transform.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * Texture v runs from 0 at the top vertices to 1 at the bottom, so bitmap rows, stored top
     * first, appear upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    /**
     * A 0 in slot 0 means the textures are not yet created; activateTexture checks it and release
     * resets every slot to 0.
     */
    private val mTextureId = IntArray(3)
    private var mProgram = -1
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private val mTextureHandle = IntArray(3)

    var v0 = 15.0f

    /**
     * Runs in declaration order, so the coordinate arrays it reads must be declared above this
     * block; the matrices declared later are not touched here.
     */
    init {
        initPos()
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    var progressHandle = -1

    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(componentX: Float, componentY: Float) {
        super.translate(componentX, componentY)
    }

    var worldW = 0
    var worldH = 0

    private fun initPos() {
        (ByteBuffer.allocateDirect(mVertexCoors.size * 4)).run {
            order(ByteOrder.nativeOrder())
            mVertexBuffer = asFloatBuffer()
            mVertexBuffer.put(mVertexCoors)
            mVertexBuffer.position(0)
        }

        (ByteBuffer.allocateDirect(mTextureCoors.size * 4)).run {
            order(ByteOrder.nativeOrder())
            mTextureBuffer = asFloatBuffer()
            mTextureBuffer.put(mTextureCoors)
            mTextureBuffer.position(0)
        }
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    var a = 0f

    /**
     * Rebuilds all three textures from mBitmap, so mBitmap needs at least three entries. They are
     * bound to units 20, 22 and 24, the same units activateTexture uses.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap[index] = bitmap
        for (i in mTextureId.indices) {
            L.e("activateTexture","mTextureId == ${mTextureId[i]}")
            // Each old texture is deleted before its replacement is created; glUniform1i below
            // affects only the program currently in use.
            GLES20.glDeleteTextures(1, mTextureId, i)
            mTextureId[i] = OpenGLUtil.createTexture(mBitmap[i])
        }
        for (i in mTextureHandle.indices) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i * 2 + 20)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i * 2 + 20)
        }
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // Example: 1920x1080 gives a ratio of 1.78, so the frustum spans -1.78..1.78 horizontally
        // and -0.56..0.56 vertically; a worldH of 0 makes the ratio infinite or NaN.
        val ratio: Float = worldW / worldH.toFloat()
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        // The eye sits at z 10, slightly above the origin, looking at the origin with y up; doDraw
        // moves the quad to z 1, which is 9 units away and inside the 5.7 to 20 depth range.
        Matrix.setLookAtM(viewMatrix, 0, 0f-0.0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // Before createGLPrg runs, the handle is -1, which GL ignores; doDraw uploads the matrix
        // again every frame.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

    }

    override fun setAlpha(alpha: Float) {
    }

    override fun setTextureID(id: Int, index: Int) {

    }

    override fun draw(time: Long) {
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }

    private fun createGLPrg() {
        // The program is built only while mProgram is -1; if loadFromAssetsFile returns null, the
        // !! below throws.
        if (mProgram == -1) {
            val vertexShader = loadShader(
                GLES30.GL_VERTEX_SHADER,
                getVertexShader()
            )
            val fragmentShader = loadShader(
                GLES30.GL_FRAGMENT_SHADER,
                loadFromAssetsFile("shader/kuaishan_frag.glsl")!!
            )
            mProgram = GLES30.glCreateProgram()
            GLES30.glAttachShader(mProgram, vertexShader)
            GLES30.glAttachShader(mProgram, fragmentShader)
            GLES30.glLinkProgram(mProgram)
            // Shaders are only flagged for deletion here and stay alive while attached to the
            // linked program.
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)
            // aPosition is declared vec3 but fed two floats per vertex, so GL supplies z as 0.
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "vCoordinate")
            mTextureHandle[0] = GLES30.glGetUniformLocation(mProgram, "texture0")
            mTextureHandle[1] = GLES30.glGetUniformLocation(mProgram, "texture1")
            mTextureHandle[2] = GLES30.glGetUniformLocation(mProgram, "texture2")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            // The shader's time uniform is stored in mInAlphaHandle and receives iTime.
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "time")
            progressHandle = GLES30.glGetUniformLocation(mProgram, "progress")
        }
        GLES30.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        // Textures are created once; after release zeroes the ids, the next draw recreates them.
        if (mTextureId[0] != 0) {
            return
        }
        for (i in mTextureId.indices) {
            mTextureId[i] = OpenGLUtil.createTexture(mBitmap[i])
            L.e("activateTexture","mTextureId == ${mTextureId[i]}")

        }
        for (i in mTextureHandle.indices) {
            // Samplers use units 20, 22 and 24 (i*2+20), matching upDataTextures.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i * 2 + 20)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i * 2 + 20)
        }
    }

    private fun bindBitmapToTexture() {
    }

    private fun doDraw(time: Long) {
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            // Intro phase: over 0..900 ms the quad turns 720 degrees while growing; for example,
            // time 450 gives rotateM 360 and scale 0.45.
            if (time<=900){
            rotateM=720 * time.toFloat()/900
            scale= time * 1.0f/1000
            }else {
                rotateM=0.0f
            scale=1.0f
               // Time is folded: values of 7000 and above subtract 6000, and 13000 and above
               // subtract 12000, so 8000 becomes 2000 and 13500 becomes 1500.
               progress=time.toFloat()
            if (time>=7000)
                progress=(time-6000).toFloat()
                if (time>=13000)
                    progress=(time-12000).toFloat()
                // iTime keeps the folded milliseconds. Progress is then normalized to 0..1 within
                // whichever segment holds it, and is 0 in gaps such as 900..1040 and 1520..1600.
                iTime=progress
                if (progress>=1040 && progress <1520)
                    progress =  (progress- 1040)/480.0f
                else if (progress>=1600 && progress <2240)
                    progress =  (progress- 1600)/640.0f
                else if (progress>=2240 && progress <2600)
                    progress =  (progress- 2240)/360.0f
                else if (progress>=2600 && progress <2920)
                    progress =  (progress- 2600)/320.0f
                else if (progress>=2920 && progress <3320)
                    progress =  (progress- 2920)/400.0f
                else if (progress>=3320 && progress <3640)
                    progress =  (progress- 3320)/320.0f
                else if (progress>=3640 && progress <4000)
                    progress =  (progress- 3640)/360.0f
                else if (progress>=4000 && progress < 4760)
                    progress =  (progress- 4000)/760.0f
                else if (progress>=4760 && progress < 5400)
                    progress =  (progress- 4760)/640.0f
                else if (progress>=5400 && progress < 6120)
                    progress =  (progress- 5400)/720.0f

                else if (progress>=6120 && progress < 6560)
                    progress =  (progress- 6120)/440.0f
                else if (progress>=6560 && progress < 7000)
                    progress =  (progress- 6560)/440.0f
                else  progress=0.0f
                // Worked example: time 8000 folds to 2000, which lies in 1600..2240, giving
                // 400/640 = 0.625; this eases to about 0.69.
                progress=easeInOutSine(progress)

            }
            GLES20.glViewport(0, 0, worldW, worldH)
        } else {
            progress=0f
            // Outside the window the draw still runs but covers no pixels; rotateM, scale and
            // iTime keep their last values.
            GLES20.glViewport(0, 0, 0, 0)
        }
        GLES30.glEnable(GLES30.GL_BLEND)
        // The source colour is added unscaled, which suits premultiplied-alpha output.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        GLES30.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        GLES30.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )

        // The model transform moves the quad to z 1, rotates it rotateM degrees about z, and
        // scales x and y by scale; the z scale of 0 only flattens an already flat quad.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, -0.0f, -0.0f, 1.0f)
        Matrix.rotateM(modelMatrix, 0, rotateM, 0.0f, 0.0f, 0.1f);
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // MVP = projection x view x model; the view x model product is first copied into
        // mTempMatrix because multiplyMM's result must not overlap its inputs.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0);
        GLES30.glUniform1f(mInAlphaHandle, iTime)
        GLES30.glUniform1f(progressHandle, progress)
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    var progress = 0f
    var iTime = 0f
    var rotateM = 0f
    var scale = 0f
    /**
     * Maps 0..1 onto 0..1 with a slow start and end: 0 stays 0, 0.5 stays 0.5, 1 stays 1, and
     * 0.625 gives about 0.69.
     */
    fun easeInOutSine(x: Float): Float {
//        -(cos(π * x) - 1) / 2
        return (-(cos(Math.PI * x) -1) / 2).toFloat()
    }


    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDeleteTextures(mTextureId.size, mTextureId, 0)
        // Zeroed ids let activateTexture rebuild the textures on the next draw.
        mTextureId.fill(0)
        GLES30.glDeleteProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)

        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        return shader
    }

    private fun getVertexShader(): String {
        return "attribute vec3 aPosition;" +
                "attribute vec2 vCoordinate;" +
                "varying vec2 aCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  aCoordinate = vCoordinate;" + "}"
    }

    /**
     * Reads the asset in 1024-byte chunks, converts CRLF line endings to LF, and returns null on
     * any exception, including a missing file.
     */
    fun loadFromAssetsFile(glShaderPath: String): String? {
        val assets = GLAlication.getContext().resources.assets
        var result: String? = null
        val data = StringBuilder()
        try {
            var stream: InputStream? = null
            stream = assets.open(glShaderPath)
            val buffers = ByteArray(1024)
            var read: Int
            while (-1 != stream.read(buffers).also { read = it }) {
                data.append(String(buffers, 0, read, Charsets.UTF_8))
            }
            stream.close()
            result = data.toString()
            // The Kotlin string holds the regex \r\n, so only CRLF pairs become LF and lone CR or
            // LF characters are left as they are.
            result = result.replace("\\r\\n".toRegex(), "\n")
        } catch (e: Exception) {
            result = null
        }
        return result
    }


    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private val modelMatrix = FloatArray(16)

}
