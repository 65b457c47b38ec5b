/*
 * Draws one bitmap as a textured quad through an OpenGL ES program and a perspective camera,
 * animating its scale and its rotation about z while the time lies inside the matter's window. The
 * constructor fills the vertex and texture-coordinate buffers, and draw does nothing until
 * setTextureID supplies a texture name. Each draw builds the program once and then uses it, binds
 * the texture to unit 0, uploads the current bitmap, builds a model matrix from the time and
 * issues a four-vertex triangle strip. setWorldSize fills the projection and view matrices that
 * doDraw multiplies with that model matrix, so it must run before drawing.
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

/**
 * mMatter gives the time_start and time_end that bound the animation, and mBitmap is uploaded into
 * the texture again on every draw.
 */
class PaiDrawer(
    var mMatter: TempData.Matter, private var mBitmap: Bitmap
) : IDrawer {
    private lateinit var mVertexBuffer: FloatBuffer
    var translateY=0f

    var worldW = 0

    private lateinit var mTextureBuffer: FloatBuffer

    var worldH =0
    /**
     * The corners are in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     */
    private var mVertexCoors =
        floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Each pair matches the vertex at the same index, so the top-left corner samples the bitmap's
     * first row.
     */
    private val mTextureCoors =
        floatArrayOf(0f, 0f, 0f, 1f,
            1f, 0f, 1f, 1f)

    /**
     * -1 means no texture has been set, and draw skips all work.
     */
    private var mTextureId = -1
    private var mProgram = -1

    private var mVertexPosHandler = -1
    private var mTexturePosHandler= -1

    private var mTextureHandler = -1

    var a = 80f

    /**
     * The buffers must exist before the first draw hands them to glVertexAttribPointer.
     */
    init {
        initPos()
    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // The new bitmap is only stored here and reaches the GPU on the next draw.
        mBitmap = bitmap
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var mInAlphaHandle=-1


    /**
     * For a 1080x1920 world the ratio is 0.5625, so the near plane spans ±0.5625 by ±0.56. The eye
     * sits at z=10, raised by 0.08, looking at the origin where the quad lies.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {

        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.70f, 20.0f)
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10.0f, 0f, 0.0f, 0.0f, 0f, 1.0f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setAlpha(alpha: Float) {

    }

    /**
     * The order matters: the program must be in use before uniforms are set, and the texture must
     * be bound before texImage2D uploads to it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)

        }
    }
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    var angle=60f
    var scale=1f
    private fun doDraw(time: Long) {
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val  mWidth = worldW;
            val  mHeight = worldH;
            // This is an ease-out cubic from -1.28 to -1.0. With time_end=2000 and time=1000:
            // (1-0.5)^3=0.125, 0.875*0.28=0.245, so scale=-1.035. It divides by time_end alone and
            // does not subtract time_start.
            scale = -1.28f+(0.28f*(1 - Math.pow((1 - time / mMatter.time_end.toFloat()).toDouble(), 3.0))).toFloat()
            if (time < 800) {
                // Eases from -10° at 0 to 5° at 800. At 400 the term is 0.875*15=13.125, giving
                // 3.125°.
                rotateM =-10f+(15.0f * (1 - Math.pow((1 - time / 800.0f).toDouble(), 3.0))).toFloat()
            } else if (time in 800..1600) {

                // Eases from 5° at 800 to -1° at 1600. From 1601 onward the value is 0.
                rotateM = 5-(6*((1 - Math.pow((1- (time-800) / 800.0f).toDouble(), 3.0))).toFloat().toFloat())
            }else{
                rotateM = 0f
            }

            GLES20.glViewport(
                0,
                0 ,
                mWidth,
                mHeight
            )
        } else {
            // Outside the window the transform is reset and a zero-size viewport keeps the quad
            // from being rasterized.
            angle =1f
            scale = 1.0f
            rotateM=0f
            GLES20.glViewport(0, 0,0,0)
        }
        // 激活属性
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        // Two tightly packed floats per vertex. The shader's vec3 aPosition receives z as 0.
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(
            mVertexPosHandler, 2,
            GLES20.GL_FLOAT, false, 0, mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2,
            GLES20.GL_FLOAT, false, 0, mTextureBuffer
        )


        //setIdentityM 设置矩阵为单位矩阵

         Matrix.setIdentityM(modelMatrix, 0)
         // A z scale of 0 flattens the quad. Negative x and y scales mirror both axes, which is
         // the same as a 180° turn about z.
         Matrix.scaleM(modelMatrix, 0,
        scale,scale,0f)
        // The axis is normalized to z, and the extra 180° cancels the mirroring from the negative
        // scale, so the image stays upright.
        Matrix.rotateM(modelMatrix, 0, rotateM+180, 0f, 0f, 0.1f)

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // The result is P*V*M. The copy into mTempMatrix keeps multiplyMM from reading the same
        // array it writes.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        L.e("mInAlphaHandle", "rotateMrotateM $rotateM")
         GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        // 5. 绘制方式
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)


    }


    /**
     * Degrees of rotation about z, recomputed by doDraw on every frame.
     */
    var rotateM=0f
    var time1=1120
    var jTime=2000f
    var sTime=400f
    var time2=1520





    /**
     * Direct buffers in native byte order are needed for GL to read the data, and position(0)
     * makes the pointer start at the first float.
     */
    private fun initPos() {
        // 每个float占4字节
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


    private fun bindBitmapToTexture() {
        try {
            // A recycled bitmap is skipped, and the texture keeps whatever it held before.
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("PaiDrawer", "texImage2D failed", e)
        }
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)

        // Sampler value 0 matches GL_TEXTURE0, which is activated above.
        GLES20.glUniform1i(mTextureHandler, 0)

        // Blending with source alpha lets transparent areas of the bitmap show what is underneath.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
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

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)

    }

    private fun createGLPrg() {
        // The program is linked only once. It must run on the GL thread, because it is created
        // lazily inside draw.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            // 创建OpenGL ES程序，注意：需要在OpenGL渲染线程中创建，否则无法渲染
            mProgram = GLES20.glCreateProgram()
            // 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            // 将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            // 连接着色器
            GLES20.glLinkProgram(mProgram)
            // Shaders flagged for deletion stay alive while attached to the linked program.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            // 获取顶点着色器的位置的句柄
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            // 获取纹理坐标的位置的句柄
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            // 获取纹理的位置的句柄
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "scale")
        }
        GLES20.glUseProgram(mProgram)

    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * 着色器代码
     */
    private fun getFragmentShader(): String {
        // Outputs the texel at the interpolated coordinate unchanged, alpha included.
        return "precision highp float;\n" +
                // fromVertex_shader
                "varying vec2 vCoordinate;\n" +
                // 输入图片数据
                "uniform sampler2D vTexture;\n" +
                "uniform float scale ;\n"+
                "void main(){\n"+
                "    gl_FragColor = texture2D(vTexture, vCoordinate);\n"+
                "}"
    }

    private fun getVertexShader(): String {
        // Transforms each corner by the MVP matrix uploaded in doDraw and passes its texture
        // coordinate to the fragment stage.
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
