/*
 * Renders one bitmap as a textured rectangle with GLES20. Each draw uploads the current bitmap
 * into a texture id handed in through setTextureID, then draws a four-vertex triangle strip
 * through a viewport sized from the world width and the matter's aspect ratio. Nothing is drawn
 * until setTextureID supplies an id other than -1, and setWorldSize must have run for the viewport
 * to have any size. The shader program is built lazily on the first such draw, so draw must run on
 * the GL thread, and release deletes both the program and the supplied texture.
 */
package com.example.cj.videoeditor.drawer

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class BitmapWDrawer(var mMatter: TempData.Matter,
                    private var mBitmap: Bitmap): IDrawer {

    /**
     * Corners are in strip order (bottom left, bottom right, top left, top right), so
     * GL_TRIANGLE_STRIP over 4 vertices fills the whole clip-space square.
     */
    private var mVertexCoors = floatArrayOf(
            -1f, -1f,//左下角
            1f, -1f,//右下角
            -1f, 1f,//左上角
            1f, 1f//右上角
    )

    /**
     * The t axis is flipped against the vertex corners because GLUtils.texImage2D stores the
     * bitmap's top row at t = 0, which keeps the image upright.
     */
    private val mTextureCoors = floatArrayOf(
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f)
    /**
     * -1 means no texture yet, and draw skips all work until setTextureID replaces it.
     */
    private var mTextureId = -1
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    private var mProgram = -1                //gl程序
    private var mVertexPosHandler = -1   //顶点坐标
    private var mTexturePosHandler = -1  //纹理坐标
    private var mTextureHandler = -1     //纹理

    /**
     * These are set by setWorldSize; while they stay 0 the viewport computed in doDraw has no
     * width or height.
     */
    var worldW = 0
    var worldH = 0

    // 1. 顶点着色器代码
    private fun getVertexShader() =
            "attribute vec4 aPosition;" +     // 传入的顶点坐标
            "attribute vec2 aCoordinate;" +   // 传入的纹理坐标
                    "varying vec2 vCoordinate;" +       // 传出的纹理坐标
                    "uniform mat4 vMatrix;" +
                    "void main() {"+
                    "  gl_Position =  aPosition;"+                    // 顶点坐标最终值
                    "  vCoordinate = aCoordinate;"+                 // 纹理坐标最终值
                    "}"

    // 2. 片元着色器代码
    private fun getFragmentShader() =
            "precision mediump float;" +// 声明精度
                    "uniform sampler2D uTexture;" + // 2D 纹理采样器
                    "varying vec2 vCoordinate;" +   // 传入的纹理坐标
                    "void main() {"+
                    "  vec4 color = texture2D(uTexture, vCoordinate);"+     // 根据纹理坐标拾取并赋值
                    "  gl_FragColor = color;"+
                    "}"

    /**
     * The buffers are filled once, since the coordinates never change, and building them needs no
     * GL context.
     */
    init {
        initPos()
    }

    // 3. 初始化位置坐标
    private fun initPos() {
        // 3.1 将顶点坐标传递给缓存中
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4) // 一个 4 字节
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(mVertexCoors)
        // put leaves the position at the end, and glVertexAttribPointer reads from the current
        // position, so it is rewound to 0.
        mVertexBuffer.position(0)
        // 3.2 将纹理坐标传递给缓存中
        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4) // 一个 4 字节
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    /**
     * 更新Bitmap纹理
     * @param bitmap
     */
    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {
        // Only the reference changes; the new bitmap reaches the GPU on the next draw, when
        // bindBitmapToTexture uploads it.
        mBitmap = bitmap
    }

    /**
     * Left empty, so bitmap updates made through IDrawer do not change what this drawer shows.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        L.e("onSurfaceChanged", "img worldW== $worldW")
        L.e("onSurfaceChanged", "img worldH== $worldH")
    }


    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    /**
     * 开始绘制纹理和创建纹理
     */
    override fun draw(time: Long) {
        // The order matters: the program must be in use before its sampler uniform is set, and the
        // texture must be bound before texImage2D uploads into it.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())         // 顶点着色器
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader()) // 片段着色器
            mProgram = GLES20.glCreateProgram() // 创建 OpenGL ES 程序，注意：需要在 OpenGL 渲染管道线程中执行
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")       // 获取纹理坐标索引
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")            // 获取纹理索引
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
        }
        GLES20.glUseProgram(mProgram)
    }

    // 4. 激活相关纹理
    private fun activateTexture() {
        // 4.1 激活纹理0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 4.2 绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId) // 其内部和使用纹理函数将纹理对象绑定OpenGL ES环境
        // 4.3 采样器使用纹理单元0
        GLES20.glUniform1i(mTextureHandler, 0)                 // 将此处编号赋值给片段着色器

        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA suits colors already multiplied by alpha, which is
        // how bitmap pixels are uploaded by GLUtils.
        GLES20.glEnable(GLES20.GL_BLEND)
        //配置混合
        //这种混合算法内部算法是：(source)*(glBlendFuncsrcFactor)+(Destination)*(glBlendFunc的第二个参数)
        GLES20.glBlendFunc(
                GLES20.GL_ONE,
                GLES20.GL_ONE_MINUS_SRC_ALPHA
        )

        // 设置纹理过滤参数
        //缩小过滤，线性插值，使用距离当前渲染像素中心最近的4个纹理像素加权平均值
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        //放大过滤，线性插值
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        //指定x轴环绕 超过首尾时 不重复纹理像素
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat().toInt())
        //指定y轴环绕 超过首尾时 不重复纹理像素
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat().toInt())
    }

    private fun bindBitmapToTexture() {
        // A recycled bitmap is skipped, and the texture keeps whatever it last held; otherwise the
        // bitmap is uploaded again every frame, whether or not it changed.
        if (!mBitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    // 6. 正式绘制纹理
    private fun doDraw(time: Long) {

        //按素材宽高比计算视口高度
        val h = mMatter.h * worldW / mMatter.w

        //如果在闪屏时间内
        if (time < 1000){
            // At 0 ms the viewport starts at (-250, -250) and is 500 pixels larger than worldW by
            // h. At 500 ms, (500/2)/2 = 125 gives an offset of -125 and 250 extra. At 999 ms the
            // offset is -1 and 1 extra, from the integer halving of 499. The image shrinks toward
            // its final size during the first second.
            val offX = -250 + (time/2).toInt()/2
            GLES20.glViewport(offX,offX,worldW + 500 - (time/2).toInt(), h + 500 - (time/2).toInt())
        }else{
            // From 1000 ms on, h keeps the matter's aspect ratio in integer arithmetic: a 1080 by
            // 1920 matter in a 720-wide world gives 1920*720/1080 = 1280.
            GLES20.glViewport(0,0,worldW,h)
        }

        // 设置顶点坐标和纹理坐标
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // Stride 0 means tightly packed pairs, matching the two floats per corner in both arrays.
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        // 执行绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    // 7. 释放资源
    override fun release() {
        // The texture id deleted here is the one passed in through setTextureID, so that id is
        // gone for every holder after this call.
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Compiles one shader stage from source and returns the handle that createGLPrg attaches to
     * the program.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    //透视投影参数矩阵
    private val projectionMatrix = FloatArray(16)

    //摄像机位置6参数矩阵
    private val viewMatrix = FloatArray(16)

    //总变换矩阵句柄
    var mMVPMatrixHandle = -1

    //模型变换矩阵
    private val modelMatrix = FloatArray(16)

    //总变换矩阵
    private val mMVPMatrix = FloatArray(16)

}
