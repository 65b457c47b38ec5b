/*
 * Draws one bitmap as a textured quad that slides horizontally across the scene while the current
 * time lies inside the matter's start and end window. setWorldSize must run before drawing, since
 * it builds the projection and view matrices that draw multiplies with a per-frame model matrix.
 * draw creates the GL texture and program the first time it needs them and reuses them after that.
 * upDataTextures only records a replacement bitmap; the next draw turns it into a new texture.
 */
package com.example.cj.videoeditor.drawer

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.FloatBuffer

/**
 * mMatter supplies the time window that drives the slide, and bitMap is the image drawn until
 * upDataTextures supplies another one.
 */
class ImageOneDrawer(var mMatter: TempData.Matter, var bitMap: Bitmap) : IDrawer {

    //顶点着色器
    var vertexShaderCode =
        "" +
                "attribute vec4 aPos;" +
                "attribute vec2 aTexCoord;" +//传进来的纹理坐标
                "varying vec2 TexCoord;" +//传出到片段着色器的纹理坐标
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position = vMatrix*aPos;" +
                "  TexCoord = aTexCoord;" +
                "}"
//gl_Position是opengl的内置变量

    //片段着色器
    var fragmentShaderCode =
        "" +
                "precision mediump float;" +//精度
                "uniform sampler2D ourTexture;" +//传进来的纹理对应的vbo
                "varying vec2 TexCoord;" +//顶点着色器传出的纹理坐标
                "void main() {" +
                "  gl_FragColor = texture2D(ourTexture, TexCoord);" +
                "}"

    // 顶点坐标和纹理坐标
    private val vertices = floatArrayOf(
        0.5f, 0.5f, 0.0f, 1.0f, 0.0f,
        0.5f, -0.8f, 0.0f, 1.0f, 1.0f,
        -0.5f, -0.8f, 0.0f, 0.0f, 1.0f,
        -0.5f, 0.5f, 0.0f, 0.0f, 0.0f
    )
    /**
     * Splits the four interleaved vertices (x, y, z, u, v) into two triangles that share the 0–2
     * diagonal.
     */
    private val indices = shortArrayOf(0, 1, 2, 2, 3, 0)

    //投影矩阵(解决拉伸问题)
    private val projectionMatrix = FloatArray(16)

    //视图矩阵（解决拉伸问题）
    private val viewMatrix = FloatArray(16)

    //“model view projection matrix”的句柄
    var mMVPMatrixHandle = -1

    //最终矩阵
    private val mMVPMatrix = FloatArray(16)
    /**
     * Scratch copy of the view-model product, so the second multiply in draw never reads from the
     * array it writes into.
     */
    private val mTempMatrix = FloatArray(16)

    //模型矩阵
    private val modelMatrix = FloatArray(16)

    var vertexBuffer: FloatBuffer? = null

    //opengl程序
    var shaderProgram = -1

    var newBitmap: Bitmap? = null

    //纹理
    var texture = -1
    var textureHandle = -1
    var positionHandle = -1
    var coordHandle = -1

    //角度
    var angle = 0f
    /**
     * Slide progress: it runs from 0 to 4 inside the time window and is reset to -2 outside it,
     * which puts the quad at x = 4, away from the visible area.
     */
    var translateX = -2f

    override fun setTextureID(id: Int) {

    }

    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }


    override fun setVideoSize(videoW: Int, videoH: Int) {
    }


    /**
     * The frustum is taller below centre (-1.5) than above (0.5), and its width follows the aspect
     * ratio; for 720×1280 the ratio is 0.5625, so the sides are at ±0.5625.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        //(解决拉伸问题)
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1.5f, 0.5f, 8f, 14F)
        Matrix.setLookAtM(viewMatrix, 0, 0.2f, 0f, 12f, 0f, 0f, -1f, 0f, 1.5f, -1f)
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)

    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * Marking the texture as -1 makes the next draw build a texture from newBitmap, which takes
     * priority over bitMap.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        //释放texture，重新创建
        texture = -1
        newBitmap = bitmap
    }

    override fun draw(time: Long) {
        //opengl绘制逻辑
        Log.e("ssssssss", "draw time == " + time)

        if (time > mMatter.time_start && time < mMatter.time_end) {
            // Linear progress over the window; for example, with start 0, end 2000 and time 500,
            // translateX is 4/2000 × 500 = 1.
            translateX = ( 2f+2f) / (mMatter.time_end - mMatter.time_start) * (time - mMatter.time_start)
        } else {
            translateX = -2f
        }

        // Created lazily inside draw because a GL context is only certain to be current here.
        if (texture == -1) {
            texture = OpenGLUtil.createTextureNormal(newBitmap ?: bitMap)

        }

        //开启透明度
        GLES20.glEnable(GLES20.GL_BLEND)
        // GL_ONE on the source assumes colours already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        //创建opengl程序
        if (shaderProgram == -1) {
            shaderProgram = OpenGLUtil.createProgram(vertexShaderCode, fragmentShaderCode)
            positionHandle = GLES20.glGetAttribLocation(shaderProgram, "aPos")
            vertexBuffer = OpenGLUtil.createFloatBuffer(vertices)
            coordHandle = GLES20.glGetAttribLocation(shaderProgram, "aTexCoord")
            textureHandle = GLES20.glGetUniformLocation(shaderProgram, "ourTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(shaderProgram, "vMatrix")
        }
        //使用程序
        GLES20.glUseProgram(shaderProgram)
        //绑定顶点坐标
        GLES20.glEnableVertexAttribArray(positionHandle)
        vertexBuffer!!.position(0)//顶点坐标位置在0
        GLES20.glVertexAttribPointer(
            positionHandle, 3, GLES20.GL_FLOAT,
            false, 20, vertexBuffer
        )
        //绑定纹理坐标
        vertexBuffer!!.position(3)//纹理坐标位置在3
        GLES20.glEnableVertexAttribArray(coordHandle)
        // The 20-byte stride is five floats per vertex; the buffer position was moved to 3 so this
        // attribute starts at u, v.
        GLES20.glVertexAttribPointer(
            coordHandle, 2, GLES20.GL_FLOAT,
            false, 20, vertexBuffer
        )

        //绑定纹理
        OpenGLUtil.bindTexture(textureHandle, texture, 0)

        //变换矩阵
        Matrix.setIdentityM(modelMatrix, 0)
        // 2 − translateX moves the quad from x = 2 at the start of the window to x = −2 at its
        // end.
        Matrix.translateM(modelMatrix, 0, 2f - translateX, 0f, 0f)
        Matrix.rotateM(modelMatrix, 0, angle, 0f, 1f, 0f)

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto returns mTempMatrix, so the result is projection × (view × model) without the
        // output array overlapping an input, which android.opengl.Matrix.multiplyMM does not
        // allow.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        //绑定顶点坐标索引
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, indices.size,
            GLES20.GL_UNSIGNED_SHORT, OpenGLUtil.createShortBuffer(indices)
        )
        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)//绘制2个三角形（4个顶点）
        //结束绑定顶点坐标
        GLES20.glDisableVertexAttribArray(positionHandle)
    }

    override fun release() {

    }

}
