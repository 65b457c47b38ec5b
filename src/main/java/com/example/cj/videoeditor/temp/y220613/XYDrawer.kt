/*
 * Draws one bitmap as a textured quad in a perspective OpenGL ES scene and animates how it enters
 * and leaves, based on the time window and tag in mMatter. The constructor fills the vertex and
 * texture buffers, and setWorldSize builds the projection and camera matrices. setTextureID must
 * be called before draw does anything. After that, each draw compiles the program once, binds the
 * texture, uploads the current bitmap, works out translation and scale for the given time, builds
 * the model-view-projection matrix and draws a triangle strip. The matrices, GL handles and the
 * translateX/translateY/scale fields are shared between these steps, and release deletes the
 * texture and the program.
 */
package com.example.cj.videoeditor.temp.y220613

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

/**
 * mMatter supplies time_start, time_end and tag for the animation, and mBitmap can be replaced
 * through upDataTextures.
 */
class XYDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap): IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * The four corners are ordered top-left, bottom-left, top-right, bottom-right, so
     * GL_TRIANGLE_STRIP turns them into two triangles covering the rectangle. Only x and y are
     * given, so the shader's vec3 aPosition gets z = 0.
     */
    private var mVertexCoors = floatArrayOf(
        -0.68f, 0.56f,
        -0.68f, -0.57f,
        0.68f, 0.56f,
        0.68f, -0.57f
    )

    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Each pair matches the vertex at the same index, and t = 0 is at the top, which is the first
     * bitmap row uploaded by texImage2D, so the image appears upright.
     */
    private val mTextureCoors = floatArrayOf(
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
    )

    /**
     * -1 means not set yet: draw skips all work while mTextureId is -1, and createGLPrg compiles
     * the program only while mProgram is -1.
     */
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    /**
     * 声明摄像机矩阵和投影矩阵
     */
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    /**
     * 声明变换矩阵句柄
     */
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    /**
     * 声明变换矩阵:model,view视窗, projection投影
     */
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mViewModelMatrix = FloatArray(16)
    // 作为 inAlpha 传入片元着色器
    var angle = 60.0F
    /**
     * 世界的宽高
     */
    var worldW: Int = 0
    var worldH: Int = 0

    /**
     * 视频的位移坐标
     */
    var translateY = 1.0f
    var translateX = 1.0f
    var scale = 1.0f
    /**
     * FX and FY are travel distances in world units, T is an extra horizontal offset for tags 1, 2
     * and 5, and sTime is the length of the entry and exit phases in the same units as draw's time
     * argument.
     */
    var FX = 2.0f
    var FY = 2.0f
    var T = 0.1f
    var sTime = 520f

    init {
        initPos()
    }

    private fun initPos() {
        //1. 处理顶点坐标
        val vbb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        vbb.order(ByteOrder.nativeOrder())
        mVertexBuffer = vbb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        //2. 处理纹理坐标
        val cbb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cbb.order(ByteOrder.nativeOrder())
        mTextureBuffer = cbb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    /**
     * 设置宽高
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // 这个比例要设置对
        val ratio = worldW.toFloat() / worldH;
        // 透视投影矩阵，参数分别是矩阵数组、偏移量、左、右、下、上、近、远
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20.0f);
        // 设置相机位置。参数：setLookAtM 数组、偏移量、相机摄像机位置x、y、z、观测点x、y、z、up 向量坐标( 头指向天空的向量)
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        // 计算变换矩阵:投影矩阵乘视图矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // Before createGLPrg has run, the handle is -1, and GL ignores uniform calls with location
        // -1. doDraw uploads a freshly computed matrix on every frame in any case.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

    }

    /**
     * 视频宽高，目前没用到
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    override fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(cb)
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap;
    }

    /**
     * PTS:显示当前帧
     */
    override fun draw(time: Long) {
        // Each frame the steps run in a fixed order: use the program, bind the texture, upload
        // pixels into it, then draw.
        if (mTextureId != -1) {
            createGLPrg();
            activateTexture();
            bindBitmapToTexture();
            doDraw(time);
        }
    }

    /**
     * 上色器
     */
    private fun createGLPrg() {
        if (mProgram == -1) {

            //1. 【配置并编译着色器】
            val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            // 创建一个OpenGL程序
            mProgram = GLES20.glCreateProgram()
            //3. 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            //4. 将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //5. 连接到着色器程序
            GLES20.glLinkProgram(mProgram)
            // The shaders are only flagged for deletion here, because the linked program still
            // holds them until glDeleteProgram in release.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            // These names must match the identifiers in getVertexShader and getFragmentShader
            // exactly.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")

        }
        //6. 使用这个openGL程序
        GLES20.glUseProgram(mProgram);
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        // 控制透明度
        GLES20.glEnable(GLES20.GL_BLEND)
        // doDraw replaces this blend function before drawing, so GL_SRC_ALPHA,
        // GL_ONE_MINUS_SRC_ALPHA is the one in effect.
        GLES20.glBlendFunc(GLES20.GL_ONE,GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // These parameters apply to the texture just bound. Linear filtering without mipmaps lets
        // a texture with only level 0 sample correctly.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        try {
            // The bitmap is uploaded on every frame, so a bitmap passed to upDataTextures shows up
            // on the next draw. A recycled bitmap is skipped, which leaves the previous pixels in
            // the texture, and any exception from the upload is discarded.
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }

    private fun doDraw(time: Long) {

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        //7. 根据时间，显示图像
        if (time < mMatter.time_start || time > mMatter.time_end) {
            // Outside [time_start, time_end], a zero-size viewport keeps the draw call below from
            // producing any pixels.
            GLES20.glViewport(0, 0, 0, 0)
        } else {
            translateX = 0f
            translateY = 0f
            scale = 1f
            // 素材进出场动画
            when (mMatter.tag) {
                // With sTime 520 and FY 2, the entry moves translateY from -2 at time_start to -1
                // at +260 and to 0 at +520. The exit moves translateX from 0 at time_end-520 to 2
                // at time_end. If the window is shorter than 2·sTime, the entry branch is checked
                // first and wins.
                0 ->{
                    if (time <= (mMatter.time_start + sTime)) {
                        translateY = ((time-mMatter.time_start) * (FY / sTime)) - FY

                    } else if (time.toFloat() >= mMatter.time_end-sTime) {
                        translateX = ((time-mMatter.time_end).toFloat()+sTime) * (FX / sTime)
                    }
                }
                1 -> { // 左侧进
                    if (time <= (mMatter.time_start + sTime)) {
                        // At time_start this gives -2.1, and at time_start+520 it gives -0.1, so
                        // the quad slides in from the left.
                        translateX = -FX + ((time - mMatter.time_start) * (FX / sTime)) - T
                    } else if (time.toFloat() >= mMatter.time_end-sTime) {
                        translateX = ((time-mMatter.time_end).toFloat()+sTime) * (FX / sTime)
                    }
                }
                2 -> {
                    if (time <= (mMatter.time_start + sTime)) {
                        translateX = -FX + ((time-mMatter.time_start) * (FX / sTime)) - T
                    } else if (time.toFloat() >= mMatter.time_end-sTime) {
                        translateY = -(((time-mMatter.time_end).toFloat()+sTime) * (FY / sTime))
                    }
                }
                3 ->{
                    if (time <= (mMatter.time_start + sTime)) {
                        // The quad comes down from y = 2 to 0. In the exit phase, scale shrinks
                        // from 1 at time_end-520 to 0 at time_end.
                        translateY = (FY) - ((time-mMatter.time_start) * (FY / sTime))

                    } else if (time.toFloat() >= mMatter.time_end-sTime) {
                        scale = 1.0f - (1.0f *((time-mMatter.time_end).toFloat()+sTime) * (1.0f / sTime))
                    }
                }
                4 -> {
                    if (time <= (mMatter.time_start + sTime)) {
                        // Scale grows from 0 at time_start to 1 at time_start+520.
                        scale = 0+((time-mMatter.time_start) * (1 / sTime))

                    } else if (time.toFloat() >= mMatter.time_end-sTime) {
                        translateX = -(((time-mMatter.time_end).toFloat()+sTime) * (FX / sTime))
                    }
                }
                5 -> {
                    if (time <= (mMatter.time_start + sTime)) {
                        // This goes from 2.1 down to 0.1, so the quad enters from the right. In
                        // the exit phase, translateY falls from 0 to -2.
                        translateX = (FX) - ((time-mMatter.time_start) * FX / sTime) + T
                    } else if (time.toFloat() >= mMatter.time_end-sTime) {
                        translateY = -(((time-mMatter.time_end).toFloat()+sTime) * (FY / sTime))
                    }

                }
                6 -> {
                    if (time <= (mMatter.time_start + sTime)) {
                        translateY = (FY) - ((time-mMatter.time_start) * (FY / sTime))
                    } else if (time.toFloat() >= mMatter.time_end-sTime) {
                        scale = 1.0f -(1.0f *((time-mMatter.time_end).toFloat()+sTime) * (1.0f / sTime))
                    }
                }
                7 -> {
                    if (time <= (mMatter.time_start + sTime)) {
                        scale = 0+((time-mMatter.time_start) * (1/ sTime))
                    }
                }
                else -> {
                }
            }
            GLES20.glViewport(0, 0, worldW, worldH)
        }

        //8. 传值
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        //10. 把矩阵的数据传递给GLSL渲染矩阵
        Matrix.setIdentityM(modelMatrix, 0)
        // The z offset of 1.0 puts the quad 9 units in front of the camera at z = 10, which is
        // inside the 5.1–20 depth range. Because scaleM is applied after translateM, vertices are
        // scaled about the quad's centre before being moved.
        Matrix.translateM(modelMatrix, 0, translateX,translateY, 1.0f)
        Matrix.scaleM(modelMatrix,0, scale, scale, 0f)
        Matrix.multiplyMM(mViewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // The result is projection · view · model, which matches the shader's vMatrix * position
        // order.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mViewModelMatrix, 0)
        GLES20.glUniform1f(mInAlphaHandle, angle);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        //9. 绘制四边形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // The texture id set through setTextureID is deleted here, so this drawer owns it once it
        // has been handed over.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    // 加载并编译一个着色器
    private fun loadShader(type: Int, shaderCode: String): Int {
        // Returns the compiled shader handle. createGLPrg attaches it to the program and then
        // deletes it.
        val shader: Int = GLES20.glCreateShader(type)

        // 将源代码添加到着色器并编译它
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    override fun setAlpha(alpha: Float) {

    }

    private fun getFragmentShader(): String {
        val FRAGMENT_SHADER = ("precision highp float;\n"
                + "varying vec2 vCoordinate;\n"
                + "uniform sampler2D vTexture;\n"
                + "uniform float inAlpha;"
            + "void main(){ \n"
            + "    vec4 nColor = texture2D(vTexture, vCoordinate);\n"
            + "gl_FragColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);"
            + "}")

        return FRAGMENT_SHADER
    }

    private fun getVertexShader(): String {
        // gl_Position is the matrix times (x, y, 0, 1), and the texture coordinate is passed
        // through unchanged for interpolation.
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
