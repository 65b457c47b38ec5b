/*
 * Draws one bitmap as a textured quad inside a sub-viewport for the stretch of time given by
 * mMatter, with a scale-in and a spin around the vertical axis. setWorldSize fills the projection
 * and view matrices. setTextureID must then give a texture before draw does anything. On the first
 * draw the program is built and its handles are cached. Every draw re-uploads the bitmap, and
 * doDraw picks scale and rotation from the time before it builds the MVP matrix.
 */
package com.example.cj.videoeditor.temp.y2209

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Le2Drawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap,
) : IDrawer {

    var a = 0.0f
    var worldW = 0
    var worldH = 0
    var translateX = 0f
    var translateY = 0f

    private var mVertexBuffer: FloatBuffer? = null//顶点坐标buffer
    private var mTextureBuffer: FloatBuffer? = null//纹理坐标
    /**
     * Four corners in triangle-strip order (top-left, bottom-left, top-right, bottom-right), two
     * floats each; the vertex shader's vec3 gets z = 0.
     */
    private var mVertexCoors = floatArrayOf(//顶点坐标
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )
    /**
     * The v axis is flipped against the vertices, so the vertex (-1,1) samples (0,0), the bitmap's
     * first row, and the image shows upright.
     */
    private val mTextureCoors = floatArrayOf(//纹理坐标
        0f, 0f,
        0f, 1f,
        1f, 0f, 1f, 1f
    )
    private var mTextureId = -1 //纹理ID
    private var mProgram = -1 //program

    private var mVertexPosHandler = -1//顶点坐标Handler
    private var mTexturePosHandler = -1//纹理坐标Handler
    private var mTextureHandler = -1//纹理Handler


    //fly
    var v0 = 15f
    var layer = arrayListOf(230, 405, 230, 405)

    //3d

    private val projectionMatrix = FloatArray(16)//透视投影矩阵
    private val viewMatrix = FloatArray(16)//视图矩阵
    var mMVPMatrixHandle = -1//MVP矩阵Handler
    var mInAlphaHandle = -1//iTime Handler


    /**
     * 矩阵操作
     */
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    var sTime = 400f
    var angle = 1f
    var scale = 1.1f
    var mScale = 0.7f
    var rotateM = 0f


    /**
     * 初始化顶点坐标和纹理坐标
     */
    init {
        // The buffers must exist before any draw, because doDraw passes them straight to
        // glVertexAttribPointer.
        initPos()
    }

    /**
     * view 初始化\改变坐标系
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // Near plane 5.1 and eye at z = 10: the quad plane at z = 0 sees a half-height of
        // 0.55*10/5.1 ≈ 1.08, so a quad scaled by 0.7 fills about 65% of the viewport height.
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, (0.55f), 5.1f, 20f)
        Matrix.setLookAtM(
            viewMatrix,
            0,
            0.0f,
            0.0f,
            10.0f,
            0f,
            0f,
            0f,
            0f,
            0.0001f,
            0f
        )
        // doDraw recomputes and uploads the full MVP each frame, so this upload only sets an
        // initial value.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    /**
     * 设置纹理id
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id

    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
    }

    /**
     * 开始绘制
     */
    override fun draw(time: Long) {
        // Nothing is drawn, and no program is built, until setTextureID has given a texture.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    /**
     * 设置透明度
     */
    override fun setAlpha(alpha: Float) {

    }

    /*
   设置视频尺寸
    */
    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    /**
     * 将顶点坐标和纹理坐标数组转换成Buffer
     */
    private fun initPos() {
        // A direct buffer in native byte order is needed for client-side vertex arrays; 4 is the
        // byte size of a float.
        var bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer?.put(mVertexCoors)
        mVertexBuffer?.position(0)

        bb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mTextureBuffer = bb.asFloatBuffer()
        mTextureBuffer?.put(mTextureCoors)
        mTextureBuffer?.position(0)
    }

    /**
     * 创建gl程序
     */
    private fun createGLPrg() {
        // The program is built once and its attribute and uniform locations are cached; later
        // calls only bind it.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())

            mProgram = GLES30.glCreateProgram()// 创建opengl program
            GLES30.glAttachShader(mProgram, vertexShader) // 添加顶点着色器到program
            GLES30.glAttachShader(mProgram, fragmentShader) // 添加片段着色器到program
            GLES30.glLinkProgram(mProgram)// 将program链接到opengl es
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "iTime")
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "vTexture")
        }
        GLES30.glUseProgram(mProgram)
    }

    /**
     * 激活纹理
     */
    private fun activateTexture() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        GLES30.glUniform1i(mTextureHandler, 0)

        GLES30.glEnable(GLES30.GL_BLEND)
        // Source colour is added unscaled, which suits colour already multiplied by its alpha.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        // Filtering and wrap apply to the texture bound just above, so this must run after
        // glBindTexture.
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE.toFloat().toInt())
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE.toFloat().toInt())
    }

    /**
     * 将Bitmap绑定到纹理上
     */
    private fun bindBitmapToTexture() {
        if (!mBitmap.isRecycled) {
            // Uploads the whole bitmap to level 0 of the bound texture on every frame.
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    private fun doDraw(time: Long) {
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // Outside [time_start, time_end] the method sets angle to 0 and returns before any GL
        // draw, so nothing appears.
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // Maps mMatter's rectangle from a 720x1280 reference to the world size with integer
            // division, e.g. x = 100 with worldW = 1080 gives 150.
            val viewW = mMatter.w * worldW / 720
            val viewH = mMatter.h * worldH / 1280
            GLES30.glViewport(mMatter.x * worldW / 720, mMatter.y * worldH / 1280, viewW, viewH)
            angle = 1f
            rotateM = 0f
            // Ramps scale linearly from 0 to mScale, e.g. time 1560 gives 0.7*1560/3120 = 0.35.
            // Between 3120 and 5000 no branch runs, so scale keeps its last value.
            if (time <= 3120) {
                scale = mScale * time / 3120
                GLES30.glUniform1f(mInAlphaHandle, 0f)
            } else if (time > 5000 && time <= 13000) {
                scale = mScale
                GLES30.glUniform1f(mInAlphaHandle, 0f)
                // Two full turns over 8000 ms, e.g. time 9000 gives 4000*720/8000 = 360 degrees.
                rotateM = (time - 5000) * 720f / 8000
            } else if (time > 13000 && time <= mMatter.time_end) {
                scale = mScale
            }
        } else {
            angle = 0f
            return
        }
        //顶点坐标
        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        //纹理坐标
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        GLES30.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        GLES30.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )
        //将旋转、平移、缩放矩阵转换成model矩阵并传递程序
        Matrix.setIdentityM(modelMatrix, 0) //处理旋转、平移、缩放矩阵
        // Applied in the order translate, rotate, scale, so the quad is scaled first, then turned
        // about the y axis ((0, 0.1, 0) gets normalised), then moved.
        Matrix.translateM(modelMatrix, 0, translateX, translateY, 0f) //平移矩阵
        Matrix.rotateM(modelMatrix, 0, rotateM, 0.0f, 0.1f, 0f) //旋转矩阵
        // A z scale of 0 flattens the quad onto z = 0; its vertices already lie there.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f) //缩放矩阵
        // Gives view times model; the next call multiplies in the projection to form the full MVP.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0) //视图变换
        Matrix.multiplyMM(
            mMVPMatrix,
            0,
            projectionMatrix,
            0,
            mMVPMatrix.copyOf(),
            0
        )
        GLES30.glUniform1f(mInAlphaHandle, 0f)
        GLES30.glUniformMatrix4fv(
            mMVPMatrixHandle, 1, false, mMVPMatrix, 0
        )
        // Four vertices (8 floats / 2) make the two triangles of the quad.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, mVertexCoors.size / 2)
    }

    /**
     * 释放资源
     */
    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        // Frees the texture given by setTextureID and the program; the bitmap itself is not
        // recycled here.
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode) // 添加上面编写的着色器代码
        GLES30.glCompileShader(shader) // 编译着色器

        // Returns the shader handle without checking compile status; createGLPrg deletes it after
        // linking, and the program keeps it.
        return shader
    }


    /**
     * 获取片元着色器
     */
    private fun getFragmentShader(): String {
        // Outputs the sampled texel unchanged; no blending factor is applied here.
        return "precision mediump float;" +
                "uniform sampler2D vTexture;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform float inAlpha;\n" +
                "\n" +
                "void main() {\n" +
                "\n" +
                "  vec4  bgColor = texture2D(vTexture, vCoordinate);\n" +
                "gl_FragColor=bgColor;\n" +
                "}"

    }

    /**
     * 获取顶点着色器
     */
    private fun getVertexShader(): String {
        // Transforms each corner by the MVP matrix uploaded in doDraw and passes its texture
        // coordinate on to the fragment shader.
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
