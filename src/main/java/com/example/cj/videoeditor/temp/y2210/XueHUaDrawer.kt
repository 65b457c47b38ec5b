/*
 * Draws one bitmap as a textured quad in OpenGL ES and, while the frame time falls inside the
 * matter's start/end window, swings the quad back and forth about its vertical axis. setWorldSize
 * stores the surface size and builds the projection and camera matrices. setTextureID must supply
 * an id other than -1 before draw does anything. Each draw builds the shader program once, binds
 * the texture to unit 0, re-uploads the current bitmap, and sets a viewport scaled from a 720x1280
 * layout. It then uploads the combined matrix and draws a four-vertex triangle strip.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * mMatter supplies the time window, the placement rectangle in 720x1280 units and the depth tag;
 * mBitmap is uploaded into the texture on every draw.
 */
class XueHUaDrawer(mMatter: TempData.Matter,mBitmap: Bitmap) : IDrawer {

    var mMatter = mMatter
    private var mBitmap = mBitmap
    //初始化缓冲区
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Recomputed in doDraw on every frame: in degrees, between -20 and 20 inside the time window
     * and 0 outside it.
     */
    var rotateM: Float = 0f
    var translateY: Float = 0f
//初始化顶点坐标和纹理坐标
    private var mVertexCoors = floatArrayOf(
            -1f, 1f,  // 左上角
            -1f, -1f, // 左下角
            1f, 1f,   // 右上角
            1f, -1f) // 右下角

    //这个是纹理
    private val mTextureCoors = floatArrayOf(
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f)


    /**
     * Builds the coordinate buffers at construction; this only allocates Java memory, so it needs
     * no GL context.
     */
    init {
        initPos()
    }

    //4表示每个float占内存的字节数
    //size表示坐标数组的长度
    private fun initPos() {
        // glVertexAttribPointer reads from native memory, so the buffer must be direct and in
        // native byte order, at 4 bytes per float.
        val bb = ByteBuffer.allocateDirect(4 * mVertexCoors.size)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // put leaves the position at the end; rewinding to 0 makes GL read from the first
        // coordinate.
        mVertexBuffer.position(0)

        val cc = ByteBuffer.allocateDirect(4 * mTextureCoors.size)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)

    }

    /**
     * Stay 0 until setWorldSize runs, and doDraw scales the viewport by them.
     */
    var worldW = 0
    var worldH = 0
    override fun setWorldSize(worldWidth: Int, worldHeight: Int) {
        worldW = worldWidth
        worldH = worldHeight
       var  w = worldWidth.toFloat()
        var h = worldHeight.toFloat()
        // For a 1080x1920 surface the ratio is 0.5625, so the frustum spans ±0.5625 in x and ±0.56
        // in y. With near 5.7, far 20 and the camera at z=10, a quad at z=0 sits 10 units away and
        // is visible.
        val ratio = w / h;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56F, 0.56F, 5.7F, 20F);
        Matrix.setLookAtM(viewMatrix, 0, -0F, 0.08F, 10F, 0f, 0f, 0f, 0f, 1f, 0f);//设置相机位置
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // doDraw recomputes mMVPMatrix and uploads it on every frame, so this product only lasts
        // until the first draw.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
    }

    /**
     * Video size plays no part here; placement comes from mMatter and the world size.
     */
    override fun setVideoSize(videoWidth: Int, videoHeight: Int) {

    }

    private var mTextureId = -1
    override fun setTextureID(id: Int, textureIndex: Int) {
        mTextureId = id

    }

    /**
     * Only swaps the reference; the new bitmap reaches the GPU in bindBitmapToTexture on the next
     * draw.
     */
    override fun upDataTextures(bitmap: Bitmap, textureIndex: Int) {
        mBitmap = bitmap
    }

    private var mProgram = -1
    private var mVertexPosHandler: Int = -1
    private var mTexturePosHandler: Int = -1
    private var mTextureHandler: Int = -1
    var a = 80f

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1;
    var mInAlphaHandle = -1;
    var uBlurRadiusHandle = -1;
    var uBlurRadius = 1
    override fun draw(time:Long) {
        // -1 means no texture id has been given yet, so the whole frame is skipped.
        if (mTextureId != -1) {
            //创建gl程序
            createGLPrg()
            // 激活纹理
            activateTexture()
            // 绑定纹理
            bindBitmapToTexture()

            //正式绘制
            doDraw(time)
        }
    }

    /**
     * 创建GL程序
     */
    private fun createGLPrg() {
        // Built lazily on the first draw, so that call must happen on a thread with a current GL
        // context.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            //创建一个空的OpenGLES程序
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器加入到程序中
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //连接到着色器程序
            GLES20.glLinkProgram(mProgram)
            //着色器已附加到程序，删除后随程序一起释放
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            //获取变量索引
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle =GLES30.glGetUniformLocation(mProgram,"vMatrix");
            // The shown shaders declare neither progress nor uBlurRadius, so these locations come
            // back as -1, and GL ignores uniform calls made at location -1.
            mInAlphaHandle=GLES30.glGetUniformLocation(mProgram,"progress");
            uBlurRadiusHandle=GLES30.glGetUniformLocation(mProgram,"uBlurRadius");
        }
        //使用
        GLES20.glUseProgram(mProgram)
    }

    /**
     * 激活纹理
     */
    private fun activateTexture() {
        //激活指定纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        //绑定纹理ID到纹理单元
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        //将此纹理单元和着色器中vTexture采样器绑定在一起
        GLES20.glUniform1i(mTextureHandler, 0)


        //使能blend操作
        GLES20.glEnable(GLES20.GL_BLEND);
        //设置blend操作的系数
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //设置纹理过滤参数
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        // These parameters apply to the texture bound to unit 0 just above; clamping stops the
        // linear filter from pulling in texels from the opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * 将bitmap加载到指定的纹理单元
     */
    private fun bindBitmapToTexture() {
        // texImage2D re-specifies the texture storage on every frame; a recycled bitmap is
        // skipped, so the texture keeps its last uploaded content.
        try {
            if (!mBitmap.isRecycled) {
                //绑定图片到被激活的纹理单元
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("XueHUaDrawer", "texImage2D failed", e)
        }
    }
    /**
     * 开始绘制
     */
    private fun doDraw(time:Long) {

       // The window is half-open: time_start is drawn, time_end is not.
       if(time>=mMatter!!.time_start&&time<mMatter!!.time_end){
           //巅簸
           var time = time-mMatter!!.time_start
           //逆时针旋转
           if(time%2000<=1000){
               // Within each 2000 ms period the first 1000 ms, inclusive, ramp the angle up. For
               // example, 250 ms into the period gives 250*40/1000 - 20 = -10
               // degrees.
               rotateM = (time%2000)*40f/1000 - 20f
           }else{//顺时针旋转
               // The second half ramps back the other way. For example, 1375 ms into the period
               // gives 20 - 375*40/1000 = 5 degrees.
               rotateM = 20f - (time%2000 - 1000)*40f/1000
           }

           // Maps the 720x1280 layout to the surface, multiplying before the integer division. For
           // example, w=360 on a 1080-wide surface gives 360*1080/720 = 540.
           var width = mMatter!!.w*worldW/720
           var height = mMatter!!.h*worldH/1280
           GLES20.glViewport(mMatter!!.x*worldW/720, mMatter!!.y*worldH/1280, width, height);
        }else{//规其角度
           // Resets the animation values outside the window; angle is what gets sent as the
           // progress uniform.
           angle = 1f
           scale = 1f
           uBlurRadius = 30
           rotateM = 0f
           // A zero-sized viewport lets the draw call below run but cover no pixels.
           GLES20.glViewport(0, 0, 0, 0);
       }

        //着色器传递数据
        //顶点坐标
        // 使能顶点属性
        GLES20.glEnableVertexAttribArray(mVertexPosHandler);
        //纹理坐标
        // 使能顶点属性
        GLES20.glEnableVertexAttribArray(mTexturePosHandler);
        // 准备坐标数据
        //注意这里并没有用VBO
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        //!!!!!!!注意这里也没有用VBO，只是把纹理的顶点坐标传递给着色器
        //GL_FALSE表示不需要归一化(需要归一化传GL_TRUE)，0表示没有步长(紧密排列)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
        //放到坐标原点


        Matrix.setIdentityM(modelMatrix, 0)
        // Pushes the quad along z by tag*2. For example, tag 1 gives z=2, which is 8 units from
        // the eye and still between the near plane at 5.7 and the far plane at 20.
        Matrix.translateM(modelMatrix, 0, 0f, 0f, mMatter!!.tag * 2.0f);
        // Enlarges the ±1 quad to ±1.4; the z factor of 0 flattens depth, which the flat quad has
        // none of anyway.
        Matrix.scaleM(modelMatrix, 0, 1.4f, 1.4f, 0.0f);
        L.e("mInAlphaHandle","rotateM "+rotateM)
        // Android's rotateM normalizes the axis, so (0, 0.5, 0) rotates about the y axis and the
        // quad turns edge-on toward the viewer.
        Matrix.rotateM(modelMatrix, 0, rotateM, 0f, 0.5f, 0.0f)

        //第一个参数 mMVPMatrix 为接收结果的矩阵
            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // Builds projection*(view*model). copyInto returns mTempMatrix, so the right operand is a
        // copy, because multiplyMM is undefined when the result overlaps an input.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
          GLES20.glUniform1f(mInAlphaHandle,angle)
        GLES20.glUniform1i(uBlurRadiusHandle,uBlurRadius)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle,1,false,mMVPMatrix,0);
        // The vertex order top-left, bottom-left, top-right, bottom-right forms two triangles that
        // cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    }

    var angle = 60f
    var scale = 1f
    var sTime = 400f
    /**
     * The alpha value is ignored; nothing in the shown shaders scales the output alpha.
     */
    override fun setAlpha(alpha: Float) {

    }

    /**
     * Must run on the GL thread. It also deletes the texture id given to setTextureID, so that
     * texture is released with this drawer.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Returns the shader handle; createGLPrg attaches it and then flags it for deletion once it is
     * linked.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Outputs the texture colour unchanged at the interpolated coordinate, with no alpha or blur
     * applied.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "  varying vec2 vCoordinate;\n" +
                " uniform sampler2D vTexture;\n" +
                "void main(){\n" +
                "     gl_FragColor=texture2D(vTexture,vCoordinate);\n" +
                "}\n"
    }

    private fun getVertexShader(): String {
        // aPosition is declared vec3 but fed two floats per vertex; GL fills the missing z with 0
        // and w with 1.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;"+
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    /**
     * These matrices are reused on every frame so that drawing allocates nothing.
     */
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16);
    private val mTempMatrix = FloatArray(16)
}
