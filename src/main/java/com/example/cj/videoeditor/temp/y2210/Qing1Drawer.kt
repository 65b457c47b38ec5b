/*
 * Draws a bitmap as a full-screen textured quad under a perspective camera, revealing it through a
 * growing round mask and then slowly zooming it while the current time is inside the matter's time
 * window. setTextureID must supply a texture id before draw does anything. setWorldSize fills the
 * projection and view matrices that doDraw combines each frame. On each draw the program is built
 * once, the texture is bound and the current bitmap is re-uploaded. doDraw then turns elapsed time
 * into the shader's progress value and a scale factor. release frees the texture and program this
 * drawer used.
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
 * Holds the matter whose time_start and time_end bound the animation, and the bitmap uploaded into
 * the given texture on every frame.
 */
class Qing1Drawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap
) : IDrawer {


    override fun setAlpha(alpha: Float) {
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    private lateinit var  mVertexBuffer: FloatBuffer
    /**
     * Four corners in triangle-strip order, so the two triangles cover the whole [-1,1] square.
     */
    private var mVertexCoors = floatArrayOf(      //世界坐标系——[-1,1]，中心点为(0,0)
        -1f, 1f,    //左上
        -1f, -1f,   //左下
        1f, 1f,     //右上
        1f, -1f     //右下
    )

    //显卡会对位于[0,1]这一范围的内容进行绘制，它会把这一范围的坐标映射到纹理尺寸.如果指定0.5，显卡只会绘制纹理的一半
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Paired one-to-one with the vertex corners, so the top-left vertex samples (0,0); the
     * texture's first row therefore lands at the top of the quad.
     */
    private val mTextureCoors = floatArrayOf(     //纹理坐标系——[0,1]，原点为左下
        0f, 0f,   //左下
        0f, 1f,  //左上
        1f, 0f,   //右下
        1f, 1f  //右上
    )
    /**
     * -1 means no texture has been set yet, and draw skips all work until setTextureID replaces
     * it.
     */
    private var mTextureId = -1
    /**
     * Also -1 until createGLPrg links the program on the first draw; the handles below are read at
     * the same time.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var a = 80f
    var worldW: Int = 0
    var worldH: Int = 0
    var translateY = 0f
    init {
        initPos()
    }

    var mMVPMatrixHandle: Int = -1
    var mInAlphaHandle: Int = -1
    // Transformation matrices
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mViewModelMatrix = FloatArray(16)


    private fun initPos() {
        //ByteBuffer分配一段以字节为单位的内存，allocateDirect直接内存分配，会从系统内核空间获取，可以避免从系统内核空间拷贝到堆内存

        //buffer的数据在不同硬件设备的存储形式是不一样的，有的设备低位数据低址处，内存高位数据高址处，叫做小端字节序；有的硬件设备则相反，叫做大端字节序
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        //将ByteBuffer拆成float类型，相当于4个字节化成一个float对待
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // put leaves the position at 8, so it is reset to 0 or GL would read past the data.
        mVertexBuffer.position(0)

        val tb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        tb.order(ByteOrder.nativeOrder())
        mTextureBuffer = tb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // Example: a 1080x1920 world gives ratio 0.5625, so the frustum spans x in
        // [-0.5625,0.5625] at the near plane 5.7.
        val ratio: Float = worldW.toFloat() / worldH.toFloat()
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -.56f, .56f, 5.7f, 20f)
        // The eye sits at z=10, so the quad's plane is 10 units away and about 0.5625*10/5.7 ≈
        // 0.99 of its half-width is visible: the quad fills the view almost exactly.
        Matrix.setLookAtM(viewMatrix, 0, -0f, .08f, 10f, 0f, 0f, 0f, 0f, 1f, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // doDraw rebuilds and uploads the MVP on every frame, so draw relies only on the two
        // matrices stored here, not on this upload.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }



    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // Only the reference changes; the new pixels reach the GPU on the next draw, because
        // bindBitmapToTexture uploads on every frame.
        mBitmap = bitmap
    }





    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }


    var angle = 60f
    var scale = 1f
    private fun createGLPrg() {
        // The program is linked lazily on the GL thread at the first draw; the shaders can be
        // deleted once linked, since the program keeps them.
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
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")


            // Handle for the progress uniform
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // Ties the vTexture sampler to unit 0, the unit activated just above.
        GLES20.glUniform1i(mTextureHandler, 0)
        // Alpha blending lets the transparent pixels outside the shader's mask show what was drawn
        // beneath.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        //设置拉伸，压缩时的纹理过滤参数
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        try {
            // A recycled bitmap is skipped, so the texture keeps its previous contents.
            if(!mBitmap.isRecycled){
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        }catch (e:Exception){
            Log.e("Qing1Drawer", "texImage2D failed", e)
        }
    }

    var sTime = 400f
    private fun doDraw(time: Long) {
        // The window is half-open, [time_start, time_end).
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val sx = worldW
            val sy = worldH
            val t : Long = time - mMatter.time_start
            // Example with time_start 0 and time_end 1280: at t=140 progress is 0.5, and it
            // reaches 1 at t=280.
            if(t <= 280L){
                angle = t / 280f
            }else{
                angle = 1f
                // This branch runs only for t > 280, which needs a window longer than 280 ms, so
                // the divisor is positive. At t=780, f=0.5 and scale=1+0.2*0.0625=1.0125; the
                // scale nears 1.2 at the window's end.
                val f = (t - 280f) / (mMatter.time_end - mMatter.time_start - 280f)
                scale = 1f + 0.2f * f * f * f * f
            }
            GLES20.glViewport(0, 0, sx, sy)
        } else {
            angle = 1f
            scale = 1f
            rotateM = 0f
            // Outside the window a zero-size viewport still lets the draw run but covers no
            // pixels.
            GLES20.glViewport(0, 0, 0, 0)
        }
        //在光栅化阶段，OpenGL会根据需要将纹理应用在物体上，因此也会需要知道如何将纹理对应到顶点上
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        //设置着色器参数， 第二个参数表示一个顶点包含的数据数量，这里为xy，所以为2
        GLES20.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0,
            mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0,
            mTextureBuffer
        )

        Matrix.setIdentityM(modelMatrix, 0)
        // The z factor 0 flattens the quad onto the z=0 plane; the vertices carry only x and y
        // anyway.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        Matrix.multiplyMM(mViewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // Order is projection*view*model, so the scale is applied before the camera.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mViewModelMatrix, 0)

        L.e("mInAlphaHandle","angle ${angle}")
        // The shader reads this value as progress, the radius of the visible region.
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        //绘制，第二个参数表示从顶点数组的第几个顶点开始绘制，第三个参数表示绘制多少个顶点
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }


    override fun release() {

        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // The texture handed in by setTextureID is deleted here, so the caller must not reuse that
        // id afterwards.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {

        val shader = GLES20.glCreateShader(type)

        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        // Returns the handle right after compiling, without reading the compile status.
        return shader
    }

    private fun getFragmentShader():String{
        val code = "precision highp float;\n"+
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float progress ;\n" +
                "vec2 ratio2 = vec2(1.0,   1.0 / 0.5625);\n" +
                "vec4 getFromColor(vec2 fromUv) {\n" +
                "    return texture2D(vTexture, fromUv);\n" +
                "}\n" +
                "\n" +
                "vec4 getToColor(vec2 toUv) {\n" +
                "    return vec4(0.0);\n" +
                "}\n" +
                "\n" +
                "vec4 transition(vec2 p) {\n" +
                "    float dist = length((vec2(p) - 0.5) * ratio2);\n" +
                "    float s = pow(progress, 3.0);\n" +
                "    return mix(\n" +
                "    getFromColor(p), // branching is ok here as we statically depend on progress uniform (branching won't change over pixels)\n" +
                "    vec4(0.0),\n" +
                "    step(progress, dist)\n" +
                "    );\n" +
                "}\n" +
                "\n" +
                "void main(){\n" +
                "    \n" +
                "    gl_FragColor= transition(vCoordinate);\n" +
                "\n" +
                "}"


        return code
    }

    private  fun getVertexShader():String{
        // aPosition is declared vec3 but fed two floats per vertex, so z defaults to 0.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    var rotateM = 0f
}
