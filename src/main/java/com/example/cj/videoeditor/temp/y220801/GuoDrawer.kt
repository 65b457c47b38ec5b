/*
 * Draws one bitmap as a textured quad in OpenGL ES, shown only while the frame time falls inside
 * the matter's start–end window. The host sets the texture id, world size and bitmap, then calls
 * draw once per frame on the GL thread. draw builds the shader program on first use, binds the
 * texture and uploads the bitmap into it again, and draws the quad. setWorldSize fills the
 * projection and view matrices, and doDraw combines them with a model matrix it builds each frame.
 * Inside the window the quad grows from zero in a viewport sized from the bitmap and canvas;
 * outside the window the viewport shrinks to nothing.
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
 * mMatter supplies the time window that draw times are checked against; mBitmap can be replaced by
 * upDataTextures and is read on every frame.
 */
class GuoDrawer(
     var mMatter: TempData.Matter,
    private var mBitmap: Bitmap
) :
    IDrawer {
    /**
     * Quad corners in triangle-strip order (top-left, bottom-left, top-right, bottom-right) in the
     * XY plane.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f, -1f, -1f,
        1f, 1f, 1f, -1f )
    /**
     * Paired one-to-one with the vertices; t is 0 at the top, so the bitmap's first row, which
     * texImage2D puts at t=0, lands on the top edge and the image is not drawn upside down.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f, 0f, 1f,
        1f, 0f, 1f, 1f )

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Stays -1 until setTextureID is called; draw does nothing while it is -1, and release deletes
     * this texture.
     */
    private var mTextureId = -1
    /**
     * -1 means createGLPrg has not linked the program yet; the attribute and uniform handles below
     * are filled in at the same time.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler: Int = -1

    init {
        initPos()
    }

    var translateY = 0f                 //模型在Y方向的平移量
    var worldW = 0                      //背景画布宽度
    var worldH = 0                      //背景画布高度
    private  val projectionMatrix = FloatArray(16)     //透视投影矩阵
    private   val viewMatrix = FloatArray(16)          //摄像机位置朝向的变换矩阵
    public var mMVPMatrixHandle  = -1

    public var mInAlphaHandle  = -1
    private  val modelMatrix = FloatArray(16)          //模型经过平移和缩放后的变换矩阵
    private val mMVPMatrix = FloatArray(16)             //最终变换矩阵
    private val mTempMatrix = FloatArray(16)

    public var a = 80f

    public var angle = 60f

    public var scale = 1f

    var jTime = 2000f
    var sTime = 400f

    var time1 = 1120
    var time2 = 1520

    /**
     * Copies the coordinate arrays into direct buffers in native byte order, which
     * glVertexAttribPointer reads from outside the Java heap; 4 is the byte size of a float, and
     * position(0) rewinds each buffer for reading.
     */
    private fun initPos() {

        val vbb =
            ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        vbb.order(ByteOrder.nativeOrder())
        mVertexBuffer = vbb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        val cbb =
            ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cbb.order(ByteOrder.nativeOrder())
        mTextureBuffer = cbb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    /**
     * Width over height sets the horizontal half-extent of the frustum; for example, 1080x1920
     * gives s=0.5625, so the near plane spans ±0.5625 by ±0.55. The camera sits at z=12 looking at
     * the origin. doDraw recomputes mMVPMatrix from these two matrices every frame.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        //求出背景画布宽高比
        val s = worldW.toFloat() / worldH
        //设置透视投影
        Matrix.frustumM(projectionMatrix, 0, -s, s, -0.55f, 0.55f, 20f, 10f)
        //设置摄像机的位置
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 12f, 0.0f, 0.0f, 0.0f, 0.0f, 0.1f, 0.0f)
        //将投影矩阵与视图矩阵相乘，结果赋值给mMVPMatrix矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * These steps must run in this order on the thread that holds the GL context: the program must
     * be in use before uniforms are set, and the texture must be bound before texImage2D uploads
     * into it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    /**
     * Compiles and links only on the first call; later calls just make the program current. The
     * shader objects can be deleted right after linking because the program keeps them.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            //创建一个OpenGL程序环境
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //链接到着色器程序
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * Blending with source alpha lets transparent bitmap pixels show what was drawn before.
     * Filtering and clamping apply to whichever texture is bound, so they must follow
     * glBindTexture.
     */
    private fun activateTexture() {
        //激活指定纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        //绑定纹理ID到纹理单元
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        //将此纹理单元和与片段着色器统一的samplerId相关联
        GLES20.glUniform1i(mTextureHandler, 0)

        //开启透明度混合
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA)
        //线性过滤；s和t方向超出范围时取边缘颜色
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Uploads the whole bitmap again every frame, so a bitmap swapped in by upDataTextures shows
     * at once. A recycled bitmap is skipped, which leaves the last upload in place; an upload
     * error is logged and the frame still draws.
     */
    private fun bindBitmapToTexture() {
        val bitmap: Bitmap = mBitmap
        try {
            if (!bitmap.isRecycled()) {
                //将内容绑定到纹理上
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            }
        }catch (e: Exception){
            Log.e("GuoDrawer", "texImage2D failed", e)
        }

    }

    private fun doDraw(time: Long) {
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            //按画布尺寸换算视口大小，宽度最大为450，高度等比缩放
            var srcW = mBitmap.width * worldW / 720
            var zoom = 1.0
            if (srcW > 450){
                zoom = 450 / srcW.toDouble()
                srcW = 450
            }
            var srcH =  (mBitmap.height * worldH / 1280 * zoom ).toInt()

            // Fraction of the window that has elapsed; for example, start 1000, end 3000 and time
            // 2000 give 0.5. It runs from 0 up to just under 1, and the guard above keeps end
            // minus start from being zero here.
            scale = (time - mMatter.time_start) * (1f / (mMatter.time_end - mMatter.time_start))
            GLES20.glViewport(0, 0, srcW, srcH)
        } else {
            // Outside the window the zero-size viewport means the draw call below covers no
            // pixels; angle and scale are set back to 1.
            angle = 1f
            scale = 1f
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,      //属性的引用id
            2,          //每个顶点坐标分量的数量，2D坐标就是2
            GLES20.GL_FLOAT,   //数组中每个分量的类型
            false,             //是否将非浮点数据标准化到（-1，1）或（0，1）的范围内
            0,  //连续顶点属性之间的偏移，为0表示他们一个接一个的紧密排列
            mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )

        // Shifts the quad right by 0.2 and up by translateY, then scales X and Y by the time
        // fraction so the quad grows from nothing.
        Matrix.setIdentityM(modelMatrix, 0)  //创建模型变换矩阵
        //先平移再缩放
        Matrix.translateM(modelMatrix, 0, 0.2f, translateY,1f)

        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        //依次乘以视图矩阵和投影矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto returns mTempMatrix, so this product reads from a copy instead of the array it
        // writes into, giving projection × view × model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        // angle is sent as the inAlpha uniform.
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // Four vertices drawn as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Also deletes the texture passed in through setTextureID, so the caller must not use that id
     * afterwards; this must run in the same GL context as draw.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler);
        GLES20.glDisableVertexAttribArray(mTexturePosHandler);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0);
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDisable(GLES20.GL_BLEND)
    }








    override fun setAlpha(alpha: Float) {
    }
    /**
     * Creates and compiles a shader of the given type from source and returns its handle for
     * createGLPrg to attach.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader: Int = GLES20.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Samples the bound texture at the interpolated coordinate with no further change to the
     * color.
     */
    private fun getFragmentShader(): String {
        return "precision mediump float;" +
                "uniform sampler2D uTexture;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                " vec2 uv=vCoordinate;" +
                " gl_FragColor = texture2D(uTexture, vCoordinate);" +
                "}"
    }

    /**
     * Places each vertex by vMatrix and passes its texture coordinate on unchanged to the fragment
     * shader.
     */
    private fun getVertexShader(): String {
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
