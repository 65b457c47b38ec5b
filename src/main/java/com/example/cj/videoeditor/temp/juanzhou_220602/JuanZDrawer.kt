/*
 * Draws one bitmap as a textured quad in OpenGL ES under a perspective camera, sliding it sideways
 * and fading its alpha across the time window of mMatter. setWorldSize builds the projection and
 * view matrices. draw does nothing until setTextureID supplies an id; after that it builds the
 * shader program once, binds the texture, uploads the current bitmap and lets doDraw turn the time
 * into a translation and an alpha. upDataTextures swaps the bitmap that later frames upload, and
 * release frees the texture and the program.
 */
package com.example.cj.videoeditor.temp.juanzhou_220602

import android.graphics.Bitmap
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

public class JuanZDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    /**
     * Quad runs from x -1.2 to 1. The vertex order is top-left, bottom-left, top-right,
     * bottom-right, which is what GL_TRIANGLE_STRIP needs to make two triangles. The shader reads
     * aPosition as vec3 but gets only two floats, so z is 0.
     */
    private var mVertexCoors =
        floatArrayOf(-1.2f, 1f, -1.2f, -1f, 1f, 1f, 1f, -1f) //四个顶点坐标

    /**
     * t is 0 on the top vertices, so the bitmap's first row, which GLUtils uploads at t = 0, lands
     * on the quad's top edge and the image stays upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,  // v0 左上角纹理
        0f, 1f,  // v1
        1f, 0f,  // v2  右上角
        1f, 1f // v3
    ) //纹理坐标

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    var worldW = 0
    var worldH = 0

    init {
        initPos()
    }

    private fun initPos() {
        // The attribute buffers must be direct and in native byte order, at 4 bytes per float,
        // because glVertexAttribPointer reads native memory. position(0) makes GL read from the
        // first coordinate.
        var bb: ByteBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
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

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // For a 1080x1920 world the ratio is 0.5625, so the frustum spans x ±0.5625 at the near
        // plane. The vertical range of -0.6 to 0.53 is asymmetric and not scaled by the ratio.
        val ratio: Float = worldW.toFloat() / worldH

        // The camera sits at z = 10 and doDraw moves the quad to z = 1, so the quad is 9 units
        // away, inside the near/far range of 5.1 to 20.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20.0f);
        //设置相机位置
        Matrix.setLookAtM(viewMatrix, 0,
            -0.0f, 0.08f, 10f,
            0f, 0f, 0f,
            0f, 1f, 0f
        )

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        // The MVP uploaded here has no model matrix; doDraw recomputes and re-uploads it every
        // frame.
        GLES30.glUniformMatrix4fv(
            mMVPMatrixHandle,
            1,
            false,
            mMVPMatrix,
            0
        )
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        // -1 means no texture yet, and nothing is drawn until setTextureID is called.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        // mProgram stays -1 until the first draw, so the shaders compile and link only once.
        if (mProgram == -1) {
            val vertexShader = loadShader(
                GL_VERTEX_SHADER,
                getVertexShader()
            )
            val fragmentShader = loadShader(
                GL_FRAGMENT_SHADER,
                getFragmentShader()
            )

            //创建一个渲染程序
            mProgram = glCreateProgram()

            //将顶点着色器加入到程序
            glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            glAttachShader(mProgram, fragmentShader)
            //连接着色器程序
            glLinkProgram(mProgram)
            // Deleting the shaders after linking only flags them. GL frees them when the program
            // is deleted in release.
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)
            //获取顶点着色器的位置的句柄
            mVertexPosHandler = glGetAttribLocation(mProgram, "aPosition")
            //获取纹理坐标的句柄
            mTexturePosHandler = glGetAttribLocation(mProgram, "aCoordinate")
            //获取纹理的位置的句柄
            mTextureHandler = glGetUniformLocation(mProgram, "vTexture")
            // These uniform names must match the strings in getVertexShader and getFragmentShader,
            // or the locations come back as -1.
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        //使用此程序
        glUseProgram(mProgram)
    }

    private fun activateTexture() {
        //激活纹理
        glActiveTexture(GLES30.GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, mTextureId)
        //设置默认采样为0
        glUniform1i(mTextureHandler, 0)
        // This blend function applies only until doDraw replaces it with SRC_ALPHA /
        // ONE_MINUS_SRC_ALPHA before drawing.
        glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_ONE,
            GLES30.GL_ONE_MINUS_SRC_ALPHA)

        //设置纹理过滤参数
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
        // Clamping keeps linear sampling at the quad's edges from blending in texels from the
        // opposite side.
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
     * The upload targets whatever texture is bound, so this must run after activateTexture. A
     * recycled bitmap is skipped, which leaves the previous contents, and any exception is
     * dropped.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }

    var v0 = 15f
    var a = 0f
    /**
     * sTime is the length of the fade-in and the fade-out, in the same units as time_start and
     * time_end. angle is the alpha passed to inAlpha.
     */
    var sTime = 400f
    var translateX = 0f;
    var angle = 1f;
    private fun doDraw(time: Long) {
        GLES30.glBlendFunc(
            GLES30.GL_SRC_ALPHA,
            GLES30.GL_ONE_MINUS_SRC_ALPHA
        )

        if (time >= mMatter.time_start && time <= mMatter.time_end) {

            val lTime = time - mMatter.time_start

            if (time >= mMatter.time_start && time <= mMatter.time_start + sTime) {//渐显
                // Fade-in example: 200 units after time_start, angle = 200 / 400 = 0.5.
                angle = lTime * (1f / sTime)
            } else if (time >= mMatter.time_end - sTime && time <= mMatter.time_end) {  //渐隐
                // When tag is 2 there is no fade-out, and alpha stays 1 up to time_end.
                if (mMatter.tag == 2) {
                    angle = 1f
                } else {
                    // Fade-out example: with time_end 5000 and time 4800, angle = 1 - (4800 + 400
                    // - 5000) / 400 = 0.5.
                    angle = 1 - (time + sTime - mMatter.time_end) * (1f / sTime)  //过渡区域
                }
            } else {
                angle = 1f
            }
            // proportion rises linearly from 0 to 0.2 across the window, so translateX first runs
            // from -0.2 to 0.
            val proportion = lTime * (0.2f / (mMatter.time_end - mMatter.time_start))
            translateX = proportion - 0.2f

            // tag > 0 gives 0.2 down to 0, sliding left toward centre. Otherwise the result is 0
            // up to 0.2, sliding right. At the midpoint both branches give 0.1.
            if (mMatter.tag > 0) {
                translateX = 0 - translateX
            } else {
                translateX = 0.2f + translateX
            }
            GLES30.glViewport(0, 0, worldW, worldH)
        } else {
            translateX = 0f
            angle = 1f
            // Outside the window a zero-size viewport makes the draw call produce no visible
            // pixels.
            GLES30.glViewport(0, 0, 0, 0)

        }

        //启用顶点位置句柄
        glEnableVertexAttribArray(mVertexPosHandler)
        glEnableVertexAttribArray(mTexturePosHandler)
        glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )

        // The model matrix is rebuilt from identity every frame, so translations don't accumulate.
        // z = 1 moves the quad toward the camera and y = -0.05 lowers it slightly.
        Matrix.setIdentityM(modelMatrix, 0)

        Matrix.translateM(
            modelMatrix, 0,
            translateX, -0.05f, 1f
        )

        // The final matrix is projection * view * model, and the shader applies it to each vertex.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0);

        //设置透明度
        GLES30.glUniform1f(mInAlphaHandle,  angle)

        GLES30.glUniformMatrix4fv(
            mMVPMatrixHandle,
            1,
            false,
            mMVPMatrix,
            0
        )

        //绘制
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * The texture id came from setTextureID, but this drawer deletes it, so the caller must not
     * keep using it after release.
     */
    override fun release() {
        glDisableVertexAttribArray(mVertexPosHandler)
        glDisableVertexAttribArray(mTexturePosHandler)
        glBindTexture(GL_TEXTURE_2D, 0)
        glDeleteTextures(1, intArrayOf(mTextureId), 0)
        glDeleteProgram(mProgram)
    }


    /**
     * Returns the shader handle without checking the compile status.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = glCreateShader(type)
        glShaderSource(shader, shaderCode)
        glCompileShader(shader)
        return shader
    }

    override fun setAlpha(alpha: Float) {

    }

    /**
     * The fragment shader keeps the sampled RGB but replaces the texture's own alpha with inAlpha.
     * As a result, transparent areas of the bitmap are drawn at the fade alpha.
     */
    private fun getFragmentShader(): String {
        /**
         * precision 精度
         * highp/mediump/lowp
         * varying 可变类型，缩写。
         * sampler2D 2D纹理采样器
         * 纹理 有多种取决于纹理的宽高像素使用
         * 采样器 采样的类型，主要有 samplerCube,sampler2D,sampler2DRect,sampler3D
         * texture2D(纹理，二维纹理坐标）。采样函数，必须以纹理采集传入
         *
         * */
        return """precision highp float;
varying vec2 vCoordinate;
uniform sampler2D vTexture;
uniform float inAlpha;void main(){ 
    vec4 nColor = texture2D(vTexture, vCoordinate);
gl_FragColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);}"""
    }

    /**
     * The vertex shader transforms each position by vMatrix and passes the texture coordinate on
     * unchanged.
     */
    private fun getVertexShader(): String {
        /**
         * precision 精度
         * highp/mediump/lowp
         * attribute 修饰符 属性，
         * 一般用数据，比如持续改变的顶点位置，顶点颜色，纹理坐标
         * varying 修饰符 可变变量
         * 在顶点着色器中，这个基本上有百分之90的用法都是为了方便传递数据给到片元着色器；
         * 在片元着色器，则基本只读取改变量的值，不会修改
         * uniform  修饰符  统一变量
         * 值是在应用程序传递给GLES2.0渲染管线的 这个值是一致的。没有办法改变
         * mat4 OpenGL提供的矩阵类型
         *
         * */
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position = " +
                " vMatrix*" +
                "vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"

        /**
         * gl_Position 是用于存储计算后的结果后将顶点位置传递给渲染管线后续流程的结果
         * vCoordinate = aCoordinate;       把坐标转传给片元着色器
         *
         * **/

    }



}
