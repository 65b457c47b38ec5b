/*
 * Draws one bitmap as a textured quad that animates over time: it slides up into place, grows,
 * shrinks back and then fades out, and only inside the matter's time window. setWorldSize builds
 * the projection and camera matrices, and setTextureID supplies the GL texture, which draw needs
 * before it does anything. On its first call, draw builds the shader program. After that, each
 * call re-uploads the current bitmap and works out scale, viewport offset and alpha from the time
 * before drawing. upDataTextures swaps the bitmap for the next frame, and release frees the
 * texture and program on the GL thread.
 */
package com.example.cj.videoeditor.temp.y2209

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log

import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 *
 * @description 描述：合影页绘制器
 *
 */
class HeYingDrawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap
) : IDrawer {

    /**
     * The four corners are in triangle-strip order (top-left, bottom-left, top-right,
     * bottom-right), so the two triangles cover the whole quad.
     */
    private val mVertexCoors = floatArrayOf( //顶点坐标
        -1f, 1f,  // 左上角
        -1f, -1f,  // 左下角
        1f, 1f,  // 右上角
        1f, -1f
    ) // 右下角

    /**
     * A direct, native-order buffer is used because GL reads vertex data from native memory when
     * glVertexAttribPointer is given a client buffer.
     */
    private lateinit var mVertexBuffer: FloatBuffer

    /**
     * The top corners map to t=0, which is where texImage2D puts the bitmap's first row, so the
     * image is drawn upright.
     */
    private val mTextureCoors = floatArrayOf( //纹理坐标
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * The value -1 means no texture has been supplied yet, and draw skips all work until
     * setTextureID sets a real id.
     */
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    /**
     * The world size scales the matter's size from a 720x1280 layout into real pixels.
     */
    var worldW = 0
    var worldH = 0

    /**
     * Property initializers and init blocks run in source order, so initPos may only touch
     * properties declared above this block.
     */
    init {
        initPos()
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    private fun initPos() {
        // Each float takes 4 bytes, so the 8 coordinates need 32 bytes.
        var bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        // put leaves the position at 8, so it is reset to 0 below; otherwise GL would start
        // reading past the data.
        mVertexBuffer.put(mVertexCoors)
        (mVertexBuffer as Buffer).position(0)
        bb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mTextureBuffer = bb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        (mTextureBuffer as Buffer).position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // For example, a 720x1280 world gives a ratio of 0.5625. The frustum spans x ±0.5625, with
        // y from -0.6 to 0.53 and depth from 5.1 to 20. The camera sits at z=10, and the quad is
        // moved to z=1, so it lies 9 units away, inside that range.
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.10f, 20f)
        //设置相机位置(观察者矩阵)
        Matrix.setLookAtM(
            viewMatrix,
            0,
            -0F,
            0.08f,
            10f, //观察者位置
            0f,
            0f,
            0f, //被观察者位置
            0f,
            1.0f,//up向量在xyz上的分量
            0f
        )
        // The product here is replaced in doDraw on every frame, which rebuilds the matrix from
        // the projection, view and model matrices.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    /**
     * The index is ignored because this drawer holds a single texture.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    /**
     * Only the reference is stored here; bindBitmapToTexture uploads it on the next draw.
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
        // The program is built once, on the first draw, so this runs on the GL thread. The shaders
        // are deleted after linking; they stay attached and are freed together with the program.
        if (mProgram == -1) {
            val vertexShader = loadShader(
                GLES20.GL_VERTEX_SHADER,
                getVertexShader()
            )

            //创建一个代表像素着色器的OpenGL对象
            val fragmentShader = loadShader(
                GLES20.GL_FRAGMENT_SHADER,
                getFragmentShader()
            )
            mProgram = GLES20.glCreateProgram() //创建OpenGL ES程序，注意：需要在opengl的渲染线程中创建，否则无法渲染
            GLES20.glAttachShader(mProgram, vertexShader) //将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, fragmentShader) //将片元着色器加入到程序中
            GLES20.glLinkProgram(mProgram) //连接到着色器程序
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            // These names must match the shader sources below, or the lookups return -1.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // The sampler reads from unit 0, which matches the glActiveTexture call above.
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blending uses premultiplied alpha, which matches the fragment shader multiplying every
        // channel by inAlpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // The filter and wrap settings apply to the texture bound just above.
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

    private fun bindBitmapToTexture() {
        try {
            // If the bitmap has been recycled, nothing is uploaded and the texture keeps its
            // previous contents.
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
            Log.e("HeYingDrawer", "texImage2D failed", e)
        }
    }

    var translateY = 1f
    var translateX = 1f
    var scale = 1f
    var angle = 1f
    private fun doDraw(time: Long) {
        // The window is inclusive at both ends. The phase thresholds below use the absolute time,
        // not time minus time_start.
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            scale = 0.8f
            translateY = 0.8f
            angle = 0.9f
            // At 0 ms translateY is -1 and at 3200 ms it is 0.8. From 3200 to 8800 ms the scale
            // grows from 0.8 to about 0.904. From 8800 to 13000 ms it shrinks from 0.9 to 0.7.
            // After that the alpha drops from 0.9 and reaches 0 at 13720 ms.
            if (time <= 3200) {
                //上边位移
                translateY = time * 0.0005625f - 1f
            } else if (time > 3200 && time <= 8800) {
                //中间放大
                scale = (time - 3200) * 1.8518518e-5f + 0.8f
            } else if (time > 8800 && time <= 13000) {
                //中间缩小
                scale = 0.9f - (time - 8800) * 4.7619047e-5f
            } else if (time > 13000) {
                //淡出
                scale = 0.7f
                // For example, at 13400 ms the alpha is 0.9 - 400/800 = 0.4. Past 13720 ms it
                // would go negative, so it is clamped below.
                angle = 0.9f - (time - 13000) * 1.0f / 800
            } else {
                scale = 0.7f
            }

            if (angle < 0f) {
                angle = 0f
            }

            // This is integer arithmetic, so the result truncates. For example, w=360 with
            // worldW=1080 gives 540.
            var matW = (mMatter.w * worldW / 720)
            var matH = (mMatter.h * worldH / 1280)
            // The viewport's y moves with translateY, from -400 at 0 ms to 320 at 3200 ms, while x
            // stays at 0.
            GLES20.glViewport(0, (translateY * 400).toInt(), matW, matH)
        } else {
            angle = 1f
            // A zero-size viewport makes the draw below produce no pixels, while the rest of the
            // GL state is still set.
            GLES20.glViewport(0, 0, 0, 0)
        }

        // aPosition is declared as vec3 but is fed 2 components, so its z defaults to 0.
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        //顶点坐标
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        //纹理坐标
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )

        // The model matrix moves the quad to z=1 and scales x and y. A z scale of 0 flattens
        // depth.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, 0f, 0f, 1f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0.0f)
        // The matrix is built as projection × view × model. The intermediate is copied into
        // mTempMatrix because multiplyMM's result must not overlap its inputs.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        // inAlpha multiplies all four channels, so a value of 0 makes the quad fully transparent.
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        //绘制：GLES20.GL_TRIANGLE_STRIP:以三角形条带方式绘制四个顶点
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun setAlpha(alpha: Float) {

    }

    /**
     * Like every other GL call here, this needs the GL context current on the calling thread.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun getVertexShader(): String {
        // The vertex shader places each corner with vMatrix and passes the texture coordinate on
        // unchanged.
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
        // The fragment shader premultiplies the sampled colour by inAlpha to fade the image.
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;" +
                "void main(){ \n" +
                "    vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                "gl_FragColor = vec4(nColor.r*inAlpha, nColor.g*inAlpha, nColor.b*inAlpha, nColor.a*inAlpha);" +
                "}"
    }
}
