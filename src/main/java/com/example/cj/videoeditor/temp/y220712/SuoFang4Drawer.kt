/*
 * Draws one bitmap as a textured quad with OpenGL ES, only during the matter's time window, placed
 * by a viewport scaled from a 720x1280 layout to the world size. setWorldSize builds the
 * projection and view matrices. draw lazily links the shader program, binds the texture,
 * re-uploads the bitmap and then calls doDraw. doDraw turns the elapsed time into a rotation over
 * the first 600 ms and a sideways slide afterwards, and folds these into the model matrix. The
 * fragment shader repeats the image in a 3x3 grid, mirroring some tiles horizontally.
 */
package com.example.cj.videoeditor.temp.y220712

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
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

/**
 * mMatter supplies the time window and the layout rectangle, and mBitmap is the image uploaded to
 * the texture on every frame.
 */
class SuoFang4Drawer(var mMatter: TempData.Matter,private var mBitmap: Bitmap) : IDrawer {

    /**
     * These are written only by setWorldSize, and doDraw scales the layout by them, so the
     * viewport has zero size until setWorldSize has run.
     */
    var worldW: Int = 0
    var worldH: Int = 0

    override fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(cb)
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    // 顶点Buffer，顶点为左上角为(-1.0，1.0)，右下角为(1.0，-1.0)
    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * The vertices run top-left, bottom-left, top-right, bottom-right, which is the order
     * GL_TRIANGLE_STRIP needs to cover the quad with two triangles.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    // 纹理Buffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Each entry pairs with the vertex at the same index, so texture (0,0) lands on the top-left
     * corner. Bitmap row 0 is uploaded at t=0, which keeps the image upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )
    // 纹理ID
    private var mTextureId = -1

    private var mProgram = -1

    // 顶点坐标句柄
    private var mVertexPosHandler = -1

    // 纹理坐标句柄
    private var mTexturePosHandler = -1

    // 图片纹理句柄
    private var mTextureHandler = -1

    var a = 80f

    init {
        L.e("图片旋转", "a== $a")
        initPos()
    }

    /**
     * 初始化Bitmap纹理坐标，并向FloatBuffer中放入顶点坐标数据
     */
    private fun initPos() {
        // glVertexAttribPointer reads from client memory, so the buffers must be direct and in
        // native byte order, with 4 bytes per float. position(0) rewinds them so GL reads from the
        // first coordinate.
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

    /**
     * 设置视频宽高
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    /**
     * Until this runs, projectionMatrix and viewMatrix remain all zeros. For example, a 1080x1920
     * world gives ratio 0.5625, so the frustum spans -0.5625..0.5625 horizontally, and the camera
     * sits at z=12 looking at the origin.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // 计算宽高比
        val ratio = worldW.toFloat()/worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 20f, 10f)
        // 设置相机位置（视图矩阵）
        Matrix.setLookAtM(viewMatrix, 0,
            0f,0f,12f,  // 摄像机的基本位置
            0f,0f,0f,   // 观察的目标点
            0f,0.1f,0f);// 摄像机是否上下颠倒的（头顶方向）
        // 计算变换矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    /**
     * 设置图片ID
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    /**
     * 设置图片内容
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * 设置Alpha
     */
    override fun setAlpha(alpha: Float) {
    }

    /**
     * OpenGL绘制逻辑
     */
    override fun draw(time: Long) {
        // Nothing is drawn until setTextureID has supplied a texture, because -1 marks "no texture
        // yet".
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }


    /**
     * 创建OpenGL Program
     */
    private fun createGLPrg() {
        // The program is linked once, on the first draw, on the GL thread. The shaders can be
        // deleted right after linking because the program keeps them.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)


            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix");
            mInAlphaHandle   = GLES30.glGetUniformLocation(mProgram,"inAlpha")
        }

        // This runs on every frame, so the uniforms set later in doDraw always go to this program.
        GLES20.glUseProgram(mProgram)
    }

    /**
     * 激活纹理
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        // Blending with source alpha lets transparent pixels of the bitmap show what was drawn
        // underneath.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * 绑定Bitmap到OpenGL纹理中
     */
    private fun bindBitmapToTexture() {
        try {
            // The bitmap is re-uploaded on every frame, so a bitmap swapped in through
            // upDataTextures shows on the next draw. A recycled bitmap is skipped and the texture
            // keeps its previous contents, and any exception is ignored.
            if(!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }
    var rotateM =0f
    var translateX =0f

    /**
     * OpenGL执行绘制
     */
    private val modelMatrix = FloatArray(16)
    private var mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private fun doDraw(time:Long) {
        //为了保证图片的原始尺寸比例不变，使用glViewport控制图片展示的起始位置和宽高
        if (time >= mMatter.time_start&&time<mMatter.time_end) {
        // The layout is in 720x1280 units. For example, w=360 in a 1080-wide world gives
        // 360*1080/720=540 pixels, and y=640 in a 1920-high world gives 960.
        val w = mMatter.w * worldW / 720
        val h = mMatter.h * worldH / 1280
        val x = mMatter.x * worldW / 720
        val y = mMatter.y * worldH / 1280
            // Over the first 600 ms the tilt sweeps from 5 to -5 degrees. For example, with
            // time_start=1000, time 1300 gives 5-(300/600)*10=0.
            if(time<=mMatter.time_start+600){
                rotateM =5f - ((time-mMatter.time_start)/ 600f)*10f
                translateX =0f

            }else{
                // After 600 ms the quad slides right from 0 toward 0.2. For example, with
                // start=1000 and end=3600, time 2600 gives 1000/2000*0.2=0.1.
                translateX =(time-mMatter.time_start-600f)/(mMatter.time_end-mMatter.time_start-600f)*0.2f
            }

            GLES20.glViewport(x, y,
                w,
               h)

        }else{
            rotateM =5f
            translateX =0f
            angle =1f
            scale =1f
            // Outside the time window, a zero-size viewport makes the draw call below produce no
            // pixels, and the motion values are reset for the next entry into the window.
            GLES20.glViewport(0, 0, 0, 0)

        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        // Because each call post-multiplies, vertices are rotated first, then scaled by 1.2 (z
        // collapses to 0), then moved to (translateX, 0.8).
        Matrix.setIdentityM(modelMatrix,0)
        Matrix.translateM(modelMatrix,0,translateX,0.8f,0f)
        Matrix.scaleM(modelMatrix,0,1.2f,1.2f,0f)
        // The axis points along negative z, so a positive rotateM turns the quad the opposite way
        // to a rotation about +z.
        Matrix.rotateM(modelMatrix,0,rotateM,0f,0f,-0.1f)
        Matrix.multiplyMM(mTempMatrix,0,viewMatrix,0,modelMatrix,0)
        //这里需要按照 顶点坐标*视图坐标*模型坐标的顺序相乘的结果，赋值给 mMVPMatrix 最终和原始顶点相乘才能达到想要的模型产生的变换结果
        Matrix.multiplyMM(mMVPMatrix,0,projectionMatrix,0,mTempMatrix,0)
        GLES20.glUniform1f(mInAlphaHandle,angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    }
    var angle =60f
    var scale =1f
    var sTime =400f
    var mMVPMatrixHandle = -1
    var mInAlphaHandle  = -1

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    /**
     * 释放资源
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // This deletes the texture that was handed in through setTextureID, so that id must not be
        // used after release.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * 加载shader
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    //region Shader代码
    private fun getFragmentShader():String {
        // The coordinates are scaled by 3 and wrapped with fract, which tiles the image 3x3. Where
        // uv.y is at least 1/3, the outer columns use fract(2-3x), which is the same as
        // 1-fract(3x), so those tiles are mirrored horizontally. The middle column and the rows
        // with uv.y below 1/3 are not mirrored.
        val fragment =
            "precision highp float;\n" +
                    "varying vec2 vCoordinate;\n" +
                    "uniform sampler2D vTexture;\n" +
                    "const float PI = 0.33333333333;\n" +
                    "const float PI2 = 0.6666666666;\n" +
                    "void main(){\n" +
                    "    vec2 uv = vCoordinate.xy;\n" +
                    "    if(uv.y >= PI){ // 上\n" +
                    "          if(uv.x<=PI ){\n" +
                    "              uv.x = 1.0 -(uv.x - PI) * 3.0;\n" +
                    "              uv.y = uv.y * 3.0;\n" +
                    "          }else if(uv.x>=PI2){\n" +
                    "              uv.x =  1.0 -(uv.x - PI) * 3.0;\n" +
                    "             uv.y = uv.y * 3.0;\n" +
                    "          }else{\n" +
                    "              uv.x = uv.x * 3.0;\n" +
                    "              uv.y = uv.y * 3.0;\n" +
                    "          }\n" +
                    "    }else{\n" +
                    "          uv.x = uv.x * 3.0;\n" +
                    "          uv.y = uv.y * 3.0;\n" +
                    "      }\n" +
                    "\n" +
                    "    gl_FragColor = texture2D(vTexture, fract(uv));\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "}\n" +
                    "\n" +
                    "\n"
        return fragment

    }

    private fun getVertexShader():String{

        // aPosition is declared as vec3 but receives 2 floats per vertex, so GL fills z with 0
        // before vMatrix is applied.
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
