/*
 * Renders a bitmap texture into a viewport placed from the matter's position and size, and rotates
 * it about the z axis from −60° to 0° during the matter's time window. The rotation follows a
 * decelerating curve whose coefficient a is computed once in the constructor from v0 and the
 * window length. setTextureID must supply a texture before draw does anything. setWorldSize must
 * set the world size used for viewport scaling and must build the projection and view matrices. On
 * each draw, the program is built if needed, the texture is bound and filtered, the bitmap is
 * uploaded again, and the angle is sent both to the matrix and to the fragment shader.
 */
package com.example.cj.videoeditor.drawer

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.sqrt

/**
 * mBitmap is uploaded into whichever texture id setTextureID supplied; it is not used to create a
 * texture.
 */
class QiangKDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    var worldW = 0
    var worldH = 0

    private var mVertexBuffer: FloatBuffer? = null
    private var mTextureBuffer: FloatBuffer? = null
    /**
     * Triangle-strip order: top-left, bottom-left, top-right, bottom-right. Each vertex pairs with
     * the entry at the same index in mTextureCoors, so texture row v = 0 lands at the top.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    /**
     * Starting rate of the angle curve in degrees per 100 ms; a is its quadratic damping term,
     * filled in by init.
     */
    var v0 = 15f
    var a = 0f

    //投影矩阵(解决拉伸问题)
    private val projectionMatrix = FloatArray(16)

    //视图矩阵（解决拉伸问题）
    private val viewMatrix = FloatArray(16)

    //“model view projection matrix”的句柄
    var mMVPMatrixHandle = -1
    /**
     * Location of the shader's mixturePercent uniform, which doMatter fills with the current angle
     * each frame.
     */
    var mAngleHandle = -1

    //模型矩阵
    private val modelMatrix = FloatArray(16)

    //最终矩阵
    private val mMVPMatrix = FloatArray(16)
    /**
     * Scratch copy of the view-model product, so multiplyMM never writes into the array it reads
     * from.
     */
    private val mTempMatrix = FloatArray(16)
    var angle = -60f

    init {
        // The last 500 ms of the window are held at 0°, so the curve only covers the time before
        // them; this span must be positive and v0 × time must be at least 60 for the square root
        // to be real.
        val time = mMatter.time_end - 500 - mMatter.time_start
        // Example: a window from 0 to 2500 gives time 2000, and a = √(2 × (15 × 2000 − 60)) / 2000
        // ≈ 244.7 / 2000 ≈ 0.122.
        a = (sqrt((2 * (v0 * time - 60)).toDouble()) / time).toFloat()
        initPos()
    }

    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {}


    private fun initPos() {
        //设置顶点坐标
        //顶点是向量，指定了由点构成的线或面的连接关系，而顶点是一个以笛卡尔坐标系的原点
        //为中心的3D的空间。所以顶点坐标pv(-1, 1, 0)表示2D的左上角。
        //NDC （Normalized Device Coordinates）标准化设备坐标
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer!!.put(mVertexCoors)
        mVertexBuffer!!.position(0)
        //设置纹理坐标
        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer!!.put(mTextureCoors)
        mTextureBuffer!!.position(0)
    }

    /**
     * The stored size is also used by doDraw to scale the matter's coordinates, which are given on
     * a 720×1280 base.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        //(解决拉伸问题)
        val ratio = worldW.toFloat() / worldH
        // The frustum is built from the aspect ratio of the world, so the quad keeps its
        // proportions in non-square worlds.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.5f, 1f, 27.1f, 11F)
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 12f, 0f, 0f, 0F, 0F, 0.1f, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    override fun setAlpha(alpha: Float) {

    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        //创建opengl程序
        if (mTextureId != -1) {
            // Order matters: the program must be in use before the texture uniform is set, and the
            // texture must be bound before texImage2D uploads into it.
            createGLPrg()
            //激活并绑定纹理单元
            activateTexture()
            //绑定图片到纹理单元
            bindBitmapToTexture()
            //开始绘制
            doDraw(time)
        }
    }

    /**
     * 创建opengl程序
     */
    private fun createGLPrg() {
        // The program and attribute and uniform locations are built once; later frames only call
        // glUseProgram.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            //创建opengl程序
            mProgram = GLES20.glCreateProgram()
            //向程序中加入顶点着色器
            GLES20.glAttachShader(mProgram, vertexShader)
            //向程序中加入片段着色器
            GLES20.glAttachShader(mProgram, fragmentShader)
            //链接程序
            GLES20.glLinkProgram(mProgram)
            //获取顶点着色器的aPosition成员句柄
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            //获取顶点着色器的aCoordinate成员句柄
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            //纹理
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
            //变换矩阵
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            // The angle is reused as this uniform, so the shader outputs grey while the angle is
            // below 0 and full colour once it reaches 0.
            mAngleHandle = GLES30.glGetUniformLocation(mProgram, "mixturePercent")
        }
        //使用opengl程序
        GLES20.glUseProgram(mProgram)
    }

    /**
     * 激活并绑定纹理
     */
    private fun activateTexture() {
        //激活纹理单元0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        //绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        //向片段着色器传递0
        GLES20.glUniform1i(mTextureHandler, 0)

        // The GL_ONE source factor treats the texture colours as already multiplied by alpha.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        //setting the texture parameter
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat()
        )
        //setting texture mag
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat()
        )
        //setting how the texture warps
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // Clamp on both axes so samples at the edges do not wrap across to the opposite side.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    private fun bindBitmapToTexture() {
        //加载图片
        try {
            // The bitmap is uploaded into the bound texture on every frame, so a bitmap replaced
            // through upDataTextures shows up on the next draw. A recycled bitmap is skipped, and
            // upload exceptions are ignored.
            if (!mBitmap.isRecycled) {
                //实际加载纹理
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }

    private fun doDraw(time: Long) {
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // Maps 720×1280 base units to world pixels with integer arithmetic; for example, x =
            // 360 in a 1080-wide world gives 360 × 1080 / 720 = 540.
            val w = mMatter.w * worldW / 720
            val h = mMatter.h * worldH / 1280
            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280
            // Before the final 500 ms the angle follows the curve; during the final 500 ms it is
            // held at 0.
            if (mMatter.time_end - time > 500) {
                val dx = time - mMatter.time_start
                // With t = dx/100, the angle is 15t − (a·t)²/2 − 60. For a ≈ 0.122 and dx = 200 (t
                // = 2), this gives 30 − 0.03 − 60 ≈ −30.03°. Once the value passes 0 it is capped
                // there.
                angle = (v0 * (dx / 100f) - a * (dx / 100f) * (a * (dx / 100f)) / 2) - 60
                if (angle > 0) {
                    angle = 0f
                }
            } else {
                angle = 0f
            }

            // The matter rectangle becomes the viewport, so the ±1 quad fills exactly that area
            // before the transform is applied.
            GLES20.glViewport(x, y, w, h)
        } else {
            angle = -60f
            // Outside the window, a zero-sized viewport keeps the draw from producing visible
            // pixels, and the angle returns to its starting −60°.
            GLES20.glViewport(0, 0, 0, 0)
        }
        //启用顶点的句柄
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        //准备坐标数据
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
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

        //变换矩阵
        Matrix.setIdentityM(modelMatrix, 0)
        // Only the z component of the axis is non-zero, so the rotation is in the screen plane
        // around the shifted quad centre.
        Matrix.translateM(modelMatrix, 0, -0.25f, 0.112f, 0f)
        Matrix.rotateM(modelMatrix, 0, angle, 0f, -0f, 0.2f)

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto returns mTempMatrix, so the result is projection × (view × model) with no
        // overlap between the result array and an input.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        // A negative angle here switches the shader to its luminance branch.
        GLES20.glUniform1f(mAngleHandle, angle)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes the texture id received through setTextureID as well as the program, so that id must
     * not be used again after release.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * 加载着色器
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // Returns the shader handle straight after compiling; the program is linked from these
        // handles in createGLPrg.
        val shader = GLES20.glCreateShader(type)
        //添加着色器代码
        GLES20.glShaderSource(shader, shaderCode)
        //编译着色器
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Splits the texture coordinates into quarter columns (x) and third rows (y), stretches each
     * cell by 4 and 3, flips some cells with 1 − …, and wraps the result with fract. For example,
     * uv (0.3, 0.5) becomes (0.8, 1.5), which samples at (0.8, 0.5). When mixturePercent is
     * negative, the output is the dot product of the colour with W as grey, with the alpha kept.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "\n" +
                "varying vec2 vCoordinate;\n" +
                "\n" +
                "uniform sampler2D uTexture;\n" +
                "\n" +
                "const float PIx = 0.25;\n" +
                "const float PIy = 0.3333333333;\n" +
                "const float PIy2 = 0.6666666666;\n" +
                "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
                "uniform lowp float mixturePercent;\n" +
                "void main()\n" +
                "{\n" +
                "\n" +
                "    vec2 uv = vCoordinate.xy;\n" +
                "\n" +
                "    if(uv.x >= PIx && uv.x <= 0.5){ // 上\n" +
                "        if(uv.y<=PIy ){\n" +
                "            uv.x = 1.0 -(uv.x - PIx) * 4.0;\n" +
                "            uv.y = 1.0 -(uv.y - PIy) * 3.0;\n" +
                "        }else{\n" +
                "            uv.x = 1.0 -(uv.x - PIx) * 4.0;\n" +
                "            uv.y = uv.y * 3.0;\n" +
                "        }\n" +
                "\n" +
                "    }else  if(uv.x >= 0.75){ // 上\n" +
                "        uv.x = 1.0 -(uv.x - PIx) * 4.0;\n" +
                "        uv.y = uv.y * 3.0;\n" +
                "    } else if(uv.x >= 0.5 && uv.x <= 0.75){\n" +
                "\n" +
                "        if(uv.y<=PIy ){\n" +
                "            uv.x = uv.x * 4.0;\n" +
                "            uv.y = 1.0 -(uv.y - PIy) * 3.0;\n" +
                "        }else if(uv.y>=PIy2){\n" +
                "            uv.x = uv.x * 4.0;\n" +
                "            uv.y = 1.0 -(uv.y - PIy) * 3.0;\n" +
                "\n" +
                "        }else{\n" +
                "            uv.x = uv.x * 4.0;\n" +
                "            uv.y = uv.y * 3.0;\n" +
                "        }\n" +
                "    } else{\n" +
                "        uv.x = uv.x * 4.0;\n" +
                "        uv.y = uv.y * 3.0;\n" +
                "    }\n" +
                "\n" +
                "    if(mixturePercent<0.0){\n" +
                "        lowp vec4 textureColor = texture2D(uTexture, fract(uv));\n" +
                "        float luminance = dot(textureColor.rgb, W);\n" +
                "        gl_FragColor = vec4(vec3(luminance), textureColor.a);\n" +
                "    }else{\n" +
                "        gl_FragColor = texture2D(uTexture, fract(uv));\n" +
                "\n" +
                "    }\n" +
                "    \n" +
                "}\n"
    }


    /**
     * Extends the two-float position from mVertexBuffer to a vec4 with w = 1; the missing z
     * defaults to 0 for a vec3 attribute.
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
