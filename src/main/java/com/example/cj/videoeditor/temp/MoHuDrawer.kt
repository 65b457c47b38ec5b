/*
 * Draws a bitmap over the whole viewport through a fragment shader that stretches its middle band
 * vertically and fills the top and bottom strips with a box-blurred copy. It only draws while the
 * frame time lies within the matter's start and end times. The caller must first hand over a
 * texture id with setTextureID and the surface size with setWorldSize, and draw does nothing until
 * a texture id is set. Each draw builds the program once, binds the texture to unit 0, uploads the
 * current bitmap again, then draws a four-vertex strip. upDataTextures swaps the bitmap for the
 * next draw, and release frees both the program and the texture that was passed in.
 */
package com.example.cj.videoeditor.temp

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLUtils
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

public class MoHuDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap): IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * The t axis is flipped against the corners, with the bottom vertices at t=1, so the bitmap's
     * first row, which is uploaded at t=0, appears at the top.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )

    /**
     * -1 means unset: draw is skipped until setTextureID runs, and the program is built while
     * mProgram is still -1.
     */
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    init {
        initPos()
    }

    private fun initPos() {
        // glVertexAttribPointer reads client memory, so the buffers are direct, in native order,
        // and 4 bytes per float. The position is reset to 0 so reading starts at the first vertex.
        var bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        val tb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        tb.order(ByteOrder.nativeOrder())
        mTextureBuffer = tb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    /**
     * index is ignored because only one texture is drawn.
     */
    override fun setTextureID(id: Int, index: Int) {
        this.mTextureId = id
    }
    override fun setVideoSize(videoW: Int, videoH: Int) {}
    override fun setWorldSize(worldW: Int,worldH: Int) {
        this.worldH=worldH
        this.worldW=worldW
        L.e("onSurfaceChanged", "img worldW== "+worldW)
        L.e("onSurfaceChanged", "img worldH== "+worldH)
    }

    override fun setAlpha(alpha: Float) {}

    override fun draw(time: Long) {
        if (mTextureId != -1) {
            // The program is built here rather than in init because GL calls need a current
            // context, which exists during draw.
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GL_FRAGMENT_SHADER, getFragmentShader())
            //创建OpenGLES程序
            mProgram = GLES20.glCreateProgram()
            //将vertex shader添加到program
            glAttachShader(mProgram, vertexShader)
            //将fragment shader添加到program中
            glAttachShader(mProgram, fragmentShader)
            //创建可执行的 OpenGL ES 程序
            glLinkProgram(mProgram)
            // Deleting after attaching only flags the shaders; they are freed along with the
            // program in release.
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)

            mVertexPosHandler = glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
        }
        glUseProgram(mProgram) // 将程序加入到OpenGLES2.0环境
    }
    private fun activateTexture() {
        //激活纹理单元0
        GLES20.glActiveTexture(GL_TEXTURE0)
        //绑定纹理到纹理单元0
        glBindTexture(GL_TEXTURE_2D, mTextureId)
        //将此纹理单元床位vTexture的采样器
        GLES20.glUniform1i(mTextureHandler, 0)
        // With GL_ONE as the source factor, the source color is added without scaling by alpha, as
        // for premultiplied colors, over the destination scaled by one minus the source alpha.
        GLES20.glEnable(GL_BLEND)
        GLES20.glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
//        初始化纹理参数
        glTexParameterf(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER, GL_LINEAR.toFloat())
        glTexParameterf(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
        // Clamping stops blur samples that fall up to about 0.02 outside [0,1] from wrapping to
        // the opposite edge.
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    }
    private fun bindBitmapToTexture() {
        // A recycled bitmap is not uploaded, so the texture keeps its last contents.
        if (!mBitmap.isRecycled) {
            // This runs on every draw into the texture that activateTexture just bound, so a
            // bitmap set by upDataTextures shows on the next frame.
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    /**
     * index and time are ignored.
     */
    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {
        mBitmap = bitmap
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    /**
     * These are set by setWorldSize and stay 0 until then, which leaves the viewport empty.
     */
    var worldW =0
    var worldH =0
    private val projectionMatrix= FloatArray(16)
    private val viewMatrix= FloatArray(16)
    var mMVPMatrixHandle=-1
    private val modelMatrix= FloatArray(16)
    private fun doDraw(time: Long) {
        // Outside the matter's time range nothing is drawn
        if (time >= mMatter.time_start && time <= mMatter.time_end){
            // Both bounds are inclusive: with time_start 1000 and time_end 2000, the times 1000
            // and 2000 both draw.
            glViewport(0, 0, worldW, worldH)
        }else{
            glViewport(0, 0, 0, 0)
        }
        glEnableVertexAttribArray(mVertexPosHandler)
        glEnableVertexAttribArray(mTexturePosHandler)
        // A stride of 0 means the coordinates are tightly packed pairs of floats.
        glVertexAttribPointer(mVertexPosHandler, 2, GL_FLOAT, false, 0, mVertexBuffer)
        glVertexAttribPointer(mTexturePosHandler, 2, GL_FLOAT, false, 0, mTextureBuffer)

        // As a strip, the four vertices form two triangles covering the quad.
        GLES20.glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
    }
    override fun release() {
        glDisableVertexAttribArray(mVertexPosHandler)
        glDisableVertexAttribArray(mTexturePosHandler)
        glBindTexture(GL_TEXTURE_2D, 0)
        // This deletes the id that came from setTextureID, so the caller must not draw with it
        // after release.
        glDeleteTextures(1, intArrayOf(mTextureId), 0)
        glDeleteProgram(mProgram)
    }
    private val mMVPMatrix= FloatArray(16)
    private fun loadShader(type: Int, shaderCode: String): Int {
        var shader = GLES20.glCreateShader(type) //根据type创建顶点着色器或片元着色器
        //将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }
    private fun getFragmentShader(): String {
        // With scale 0.75, p.y maps to 0.5+(p.y-0.5)/0.75. For example, 0.2 maps to 0.1 and
        // samples the image, while 0.05 maps to -0.1, which is out of range, so it is blurred
        // instead. The sharp band is therefore 0.125 to 0.875. The blur averages a 9×9 grid of 81
        // samples with offsets from -0.5 to about 0.39, scaled by 0.04.
        return "\n" +
                "\n" +
                "precision mediump float;\n" +
                "uniform sampler2D vTexture;\n" +
                "varying vec2 vCoordinate;\n" +
                "float scale = 0.75; //缩放比例\n" +
                "float intensity  = 0.04; //强度\n" +
                "const int passes = 9; //传递及格 超过\n" +
                "vec4 getFromColor(vec2 fromUv) {\n" +
                "    return texture2D(vTexture, fromUv);\n" +
                "}\n" +
                "\n" +
                "//线性模糊  \n" +
                "vec4 transitionBlur (vec2 uv) {\n" +
                "    vec4 c1 = vec4(0.0), c2 = vec4(0.0);\n" +
                "    float disp = intensity ;\n" +
                "    for (int xi=0; xi<passes; xi++)\n" +
                "    { \n" +
                "        float x = float(xi) / float(passes) - 0.5;\n" +
                "        for (int yi=0; yi<passes; yi++)\n" +
                "        {\n" +
                "            float y = float(yi) / float(passes) - 0.5;\n" +
                "            vec2 v = vec2(x,y);\n" +
                "            float d = disp;\n" +
                "            c1 += texture2D(vTexture, uv + d*v);\n" +
                "        }\n" +
                "    }\n" +
                "    return c1 /= float(passes*passes);\n" +
                "}\n" +
                "\n" +
                "vec4 fromColor (vec2 p ){\n" +
                "    vec2 uv = p;\n" +
                "    p.y =  0.5 + (p.y - 0.5)  / scale;\n" +
                "    if (p.y < 0.0 || p.y > 1.0) {\n" +
                "        return transitionBlur(uv);\n" +
                "    } else {\n" +
                "        return getFromColor(p);\n" +
                "    }\n" +
                "}\n" +
                "void main(){\n" +
                "    \n" +
                "    gl_FragColor = fromColor(vCoordinate);\n" +
                "\n" +
                "\n" +
                "}"
    }
    private fun getVertexShader(): String {
        // Position and coordinate pass through unchanged.
        return "" +
                "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }
}
