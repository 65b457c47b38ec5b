/*
 * Draws one bitmap as a textured quad inside a viewport rectangle, and animates its scale,
 * rotation and alpha over the matter's time window. draw() builds the shader program on first use
 * and caches its handles, binds the texture, uploads mBitmap again and then calls doDraw. doDraw
 * works out the animation phase from the frame time and builds the model matrix. That matrix is
 * multiplied with the view and projection matrices, which setWorldSize fills, so setWorldSize must
 * run before frames are drawn. Nothing is drawn until setTextureID supplies an id other than -1.
 */
package com.example.cj.videoeditor.temp.qipaosanjiao

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * mMatter gives the start and end times and a rectangle in a 720x1280 layout space; doDraw scales
 * that rectangle to the current world size.
 */
class Angle2Drawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {
    var worldW: Int = 0
    var worldH: Int = 0
    override fun setAlpha(alpha: Float) {

    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    //顶点坐标
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * Holds the four corners of a full quad in triangle-strip order: top-left, bottom-left,
     * top-right, bottom-right.
     */
    private lateinit var mVertexBuffer: FloatBuffer
    //纹理坐标
    private val mTextureCoors =
        floatArrayOf(
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
        )
    /**
     * Texture v runs from 0 at the top to 1 at the bottom, so corner (-1,1) samples texel (0,0)
     * and the bitmap shows upright.
     */
    private lateinit var mTextureBuffer: FloatBuffer
    //矩阵
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    /**
     * setWorldSize writes this matrix, and doDraw overwrites it every frame with projection times
     * view times model.
     */
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)



    //纹理ID


    private var mTextureId = -1
    //着色器程序
    private var mProgram = -1
    //顶点坐标句柄

    private var mVertexPosHandler = -1

    // 纹理坐标句柄
    private var mTexturePosHandler = -1
    // 纹理句柄
    private var mTextureHandler = -1

    init {
        // 初始化顶点坐标
        initPos()
    }

    /**
     * GL reads vertex data from native memory, so the buffers are direct, use 4 bytes per float
     * and are in native byte order; position(0) rewinds them so GL reads from the first float.
     */
    private fun initPos() {
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        val bb1 = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        bb1.order(ByteOrder.nativeOrder())
        mTextureBuffer = bb1.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }


    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        this.mBitmap = bitmap
    }


    override fun draw(time: Long) {
        //必须要有纹理ID
        if (mTextureId != -1) {
            createGLPrg() //创建OpenGL程序
            activateTexture() //激活纹理
            bindBitmapToTexture() //绑定Bitmap到纹理
            doDraw(time) //开始绘制
        }
    }

    private fun createGLPrg() {
        // The program is compiled and linked only once; later frames reuse the cached attribute
        // and uniform locations.
        if (mProgram == -1) {
            //1.创建OpenGL程序并链接
            val vertexShader = loadShader(
                GL_VERTEX_SHADER, getVertexShader()
            )
            val fragmentShader = loadShader(
                GL_FRAGMENT_SHADER, getFragmentShader()
            )
            //创建一个OpenGL程序
            mProgram = glCreateProgram()
            //将顶点着色器加入到程序
            glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            glAttachShader(mProgram, fragmentShader)
            //连接到着色器程序
            glLinkProgram(mProgram)
            // The shaders are only flagged for deletion here; the linked program keeps them until
            // the program itself is deleted.
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)

            // 拿到顶点着色器中的position
            mVertexPosHandler = glGetAttribLocation(mProgram, "aPosition")
            // 拿到顶点着色器中的纹理坐标
            mTexturePosHandler = glGetAttribLocation(mProgram, "aCoordinate")
            // 拿到片元着色器中的纹理
            mTextureHandler = glGetUniformLocation(mProgram, "vTexture")
            //着色器程序内的id
            mMVPMatrixHandle = glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = glGetUniformLocation(mProgram, "inAlpha")
        }
        glUseProgram(mProgram)
    }

    private fun activateTexture() {
        //激活纹理
        glActiveTexture(GL_TEXTURE0)
        //绑定纹理
        glBindTexture(GL_TEXTURE_2D, mTextureId)
        //设置默认生成的纹理
        glUniform1i(mTextureHandler, 0)

        glEnable(GL_BLEND) // 使能混色

        // doDraw sets its own blend function before drawing, so GL_SRC_ALPHA /
        // GL_ONE_MINUS_SRC_ALPHA is the one in effect for the quad.
        glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA) //设置混色方式

        //设置纹理过滤参数
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR.toFloat())
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())

        // Clamping stops edge texels from wrapping to the opposite side under linear filtering.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // For a 720x1280 world the ratio is 0.5625, so the frustum is narrow horizontally; the eye
        // sits at z=10, between the near plane at 5.1 and the far plane at 20.
        val ratio = worldW.toFloat() / worldH.toFloat()
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1f, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // doDraw computes this matrix again with the model transform and uploads it every frame.
        glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    //获取图形的顶点着色器
    private fun getVertexShader(): String {
        // aPosition is declared vec3 but gets two floats per vertex, so GL fills z with 0.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    //获取图形的片元着色器
    private fun getFragmentShader(): String {
        // The alpha from the texture is replaced by the inAlpha uniform, so the whole quad fades
        // evenly.
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;" +
                "void main(){ \n" +
                "    vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                "gl_FragColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);" +
                "}"
    }

    //创建并加载shader
    private fun loadShader(type: Int, shaderCode: String): Int {
        // Returns the handle of the shader it just compiled.
        val shader = glCreateShader(type)
        //将资源加入到着色器中，并编译
        glShaderSource(shader, shaderCode)
        glCompileShader(shader)
        return shader
    }

    /**
     * 绑定Bitmap到OpenGL纹理中
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                // The bitmap is uploaded on every frame, so a bitmap swapped in through
                // upDataTextures shows on the next draw; a recycled bitmap is skipped.
                GLUtils.texImage2D(
                    GL_TEXTURE_2D,
                    0,
                    mBitmap,
                    0
                )
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Used as an alpha from 0 to 1, even though its first value is 60.
     */
    var angle = 60f//作为inAlpha传入的透明度
    var scale = 1f//当前缩放比例
    var translateY = 0f
    var jTime = 2000f
    var sTime = 400f//显示和消失时的动画时长
    var rotateM = 0f
    var a = 0f
    var v0 = 15f
    private val modelMatrix = FloatArray(16)
    private fun doDraw(time: Long) {
        glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA) // 设置混合方式
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // Converts the 720x1280 layout rectangle to pixels with integer division; for worldW
            // 1080 and w 361 this gives 1080*361/720 = 541.
            val w =worldW*mMatter.w/720
            val h =worldH*mMatter.h/1280
            val x =worldW*mMatter.x/720
            val y =worldH*mMatter.y/1280
            // Entry phase over sTime ms. At t=200 with sTime 400: scale 0.75, rotation 90 and
            // alpha 0.5, reaching 1, 0 and 1 at t=400.
            if(time.toFloat() <= mMatter.time_start + sTime) { //显示时
                val t = time - mMatter.time_start
                scale =   0.5f+ (0.5f/ sTime) * t
                rotateM =  180f-(180f/ sTime) * t
                angle = (1f / sTime) * t
            }else if(time.toFloat() >= mMatter.time_end - sTime&&time <= mMatter.time_end) {
                //消失时
                val t = sTime-mMatter.time_end + time
                angle = 1f - (1f / sTime) * t
                scale =  1f + (0.5f + (0.5f / sTime) * t) * worldH.toFloat()/worldW
                rotateM =  0-(180f/ sTime) * t

            }else {
                // Middle phase with duration D-2·sTime. Scale grows linearly from 1 to 1+0.5·H/W,
                // which meets the value where the exit phase starts. With D=3000 and sTime=400 the
                // phase lasts 2200 ms; at t=1100 on 720x1280 the scale is about 1.44.
                val t = time - mMatter.time_start-sTime
                scale =  1f + (1f/((mMatter.time_end - mMatter.time_start)- 2f* sTime)/2f)* t*worldH/worldW
                angle = 1f
                rotateM = 0f


            }
            // The viewport limits drawing to the matter's scaled rectangle, so the normalized quad
            // fills that area.
            glViewport(x,y,w,h)
        }else {
            angle = 1f
            scale = 1f
            rotateM = 0f
            // A zero-size viewport outside the time window means nothing shows on screen.
            glViewport(0,0,0,0)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)// 使能顶点坐标属性
        GLES30.glEnableVertexAttribArray(mTexturePosHandler) // 使能纹理坐标属性

        // 顶点坐标数据传送到aPosition
        GLES30.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        // 纹理数据送到aCoordinate
        GLES30.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )

        // 下面开始绘制
        Matrix.setIdentityM(modelMatrix, 0)

        //平移
        Matrix.translateM(modelMatrix, 0, -0f, -0.05f, 1f)
        // A z scale of 0 flattens the quad onto its plane.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        // The axis (0,0,0.2) is normalized by rotateM, so this is an in-plane spin around z.
        Matrix.rotateM(modelMatrix, 0, rotateM, 0f, -0f, 0.2f)

        // Multiplication order gives MVP = projection · view · model, applied to the vertex from
        // the right.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)// 将相机变换矩阵应用到绘制矩阵上
        GLES30.glUniform1f(mInAlphaHandle, angle);
        //关联
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        // Four strip vertices make the two triangles of the quad.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes the texture id received through setTextureID, so that texture must not be used after
     * release.
     */
    override fun release() {
        glDisableVertexAttribArray(mVertexPosHandler)
        glDisableVertexAttribArray(mTexturePosHandler)
        glBindTexture(GL_TEXTURE_2D, 0)
        glDeleteTextures(1, intArrayOf(mTextureId), 0)
        glDeleteProgram(mProgram)
    }
}
