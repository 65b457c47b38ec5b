/*
 * Draws one bitmap as a textured quad in OpenGL ES. The quad's on-screen box comes from a
 * TempData.Matter laid out on a 720x1280 grid and scaled to the world size, and it is animated by
 * the frame time. setWorldSize builds the projection and view matrices, and draw does nothing
 * until setTextureID has supplied a texture id. Each draw builds the shader program once, binds
 * the texture, uploads the current bitmap, works out a scale and a colour multiplier for the time,
 * and draws a four-vertex triangle strip. release frees the texture and the program and turns off
 * blending.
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

class PuDrawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap
) : IDrawer {


    /**
     * A full quad in triangle-strip order (left top, left bottom, right top, right bottom),
     * matching mTextureCoors pair by pair.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * 纹理坐标（对应vertexCoors）
     */
    private val mTextureCoors = floatArrayOf(
        0.0f, 0.0f,  // left top
        0.0f, 1.0f,  // left bottom
        1.0f, 0.0f,  // right top
        1.0f, 1.0f // right bottom
    )
    /**
     * Set by setWorldSize and used by doDraw to scale the Matter box from the 720x1280 grid.
     */
    var worldW = 0
    var worldH = 0
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * -1 means not set yet: draw skips while mTextureId is -1, and createGLPrg builds the program
     * only while mProgram is -1.
     */
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var v0 = 15f


    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle=-1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix=FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    var a = 0f
    /**
     * Holds the value uploaded to the inAlpha uniform, which multiplies the colour channels in the
     * fragment shader.
     */
    var angle=60f
    var translateY = 0f

    var scale = 1f
    var jTime = 2000f
    var sTime = 400f
    /**
     * Times in ms for the scale curve in doDraw: scale rises until time1, falls until time2, then
     * stays at 1.
     */
    var time1 = 1120//两个阈值
    var time2 = 1600

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun setAlpha(alpha: Float) {

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW=worldW
        this.worldH=worldH

        val ratio= worldW.toFloat()/worldH
        // The vertical bounds are not symmetric (-0.56 to 0.52). The near plane is 5.1 and the far
        // plane is 20, so the quad that doDraw moves to z=1 lies 9 units from the camera at z=10
        // and falls inside them.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.52f, 5.1f, 20.0f)

        Matrix.setLookAtM(viewMatrix, 0, -0.00f,
            0.08f,10f, 0f, 0f, 0f, 0f, 1f, 0f)
        // doDraw overwrites mMVPMatrix every frame, so it only needs projectionMatrix and
        // viewMatrix from here.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    init {
        initPos()
    }

    private fun initPos() {
        // glVertexAttribPointer needs direct buffers in native byte order, at 4 bytes per float.
        // position(0) makes GL read from the first value.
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


    override fun setTextureID(id: Int,index:Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap,index:Int) {
        mBitmap=bitmap
    }

    override fun getSurfaceTexture(cb: (st: SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(cb)
    }

    /**
     * Frames are skipped until a texture id has been given.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)

        }

    }

    /**
     * Attribute and uniform locations are cached while the program is created, and doDraw uses
     * them on every later frame.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())
            // create empty OpenGL ES Program
            mProgram = GLES30.glCreateProgram().also {
                // add the vertex shader to program
                GLES30.glAttachShader(it, vertexShader)
                // add the fragment shader to program
                GLES30.glAttachShader(it, fragmentShader)
                // creates OpenGL ES program executables
                GLES30.glLinkProgram(it)
                // the shaders are freed together with the program once it is deleted
                GLES30.glDeleteShader(vertexShader)
                GLES30.glDeleteShader(fragmentShader)

                mVertexPosHandler = GLES30.glGetAttribLocation(it, "aPosition")
                mTexturePosHandler = GLES30.glGetAttribLocation(it, "aCoordinate")
                mTextureHandler = GLES30.glGetUniformLocation(it, "vTexture")
                mMVPMatrixHandle =        GLES30.glGetUniformLocation(it, "vMatrix")
                mInAlphaHandle=  GLES30.glGetUniformLocation(it, "inAlpha")
            }
        }
        // Add program to OpenGL environment
        GLES30.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        GLES30.glUniform1i(mTextureHandler, 0)
        GLES30.glEnable(GLES30.GL_BLEND)
        // Premultiplied-alpha blending. The fragment shader scales only rgb by inAlpha and keeps
        // alpha, so raising inAlpha brightens the colour without changing coverage.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // These parameters act on the texture just bound, so they are set again every frame.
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

    private fun bindBitmapToTexture() {
        try{
            // A recycled bitmap is skipped, and the texture keeps its last contents. Any exception
            // from the upload is logged.
            if (!mBitmap.isRecycled)
                // The bitmap is uploaded on every draw, so a bitmap passed to upDataTextures
                // appears on the next frame.
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
        }catch (e:Exception){
            Log.e("PuDrawer", "texImage2D failed", e)
        }

    }

    private fun doDraw(time: Long) {
        var w = 0
        var h = 0
        var x = 0
        var y = 0

        // Outside the Matter's time window the viewport is set to zero size, so the draw call
        // below still runs but covers no pixels.
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // The multiply comes before the integer division. For example, w=360 with worldW=1080
            // gives 360*1080/720 = 540.
            w = mMatter.w * worldW / 720
            h = mMatter.h * worldH / 1280
            x = mMatter.x * worldW / 720
            y = mMatter.y * worldH / 1280

            // The curve uses the absolute time, not the time since time_start. With time1=1120 and
            // time2=1600: at 560 the scale is 1.1, at 1120 it peaks at 1.2, at 1360 it is
            // 1.2-0.2/480*240 = 1.1, and from 1600 on it is 1.
            if (time < time1) {
                scale=1f+((0.2f/time1)*time)
            } else if (time<time2){
                scale=1.2f-(0.2f/(time2-time1))*(time-time1)
            }else{
                scale=1f
            }

            angle=1f
            // In the last 600 ms before time_end the colour multiplier climbs by 0.0233 per ms.
            // For example, 300 ms before the end gives 1+300*0.02333 ≈ 8, and channels pushed past
            // 1 saturate.
            if (time>mMatter.time_end-600&&time<mMatter.time_end){
                angle=1f+( (time-mMatter.time_end+600)*0.023333333f  )
            }
            // The viewport origin is at the bottom left, so y counts upward in world pixels.
            GLES30.glViewport(x, y, w, h)
        } else {
            angle=1f
            scale=1f
            GLES30.glViewport(0, 0, 0, 0)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        GLES30.glVertexAttribPointer(mVertexPosHandler, 2, GLES30.GL_FLOAT, false, 0, mVertexBuffer)
        GLES30.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES30.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )


        // The quad is pushed to z=1 and scaled in x and y, and its z scale of 0 flattens it. The
        // result is then multiplied by the view matrix and after that by the projection matrix.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0,
            0f,
            0f, 1f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // multiplyMM must not write into one of its inputs, so the view-model product is copied
        // into mTempMatrix first.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        GLES30.glUniform1f(mInAlphaHandle, angle)
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)


    }

    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        // The texture id handed in through setTextureID is deleted here as well.
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
        GLES30.glDisable(GLES30.GL_BLEND)
    }


    /**
     * Returns the shader handle after compiling it. createGLPrg links it and then flags it for
     * deletion.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        return shader
    }

    /**
     * Multiplies the sampled rgb by inAlpha and passes alpha through unchanged.
     */
    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;"+
                "void main(){ \n" +"   vec4 fromColor = texture2D(vTexture, vCoordinate);" +
                "\n gl_FragColor =  vec4(fromColor.r*inAlpha,fromColor.g*inAlpha,fromColor.b*inAlpha,fromColor.a);" +
                "\n" +
                "}"
    }

    /**
     * aPosition is declared as vec3 but receives two floats per vertex, so GL fills z with 0
     * before vMatrix is applied.
     */
    private fun getVertexShader(): String {
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;"+
                "void main() {" +
                " " +
                " gl_Position =  vMatrix*vec4(aPosition, 1.0)" +
                ";" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }


}
