/*
 * Draws one material as a textured quad with OpenGL ES, multiplying the first bitmap channel by
 * channel with the second, so the second acts as a mask. Each draw builds the shader program once,
 * creates the two textures once, binds them to texture units offset by the matter's tag, and then
 * places the quad through the viewport and a time-driven scale. setWorldSize must run before
 * drawing: it fills worldW and worldH, and the projection and view matrices that doDraw reuses.
 * upDataTextures swaps slot 0 and rebinds both textures.
 */
package com.example.cj.videoeditor.temp.y220801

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
 * Index 0 of mBitmap is sampled as vTexture for colour, and index 1 as vTexture1 for the
 * multiplier.
 */
class YueDrawer(mMatter: TempData.Matter, mBitmap1: Bitmap, hearBitmap: Bitmap) : IDrawer{

    var mMatter:TempData.Matter = mMatter
    private var mBitmap1:Bitmap = mBitmap1
    private var hearBitmap:Bitmap = hearBitmap
    /**
     * Triangle-strip order is bottom-left, bottom-right, top-left, top-right, spanning -1..1
     * before the MVP matrix is applied.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )
    /**
     * Top vertices take v = 0, which flips the image vertically against GL's bottom-up texture
     * origin so the bitmap rows appear upright.
     */
    private val mTextureCoors = floatArrayOf(   //纹理坐标  （左下，右下，左上，右上）
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )
    /**
     * List order matches the indices of mTextureId and mTextureHandle.
     */
    var mBitmap = ArrayList<Bitmap>().apply {
        add(mBitmap1)
        add(hearBitmap)
    }
    /**
     * Runs after the two arrays above are set, because initPos reads them. The lateinit buffers
     * declared below have no initializer, so nothing overwrites what initPos stores.
     */
    init {
        initPos()
    }
    private lateinit var mVertexBuffer: FloatBuffer    //顶点坐标
    private lateinit var mTextureBuffer: FloatBuffer   //纹理坐标
    var translateY = 0.0F
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    /**
     * These stay 0 until setWorldSize runs, and while they are 0 doDraw computes a zero-sized
     * viewport.
     */
    var worldW = 0
    var worldH = 0
    /**
     * With a 1080x1920 world the aspect is 0.5625, so the frustum spans x from -0.5625 to 0.5625
     * and y by 0.55 at the near plane 5.65. The camera sits at z = 10 looking at the origin, which
     * puts the quad at z = 0 inside the 5.65..20 depth range.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldH = worldH
        this.worldW = worldW
        val aspect = worldW * 1.0f / worldH
        val n = 5.65f // 相机到近点的距离
        val f = 20.0f // 相机到远点的距离
        val r: Float
        val l: Float
        val t: Float
        val b: Float
        l = -aspect
        r = aspect
        t = -0.55F
        b = 0.55f
        Matrix.frustumM(projectionMatrix, 0, l, r, t, b, n, f) //设置透视投影
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 0.1f, 0f) // 摄像机的位置，目标的位置，以及相机的 UP 向量方向
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0) //计算总变化矩阵
        // doDraw recomputes mMVPMatrix every frame with the model scale included, so this upload
        // is replaced on the next draw.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }
    private var mTextureId = IntArray(2)
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandle = IntArray(2)
    private fun initPos() {
        // Each float takes 4 bytes. A direct buffer in native byte order is what
        // glVertexAttribPointer reads, and position(0) makes it read from the start.
        val bb  = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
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
     * This swaps the list entry and re-uploads the textures through the two-argument overload.
     */
    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {
        upDataTextures(bitmap, index)
    }

    override fun setAlpha(alpha: Float) {
    }

    override fun setTextureID(id: Int, index: Int) {
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }
    var mMVPMatrixHandle = -1
    var inAlphaHandle = -1
    private val modelMatrix = FloatArray(16)
    private val tempMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    var y = 0
    /**
     * The program must be in use before activateTexture sets sampler uniforms, so createGLPrg has
     * to come first.
     */
    override fun draw(time:Long) {
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }
    var inAlpha = 1.0f
    var scale = 1.0f
    private fun doDraw(time:Long) {
        GLES20.glEnable(GLES20.GL_BLEND)
        // GL_ONE for the source treats the shader output as already premultiplied by its alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Outside the matter's time window, the zero-sized viewport hides the quad and the
        // animation values are reset.
        if (time < mMatter.time_start || time > mMatter.time_end) {
            y = mMatter.y*worldH/1280
            GLES20.glViewport(0, 0, 0, 0)
            translateY = 0f
            scale = 0.7f
        } else {
            // Sizes are authored for a 720x1280 layout and scaled to the world. For example, a
            // matter w of 360 with worldW 1080 gives 540.
            val w = mMatter.w * worldW / 720
            val h = mMatter.h * worldH / 1280
            y = worldH * 550 / 1280
            val addCount = (worldH * 950 / 1280)
            val addVisSize = (worldH * 400 / 1280)
            var addWidth = (worldW * 110 / 720)

            when {
                // Over 0..6400 the scale falls from 1 to 0.68 and the quad slides in. With worldH
                // 1280 at time 3200, y = 475 - 400 = 75 and addWidth = 55. At 6400, y reaches 550
                // and addWidth reaches 110, matching the values used by the later branches.
                time <= 6400 -> {
                    scale = (1f - time * 0.32f / 6400)
                    y = ((addCount * time /6400.0f).toInt() - addVisSize)

                    addWidth = (addWidth * time /6400.0f).toInt()
                }
                // The scale shrinks from 0.68 to 0.08 over 1640, then grows back to 0.68 over the
                // next 1000. After that the else branch holds it at 0.7.
                time in 12480 until 14120 -> {
                    scale = (0.68f - ((time - 12480) * 0.6f / 1640))
                }
                time in 14120 until 15120 -> {
                    scale = (0.08f + ((time - 14120) * 0.6f / 1000))
                }
                else -> {
                    scale = (0.7f)
                }
            }

            // GL viewport coordinates start at the bottom-left, so y is measured from the bottom
            // edge of the world.
            GLES20.glViewport(addWidth, y, w, h)
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        GLES20.glUniform1f(inAlphaHandle, inAlpha)

        Matrix.setIdentityM(modelMatrix, 0) // 初始化 modelMatrix
        // Scaling about the origin shrinks the quad toward the centre of the viewport. A z factor
        // of 0 has no effect because the vertices have no z.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, tempMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes both textures and the program, so draw must not be called afterward on the same GL
     * context.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(2, mTextureId, 0)
        GLES20.glDeleteProgram(mProgram)
    }
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // Only slot 0 is replaced. Both textures are then recreated and bound to the units of
        // this drawer's tag.
        mBitmap.set(0, bitmap)
        for (i in mTextureId.indices) {
            L.e("activateTexture", "mTextureId == ${mTextureId[i]}")

            // Each old texture is deleted before its replacement is created. An id of 0 is ignored
            // by glDeleteTextures.
            GLES20.glDeleteTextures(1, mTextureId, i)
            mTextureId[i] = OpenGLUtil.createTexture(mBitmap[i])
        }
        for (i in mTextureHandle.indices) {
            // The unit is (tag + 1) * 10 + i. Tag 0 uses units 10 and 11, and tag 1 uses 20 and
            // 21, so drawers with different tags bind to different units. The sampler uniform
            // receives the same unit number.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + (mMatter.tag + 1) * 10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], (mMatter.tag + 1) * 10 + i)
        }
    }
    private fun createGLPrg() {
        // -1 marks "not built yet", so compiling and linking happen only on the first draw.
        if (mProgram == -1) {
            val vertexShader = getVertexShader()
            val fragmentShader = getFragmentShader()
            val vShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            val fShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vShader)
            GLES20.glAttachShader(mProgram, fShader)
            GLES20.glLinkProgram(mProgram)
            // Shaders are only flagged for deletion once linked, and the linked program keeps
            // working.
            GLES20.glDeleteShader(vShader)
            GLES20.glDeleteShader(fShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "vTexture1")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            inAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }

        GLES20.glUseProgram(mProgram)
    }
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        // 添加到着色器程序中
        GLES20.glShaderSource(shader, shaderCode);
        //编译着色器程序
        GLES20.glCompileShader(shader)

        return shader
    }
    private fun getVertexShader(): String {
        // Positions are transformed by vMatrix. Texture coordinates pass through unchanged.
        return "attribute vec4 aPosition;" + //顶点坐标
                "attribute vec2 aCoordinate;" + //纹理坐标
                "varying vec2 vCoordinate;" + //变换后的纹理坐标
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =vMatrix*aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    private fun activateTexture() {
        // A nonzero first id means the textures already exist, so creation and binding happen only
        // once until upDataTextures replaces them.
        if (mTextureId[0] != 0) return
        for (i in mTextureId.indices) {
            L.e("activateTexture", "mTextureId == ${mTextureId[i]}")

            mTextureId[i] = OpenGLUtil.createTexture2(mBitmap[i])
        }
        for (i in mTextureHandle.indices) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + (mMatter.tag + 1) * 10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], (mMatter.tag + 1) * 10 + i)
        }
    }

    private fun bindBitmapToTexture() {
    }

    private fun getFragmentShader(): String {
        // Each output channel is the product of the two samples. For example, colour (1, 0.5, 0.2,
        // 1) times mask (0.5, 0.5, 0.5, 0.5) gives (0.5, 0.25, 0.1, 0.5).
        return "precision mediump float;uniform sampler2D vTexture;\n" +
                "uniform sampler2D vTexture1;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform float inAlpha;\n" +
                "\n" +
                "void main() {\n" +
                "\n" +
                "  vec4 alphaColor = texture2D(vTexture1, vCoordinate);\n" +
                "      vec4 rgbColor = texture2D(vTexture, vCoordinate);\n" +
                "    gl_FragColor = vec4(alphaColor.r*rgbColor.r, alphaColor.g*rgbColor.g, alphaColor.b*rgbColor.b, rgbColor.a*alphaColor.a);\n" +
                "\n" +
                "}"
    }

}
