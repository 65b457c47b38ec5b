/*
 * Draws one bitmap as a textured quad inside a viewport placed from a matter's position and size,
 * which are given in a 720x1280 layout. During its first sTime time units the quad either slides
 * in from the right or fades in, depending on the matter's tag. During its last sTime units it
 * slides right and fades out, unless the tag is 4. The drawer needs a texture id from setTextureID
 * and a size from setWorldSize before draw can show anything; the GL program is then built lazily
 * on the first draw and reused. The bitmap is uploaded again on each draw, and translate and angle
 * carry the animation state into the model matrix and the alpha uniform.
 */
package com.example.cj.videoeditor.temp.y220613

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class QingXiDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {


    /**
     * The quad's corners are ordered top-left, bottom-left, top-right, bottom-right, so
     * GL_TRIANGLE_STRIP turns the four vertices into two triangles covering the whole square.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    private lateinit var mTextureBuffer: FloatBuffer   // 顶点纹理坐标缓冲
    private lateinit var mVertexBuffer: FloatBuffer    // 顶点坐标缓冲
    /**
     * Texture coordinate (0,0) is paired with the top-left vertex, and texImage2D stores bitmap
     * rows from the top, so the bitmap appears upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )
    /**
     * A value of -1 means no texture has been given yet, and draw does nothing until setTextureID
     * replaces it.
     */
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    init {
        initPos()
    }

    /**
     * GL reads vertex arrays from native memory, so both arrays are copied into direct buffers in
     * native byte order; each buffer takes 4 bytes per float.
     */
    private fun initPos() {
        // 设置顶点坐标
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size*4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // put leaves the position at the end of the buffer, and glVertexAttribPointer reads from
        // the current position, so it is reset to 0.
        mVertexBuffer.position(0)

        // 创建纹理坐标
        val cc = ByteBuffer.allocateDirect(mTextureCoors.size*4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    /**
     * The viewport computed in doDraw scales the matter's 720x1280 layout values by these sizes.
     */
    var worldW = 0
    var worldH = 0
    var v0 = 15.0f
    var a = 0.0f

    /**
     * With a 1080x1920 world, ratio is 0.5625, so the frustum spans x from -0.5625 to 0.5625 at
     * the near plane 5.1. The camera sits at z=10, slightly raised, and looks at the origin.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW.toFloat() / worldH
        /**事先决定新图像的显示比例*/
        Matrix.frustumM(
            projectionMatrix,
            0,
            -ratio,
            ratio,
            -0.6f,
            0.53f,
            5.1f,
            20f
        )
        /**事先决定观察者的模型视图*/
        Matrix.setLookAtM(viewMatrix,0,-0f,0.08f,10.0f,0f,0f,0f,0f,1f,0f)
        /**两个矩阵相乘*/
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    /**
     * release deletes this texture id, so the drawer ends up owning the texture it is given.
     */
    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    override fun setAlpha(alpha: Float) {

    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    /**
     * The index is ignored; the new bitmap is uploaded by the next draw.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * The order matters: the program must be in use before uniforms are set, and the texture must
     * be bound before the bitmap is uploaded into it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            // 创建渲染程序
            mProgram = GLES20.glCreateProgram()
            // 向程序中加入顶点着色器
            GLES20.glAttachShader(mProgram, vertexShader)
            // 向程序中加入片段着色器
            GLES20.glAttachShader(mProgram, fragmentShader)
            // 链接
            GLES20.glLinkProgram(mProgram)
            // The shaders stay attached, so GL frees them together with the program.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            // Handles are looked up only once, together with the program, and are reused on every
            // later frame.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle =GLES30.glGetUniformLocation(mProgram, "vMatrix") //获取形状变换矩阵
            mInAlphaHandle =GLES30.glGetUniformLocation(mProgram, "inAlpha") //获取透明度
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        // 激活指定纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 绑定纹理ID到纹理单元
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // 将此纹理单元传给片段着色器的vTexture纹理采样器
        GLES20.glUniform1i(mTextureHandler, 0)

        //启动混合模式
        GLES20.glEnable(GLES20.GL_BLEND)
        // doDraw sets a different blend function before drawing, so this one is overridden for the
        // draw call.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // 设置纹理过滤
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


    /**
     * The whole bitmap is re-uploaded each frame; a recycled bitmap, or an exception from the
     * upload, leaves the texture holding its previous contents.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {

        }

    }

    private fun doDraw(time: Long) {

        // Source alpha comes from inAlpha, so this blend mode makes the fade in the shader
        // visible.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // 设置窗口大小及位置（素材坐标基于720x1280）
            val w = mMatter.w * worldW/720
            val h = mMatter.h * worldH/1280
            val mx = mMatter.x * worldW/720
            val my = mMatter.y * worldH/1280
            // The entry window is checked first, so when a matter lasts less than 2*sTime the
            // entry animation wins wherever the two windows overlap. Example with tag 0: a
            // distance of 260 gives translate 1 - 260/520 = 0.5. With any other tag, a distance of
            // 130 gives alpha 0.25.
            if (time.toFloat() <= mMatter.time_start+sTime){
                val distance = time - mMatter.time_start
                if (mMatter.tag == 0){
                    translate = 1 - distance*(1/sTime)
                    angle = 1f
                }else {
                    translate = 0f
                    angle = distance*(1/sTime)
                }
            } else if (time.toFloat() >= mMatter.time_end - sTime  && time <= mMatter.time_end) {
                if (mMatter.tag != 4){
                    // This is time minus (time_end - sTime). With time_end=3000 and time=2740,
                    // distance is 260, so translate is 0.5 and alpha is 0.5.
                    val distance = (sTime - mMatter.time_end) + time
                    translate =  1/sTime*distance
                    angle = 1-(distance*(1/sTime))
                }else{
                    translate = 0f
                    angle =  1f
                }
            }else{
                translate = 0f
                angle =  1f
            }
            GLES20.glViewport(
                mx,
                my,
                w,
                h
            )
        }else{
            // Outside the matter's time range, a zero-sized viewport keeps the quad from covering
            // any pixels.
            translate = 0f
            GLES20.glViewport(
                0,
                0,
                0,
                0
            )
        }

        // 允许顶点数据
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)

        // 绑定顶点坐标数据
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )

        // 绑定纹理坐标数据
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )




        // The model matrix shifts the quad right by translate, down by 0.05, and forward to z=1.
        Matrix.setIdentityM(modelMatrix, 0)

        //平移
        Matrix.translateM(modelMatrix, 0,  translate, -0.05f, 1f)


        // The result is P*V*M. modelMatrix serves as the output of the second product because
        // multiplyMM results are undefined when the output array overlaps an input; the copy then
        // moves the result into mMVPMatrix.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, mMVPMatrix, 0)
        System.arraycopy(modelMatrix, 0, mMVPMatrix, 0, 16)

        // angle is used as the quad's alpha, not as a rotation.
        GLES20.glUniform1f(mInAlphaHandle,  angle)//传递透明度
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0) //将最终变换矩阵传入渲染管线


        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_STRIP,
            0,
            4
        )
    }
    /**
     * Afterwards the program handle keeps its old value, so a later draw would not rebuild the
     * program.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }


    /**
     * The shader id is returned without checking compile status.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // 根据type创建顶点着色器或者片段着色器
        val shader = GLES20.glCreateShader(type)
        // 将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }



    /**
     * The texture's own alpha is discarded; every fragment takes its alpha from inAlpha.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                    "varying vec2 vCoordinate;\n" +
                    "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;" +
                    "void main(){ \n" +
                    "    vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                    "gl_FragColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);}"
    }

    /**
     * Length of the entry and exit animations, in the same units as draw's time and the matter's
     * time_start and time_end.
     */
    var sTime = 520.0f
    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }
    override fun translate(dx: Float,dy: Float){
        super.translate(dx, dy)
    }

    var translate = 1.0f
    var angle = 60.0f
    /**
     * aPosition is declared as vec3 but is fed only 2 components; GL fills the missing z with 0.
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

    /** 取景变换矩阵 */
    private val projectionMatrix: FloatArray = FloatArray(16)

    /** 摄像机位置朝向参数 */
    private val viewMatrix: FloatArray = FloatArray(16)

    /** 最终变换矩阵句柄 */
    var mMVPMatrixHandle = -1

    /** 透明度句柄 */
    var mInAlphaHandle = -1

    /** 变换矩阵 */
    private val modelMatrix: FloatArray = FloatArray(16)

    /**
     * This array holds the product computed in setWorldSize, but each doDraw overwrites it before
     * uploading it to the shader.
     */
    private val mMVPMatrix: FloatArray = FloatArray(16)
}
