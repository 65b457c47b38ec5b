/*
 * Draws one bitmap as a full-viewport textured quad with OpenGL ES, multiplying its color by a
 * factor that rises from zero and shrinking it from 1.3x to 1x as time advances. The constructor
 * fills the vertex and texture-coordinate buffers, and setWorldSize builds the projection and view
 * matrices from the output size. draw does nothing until setTextureID has supplied a texture.
 * After that, each call builds the shader program on first use, binds the texture and re-uploads
 * the current bitmap. It then derives the color factor and scale from the time and the matter's
 * start and end window, and draws the quad.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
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
 * mMatter supplies the time_start and time_end window checked in doDraw, and mBitmap is the image
 * uploaded on every frame.
 */
class XiaXueDrawer (var mMatter: TempData.Matter,
                    private var mBitmap: Bitmap): IDrawer {

    /**
     * The strip order is top-left, bottom-left, top-right, bottom-right, so two triangles cover
     * the whole clip square.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    /**
     * Texture v runs from 0 at the top vertex to 1 at the bottom, so the bitmap's first row is
     * drawn at the top.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    private var mVertexBuffer: FloatBuffer? = null
    private var mTextureBuffer: FloatBuffer? = null
    private var mTextureId = -1

    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    var a = 80f

    var worldW = 0
    var worldH = 0

    var scale = 1f

    var sTime = 400f

    private val modelMatrix = FloatArray(16)

    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    var directionHandle = -1
    var direction = FloatArray(2)

    var rotateM = 0f
    var translateY = 0f
    var angle = 0f

    private fun initPos() {
        // The buffers are direct and in native byte order because GL reads them from native
        // memory. Rewinding to 0 makes glVertexAttribPointer start at the first vertex.
        var bb = ByteBuffer.allocateDirect(4 * mVertexCoors.size)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer!!.put(mVertexCoors)
        mVertexBuffer!!.position(0)
        bb = ByteBuffer.allocateDirect(4 * mTextureCoors.size)
        bb.order(ByteOrder.nativeOrder())
        mTextureBuffer = bb.asFloatBuffer()
        mTextureBuffer!!.put(mTextureCoors)
        mTextureBuffer!!.position(0)
    }

    init {
        initPos()
    }
    override fun setAlpha(alpha: Float) {
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // For a 1920x1080 world the ratio is about 1.78, so the frustum spans -1.78..1.78 across
        // and -0.56..0.56 vertically at near 5.7. The eye sits at z 10, slightly above the axis.
        val ratio = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
        Matrix.setLookAtM(viewMatrix, 0,
            -0.0f   , 0.08f,  10f,
            0f, 0f, 0f,
            0f, 1.0f, 0.0f
        )

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // doDraw recomputes this matrix with the model scale and uploads it again on every frame.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int , index:Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap , index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time : Long) {
        // Until setTextureID has run, nothing is compiled, bound or drawn.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg(){
        // The program and its attribute and uniform locations are built only once and reused on
        // later frames. The shaders can be deleted right after linking because the linked program
        // keeps what it needs.
        if(mProgram == -1) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())

            // create empty OpenGL ES Program
            mProgram = GLES20.glCreateProgram().also {

                // add the vertex shader to program
                GLES20.glAttachShader(it, vertexShader)

                // add the fragment shader to program
                GLES20.glAttachShader(it, fragmentShader)

                // creates OpenGL ES program executables
                GLES20.glLinkProgram(it)
                GLES20.glDeleteShader(vertexShader)
                GLES20.glDeleteShader(fragmentShader)
            }

            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            directionHandle = GLES30.glGetUniformLocation(mProgram, "direction")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES30.glUseProgram(mProgram)
    }

    private fun activateTexture(){
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        // The sampler is pointed at texture unit 0, the unit activated just above.
        GLES30.glUniform1i(mTextureHandler, 0)
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture(){
        try{
            // The whole bitmap is re-uploaded every frame. A recycled bitmap is skipped, so the
            // texture keeps whatever it last held.
            if(mBitmap.isRecycled == false){
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }

        } catch (e: java.lang.Exception) {
            Log.e("XiaXueDrawer", "texImage2D failed", e)
        }
    }



    private fun doDraw(time : Long) {
        // Outside the matter's window, the viewport is set to zero size, so the draw below
        // produces no pixels.
        if (time < mMatter.time_start || time >= mMatter.time_end) {
            angle = 1f
            scale = 1f
            rotateM = 0f
            GLES20.glViewport(0, 0, 0, 0)
        } else {
            GLES20.glViewport(0, 0, worldW, worldH)

            var p = 1f
            // The factor follows (time/1000)^4 using the raw time. For example, time 500 gives
            // 0.0625, and from 1000 onward it stays at 1.
            if (time <= 1000) {
                p = time / 1000f
                angle = p * p * p * p * 1f
            } else {
                angle = 1f
            }

            // For example, time 0 gives po 1 and scale 1.3. Half of time_end gives po^3 0.125 and
            // scale about 1.04. time_end itself gives scale 1.0.
            var po = 1.0 - time / (mMatter.time_end * 1f)
            po = Math.pow(po, 3.0)
            scale = 1.3f - (1 - po.toFloat()) * 0.3f
        }
        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        GLES30.glVertexAttribPointer(mVertexPosHandler, 2,
            GLES30.GL_FLOAT, false, 0, mVertexBuffer)
        GLES30.glVertexAttribPointer(mTexturePosHandler, 2,
            GLES30.GL_FLOAT, false, 0, mTextureBuffer)
        Matrix.setIdentityM(modelMatrix, 0)
        L.e("mInAlphaHandle", "scalescale $scale")
        // A z scale of 0 flattens the model. The quad's positions have no z component anyway.
        Matrix.scaleM(modelMatrix, 0, scale,
            scale, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto returns mTempMatrix, so the product is read from a copy rather than from the
        // array being written. The result is projection × view × model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        // The fragment shader multiplies all four color channels by this value, so the image fades
        // in from transparent black.
        GLES30.glUniform1f(mInAlphaHandle, angle)
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        GLES30.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }


    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        // This deletes the texture id handed in through setTextureID, along with the program.
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
        GLES30.glDisable(GLES20.GL_BLEND)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        return GLES30.glCreateShader(type).also {
            // add the source code to the shader and compile it
            GLES30.glShaderSource(it, shaderCode)
            GLES30.glCompileShader(it)
        }
    }

    private fun getFragmentShader():String{
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;\n" +
                "\n" +
                "void main(){\n" +
                " gl_FragColor= texture2D(vTexture, vCoordinate) * inAlpha;\n" +
                "\n" +
                "}"
    }

    private fun getVertexShader():String{
        // aPosition is declared vec3, but only two floats per vertex are supplied, so z takes GL's
        // default of 0.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "" +
                "}"
    }
}
