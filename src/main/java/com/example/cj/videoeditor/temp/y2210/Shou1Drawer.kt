/*
 * Draws one textured quad with OpenGL ES over a rectangle scaled from a 720x1280 layout to the
 * current world size, fading it in, growing it and raising it into place during the first 1400 ms
 * of its time window. Each frame goes through draw: once a texture id has been set, it builds the
 * program on first use, binds texture unit 0, uploads the current bitmap and then works out the
 * animation values and issues the draw call. setWorldSize has to run before drawing, since the
 * projection and view arrays stay all zero until then and doDraw multiplies by them.
 * upDataTextures swaps in a new bitmap that the next draw uploads.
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

/**
 * mBitmap is uploaded again on every frame, while heartBit and layer are only passed to
 * CodeUtils.bitBg when the bitmap is replaced.
 */
class Shou1Drawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap, private var heartBit: Bitmap, private var layer: ArrayList<Int>) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer//顶点坐标Buffer
    private lateinit var mTextureBuffer: FloatBuffer//纹理坐标Buffer
    /**
     * Four corners in triangle-strip order (top-left, bottom-left, top-right, bottom-right); the
     * shader reads them as vec3, so GL fills z with 0.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )//顶点坐标
    /**
     * Pairs follow the vertex order, with v = 0 at the top so bitmap rows, which start at the top,
     * appear upright.
     */
    private val mTextureCoors = floatArrayOf( 0f,0f,  0f,1f,
        1f, 0f,
        1f, 1f
    )//纹理坐标

    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var worldW=0
    var worldH=0

    @get:JvmName("getA")
    @set:JvmName("setA")
    var size=80f

    init {
        initPos()
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio: Float = worldW.toFloat() / worldH
        // The eye sits at z = 10 and looks at the quad at z = 0. A half-height of 0.56 at the near
        // plane 5.7 becomes about 0.98 at distance 10, so the full-size quad at ±1 slightly
        // overfills the viewport vertically.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before createGLPrg runs, the handle is -1 and GL ignores this upload; doDraw uploads the
        // matrix again on every frame anyway.
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

    }

    /**
     * 设置视频宽高
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    /**
     * 初始化顶点坐标与纹理坐标Buffer
     */
    private fun initPos() {
        // Four bytes per float, in a direct buffer in native order that GL can read; position(0)
        // makes reads start at the first coordinate.
        val coorByteBuff: ByteBuffer = ByteBuffer.allocateDirect(4 * mVertexCoors.size)
        coorByteBuff.order(ByteOrder.nativeOrder())
        mVertexBuffer = coorByteBuff.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        val textureByteBuff: ByteBuffer = ByteBuffer.allocateDirect(4 * mTextureCoors.size)
        textureByteBuff.order(ByteOrder.nativeOrder())
        mTextureBuffer = textureByteBuff.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * The index is ignored, and any id other than -1 turns drawing on.
     */
    override fun setTextureID(id: Int,index:Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        val bitBg= CodeUtils.bitBg(bitmap, heartBit,layer)
        mBitmap = bitBg
    }

    override fun draw(time: Long) {
        // -1 means no texture has been given yet, so nothing is set up or drawn.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }
    /**
     * 创建GL程序
     */
    private fun createGLPrg() {
        // The program and its locations are fetched only once. Deleting the shaders after linking
        // only marks them, because they stay attached until the program is deleted.
        if (mProgram == -1) {
            val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            //创建一个OpenGL程序
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //连接着色器程序
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")


        }
        //使用此程序
        GLES20.glUseProgram(mProgram)
    }

    private var projectionMatrix: FloatArray = FloatArray(16)
    private var viewMatrix: FloatArray = FloatArray(16)
    var mMVPMatrixHandle:Int=-1
    var mInAlphaHandle:Int=-1
    var rotateM=0f
    var translateY=0f

    /**
     * 激活纹理
     */
    private fun activateTexture() {
        //激活指定纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        //绑定图片纹理所属的纹理单元
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        //将此纹理单元传给片段着色器的vTexture纹理采样器
        GLES20.glUniform1i(mTextureHandler, 0)
        //设置环绕和过滤方式
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blends the quad over what is already in the framebuffer using its alpha.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }

    /**
     * 将图片纹理与纹理ID绑定
     */
    private fun bindBitmapToTexture() {
        try {
            // A recycled bitmap is skipped, and the texture keeps its last upload.
            if (!mBitmap.isRecycled) {
                //将图片纹理与纹理IDmTextureId绑定
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            // A failed upload is only logged, and the frame is still drawn with whatever the
            // texture holds.
            Log.e("Shou1Drawer", "texImage2D failed", e)
        }
    }

    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    var angle=60f
    var scale=1f
    var sTime=400f


    /**
     * 开始绘制
     */
    private fun doDraw(time: Long) {
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            // Integer scaling from 720x1280 layout units, truncated; for example x = 100 with
            // worldW = 1080 gives 108000 / 720 = 150 pixels.
            val vieW = mMatter.w * worldW / 720
            val vieH = mMatter.h * worldH / 1280
            val vieX = mMatter.x * worldW / 720
            val vieY = mMatter.y * worldH / 1280

            // Milliseconds elapsed since the clip's start.
            val it=time-mMatter.time_start

            //前1400ms内淡入、放大并从下方移入
            if (it <= 1400) {
                // For example, it = 700 gives progress 0.5: half alpha, half size, and an offset
                // of 0.5 below the centre. At it = 0 the quad has no size and sits one unit down.
                val progress = it / 1400f
                angle = progress
                scale = progress
                translateY = progress - 1
            } else {
                angle = 1f
                scale = 1f
                translateY = 0f
            }

            GLES20.glViewport(vieX, vieY, vieW, vieH)
        } else {
            angle = 1f
            rotateM=0f
            scale=1f
            // Outside its time window the draw still runs, but into a zero-sized viewport, so
            // nothing shows. translateY keeps its last value.
            GLES20.glViewport (0,0,0,0)
        }

        //启用顶点的句柄
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        //设置着色器参数
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        Matrix.setIdentityM(modelMatrix, 0)         //重置到单位矩阵
        // The translation is applied after the scale, so the quad shrinks about its own centre and
        // is then shifted. The scale's z factor of 0 flattens it onto z = 0.
        Matrix.translateM(modelMatrix, 0, 0f, translateY, 0f)  //移动到指定位置

        //缩放
        Matrix.scaleM(modelMatrix,0,scale,scale,0f)
        // Computes view times model first. The projection multiply below reads a copy in
        // mTempMatrix, because Android's multiplyMM gives undefined results when the output
        // overlaps an input.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);//变换矩阵 投影矩阵*视图矩阵*模型矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0);


        // The field named angle feeds the progress uniform, which scales all four colour channels.
        GLES30.glUniform1f(mInAlphaHandle, angle)


        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)


        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)


    }

    /**
     * 释放资源
     */
    override fun release() {
        // Deletes the texture id that was supplied from outside, along with the program. This
        // needs the same GL context to be current.
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1,intArrayOf(mTextureId),0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)

    }

    /**
     * 加载Shader
     * @param type          Shader类型
     * @param shaderCode    着色器代码
     * @return
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建着色器
        val shader: Int = GLES20.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        // Returns the shader handle without checking whether compilation succeeded.
        return shader
    }

    /**
     * Multiplying rgb and alpha together by progress makes the quad fully transparent and black at
     * 0 and shows the unchanged texel at 1.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n"+
                "uniform float progress ;\n"+
                "\n"+
                "void main(){\n"+

                "    \n" +
                "  vec4  rgbColor=  texture2D(vTexture, vCoordinate);\n" +

                "    gl_FragColor = vec4(progress*rgbColor.r,progress* rgbColor.g,progress* rgbColor.b,  progress*rgbColor.a);\n" +
                ""+
                "\n" +
                "}"

    }

    /**
     * Applies the combined matrix to each vertex and passes the texture coordinate through
     * unchanged for interpolation.
     */
    private fun getVertexShader(): String {
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;"+
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }
}
