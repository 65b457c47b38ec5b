/*
 * Draws one textured full-screen quad through a perspective camera and flashes it towards white
 * around the end time of each matter. For every frame, draw() builds the GL program once, binds
 * the texture and calls doDraw(). doDraw() turns the current time into progress, in the range 0 to
 * 1. The fragment shader then uses progress as Time to mix the texel with white. setWorldSize()
 * must run before draw(), because it fills worldW, worldH and the projection and view matrices
 * that doDraw() reads.
 */
package com.example.cj.videoeditor.temp.bufushig

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Only time_end is read from each matter. The texture id passed in is the one drawn and the one
 * deleted by release(); setTextureID() leaves it unchanged, and an id of -1 makes draw() do
 * nothing.
 */
public class ShanBai2Drawer(var mMatters: List<TempData.Matter>, mTextureId: Int) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * Pairs with mVertexCoors vertex by vertex: the bottom vertices get v = 1 and the top vertices
     * get v = 0, so texture row 0 appears at the top of the quad.
     */
    private val mTextureCoors = floatArrayOf(
        0.0f, 1.0f,  1.0f, 1.0f,  0.0f, 0.0f,  1.0f, 0.0f //纹理坐标
    )
    private lateinit var mTextureBuffer: FloatBuffer
    private var mProgram: Int = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private var mTextureId: Int = mTextureId

    /**
     * These hold 0 until setWorldSize() runs, and doDraw() passes them straight to glViewport.
     */
    var worldW = 0
    var worldH = 0
    private var Time: Int = 0

    /**
     * Sent to the fragment shader as Time: 0 shows the plain texture, 0.5 gives full white, and
     * 1.0 wraps back to the plain texture.
     */
    var progress = 0f

    /**
     * Set only inside doDraw(): it records whether any matter's window contained the current time
     * in this frame.
     */
    var you = false

    /**
     * Shifts the quad along x in model space before the view and projection matrices are applied.
     */
    var translateX: Float = 0f

    /**
     * Ordered bottom-left, bottom-right, top-left, top-right, so GL_TRIANGLE_STRIP builds two
     * triangles that cover the square from -1 to 1.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, -1f,  //左下角
        1f, -1f,  //右下角
        -1f, 1f,  //左上角
        1f, 1f //右上角
    )

    //矩阵部分
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1

    var mTimeHandle = -1
    /**
     * Half-width of the flash window, in the same units as the draw time and time_end.
     */
    var chixun = 400f

    init {
        initPos()
    }

    private fun initPos() {
        // GL reads vertex data from native memory, so the buffer is direct, sized at 4 bytes per
        // float and set to native byte order.
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // Rewinds to the start, because put() left the position at the end and
        // glVertexAttribPointer reads from the current position.
        mVertexBuffer.position(0)
        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(cb)

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        //相机的视图矩阵 近裁剪面 远裁剪面 近裁剪面要能观察到整个宽度
        val ratio = worldW.toFloat() / worldH
        // The bottom and top planes are asymmetric (-1.5 to 0.65), and the width scales with the
        // aspect ratio. A 1080x1920 world gives ratio 0.5625, so x runs from -0.5625 to 0.5625 at
        // the near plane, at distance 6.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1.5f, 0.65f, 6f, 14f)
        // The eye sits at (0.2, 0, 12) and looks towards (0, 0, -1), so the quad at z = 0 lies
        // about 12 units away, inside the clip range of 6 to 14.
        Matrix.setLookAtM(
            viewMatrix,
            0,
            0.2f,
            0.0f,
            12.0f,
            0.0f,
            0.0f,
            -1.0f,
            0.0f,
            1.5f,
            -1.0f
        )    //相机的位置、观察点、上方向

    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int) {
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    /**
     * The order matters: the program must be in use before the uniforms are set in
     * activateTexture() and doDraw().
     */
    override fun draw(time: Long) {
        L.e("闪白", "img mTextureId== " + mTextureId)
        //创建gl程序
        if (mTextureId != -1) {
            createGLPrg()
            //激活并绑定纹理单元
            activateTexture()
            //绑定图片到纹理单元
            bindBitmapToTexture()
            //开始绘制
            doDraw(time)
        }

    }

    private fun bindBitmapToTexture() {

    }


    private fun createGLPrg() {

        // Compiles, links and looks up the handles only on the first call; later frames just call
        // glUseProgram.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            //创建gl程序
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)

            //连接着色器程序
            GLES20.glLinkProgram(mProgram)
            // The shaders stay attached to the linked program, so deleting them here only frees
            // them once the program itself is deleted in release().
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            // These names must match the shader strings below exactly; a name that is not found
            // returns -1.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mTimeHandle = GLES20.glGetUniformLocation(mProgram, "Time")
        }
        //使用OpenGL程序
        GLES20.glUseProgram(mProgram)

    }


    private fun activateTexture() {
        //激活纹理0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(
            GLES20.GL_TEXTURE_2D,  //绑定0号纹理到2D纹理上
            mTextureId
        )
        //给变量传值
        GLES20.glUniform1i(mTextureHandler, 0)


        //这里开启透明图层
        GLES20.glEnable(GLES20.GL_BLEND)
        // Adds the source colour in full and scales what is already in the framebuffer by one
        // minus the source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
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
        // Clamping keeps edge texels from wrapping around to the opposite side when linear
        // filtering samples near a border.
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


    override fun setAlpha(alpha: Float) {


    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {

    }



    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {

    }

    /**
     * Works out progress from the time, then uploads the vertex data, the MVP matrix and progress,
     * and draws four vertices as a triangle strip.
     */
    private fun doDraw(time: Long) {

        you = false
        // 遍历除下标 1 以外的所有素材
        for (i in mMatters.indices - 1) {
            val endTime = mMatters.get(i).time_end
            // The window opens chixun before time_end and closes chixun after it. With chixun 400 and
            // time_end 5000, time 4800 gives progress 0.5, time 5000 gives 0, and time 5400 gives
            // 1.0.
            if (time >= endTime - chixun && time <= endTime + chixun) {
                L.e("闪白", "img chixun== " + chixun)

                var ZhuanTime = endTime - time   // 距离结束的时间
                L.e("闪白", "img endTime-time== " + ZhuanTime)

                progress = Math.abs(ZhuanTime) / chixun
                you = true
            }
            if (time > endTime) {
                var xianshi = chixun
            }
        }

        // With no window active, progress 0 gives an amplitude of 0, so the texture is drawn
        // unchanged.
        if (!you) {
            progress = 0.00000000f
        }

        //创建OpenGL视口，确定渲染区域
        GLES20.glViewport(0, 0, worldW, worldH)


        L.e("闪白", "img progress== " + progress)
        L.e("闪白", "img worldW== " + worldW)
        L.e("闪白", "img worldH== " + worldH)

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,   //属性句柄
            2,        //一个顶点的数据个数  因为是二维的  所以是2
            GLES20.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,            //一个顶点的数据个数  因为是二维的  所以是2
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )


        // The model matrix is rebuilt from the identity every frame, so translateX sets the
        // position; it does not add to the previous frame's position.
        Matrix.setIdentityM(modelMatrix, 0)//初始化 modelMatrix

        // 这里变换的时会需要 先把本身的中心点移动到原点再进行操作 否则 他会根据 原点来执行
        Matrix.translateM(modelMatrix, 0, translateX, 0.00f, 0.00f)
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)//这里是提前计算 不然gpu 每次要去变视图也太耗资源了
        // The result is projection x view x model, matching vMatrix*aPosition in the vertex
        // shader.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)

        //给 uniform 型 的数据 赋值
        GLES20.glUniform1f(mTimeHandle, progress)

        //给 uniform 型 变量传值
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)


        //开始绘制
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_STRIP, //以三角形带的方式填充
            0,  //从第几个顶点开始  0
            4   //一共4个顶点
        )
    }



    override fun release() {
        //禁止顶点数组的句柄
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Deletes the texture given to the constructor, so a caller must not use that id after
        // release().
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader handle directly, without reading the compile status.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // 根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        // 将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun getVertexShader() = "attribute vec4 aPosition;" +
            "attribute vec2 aCoordinate;" +
            "varying vec2 vCoordinate;" +
            "uniform mat4 vMatrix;" +
            "void main() {" +
            "  gl_Position =  vMatrix*aPosition;" +
            "  vCoordinate = aCoordinate;" +
            "}"

    /**
     * Time is the progress value. Traced through: progress 0.25 gives amplitude sin(0.25*PI) ≈
     * 0.707, so the colour is about 29% texture and 71% white; progress 0.5 gives amplitude 1,
     * pure white.
     */
    private fun getFragmentShader() =
        "precision highp float;\n" +
                "// 纹理采样器\n" +
                "uniform sampler2D vTexture;\n" +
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
                "    vec4 mask = texture2D(vTexture, vCoordinate);\n" +
                "\n" +
                "    // 利用混合方程式; 白色图层 + 原始纹理图片颜色 来进行混合\n" +
                "    gl_FragColor = mask * (1.0 - amplitude) + whiteMask * amplitude;\n" +
                "}\n"


}
