/*
 * Draws a bitmap as one textured quad with a shader program whose camera values and blur type come
 * from a Lua script that runs at construction. Construction runs the script, reads its frustum and
 * look-at tables and fills the texture-coordinate buffer. setVideoSize then builds the program on
 * the GL thread and computes the projection and view matrices, and draw renders one frame per
 * call. The bitmap becomes a texture on the first frame. updateVertexCoordinates rewrites the
 * companion vertex array, which every instance shares, and onDrawFrame reloads it each frame, so a
 * rotation shows on the next draw.
 */
package com.example.cj.videoeditor.jian

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLES30.*
import android.opengl.Matrix
import android.util.Log

import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil
import com.example.cj.videoeditor.utils.OpenGLTools

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import org.luaj.vm2.Globals
import org.luaj.vm2.lib.jse.JsePlatform

class TextRender2(var mBitmap: Bitmap) :IDrawer {
    companion object {
        private val TAG = "ImageRender"
        private val mVertexShaderPath: String = "donghua/gles2_filter.vert"
        private val mFragmentShaderPath: String = "donghua/gles2_filter.frag"
        /**
         * One (s, t) pair per vertex, in the same bottom-left, bottom-right, top-left, top-right
         * order as mVertex, so the triangle strip maps the whole bitmap onto the quad.
         */
        private val mTextureCoord: FloatArray = floatArrayOf(
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
        )

        /**
         * Three floats per vertex, but the attribute is set up with size 2 and a 12-byte stride,
         * so the shader reads only x and y.
         */
        var mVertex = floatArrayOf(
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
        )
    }


    private var mProgram: Int = 0


    private var mTextureCoordHandle: Int = 0



    private var mPositionHandle: Int = 0
    private val mTextureCoordBuffer: FloatBuffer


    private var mTextureId = -1
    private val mTextureId2 = -1
    var height = 0
    private var mTextureHandle: Int = 0
    private var mTextureHandle2: Int = 0
    private var mVertexBuffer: FloatBuffer? = null
    private var mMatrixHandle: Int = 0
    private val mViewMatrix = FloatArray(16)

    private val mProjectMatrix = FloatArray(16)

    /**
     * Filled from the Lua table in key-iteration order; entries 0 to 3 become bottom, top, near
     * and far of the projection.
     */
    var frustumM = ArrayList<Double>()
    /**
     * Nine values in key order: eye x, y, z, then center x, y, z, then up x, y, z.
     */
    var LookAtM = ArrayList<Double>()

    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private val imagesTextureId = ArrayList<Int>()

    private val modelMatrix= FloatArray(16)
    var duration= 1.5

    var MATH_PI= 3.1415927f


    var globals: Globals = JsePlatform.standardGlobals()
    /**
     * Declared before the init block, so the script has already run and its globals exist when
     * init reads the frustumM and LookAtM tables.
     */
    var blurType= globals.load(OpenGLTools.loadFromAssetsFile("donghua/Transform.lua")).invoke()
                .let {
                    // Inserted after "0x" in the shader, so the digits are read as hex: a value of
                    // 10 becomes 0x10, which is sixteen.
                    globals.get("blurType").toint().toLong()
                }

    var width = 0

    init {
        var table = globals.get("frustumM").checktable()
        table.keys().forEach {
            frustumM.add(table.get(it).todouble())
        }

        var table1 = globals.get("LookAtM").checktable()
        table1.keys().forEach {
            LookAtM.add(table1.get(it).todouble())
        }

        mTextureCoordBuffer = ByteBuffer.allocateDirect(mTextureCoord.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mTextureCoord)
        // Rewinds the buffer after put so GL reads from the first float.
        mTextureCoordBuffer.position(0)
    }

    /**
     * Needs a current GL context; it binds the program, looks up attribute and uniform locations
     * and sets the attribute pointers.
     */
    fun onSurfaceCreated() {
        glEnable(GL_TEXTURE_2D)

        // The replace matches only that exact text, with two spaces; if the shader differs, the
        // default blur type stays in place.
        mProgram = OpenGLUtil.createProgram(
            OpenGLTools.loadFromAssetsFile(mVertexShaderPath),
            OpenGLTools.loadFromAssetsFile(mFragmentShaderPath).replace("#define BLUR_TYPE  0x2",
                "#define BLUR_TYPE  0x$blurType", false)
        )
        glUseProgram(mProgram)

        mPositionHandle = glGetAttribLocation(mProgram, "position")
        mTextureCoordHandle = glGetAttribLocation(mProgram,"texcoord0")
        mTextureHandle = glGetUniformLocation(mProgram, "_MainTex")
        mTextureHandle2 = glGetUniformLocation(mProgram, "oriImageTexture")
        mMatrixHandle = glGetUniformLocation(mProgram, "u_VP")


        // Works here only because the program was made current just above.
        glUniform1f(glGetUniformLocation(mProgram,"speed"),0.1f)

        glEnableVertexAttribArray(mPositionHandle)
        mVertexBuffer = ByteBuffer.allocateDirect(mVertex.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mVertex)
        mVertexBuffer?.position(0)
        glVertexAttribPointer(mPositionHandle, 2, GL_FLOAT, false, 3 * 4, mVertexBuffer)
        glEnableVertexAttribArray(mTextureCoordHandle)
        glVertexAttribPointer(mTextureCoordHandle, 2, GL_FLOAT, false, 2 * 4, mTextureCoordBuffer)
    }

    /**
     * Each call builds and links a new program before it sets up the viewport and matrices.
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
        onSurfaceCreated()
        onSurfaceChanged(videoW, videoH)

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {

    }

    fun onSurfaceChanged(width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        this.width = width
        this.height = height

        // The aspect ratio comes from the bitmap, not the viewport: a 1920x1080 bitmap gives left
        // -1.78 and right 1.78.
        val ratio = this.mBitmap.width / mBitmap.height.toFloat()

        Matrix.frustumM(
            mProjectMatrix, 0, -ratio, ratio,
            frustumM[0].toFloat(), frustumM[1].toFloat(), frustumM[2].toFloat(), frustumM[3].toFloat()
        ) //透视投影
        Matrix.setLookAtM(
            mViewMatrix, 0, LookAtM[0].toFloat(), LookAtM[1].toFloat(), LookAtM[2].toFloat(), LookAtM[3].toFloat(),
            LookAtM[4].toFloat(), LookAtM[5].toFloat(), LookAtM[6].toFloat(), LookAtM[7].toFloat(), LookAtM[8].toFloat()
        )
        Matrix.multiplyMM(this.mMVPMatrix, 0, this.mProjectMatrix, 0, this.mViewMatrix, 0)

        // Uploads P×V at once; onDrawFrame computes it again each frame.
        glUniformMatrix4fv( mMatrixHandle,1,false,  this.mMVPMatrix,0)


    }
    var iTime = 0.0f

    fun onDrawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)


        glViewport(0, 0, width, height)

        // Goes up by 4 each frame; after 501 frames it reaches 2004, which is over 2000, and goes
        // back to 0.
        iTime+=4

        if (iTime>2000){
            iTime=0.0f
        }

        Matrix.setIdentityM(modelMatrix,0)


        // Uploads lazily, on the GL thread; once the id is set, assigning a new mBitmap does not
        // upload it again.
        if (mTextureId == -1) {
            mTextureId = OpenGLUtil.createTexture(mBitmap)
        }

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,  mTextureId)
        GLES30.glUniform1i(mTextureHandle, 0)

        glActiveTexture(GLES30.GL_TEXTURE1)
        glBindTexture(GLES30.GL_TEXTURE_2D,  mTextureId2)
        glUniform1i(mTextureHandle2, 1)

        // Entry i is bound to texture unit 2+i; no sampler uniforms are set for these units here.
        imagesTextureId?.let {
            if (imagesTextureId.size != 0) {
                val texSize = imagesTextureId.size
                for (i in 0 until texSize) {
                    glActiveTexture(GLES30.GL_TEXTURE2 + i)
                    glBindTexture(GL_TEXTURE_2D, imagesTextureId[i])
                }
            }
        }

        glEnableVertexAttribArray(mPositionHandle)
        // A new buffer is made each frame so vertex changes from updateVertexCoordinates take
        // effect.
        mVertexBuffer = ByteBuffer.allocateDirect(mVertex.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mVertex)
        mVertexBuffer?.position(0)
        glVertexAttribPointer(mPositionHandle, 2, GL_FLOAT, false, 3 * 4, mVertexBuffer)
        glEnableVertexAttribArray(mTextureCoordHandle)
        glVertexAttribPointer(mTextureCoordHandle, 2, GL_FLOAT, false, 2 * 4, mTextureCoordBuffer)


        Matrix.multiplyMM(this.mMVPMatrix, 0, this.mViewMatrix, 0, modelMatrix, 0)
        // The product is copied into mTempMatrix first because multiplyMM gives undefined results
        // when the output overlaps an input; the result is P×(V×M), and with an identity M that
        // equals P×V.
        Matrix.multiplyMM(this.mMVPMatrix,0, this.mProjectMatrix, 0, this.mMVPMatrix.copyInto(mTempMatrix), 0)

            Log.e("multiplyMM","mMVPMatrix0  "+this.mMVPMatrix[0]+" "+this.mMVPMatrix[1]+" "+this.mMVPMatrix[2]+" "+this.mMVPMatrix[3])
            Log.e("multiplyMM","mMVPMatrix1  "+this.mMVPMatrix[4]+" "+this.mMVPMatrix[5]+" "+this.mMVPMatrix[6]+" "+this.mMVPMatrix[7])


        GLES30.glUniformMatrix4fv(mMatrixHandle,1,false, this.mMVPMatrix,0)

        // Four strip vertices give two triangles that cover the quad.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)


    }
    fun translateToRadianAngle(rotateAngle: Float): Float {
        // For example, 450 gives 90, then π/2; a negative angle keeps its sign, since -90 % 360 is
        // -90.
        return MATH_PI / 180 * (rotateAngle % 360)
    }

    /**
     * 传入旋转角度，更新顶点坐标
     */
    fun updateVertexCoordinates(angle: Float) {
        // Rotates the quad's corners about its centre in pixel units, then divides by the
        // half-sizes to get back to clip space. width and height must first be set by
        // onSurfaceChanged, or 0/0 gives NaN.
        var radianAngle = translateToRadianAngle(angle).toDouble()
        var width = this.width / 2.0f
        var height = this.height / 2.0f

        var p1_x = -width * Math.cos(radianAngle) - (-height) * Math.sin(radianAngle)
        var p1_y = -width * Math.sin(radianAngle) + (-height) * Math.cos(radianAngle)
        var p2_x = width * Math.cos(radianAngle) - (-height) * Math.sin(radianAngle)
        var p2_y = width * Math.sin(radianAngle) + (-height) * Math.cos(radianAngle)
        var p4_x = -width * Math.cos(radianAngle) - (height) * Math.sin(radianAngle)
        var p4_y = -width * Math.sin(radianAngle) + (height) * Math.cos(radianAngle)
        var p3_x = width * Math.cos(radianAngle) - (height) * Math.sin(radianAngle)
        var p3_y = width * Math.sin(radianAngle) + (height) * Math.cos(radianAngle)
        // Written in p1, p2, p4, p3 order to keep the strip's bottom-left, bottom-right, top-left,
        // top-right order. At 0° p1 maps to (-1, -1); at 90° p1 becomes (h/w, -w/h).
        mVertex[0] = (p1_x / width).toFloat()
        mVertex[1] = (p1_y / height).toFloat()
        mVertex[2] = 0f
        mVertex[3] = (p2_x / width).toFloat()
        mVertex[4] = (p2_y / height).toFloat()
        mVertex[5] = 0f
        mVertex[6] = (p4_x / width).toFloat()
        mVertex[7] = (p4_y / height).toFloat()
        mVertex[8] = 0f
        mVertex[9] = (p3_x / width).toFloat()
        mVertex[10] = (p3_y / height).toFloat()
        mVertex[11] = 0f
    }


    override fun setAlpha(alpha: Float) {

    }

    override fun release() {
    }

    override fun draw(time: Long) {
        // The time argument is not used; each call draws the same frame setup.
        onDrawFrame()
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
    }

    override fun setTextureID(id: Int, index: Int) {
    }

}
