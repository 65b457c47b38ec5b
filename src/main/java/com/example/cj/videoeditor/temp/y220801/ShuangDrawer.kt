/*
 * Draws a bitmap on a quad seen through a perspective camera, with a fragment shader that cuts two
 * rectangles out of the texture, zooms them about the centre, and brightens them near the end of a
 * time window. setTextureID must come first, because draw does nothing while the id is -1.
 * setWorldSize fills the projection and view matrices used by every frame. Each draw builds the
 * program on first use, binds and re-uploads the bitmap, derives scale and brightness from the
 * time, then issues one triangle-strip draw.
 */
package com.example.cj.videoeditor.temp.y220801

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
 * mMatter supplies the time_start..time_end window in which the quad is visible, and mBitmap is
 * uploaded again on every draw.
 */
class ShuangDrawer(var mMatter: TempData.Matter,private var mBitmap: Bitmap) : IDrawer {


    /**
     * 顶点坐标
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * 纹理坐标
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,//0
        0f, 1f,//1
        1f, 0f,//2
        1f, 1f,//3
    )

    /**
     * OpenGL绘制顶点坐标数据的Buffer
     */
    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * OpenGL绘制纹理坐标数据的Buffer
     */
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * -1 means no texture was supplied yet; draw returns without rendering until setTextureID
     * replaces it.
     */
    private var mTextureId = -1                  // 纹理ID
    private var mProgram = -1                    // 程序
    private var mVertexPosHandler = -1           // 顶点坐标句柄
    private var mTexturePosHandler = -1          // 纹理坐标句柄
    private var mTextureHandler = -1             // 图片句柄

    var worldW: Int = 0
    var worldH: Int = 0

    private val projectionMatrix = FloatArray(16)//透视投影矩阵
    private val viewMatrix = FloatArray(16)//摄像机位置朝向9参数矩阵
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1 //透明度
    var mScaleHandle = -1 //缩放
    private val modelMatrix = FloatArray(16)//模型变化矩阵
    private val mMVPMatrix = FloatArray(16)//总变换矩阵
    private val mTempMatrix = FloatArray(16)

    var translateY : Float = 0.0f
    var v0 : Float  = 15.0f
    var a : Float  = 0f
    /**
     * Brightness multiplier sent to the shader's inAlpha, which scales RGB but leaves alpha
     * unchanged.
     */
    var angle = 1.0f
    var scale = 1.0f
    var jTime = 2000.0f
    var sTime = 400.0f
    /**
     * Breakpoints in milliseconds: scale falls from 1.0 to 0.80 by time1, then climbs back to 1.0
     * by time2.
     */
    var time1 = 1120
    var time2 = 1600


    init {
        initPos()
    }

    /**
     * 初始化顶点坐标
     */
    private fun initPos() {
        // Four bytes per float, in native byte order, because GL reads this direct buffer as raw
        // memory.
        val bb: ByteBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        // 转换为Float型缓冲
        mVertexBuffer = bb.asFloatBuffer()
        // 向缓冲区中放入顶点坐标数据
        mVertexBuffer.put(mVertexCoors)
        // 设置缓冲区起始位置
        mVertexBuffer.position(0)
        val cc: ByteBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        // 转换为Float型缓冲
        mTextureBuffer = cc.asFloatBuffer()
        // 向缓冲区中放入纹理坐标数据
        mTextureBuffer.put(mTextureCoors)
        // 设置缓冲区起始位置
        mTextureBuffer.position(0)
    }
    override fun setVideoSize(videoW: Int, videoH: Int){}
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // The frustum has near plane 5.65 and the eye sits at z=10, so the quad at z=0 shows a
        // half-height of about 0.55*10/5.65 ≈ 0.97, slightly less than the quad's ±1.
        var ratio = worldW.toFloat()/worldH
        Matrix.frustumM(projectionMatrix,0,-ratio,ratio,-0.55f,0.55f,5.65f,20f)
        Matrix.setLookAtM(viewMatrix,0,-0.0f,0.08f,10.0f,0.0f,0.0f,0.0f,0f,0.1f,0.0f)

        // Only a starting value, since doDraw rebuilds mMVPMatrix on every frame.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }
    override fun setTextureID(id: Int,index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap,index: Int) {
        mBitmap = bitmap
    }

    override fun setAlpha(alpha: Float) {

    }

    override fun draw(time : Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }
    /**
     * 创建OpenGL程序环境
     */
    private fun createGLPrg() {
        // Compiles and links only once; the attribute and uniform locations are cached with the
        // program for later frames.
        if (mProgram == -1) {
            // 加载着色器代码，获取顶点、片元着色器
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            // 创建一个OpenGL程序环境
            mProgram = GLES20.glCreateProgram()
            // 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            // 将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            // 连接着色器程序
            GLES20.glLinkProgram(mProgram)
            // Once the shaders are linked, deleting them only flags them, and the program keeps
            // working.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            // 获取顶点着色器的位置的句柄
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            // 获取纹理坐标的句柄
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")

            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
            mScaleHandle = GLES30.glGetUniformLocation(mProgram, "scale")

        }
        // 使用OpenGL程序环境
        GLES20.glUseProgram(mProgram)
    }

    /**
     * 激活纹理
     */
    private fun activateTexture() {
        // 激活纹理单元0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 绑定纹理到纹理单元0
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // 将此纹理单元和采样器在shader中统一变量相关联
        GLES20.glUniform1i(mTextureHandler, 0)

        // 开启混合模式
        GLES20.glEnable(GLES20.GL_BLEND)
        // Standard alpha blending, so the transparent vec4(0) that the shader returns outside its
        // two rectangles leaves the background visible.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // 设置图像拉伸后的滤波方式
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        // Remapped shader coordinates can fall slightly outside 0..1 (for example -0.05), and
        // clamping repeats edge texels instead of wrapping around.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }
    /**
     * 将Bitmap绑定到纹理单元
     */
    private fun bindBitmapToTexture() {
        // 加载图片到OpenGL的“内存”
        try {
            // A recycled bitmap cannot be uploaded, so the texture keeps whatever it last held.
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("ShuangDrawer", "texImage2D failed", e)
        }
    }
    /**
     * 真正进行onDraw，每次接收到请求之后，都会将数据输送到显卡，进行OpenGL的渲染
     */
    private fun doDraw(time: Long) {



        // Both ends are inclusive; outside the window scale and brightness reset and nothing
        // reaches the screen.
        if (time in mMatter.time_start..mMatter.time_end) {
            //1 增加缩放
            if (time < time1)
                // Example with time1=1120: at time 560, scale = 1 - 560*0.2/1120 = 0.9.
                scale = 1.0f - time*(0.20f/time1)
            else if (time < time2)
                // Example: at time 1360, scale = 0.8 + 240*0.2/480 = 0.9, rising back toward 1.0
                // at time2=1600.
                scale = 0.80f + (time - time1)*(0.20f/(time2-time1))
            else
                scale = 1.0f

            //2 结束前600毫秒内提亮
            angle = 1.0f
            if (time > mMatter.time_end - 600  && time < mMatter.time_end )
            {
                // Rises from 1 toward 15 over the last 600 ms; for example, 300 ms before time_end
                // gives 1 + 300*0.023333 ≈ 8, so colours quickly saturate toward white.
                angle = 1.0f + (time - mMatter.time_end + 600)*0.023333333f
            }
            GLES20.glViewport(0, 0, worldW, worldH) // 让OpenGL在指定区域内显示我们渲染的结果
        }
        else {
            angle = 1.0f
            scale = 1.0f
            // A zero-sized viewport lets the draw calls below run while producing no pixels.
            GLES20.glViewport(0, 0, 0, 0)
        }
        // 启用顶点的句柄
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)

        // 设置坐标数据
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        // 为片元着色器设置纹理顶点
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)


        // The model matrix stays identity, so the result is simply projection times view.
        Matrix.setIdentityM(modelMatrix, 0)

        // 计算总变换矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto returns mTempMatrix, so the source matrix is a copy and never the array
        // multiplyMM is writing into.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniform1f(mScaleHandle, scale)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // 开始绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)



    }


    /**
     * Deletes the texture id handed in through setTextureID, so this drawer owns that texture once
     * it is set.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        // 禁止混合
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * 加载着色器
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // 根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        // 将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        // Returns the shader handle for createGLPrg to attach.
        return shader
    }

    /**
     * 获取片元着色器
     */
    private fun getFragmentShader(): String {
        // Band one takes y in (0.122, 0.815) and maps it by y*1.4-0.15 to about (0.021, 0.991),
        // keeping x. Band two takes x in (0.033, 0.177) and y in (0.878, 0.97), mapping them by
        // x*7-0.28 and y*10-8.7 to about (-0.05, 0.96) and (0.078, 1.0). Both are then multiplied
        // by scale about (0.5, 0.5), so a scale below 1 zooms in, and everything else is
        // transparent.
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;"+
                "uniform float scale;"+
                "vec4 fromColor2 (vec2 p ){\n  \n" +
                "\n" +
                "    if ( p.y<(1.0-0.18465)&&p.y >(1.0-0.87784)) {\n" +
                "  p.x = p.x * 1.0-0.0;\n" +
                "         p.y = p.y * 1.4-0.15;\n" +
                "          p = p - vec2(0.5);\n" +
                "           p = p * scale;\n" +
                "            p = p + vec2(0.5);\n" +
                "         return texture2D(vTexture, p);\n" +
                "       \n" +
                "    } else if(p.y>(1.0-0.1222)&&p.y <(1.0-0.03) &&p.x<0.17674&&p.x>0.0328) {\n" +
                "       p.x = p.x * 7.0-0.28;\n" +
                "         p.y = p.y * 10.0-8.7;\n" +
                "          p = p - vec2(0.5);\n" +
                "           p = p * scale;\n" +
                "            p = p + vec2(0.5);\n" +
                "       return texture2D(vTexture, p);\n" +
                "    }else{\n" +
                "         return vec4(0);\n" +
                "    }\n" +
                "\n" +
                "}"+
                "void main(){ \n" +
                "   vec4 fromColor = fromColor2(vCoordinate);\n" +
                " gl_FragColor =  vec4(fromColor.r*inAlpha,fromColor.g*inAlpha,fromColor.b*inAlpha,fromColor.a);\n" +
                "}"
    }

    /**
     * 获取顶点着色器
     */
    private fun getVertexShader(): String {
        // Transforms each corner by the MVP matrix set in doDraw and passes its texture coordinate
        // through unchanged for interpolation.
        return "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position = vMatrix* aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }
}
