/*
 * Draws one bitmap as a textured quad for the time window of a TempData.Matter, placed and sized
 * in a viewport worked out from the world size. setWorldSize must run first, since it fills the
 * projection and view matrices that every frame reuses. Nothing is drawn until setTextureID
 * supplies a texture. Each draw call then builds the shader program once, binds the texture,
 * re-uploads the current bitmap and draws. Inside the window the model scale grows with elapsed
 * time; outside it the viewport is set to zero size, so no pixels are written.
 */
package com.example.cj.videoeditor.temp.y220801

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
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

class ZhongDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    /**
     * The corners are in strip order (top-left, bottom-left, top-right, bottom-right), so
     * GL_TRIANGLE_STRIP with four vertices covers the whole quad.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )
    /**
     * Texture coordinates follow the same vertex order, with t=0 on the top vertices, so the first
     * row of the uploaded bitmap appears at the top of the quad.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    var worldH = 0
    var worldW = 0
    private var mTextureId = -1

    private var mProgram = -1 // shader 程序
    private var mVertexPosHandler = -1  // 顶点坐标句柄
    private var mTexturePosHandler = -1 // 纹理坐标句柄
    private var mTextureHandler = -1    // 纹理句柄

    var translateY = 0f
    var a = 80f

    private lateinit var mVertexBuffer //顶点Buffer
            : FloatBuffer
    private lateinit var mTextureBuffer //纹理Buffer
            : FloatBuffer

    /*投影矩阵*/
    private val projectionMatrix = FloatArray(16)

    /*相机矩阵*/
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    /*模型矩阵*/
    private val modelMatrix = FloatArray(16)

    /*最终变换矩阵*/
    private val mMVPMatrix = FloatArray(16)

    private val mTempMatrix = FloatArray(16)

    var angle: Float = 60f //作为 inAlpha 传入着色器
    var scale: Float = 1.0f//缩放
    var jTime: Float = 2000f
    var sTime: Float = 400f
    var time1 = 1120
    var time2 = 1520


    init {
        initPos()
    }

    override fun setAlpha(alpha: Float) {

    }

    override fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(cb)
    }

    /**
     * The projection's x range is scaled by width/height so the quad is not stretched on
     * non-square surfaces. The eye sits at z=12 looking at the origin, with y as up.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        //调整相机视角，否则图像会扭曲
        val ratio = worldW.toFloat() / worldH.toFloat()
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 20f, 10f)
        //设置相机位置
        Matrix.setLookAtM(
            viewMatrix,
            0,
            0f,
            0f,
            12.toFloat(),
            0f,
            0f,
            0f,
            0f,
            0.1f,
            0f
        )

        //将进行投影和相机视角变换得到的矩阵相乘，得到变换矩阵。
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(textureId: Int, type: Int) {
        mTextureId = textureId
    }

    override fun upDataTextures(data: Bitmap, type: Int) {
        mBitmap = data
    }

    /**
     * A mTextureId of -1 means no texture has been set yet, so each frame is skipped until
     * setTextureID is called.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    // 初始化
    private fun initPos() {
        // GL reads vertex data from native memory, so the buffers must be direct and in native
        // byte order. Each float takes 4 bytes, and rewinding to position 0 makes GL read from the
        // first coordinate.
        var bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        bb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mTextureBuffer = bb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun translate(xOffset: Float, yOffset: Float) {
        super.translate(xOffset, yOffset)
    }

    private fun createGLPrg() {
        // The program is built only on the first draw, which runs on the GL thread. The attribute
        // and uniform locations are cached at the same time.
        if (mProgram == -1) {
            val vertexShader: Int = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader: Int = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES30.glCreateProgram()

            GLES30.glAttachShader(mProgram, vertexShader)
            GLES30.glAttachShader(mProgram, fragmentShader)
            GLES30.glLinkProgram(mProgram)
            // Deleting the shaders right after linking only marks them for deletion. They stay
            // alive while attached to the program.
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "vTexture")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES30.glUseProgram(mProgram)
    }

    // 激活纹理
    private fun activateTexture() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        // The sampler reads texture unit 0, the unit activated just above.
        GLES30.glUniform1i(mTextureHandler, 0)
        GLES30.glEnable(GLES30.GL_BLEND)//混合模式可选
        // Blending by source alpha lets transparent pixels of the bitmap show what was drawn
        // beneath.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // Non-mipmap filters are needed here because no mipmaps are ever generated for this
        // texture.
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

    // 绑定图片到纹理
    private fun bindBitmapToTexture() {
        try {
            // The bitmap is uploaded again on every frame. A recycled bitmap is skipped, so the
            // texture keeps whatever it last held, and any upload exception is only logged.
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("ZhongDrawer", "texImage2D failed", e)
        }
    }

    private fun doDraw(time: Long) {
        if (time>= mMatter.time_start && time < mMatter.time_end) {
            // 以 720x1280 为设计尺寸换算，宽度最多 450
            var w = mBitmap.width * worldW / 720
            var s = 1.0
            if (w > 450) {
                s = 450.0 / w
                w = 450
            }

            var h = (mBitmap.height * worldH / 1280 * s).toInt()
            var x = (worldW - w) / 2
            // This uses the elapsed time, time minus time_start. Example: start 1000, end
            // 4000, time 2000 gives 1000*0.3/3000 = 0.1.
            scale = (time - mMatter.time_start) * (0.3f / (mMatter.time_end - mMatter.time_start))
            // The GL viewport origin is at the bottom-left. Dividing the spare height by 1.85
            // instead of 2 lifts the quad slightly above centre. With the numbers above, y =
            // (1920-300)/1.85 = 875.
            GLES20.glViewport(x, (((worldH -h )/1.85)).toInt(), w, h)

        } else {
            // Outside the window the viewport has zero size, so the draw call below runs but
            // changes no pixels.
            angle = 1f
            scale = 1f
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        // Only two components are supplied for the vec3 aPosition, so z defaults to 0.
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

        //缩放
        Matrix.setIdentityM(modelMatrix, 0)
        // Scaling z by 0 is harmless because every vertex already has z = 0. Only x and y shrink
        // or grow around the centre.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        //将进行投影和相机视角变换得到的矩阵相乘，得到变换矩阵。
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // The matrix is rebuilt every frame as projection * view * model. This replaces the value
        // uploaded in setWorldSize.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)

        GLES30.glUniform1f(mInAlphaHandle, angle)
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)


        // Four vertices in strip order give two triangles that together form the quad.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * The texture deleted here is the id given through setTextureID, so the caller must not use
     * that id after release.
     */
    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    /**********************************Shader********************************************/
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

    private fun getFragmentShader(): String {
        return ("precision mediump float;"
                + "uniform sampler2D uTexture;"
                + "varying vec2 vCoordinate;"
                + "void main() { "
                + "vec2 uv=vCoordinate; "
                + "gl_FragColor = texture2D(uTexture, vCoordinate);}")
    }

    /**
     * The shader is compiled and its handle returned. createGLPrg then attaches and links it.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)

        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)

        return shader
    }
}
