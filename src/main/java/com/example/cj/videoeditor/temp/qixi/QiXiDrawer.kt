/*
 * Draws one bitmap as a textured quad with OpenGL ES, placed in a viewport cut from the world size
 * and animated by the frame time. setWorldSize builds the projection and view matrices. Each draw
 * call then links the shader program once, binds the texture id it was given and uploads the
 * bitmap into it again, and computes a model matrix and an alpha value. During the first sTime
 * milliseconds of the matter's time window the quad grows from half size, turns from 180 degrees
 * to upright and fades in. Outside the window the viewport shrinks to nothing.
 */
package com.example.cj.videoeditor.temp.qixi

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

/**
 * The matter supplies the time window and the layout rectangle; the bitmap is uploaded again on
 * every draw, so a bitmap passed to upDataTextures shows on the next frame.
 */
class QiXiDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    //  顶点坐标，注意相机视角的坐标系，z方向由内向外。
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

    /**
     * The top-left vertex (-1, 1) samples (0, 0), the first row of the uploaded bitmap, so the
     * image appears upright.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    var worldW: Int = 0
    var worldH: Int = 0


    init {
        initPos()
    }


    private val projectionMatrix = FloatArray(16)

    /**
     * 辅助矩阵，摄像机的矩阵，它决定了相机的视角。
     */
    private val viewMatrix = FloatArray(16)

    /**
     *Uniform mat4 类型的变量的 handle，我们通过这个 handle 将变换矩阵传递到顶点着色器中。
     */
    var mMVPMatrixHandle = -1

    /**
     *Uniform float 类型的变量 inAlpha 的 handle
     */
    var mInAlphaHandle = -1

    /**
     * 最终变换矩阵，由 [projectionMatrix]、[viewMatrix] 与模型矩阵组合而成。
     * 我们将该矩阵传递到顶点着色器中。
     */
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    var a: Float = 0f
    /**
     * Sent to the shader as inAlpha, so during the intro it runs from 0 to 1 and elsewhere it is
     * set to 1.
     */
    var angle: Float = 60f
    private val modelMatrix = FloatArray(16)

    var translateY = 0f

    var scale = 1f
    var rotateM = 0f
    var jTime = 2000f
    /**
     * Length in milliseconds of the intro animation counted from time_start; the same length is
     * the span before time_end in which the transform is left unchanged.
     */
    var sTime = 400f
    var v0 = 15f

    override fun setTextureID(id: Int) {
        this.mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun setAlpha(alpha: Float) {
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun getSurfaceTexture(callback: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(callback)

    }

    override fun translate(dx: Float, dy: Float) {
        super.translate(dx, dy)

    }

    private fun initPos() {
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
     * The camera sits at z=10 looking at the origin and the model matrix moves the quad to z=1,
     * nine units away, between the near plane at 5.1 and the far plane at 20; doDraw recomputes
     * mMVPMatrix every frame.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio: Float = worldW.toFloat() / worldH
        //设置透视投影
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20.0f)
        // 将相机对准原点。
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1f, 0f)
        // 将投影矩阵和变换矩阵结合起来
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)

        //将最终变换矩阵传入渲染管线
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    /**
     * Nothing is drawn until setTextureID supplies a texture; createGLPrg must run first because
     * the handles used by the later steps only exist after the program is linked.
     */
    override fun draw(time: Long) {
        if (mTextureId == -1) return
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }

    /**
     * Compiles and links only while mProgram is still -1; the shaders can be deleted once linked,
     * and the attribute and uniform locations are looked up once and cached.
     */
    private fun createGLPrg() {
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
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * The texture parameters apply to the texture bound to unit 0, so they must follow
     * glBindTexture; source-alpha blending lets the inAlpha fade show the content beneath.
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * 将位图内容上传到当前绑定的纹理，这样才能使得着色器可以把位图渲染出来
     */
    private fun bindBitmapToTexture() {
        // A recycled bitmap is skipped and any exception from the upload ends this step quietly,
        // so the frame is still drawn with whatever the texture already holds.
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        }catch (e:Exception){
            return
        }
    }

    private fun doDraw(time: Long) {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Outside the matter's window the animation values are reset, and a zero-size viewport
        // makes the draw below cover no pixels.
        if (time < mMatter.time_start || time > mMatter.time_end) {
            scale = 1f
            rotateM = 0f
            angle = 1f
            GLES20.glViewport(0, 0, 0, 0)
        } else {
            // Matter values are scaled from a 720 by 1280 layout to the world size using integer
            // math: a world 1080 wide and a matter w of 360 give 1080*360/720 = 540 pixels.
            val w = worldW * mMatter.w / 720
            val h = worldH * mMatter.h / 1280
            val x = worldW * mMatter.x / 720
            val y = worldH * mMatter.y / 1280

            // This branch is tested first, so if the window is shorter than twice sTime the intro
            // wins over the closing branch.
            if (time <= mMatter.time_start + sTime) {
                val cTime =(time - mMatter.time_start).toFloat()
                // With sTime 400 and cTime 200 this gives a scale of 0.75, a rotateM of 90 degrees
                // and an alpha of 0.5; at cTime 400 they reach 1, 0 and 1.
                scale = 0.5f / sTime * cTime + 0.5f
                rotateM = 180f - 180f / sTime * cTime
                angle =cTime*(1f/sTime)
            } else if (time >= mMatter.time_end - sTime && time <= mMatter.time_end) {
                // 结束前的最后 sTime 内保持当前变换不变
            } else {
                // Between the intro and the last sTime the quad is shown at full size, upright and
                // opaque.
                scale = 1f
                angle = 1f
                rotateM = 0f
            }

            // The GL viewport origin is the lower-left corner, so y is counted up from the bottom
            // of the surface.
            GLES20.glViewport(x, y, w, h)

        }


        // The attributes point at the direct buffers built in initPos and are set up again on
        // every frame.
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        // The vertices are first rotated about the z axis, then scaled in x and y with z flattened
        // to 0, then moved to z=1 toward the camera.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, -0.0f, -0.05f, 1f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.rotateM(modelMatrix, 0, rotateM, 0.0f, -0.0f, 0.2f)
        //将模型矩阵乘以视图矩阵
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        //将上一步计算的结果，乘以三维投影矩阵（透视投影）
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0);
        // inAlpha multiplies only the alpha of the sampled color, so it fades the quad through the
        // blending set earlier.
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // Eight floats give four vertices, which form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCoors.size / 2)
    }

    /**
     * Deletes the texture id that was passed in as well as the program, so the drawer cannot draw
     * again afterwards.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader handle without checking whether it compiled.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Keeps the texture's RGB and scales its alpha by inAlpha.
     */
    private fun getFragmentShader(): String {
        // 这里的 precision 对于片段着色器是必须的，否则着色器不工作
        return "precision highp float;" +
                "\nvarying vec2 vCoordinate;" +
                "\nuniform sampler2D vTexture;" +
                "\nuniform float inAlpha;" +
                "void main(){ \n" +
                "    gl_FragColor = texture2D(vTexture, vCoordinate) * vec4(1.0, 1.0, 1.0, inAlpha);\n" +
                "}"
    }

    /**
     * aPosition is declared as vec3 but gets two components per vertex, so GL fills z with 0.
     */
    private fun getVertexShader(): String {
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +//最终变换矩阵
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

}
