/*
 * Draws one bitmap as a textured quad with OpenGL ES and animates it in over the first 1400 ms of
 * the matter's time window. The host sets the texture id and world size, then calls draw once per
 * frame. Draw links the shader program on first use, binds texture unit 0 with alpha blending,
 * uploads the current bitmap and places the viewport from the matter's rectangle. doDraw keeps
 * scale, rotateM, translateY and angle between frames and feeds them into a model matrix and the
 * progress uniform. setWorldSize must run before drawing, because pMatrix and vMatrix stay all
 * zero until it does.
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
import com.zendeza.editor.utlis.CodeUtils
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Shou3Drawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap,
    private val heartBit: Bitmap,
    private val layer: ArrayList<Int>,
) : IDrawer {
    var worldW = 0
    var worldH = 0
    /**
     * Two components per vertex, in triangle-strip order. The shader declares aPosition as vec3,
     * so GL fills z with 0 and the quad lies in the z=0 plane.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,  // top left
        -1f, -1f,  // bottom left
        1f, 1f, // top right
        1f, -1f // bottom right
    )
    /**
     * The top vertices get t=0, so the bitmap, whose first row is uploaded as t=0, shows upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    private val pMatrix = FloatArray(16)
    private val vMatrix = FloatArray(16)
    var scale = 1f
    var translateY = 0f
    var rotateM = 0f
    var angle = 60f

    var sTime = 400f

    var a = 80f

    init {
        initPos()
    }

    private fun initPos() {
        // A direct buffer in native byte order lets GL read the floats. Position is reset to 0 so
        // glVertexAttribPointer starts at the first vertex.
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(mVertexCoors)
                position(0)
            }

        }
        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(mTextureCoors)
                position(0)
            }
        }
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        var ratio = worldW.toFloat() / worldH
        // The near plane is 5.7 and the far plane is 20, and the camera sits at z=10, so the quad
        // at z=0 lies inside the range. Width scales with aspect ratio, e.g. a 1080x1920 world
        // gives ratio 0.5625.
        Matrix.frustumM(pMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        Matrix.setLookAtM(vMatrix, 0, -0f, 0.04f * 2f, 10f, 0f, 0f, 0f, 0f, 1f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, pMatrix, 0, vMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    /**
     * The index is ignored. The replaced bitmap reaches GL on the next draw, through
     * bindBitmapToTexture.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        var bitmapaas = CodeUtils.bitBg(bitmap, heartBit, layer)
        this.mBitmap = bitmapaas
    }
    override fun getSurfaceTexture(function: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    /**
     * Nothing is drawn until setTextureID supplies an id. The program must be in use before
     * activateTexture and doDraw set uniforms, which fixes the order of these calls.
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
        // The program is built only once, and the attribute and uniform handles are cached with
        // it.
        if (mProgram == -1) {
            val vertexShader = getVertexShader()
            val fragmentShader = getFragmentShader()
            val vShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            val fShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            mProgram = GLES20.glCreateProgram()

            GLES20.glAttachShader(mProgram, vShader)
            GLES20.glAttachShader(mProgram, fShader)
            GLES20.glLinkProgram(mProgram)
            // Shaders deleted after linking stay alive as long as the program holds them.
            GLES20.glDeleteShader(vShader)
            GLES20.glDeleteShader(fShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")
        }
        GLES20.glUseProgram(mProgram)
    }


    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // The sampler reads unit 0, which is the unit activated just above.
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )//设置缩小过滤方式为线性
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )//设置放大过滤方式为线性
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )//设置s轴拉伸方式为拉伸到边界
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )//设置t轴拉伸方式为拉伸到边界
    }

    private fun bindBitmapToTexture() {
        try {
            // A recycled bitmap is skipped, leaving the texture with its previous contents. Upload
            // exceptions are logged.
            if (!mBitmap.isRecycled) {//如果传进来的bitmap没有被回收
                // The whole bitmap is re-uploaded every frame, replacing texture level 0.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)//绑定图片到被激活的纹理单元

            }
        } catch (e: Exception) {
            Log.e("Shou3Drawer", "texImage2D failed", e)
        }
    }

    private fun doDraw(time: Long) {
        if (
            time >= mMatter.time_start &&
            time < mMatter.time_end
        ) {
            // The matter's rectangle is given in a 720x1280 design space and scaled to world
            // pixels with integer division. For example, w=360 with worldW=1080 gives 360*1080/720
            // = 540.
            val viewport_W = (mMatter.w * worldW / 720)
            val viewport_H = (mMatter.h * worldH / 1280)
            val viewport_X = (mMatter.x * worldW / 720)
            val viewport_Y = (mMatter.y * worldH / 1280)
            val sub = time - mMatter.time_start
            // For the first 1400 ms the effect eases in. At sub=700, progress is 0.5, scale is
            // 0.5^5 = 0.03125, rotateM is 180 degrees, translateY is 0.5 and the fade is 0.5.
            if (sub <= 1400) {
                val progress = sub / 1400f
                angle = progress
                scale = progress * progress * progress * progress * progress

                rotateM = 360f * progress
                translateY = 1f - progress
            } else {
                angle = 1f
                scale = 1f
                rotateM = 0f
                translateY = 0f
            }

            GLES20.glViewport(viewport_X, viewport_Y, viewport_W, viewport_H)
        } else {
            angle = 1f
            scale = 1f
            rotateM = 0f
            GLES20.glViewport(0, 0, 0, 0)
        }
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)//使能顶点属性
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)//使能顶点属性
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )//顶点坐标值传递到管线中
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )//纹理坐标值传递到管线中
        // Because each call post-multiplies, vertices are rotated first, then scaled, then
        // translated. The z scale of 0 only flattens a quad that is already flat.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(
            modelMatrix, 0, 0f, translateY,
            0f
        )
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        // Android's rotate normalises the axis, so this is a plain rotation about z by rotateM
        // degrees.
        Matrix.rotateM(modelMatrix, 0, rotateM, 0f, 0f, 0.1f)
        Matrix.multiplyMM(mMVPMatrix, 0, vMatrix, 0, modelMatrix, 0)
        // multiplyMM must not write into one of its inputs, so the view-model product is copied
        // into mTempMatrix first. The result is P*V*M.
        Matrix.multiplyMM(mMVPMatrix, 0, pMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        // angle is the fade factor sent to the shader's progress uniform.
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * This frees the texture and the program, so it must run on the thread whose GL context
     * created them.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Compiles the source and returns the shader handle. createGLPrg attaches it, links the
     * program, then deletes it.
     */
    private fun loadShader(mShaderType: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(mShaderType)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader

    }

    override fun translate(dx: Float, dy: Float) {
        super.translate(dx, dy)
    }

    override fun setAlpha(alpha: Float) {}

    private fun getFragmentShader(): String {
        // All four channels are multiplied by progress. With SRC_ALPHA blending, the colour
        // contribution therefore scales by progress squared, e.g. a quarter at progress 0.5.
        var fsh = "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float progress ;\n" +
                "\n" +
                "void main(){\n" +
                "    \n" +
                " vec4   rgbColor=  texture2D(vTexture, vCoordinate);\n" +
                "    gl_FragColor = vec4(progress*rgbColor.r,progress* rgbColor.g,progress* rgbColor.b,  progress*rgbColor.a);\n" +
                "\n" +
                "}"
        return fsh
    }

    private fun getVertexShader(): String {
        // Applies the single MVP matrix built in doDraw and passes texture coordinates through to
        // the fragment stage unchanged.
        var vsh = "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
        return vsh
    }
    /**
     * Scratch matrices are reused every frame to avoid allocating. They are set up during
     * construction, before any draw call.
     */
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
}
