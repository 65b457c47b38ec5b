/*
 * Draws one bitmap as a 3x3 tiled, partly mirrored quad into a sub-rectangle of the canvas, but
 * only while the time lies in the window of a TempData.Matter, swaying it with a small shift and
 * rotation. setWorldSize builds the projection and view matrices, and setTextureID must give an id
 * before draw does anything. Each draw builds the GL program once, binds the texture and uploads
 * the current bitmap again. doDraw then picks the animation phase from the time, sets the viewport
 * and model matrix, and draws a four-vertex strip.
 */
package com.example.cj.videoeditor.temp.y220712

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class SuoFang5Drawer(var mMatter : TempData.Matter, private var mBitmap: Bitmap):IDrawer {
    var worldW =0
    var worldH = 0
    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    /**
     * The horizontal frustum follows the aspect ratio while the vertical stays at ±0.55; for
     * example 1080x1920 gives ratio 0.5625. The camera sits at z=12, looks at the origin and has
     * +y up. The matrix uploaded here is computed again and uploaded each frame in doDraw.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW= worldW
        this.worldH = worldH

        val ratio: Float =  worldW.toFloat() / worldH

        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 20f, 10f)
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 12f, 0f, 0f, 0f, 0f, 0.1f, 0f)
        Matrix.multiplyMM(
            mMVPMatrix,
            0,
            projectionMatrix,
            0,
            viewMatrix,
            0
        )
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * The vertex order is top-left, bottom-left, top-right, bottom-right, so a four-vertex
     * GL_TRIANGLE_STRIP covers the whole quad with two triangles.
     */
    private  var mVertexCoors =
            floatArrayOf(
                    -1f,1f,
                    -1f,-1f,
                    1f,1f,
                    1f,-1f
            )

    private  var mVertexBuffer: FloatBuffer? = null
    /**
     * The texture coordinates pair (0,0) with the top-left vertex, which matches
     * GLUtils.texImage2D putting bitmap row 0 at t=0, so the image is upright before the shader
     * tiles it.
     */
    private  var mTextureBuffer: FloatBuffer? = null

    /**
     * 纹理坐标
     */

    private val mTextureCoors = floatArrayOf(
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
        )

    /**
     * While this is -1, draw skips all GL work.
     */
    private var  mTextureId: Int = -1
    private var mProgram = -1 //程序句柄
    private var mVertexPosHandler = -1        //顶点句柄

    private var mTexturePosHandler = -1    //纹理句柄

    private var mTextureHandler = -1        //纹理采样器句柄

    var a = 80f

    init {

        L.e("图片旋转","a== "+a)
        initPos()
    }

        private fun initPos()
        {
            // Each float takes 4 bytes, and the direct native-order buffer lets GL read the data
            // straight from memory.
            val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4) //申请内存大小
            bb.order(ByteOrder.nativeOrder())//字节排序成本机字节顺序
            mVertexBuffer = bb.asFloatBuffer() //转换成浮点（float）缓冲区
            mVertexBuffer!!.put(mVertexCoors) //向其加入坐标数据
            // The position goes back to 0 so glVertexAttribPointer reads from the first
            // coordinate.
            mVertexBuffer!!.position(0) //重置位置


            val tb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
            tb.order(ByteOrder.nativeOrder())
            mTextureBuffer = tb.asFloatBuffer()
            mTextureBuffer!!.put(mTextureCoors)
            mTextureBuffer!!.position(0)
        }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long)
        {
            if (mTextureId != -1) {
                // The order matters: the program must be in use before activateTexture sets the
                // sampler uniform, and the texture must be bound before bindBitmapToTexture
                // uploads into it.
                createGLPrg() //创建程序
                activateTexture() //激活纹理
                bindBitmapToTexture()//绑定数据
                doDraw(time) //绘制

            }
        }


    //mvp矩阵
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    private  val modelMatrix = FloatArray(16)
    private   val mMVPMatrix = FloatArray(16)
    private   val mTempMatrix = FloatArray(16)

    var angle =60f
    var scale = 1f
    var sTime = 400f
    //创建GL程序
    private fun createGLPrg()
        {
            // Compiling and linking happen only on the first draw, and the looked-up handles are
            // cached for later frames.
            if (mProgram == -1) {
                //加载顶点着色器
                val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
                //加载片元着色器
                val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
                mProgram = GLES20.glCreateProgram() //创建OpenGL ES程序
                GLES20.glAttachShader(mProgram, vertexShader) //添加顶点着色器到程序中
                GLES20.glAttachShader(mProgram, fragmentShader) //添加片元着色器到程序中
                GLES20.glLinkProgram(mProgram) //创建OpenGL ES程序可执行文件
                // After linking, deletion only marks the shaders; GL frees them when release
                // deletes the program.
                GLES20.glDeleteShader(vertexShader)
                GLES20.glDeleteShader(fragmentShader)
                //获取顶点着色器的位置的句柄
                mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
                //获取纹理坐标的位置的句柄
                mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
                //获取纹理的位置的句柄
                mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")

                mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
                mInAlphaHandle= GLES30.glGetUniformLocation(mProgram, "inAlpha")
            }
            GLES20.glUseProgram(mProgram)
        }

    private fun activateTexture() {
        //激活指定纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        //绑定纹理ID到纹理单元
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        //将此纹理单元号传递片段着色器的u_TextureUnit
        GLES20.glUniform1i(mTextureHandler, 0)
        //设置混合、环绕和过滤
        GLES20.glEnable(GLES20.GL_BLEND);
        // This is standard alpha blending, so transparent bitmap pixels let earlier drawing show
        // through.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        ) //缩小
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        ) //放大
        // The edges are clamped, because the tiling comes from fract() in the fragment shader and
        // not from the wrap mode.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        ) //环绕（S方向）
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        ) //环绕（T方向）
    }

    private fun bindBitmapToTexture() {
        try { // 防止异常崩溃
            // A recycled bitmap is skipped, so the texture keeps the last contents it received.
            if (!mBitmap.isRecycled) { // 是否为已经回收状态
                //获取GPU取采样像素数据 并绑定到指定纹理单元
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }

    private fun   doDraw(time :Long) {
        // Outside [time_start, time_end) the animation values are reset and a zero-size viewport
        // is set, so the strip still drawn below produces no pixels.
        if (time <mMatter.time_start ||  time >= mMatter.time_end) {
            angle = 1f
            scale = 1f
            rotateM =-5f
            translateX = -0.1f
            GLES20.glViewport(0,0 ,0,0)

        }
        else {
            // 按 720x1280 的设计尺寸换算到当前画布
            val w = mMatter.w * worldW / 720
            // For example, with a 1080x1920 world and a Matter w of 360 and h of 640, the viewport
            // becomes 540x960.
            val h = mMatter.h * worldH / 1280
            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280
            // During the first 160 time units translateX moves from 0 to -0.2; for example
            // start+80 gives -0.1. At exactly start+160 this branch still runs.
            if (time <= mMatter.time_start+160)
            {
                translateX = (time - mMatter.time_start)/160f*-0.2f
                rotateM =-5f

                L.e("translateX", "translateX =="+translateX)
            }
            else if (time >= mMatter.time_start+160 && time <= mMatter.time_end-120)
            {
                // In the middle phase the rotation goes linearly from -5 to +5, while translateX
                // keeps its value from the first phase. For example, with start 0 and end 1280 the
                // span is 1000, and time 660 gives 500/1000*10-5 = 0.
                rotateM = (time - mMatter.time_start-160f)/(mMatter.time_end-120-160f-mMatter.time_start )*10f+-5f

            }
            else
            {
                // During the last 120 units translateX goes from 0 to 0.1; for example end-60
                // gives 60/120*0.1 = 0.05. The tie at end-120 goes to the middle branch.
                translateX = (time-mMatter.time_end+120)/120f*0.1f
                rotateM =5f

            }
            L.e("translateX","translateX2222 =="+translateX)


            // GL takes the viewport origin as the lower-left corner of the surface.
            GLES20.glViewport(x,y ,w,h)

        }


        //顶点操作
        //使能顶点属性
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
//顶点坐标赋值
        GLES20.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES20.GL_FLOAT,
            false, 0, mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2,
            GLES20.GL_FLOAT, false, 0, mTextureBuffer
        )
        //矩阵运算
        // 将矩阵重置为单位矩阵
        Matrix.setIdentityM(modelMatrix, 0)

        // Each call multiplies on the right, so vertices are rotated first, then scaled by 1.2 (a
        // z scale of 0 flattens them), then shifted up 0.8 and sideways by translateX.
        Matrix.translateM(modelMatrix, 0, translateX, 0.8f, 0f);
        Matrix.scaleM(modelMatrix, 0, 1.2f,1.2f, 0f)

       // The axis points along negative z.
       Matrix.rotateM(modelMatrix, 0, rotateM, 0f, 0f, -0.1f);


        // The result is MVP = projection x view x model.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)


    }
    var rotateM = 0f
    var translateX = 0f
    /**
     * This frees the texture id given to setTextureID and the program, so the same GL context must
     * be current.
     */
    override fun release() {
        //释放
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND);
    }



    //加载制定shader
    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader: Int = GLES20.glCreateShader(type)

        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * The quad's coordinates are split into thirds (PI holds one third and PI2 two thirds) and
     * scaled by 3, so fract tiles the bitmap 3x3. In rows where uv.y is at least one third, the
     * left and right columns are mirrored horizontally. For example, x=0.7 gives 1-(0.7-1/3)*3 ≈
     * -0.1, which fract turns into 0.9.
     */
    private fun getFragmentShader(): String {
        return ("precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "const float PI = 0.33333333333;\n" +
                "const float PI2 = 0.6666666666;\n"+
                "void main(){\n"+
                "    vec2 uv = vCoordinate.xy;\n"+
                "    if(uv.y >= PI){ // 上\n"+
                "          if(uv.x<=PI ){\n"+
                "              uv.x = 1.0 -(uv.x - PI) * 3.0;\n"+
                "              uv.y = uv.y * 3.0;\n"+
                "          }else if(uv.x>=PI2){\n"+
                "              uv.x =  1.0 -(uv.x - PI) * 3.0;\n"+
                "             uv.y = uv.y * 3.0;\n"+
                "          }else{\n"+
                "              uv.x = uv.x * 3.0;\n"+
                "              uv.y = uv.y * 3.0;\n"+
                "          }\n"+
                "    }else{\n"+
                "          uv.x = uv.x * 3.0;\n"+
                "          uv.y = uv.y * 3.0;\n"+
                "      }\n"+
                "\n"+

                "    gl_FragColor = texture2D(vTexture, fract(uv));\n"+


                "\n"+
                "\n"+
                "\n"+
                "}\n"+
                "\n"+
                "\n")
    }

    /**
     * aPosition is declared vec3 but is fed two components, so GL fills z with 0.
     */
    private fun getVertexShader(): String {
        return ("attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;"+
                "uniform mat4 vMatrix;"+
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}")
    }

}
