/*
 * Draws a full-screen white flash over the frame already in the framebuffer, centred on endTime.
 * Each draw builds the shader program once, binds the texture id supplied by setTextureID and
 * uploads a transparent 720x1280 bitmap into it. doDraw then turns the frame time into a progress
 * value, and the fragment shader maps that value to an amount of white along a half sine.
 * setWorldSize gives the viewport its size; without a texture id, draw does nothing.
 */
package com.example.cj.videoeditor.temp.y220801

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLUtils
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * mMatter's time_start/time_end decide whether the quad is drawn at all; endTime is the flash
 * centre, in the same units as the time passed to draw.
 */
class ShanBai2Drawer(var mMatter: TempData.Matter, var endTime: Int) : IDrawer {

    /**
     * Value sent to the Time uniform: in [0,1] inside the flash window, otherwise 0.
     */
    var progress = 0f

    private var mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )
    private lateinit var mTextureBuffer: FloatBuffer
    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * V is flipped against the vertex order (bottom-left vertex gets v=1) because bitmap rows
     * start at the top.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )
    /**
     * -1 means no texture yet; draw skips all work until setTextureID changes it.
     */
    private var mTextureId = -1
    /**
     * Stays -1 until the first draw links the program; createGLPrg uses it as its build-once flag.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private lateinit var mBitmap: Bitmap

    var worldH: Int = 0
    var worldW: Int = 0
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle: Int = -1
    var mTimeHandle: Int = -1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    /**
     * Flash length: the flash runs from endTime - chixun/2 to endTime + chixun/2.
     */
    var chixun=1000f

    init {
        mBitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        // Alpha is zero, so the white mask drives the shader output and the blend leaves the
        // underlying frame visible where amplitude is low.
        mBitmap.eraseColor(Color.parseColor("#00FF0000"))
        initPos()
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {}
    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {
    }

    override fun setAlpha(alpha: Float) {
        /* 无需实现 */
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
        /* 无需实现 */
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldH = worldH
        this.worldW = worldW

        L.e("onSurfaceChanged", "img worldW== ${worldW}")
        L.e("onSurfaceChanged", "img worldH== ${worldH}")
    }

    private fun initPos() {
        // Direct buffers in native byte order, 4 bytes per float, because glVertexAttribPointer
        // reads them outside the Java heap.
        mVertexBuffer =
            ByteBuffer.allocateDirect(mVertexCoors.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // Rewind so GL reads from the first coordinate rather than the end left by put.
        mVertexBuffer.position(0)
        mTextureBuffer =
            ByteBuffer.allocateDirect(mTextureCoors.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun draw(time: Long) {
        if (mTextureId != -1) {
            // Must run first: activateTexture sets a uniform, which needs this program in use.
            createGLPrg()
            activateTexture()
            // Re-uploads the bitmap on every frame, replacing whatever the supplied texture held.
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(
                GL_VERTEX_SHADER,
                vertexShader
            )
            val fragmentShader = loadShader(
                GL_FRAGMENT_SHADER,
                fragmentShader
            )
            // 创建渲染程序 并且获取 program ID
            mProgram = glCreateProgram()
            //将顶点着色器加入到程序
            glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            glAttachShader(mProgram, fragmentShader)
            //连接到着色器程序
            glLinkProgram(mProgram)
            // Shaders attached to a linked program may be flagged for deletion here; GL frees them
            // with the program.
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)

            // 处理顶点的位置数据
            mVertexPosHandler = glGetAttribLocation(mProgram, "aPosition")
            // 纹理位置
            mTexturePosHandler = glGetAttribLocation(mProgram, "aCoordinate")
            // 纹理
            mTextureHandler = glGetUniformLocation(mProgram, "uTexture")
            // 最终变换矩阵
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            // 闪白进度
            mTimeHandle = GLES20.glGetUniformLocation(mProgram, "Time")

        }
        //使用GLSL程序
        glUseProgram(mProgram)
    }

    /**
     * Blending is GL_ONE / GL_ONE_MINUS_SRC_ALPHA, so result = src + dst*(1 - src alpha): at
     * amplitude 1 the opaque white covers the frame, and at amplitude 0 the transparent texel
     * leaves it unchanged.
     */
    private fun activateTexture() {
        // 激活指定纹理单元;  对那一片图层进行操作
        glActiveTexture(GLES20.GL_TEXTURE0)
        // 绑定纹理ID到纹理单元 绑定 2D 纹理
        glBindTexture(GL_TEXTURE_2D, mTextureId)
        // 将此纹理单元与着色器中的采样器关联起来。
        GLES20.glUniform1i(mTextureHandler, 0)
        //允许混合 处理重合图层
        glEnable(GLES20.GL_BLEND)
        // 配置混合因子
        glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // 设置纹理过滤参数 当纹理放大（GL_TEXTURE_MAG_FILTER） 、缩小（GL_TEXTURE_MIN_FILTER） 的时候用的什么过滤策略
        //放大过滤GL_TEXTURE_MAG_FILTER，缩小过滤GL_TEXTURE_MIN_FILTER
        //GL_LINEAR:采用纹理周围4个像素的加权平均值
        glTexParameterf(
            GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        glTexParameterf(
            GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )

        // 设置纹理环绕参数 s,t 对应于x,y 坐标轴
        //S,T轴的拉伸方式为绘制边框处的像素
        glTexParameteri(
            GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 设置纹理环绕参数  t轴
        glTexParameteri(
            GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    private fun bindBitmapToTexture() {
        // A recycled bitmap is skipped, and the texture keeps its previous contents.
        if (!mBitmap.isRecycled) {
            //上传图片到像素缓冲区
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    private fun loadShader(type: Int, shaderCode: String?): Int {
        // 根据着色器类型 创建着色器 并返回着色器ID
        val shader = glCreateShader(type)
        // 读取源码并编译
        glShaderSource(shader, shaderCode)
        glCompileShader(shader)
        return shader
    }

    /**
     * 顶点着色器
     */
    private val vertexShader: String
        get() = "attribute vec4 aPosition;" + //顶点坐标
                "attribute vec2 aCoordinate;" + //纹理顶点坐标
                "varying vec2 vCoordinate;" + //输出的纹理坐标

                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"

    /**
     * 片元着色器
     */
    private val fragmentShader: String
        get() = "precision highp float;\n" +
                "// 纹理采样器\n" +
                "uniform sampler2D uTexture;\n" +
                "// 纹理坐标\n" +
                "varying vec2 vCoordinate;\n" +
                "// 时间(通过uniform传入一个时间Time)\n" +
                "uniform float Time;\n" +
                "\n" +
                "const float PI = 3.1415926;\n" +
                "\n" +
                "void main (void) {\n" +
                "    // 一次闪白滤镜的时长\n" +
                "    float duration = 1.0;\n" +
                "    // 表示时间周期[0.0,0.5]\n" +
                "    float time = mod(Time, duration);\n" +
                "    // 白色颜色遮罩层\n" +
                "    vec4 whiteMask = vec4(1.0, 1.0, 1.0, 1.0);\n" +
                "    // 振幅: (0.0,1.0)\n" +
                "    float amplitude = abs(sin(time * (PI / duration)));\n" +
                "    // 纹理坐标对应的纹素(RGBA)\n" +
                "    vec4 mask = texture2D(uTexture, vCoordinate);\n" +
                "\n" +
                "    // 利用混合方程式; 白色图层 + 原始纹理图片颜色 来进行混合\n" +
                "    gl_FragColor = mask * (1.0 - amplitude) + whiteMask * amplitude;\n" +
                "}\n"

    private fun doDraw(time: Long) {
        // Bounds are strict, so at exactly time_start or time_end the quad is hidden.
        if (mMatter.time_start < time&&mMatter.time_end > time) {
            // Example with chixun=1000 and endTime=5000: the window is [4500,5500]. At time 5000
            // progress=(5000-5000+500)/1000=0.5, and the shader gives abs(sin(0.5*PI))=1, fully
            // white. At 4500 progress is 0, and at 5500 it is 1, which mod(1.0,1.0) turns back to
            // 0. Both ends therefore show no flash.
            if (time.toFloat()>=(endTime-chixun/2)&&time.toFloat()<=(endTime+chixun/2)){
                //进度
                progress=1f*(time-endTime+chixun/2)/chixun
            }else {
                progress=0f
            }
            // Uses the sizes from setWorldSize; both stay 0 until it is called.
            GLES20.glViewport(0, 0, worldW, worldH)
        } else {
            progress=0f
            // A zero-size viewport hides the quad while the matter is inactive; the draw calls
            // below still run.
            GLES20.glViewport(0, 0, 0, 0)
        }

        // 允许操作顶点属性数组
        glEnableVertexAttribArray(mVertexPosHandler)
        // Both attributes read tightly packed 2-float vertices, 4 of them drawn as a two-triangle
        // strip.
        glEnableVertexAttribArray(mTexturePosHandler)
        // 为顶点位置属性赋值
        glVertexAttribPointer(
            mVertexPosHandler, 2,
            GLES20.GL_FLOAT, false, 0, mVertexBuffer
        )
        // 为纹理坐标属性赋值
        glVertexAttribPointer(
            mTexturePosHandler, 2,
            GLES20.GL_FLOAT, false, 0,
            mTextureBuffer
        )
        //开始绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        //闪白进度
        GLES20.glUniform1f(mTimeHandle, progress)

    }

    /**
     * Frees the texture id given by setTextureID and the linked program; mProgram and mTextureId
     * keep their old values afterwards.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

}
