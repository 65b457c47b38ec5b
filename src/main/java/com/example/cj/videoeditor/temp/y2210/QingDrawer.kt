/*
 * Draws one bitmap as a textured quad through a perspective camera, animating its scale and its
 * tilt about the z axis while the clip time is inside the matter's start and end window. The
 * constructor fills direct vertex and texture buffers. setWorldSize must fill the projection and
 * view matrices before drawing, because doDraw multiplies them every frame and zeroed matrices
 * would collapse the quad. Nothing is drawn until setTextureID supplies a texture; each draw then
 * builds the program once, rebinds and re-uploads the current bitmap, and issues a four-vertex
 * strip.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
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

class QingDrawer(mMatter: TempData.Matter, mBitmap: Bitmap) :
    IDrawer {

    var mMatter: TempData.Matter
    var worldW = 0
    var worldH = 0

    private var mBitmap: Bitmap
    /**
     * Corners in triangle-strip order: top-left, bottom-left, top-right, bottom-right. Only x and
     * y are given, so the shader's vec3 aPosition receives z = 0.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Texture v runs opposite to vertex y, so the bitmap's top row, which GLUtils uploads as row
     * 0, lands on the top corners.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var a = 80F

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    init {
        this.mMatter = mMatter
        this.mBitmap = mBitmap
        initPos()
    }

    private fun initPos() {
        // Four bytes per float; glVertexAttribPointer reads client memory from direct,
        // native-order storage.
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // Rewinds after the put so GL reads from the first coordinate, not the end.
        mVertexBuffer.position(0)

        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // For a 1080x1920 world the aspect is 0.5625. Half-height 0.56 at near plane 5.7 gives
        // about 0.98 visible half-height at the quad's distance of about 10, so an unscaled quad
        // slightly overfills vertically.
        val aspect_ratio = worldW.toFloat() / worldH
        // 设置投影矩阵
        Matrix.frustumM(
            projectionMatrix,
            0,
            -aspect_ratio,
            aspect_ratio,
            -0.56f,
            0.56f,
            5.7f,
            20.0f
        )
        // 设置视图矩阵
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)
        // 计算变换矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // 将变换矩阵传入Shader
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun setAlpha(alpha: Float) {

    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        // -1 means no texture has been set, so every draw is a no-op until setTextureID is called.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        // The program is built only on the first draw. The shaders deleted after linking stay
        // attached until the program itself is deleted.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())
            //创建一个OpenGL程序环境
            mProgram = GLES30.glCreateProgram()
            //将顶点着色器加入到程序
            GLES30.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES30.glAttachShader(mProgram, fragmentShader)
            //连接到着色器程序
            GLES30.glLinkProgram(mProgram)
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)

            // Handles are looked up once here and reused by every later frame.
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix");
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "scale");
        }
        GLES30.glUseProgram(mProgram)
    }

    /**
     * Texture parameters apply to whatever texture is bound, so the bind must come before them;
     * blending uses the bitmap's own alpha.
     */
    private fun activateTexture() {
        //激活纹理
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        //绑定纹理ID到纹理单元
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        //将此任务赋值给着色器程序中的变量
        GLES30.glUniform1i(mTextureHandler, 0)
        //开启混合模式
        GLES30.glEnable(GLES30.GL_BLEND)
        //配置混合模式：源颜色以其alpha值为混合因子，目标颜色以（1 - 源alpha）为混合因子，用于绘制透明物体。
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        //设置纹理过滤与环绕方式
        GLES30.glTexParameterf(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR.toFloat()
        )
        GLES30.glTexParameterf(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR.toFloat()
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )

    }

    /**
     * Uploads the whole bitmap on every frame, replacing the texture's storage, so a bitmap
     * swapped in by upDataTextures appears on the next draw. A recycled bitmap is skipped and the
     * texture keeps its previous contents.
     */
    private fun bindBitmapToTexture() {
        //绑定图片到被激活的纹理单
        try {
            //检查图像是否已回收
            if (!mBitmap.isRecycled) {
                //根据指定的图像在指定的纹理中设置二维纹理。
                // GLES30.GL_TEXTURE_2D	目标纹理
                // 0	细节级别。0 是基本图像级别，n 是第 N 个镶嵌层级
                // mBitmap	纹理图像
                // 0	边框
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            // The error is only logged; doDraw still runs with whatever the texture already holds.
            Log.e("QingDrawer", "texImage2D failed", e)
        }
    }

    var time1 = 1120;
    var time2 = 1520;
    var mMVPMatrixHandle = -1;
    var mInAlphaHandle = -1;
    private val modelMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16);
    private val projectionMatrix = FloatArray(16);
    private val mMVPMatrix = FloatArray(16);
    private val mTempMatrix = FloatArray(16)
    var angle = 60F
    var scale: Float = 1f//缩放
    var rotateM: Float = 0f//旋转
    var translateY: Float = 0f

    var jTime = 2000f
    var sTime = 400f

    private fun doDraw(time: Long) {
        // The window is half-open: time_start is drawn, time_end is not.
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val f = time.toFloat()
            // Progress divides by time_end, not by the span from time_start. With time_end 2000
            // and time 1000, progress is 0.5, the eased value is 0.875 and scale is 0.875 * 0.28 -
            // 1.28 = -1.035; scale runs from -1.28 toward -1.0.
            val progress = f / mMatter.time_end
            // 缩放按三次缓出曲线变化
            scale = (1.0 - Math.pow(1.0 - progress, 3.0)).toFloat() * 0.28f + -1.28f
            // 前800ms转到5度，随后800ms回到-1度，之后不旋转
            if (time < 800L) {
                // At 400 ms: 1 - 0.5³ = 0.875, times 15 minus 10 gives 3.125 degrees; the tilt
                // starts at -10.
                rotateM = (1.0 - Math.pow(1.0 - f / 800.0f, 3.0)).toFloat() * 15.0f + -10.0f
            } else if (time >= 800L && time <= 1600L) {
                // At 1200 ms: 5 - 0.875 * 6 = -0.25 degrees.
                rotateM = 5.0f - (1.0 - Math.pow(1.0 - (time - 800) / 800.0f, 3.0)).toFloat() * 6.0f
            } else {
                // After 1600 ms the tilt jumps from -1 to 0. All three phases use absolute time,
                // not time offset by time_start.
                rotateM = 0f
            }
            GLES30.glViewport(0, 0, worldW, worldH)
        } else {
            angle = 1F
            scale = 1F
            rotateM = 0F
            // A zero viewport makes the strip rasterise nothing while the animation state is
            // reset.
            GLES30.glViewport(0, 0, 0, 0)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        GLES30.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES30.GL_FLOAT, false,
            0, mVertexBuffer
        )
        GLES30.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES30.GL_FLOAT, false,
            0, mTextureBuffer
        )

        Matrix.setIdentityM(modelMatrix, 0); // 重置模型矩阵
        // Negative scale mirrors both x and y, and the extra 180 degrees about z mirrors them
        // back, so the image is upright at zero tilt; z scale 0 flattens the quad.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.rotateM(modelMatrix, 0, rotateM + 180, 0f, 0f, 0.1f)
        // Builds projection * view * model, so scale and rotation apply first.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0);


        L.e("mInAlphaHandle", "rotateMrotateM ${rotateM}")
        //将变换矩阵传入Shader
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        //起始位置，渲染顶点数量
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Also deletes the texture handed in through setTextureID, so the caller must not reuse that
     * id.
     */
    override fun release() {
        //通过索引禁止顶点
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        //取消纹理
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        //删除纹理
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        //删除制定程序
        GLES30.glDeleteProgram(mProgram)
        //关闭混合模式
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {

        //根据type创建顶点着色器或者片元着色器
        val shader = GLES30.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        // Returns the handle for createGLPrg to attach and then delete.
        return shader
    }

    /**
     * 顶点着色器
     */
    private fun getVertexShader(): String {
        // vMatrix is the uniform that both setWorldSize and doDraw write.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    /**
     * 片元着色器
     */
    private fun getFragmentShader(): String {
        // The texture colour is passed through unchanged, so its alpha feeds the blending set in
        // activateTexture.
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float scale ;\n" +
                "void main(){\n" +
                "    gl_FragColor = texture2D(vTexture, vCoordinate);\n" +
                "}"
    }

}
