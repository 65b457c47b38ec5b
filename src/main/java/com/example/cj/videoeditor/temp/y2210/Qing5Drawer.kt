/*
 * Renders one bitmap as a textured quad that fades in and then slowly zooms during a clip's time
 * window, using OpenGL ES calls. setWorldSize builds the projection and camera matrices and should
 * run before drawing, since those arrays stay all-zero until then and the quad would collapse to a
 * point. setTextureID must supply a texture handle first, or draw does nothing. Each draw builds
 * the shader program once, binds the texture, re-uploads the current bitmap, then derives progress
 * and scale from the frame time before issuing the quad. upDataTextures swaps the bitmap that the
 * next draw uploads, and release deletes the texture and program.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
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

/**
 * mMatter supplies the time window and tag read on every frame; mBitmap is uploaded into the bound
 * texture on each draw.
 */
class Qing5Drawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Triangle-strip order (top-left, bottom-left, top-right, bottom-right) spanning the full
     * -1..1 square at z 0.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Pairs with mVertexCoors so the top-left vertex samples texture (0,0), which keeps the
     * uploaded bitmap upright.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    /**
     * -1 means no texture has been assigned yet, and draw skips the whole frame.
     */
    private var mTextureId = -1
    /**
     * -1 marks the program as not built; createGLPrg builds it on the first draw and reuses it
     * after that.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var a = 80f

    // 坐标数组需先初始化，再创建缓冲区
    init {
        initPos()
    }

    /**
     *
     * 定义一个Matrix变换矩阵，它将通过合并模型，视图和投影矩阵创建
     * 默认所有矩阵都存储为列主矩阵，以便在编写它们时，我们需要确保
     * 矩阵的元素的逻辑顺序与实际值不同
     *
     */

    //投影矩阵
    private val projectionMatrix = FloatArray(16)

    //摄像机变换矩阵
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var mInAlphaHandle =-1
    var directionHandle = -1
    /**
     * Filled from mMatter.tag in doDraw: tag 4 gives (-1,-1), 5 gives (1,-1), 6 gives (1,1), and
     * any other tag gives (-1,1).
     */
    var direction = FloatArray(2)

    //模型变换矩阵
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    /**
     * Scratch copy so the final multiply reads view×model from a different array than the one it
     * writes into.
     */
    private val mTempMatrix = FloatArray(16)
    var rotateM = 0f//旋转
    /**
     * Holds the 0..1 progress value sent to the shader's progress uniform, not an angle in
     * degrees.
     */
    var angle = 60f
    var worldH = 0;
    var worldW = 0;
    /**
     * Grows from 1 toward 1.4 after the fade-in and is reset to 1 outside the time window.
     */
    var scale = 1f//缓放比例
    var translateY = 0f

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        //计算宽高比
        val ratio: Float = worldW.toFloat() / worldH
        //设置透视投影
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        //设置相机位置
        Matrix.setLookAtM(
            viewMatrix, 0,
            -0f, 0.08f, 10.0f,  //相机的位置
            0f, 0f, 0f,              //观察目标点的位置
            0f, 1f, 0.0f
        )
        //计算变换矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // doDraw recomputes and uploads mMVPMatrix every frame, so only projectionMatrix and
        // viewMatrix computed here carry over.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    private fun initPos() {

        // Four bytes per float; direct native-order buffers are what glVertexAttribPointer reads
        // from.
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // Rewinds to the start so the attribute pointer reads from the first coordinate.
        mVertexBuffer.position(0)
        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }


    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id

    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // Only stores the reference; the pixels reach the GPU on the next draw's upload.
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    var sTime = 400f

    private fun createGLPrg() {
        if (mProgram == -1) {
            // Shader compile and link status are not checked, so a failed build still leaves a
            // nonzero program handle.
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            // Attached shaders are only flagged for deletion and stay alive as long as the program
            // holds them.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            directionHandle = GLES30.glGetUniformLocation(mProgram, "direction")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")
        }
        // Runs on every draw, since other drawers may switch programs between frames.
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        //打开混合模式
        GLES20.glEnable(GLES20.GL_BLEND);
        //设置混合模式
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Filtering and clamp-to-edge are set on whichever texture was just bound, every frame.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat());
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                // Uploads the whole bitmap every frame; a recycled bitmap is skipped and the
                // texture keeps its last contents.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }

        } catch (e: Exception) {
            Log.e("Qing5Drawer", "texImage2D failed", e)
        }

    }

    private fun doDraw(time: Long) {

        // Half-open window: a frame at exactly time_end falls into the else branch and draws
        // nothing.
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            val mWidth: Int = worldW;
            val mHeight: Int = worldH;

            // Shadows the parameter with time relative to the clip start.
            val time = time - mMatter.time_start
            when (mMatter.tag) {
                4 -> {
                    direction[0] = -1f
                    direction[1] = -1f
                }
                5 -> {
                    direction[0] = 1f
                    direction[1] = -1f
                }
                6 -> {
                    direction[0] = 1f
                    direction[1] = 1f
                }
                else -> {
                    direction[0] = -1f
                    direction[1] = 1f
                }
            }
            if (time <= 280L) {
                // Fade-in over the first 280 ms, e.g. 140 ms gives progress 0.5.
                angle = time / 280f //进度
            } else {
                angle = 1f
                // With a 1280 ms clip, 780 ms in gives d = 500/1000 = 0.5 and scale = 0.5⁴×0.4 + 1
                // = 1.025; near the end d approaches 1 and scale approaches 1.4.
                val d = (time - 280f) / (mMatter.time_end - mMatter.time_start - 280f)
                scale = d * d * d * d * 0.4f + 1f
            }
            GLES20.glViewport(0, 0, mWidth, mHeight)

        } else {
            angle = 1f;
            scale = 1f
            rotateM = 0f;
            // A zero-size viewport makes the draw call below produce no pixels while keeping the
            // same call sequence.
            GLES20.glViewport(0, 0, 0, 0);
        }

        //启用顶点的句柄
        GLES20.glEnableVertexAttribArray(mVertexPosHandler);
        GLES20.glEnableVertexAttribArray(mTexturePosHandler);
        //准备坐标数据
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
        //重置模型矩阵
        Matrix.setIdentityM(modelMatrix, 0);
        //变换矩阵的下变换顺序 正好是反过来的 在设置变换的时候，同一放到前面
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f);

        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // Result is projection × view × model, the order the vertex shader applies to aPosition.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0);
        //传递进度和方向
        L.e("mInAlphaHandle", "angle $angle")
        GLES20.glUniform1f(mInAlphaHandle, angle);
        // directionHandle is looked up from the uniform name "direction".
        GLES20.glUniform2f(directionHandle, direction[0], direction[1]);
        //传送变换矩阵
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        //绘制以条形标识的四边形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Deletes the texture handed in through setTextureID, so the caller must not reuse that id
        // afterwards.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private fun loadShader(type: Int, shaderCode: String?): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Output is the texture colour weighted by smoothstep(0.2, 1.0, progress) and mixed against
     * transparent black: progress up to 0.2 shows nothing, 0.5 gives a weight of about 0.32, and
     * 1.0 gives the full texture.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float progress ;\n" +
                " float amplitude=100.0; // = 100.0\n" +
                " float speed=50.0; // = 50.0 ;\n" +
                "vec4 getFromColor(vec2 fromUv) {\n" +
                "    return texture2D(vTexture, fromUv);\n" +
                "}\n" +
                "\n" +
                "vec4 getToColor(vec2 toUv) {\n" +
                "    return vec4(0.0);\n" +
                "}\n" +
                "\n" +
                "vec4 transition (vec2 uv) {\n" +
                "    vec2 dir = uv - vec2(.5);\n" +
                "    float dist = length(dir);\n" +
                "    vec2 offset = dir * (sin(progress * dist * amplitude - progress * speed) + .5) / 30.;\n" +
                "    return mix(\n" +
                "    getToColor(uv + offset),\n" +
                "    getFromColor(uv),\n" +
                "    smoothstep(0.2, 1.0, progress)\n" +
                "    );\n" +
                "}\n" +
                "void main(){\n" +
                "    \n" +
                "    gl_FragColor= transition(vCoordinate);\n" +
                "\n" +
                "}"
    }

    /**
     * aPosition is fed two components per vertex, so z is filled with 0 before vMatrix is applied.
     */
    private fun getVertexShader(): String {
        return "" +
                "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    /**
     * Opacity here comes only from the progress-driven fade, so this request has no effect.
     */
    override fun setAlpha(alpha: Float) {
    }

    override fun getSurfaceTexture(function: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(dx: Float, dy: Float) {
        super.translate(dx, dy)
    }
}
