/*
 * Draws one bitmap as a textured quad with OpenGL ES, shown only while the draw time lies between
 * the matter's time_start and time_end. Inside that window, the viewport is placed from the
 * matter's box, which is given in a 720x1280 reference space and scaled to the world size. A scale
 * factor is animated over time and fed into a model matrix that sits between the view and
 * projection matrices set in setWorldSize. draw builds the program lazily, rebinds and re-uploads
 * the bitmap, then issues a four-vertex triangle strip; setTextureID must supply a texture first
 * or nothing is drawn.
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
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class WenDrawer(var mMatter: TempData.Matter,private var mBitmap: Bitmap) : IDrawer {
    var a: Float = 0f
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Triangle strip order is top-left, bottom-left, top-right, bottom-right.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Texture t=0 is paired with the top vertices, so bitmap row 0 (uploaded first by texImage2D)
     * appears at the top.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private var mTextureId = -1

    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    var worldW: Int = 0
    var worldH: Int = 0
    var v0:Float =15f
    /**
     * Runs before the fields declared below it are initialized, so initPos may touch only the two
     * coordinate arrays declared above.
     */
    init {
        initPos()
    }
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle: Int = -1
    var mInAlphaHandle: Int = -1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    private fun initPos() {
        // Direct native-order buffers are needed because glVertexAttribPointer reads them outside
        // the JVM heap; position(0) rewinds after put so GL starts at the first float.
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


    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val ratio = worldW.toFloat() / worldH

        // At the quad's plane, 10 units from the eye, the visible half-height is 0.55*10/5.1 ≈
        // 1.08, so the model factor 1.1 (scale 1) pushes the quad just past the viewport edges.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 5.1f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 5.0f + 5f, 0.0f, 0f, 0.0f, 0f, 0.1f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)

        // Before createGLPrg runs this handle is -1, which GL ignores; doDraw recomputes and
        // uploads the matrix every frame regardless.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
    }

    /**
     * index is ignored; release deletes whatever id is stored here.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * The new bitmap is only stored here and is uploaded on the next draw.
     */
    override fun upDataTextures(bitmap:Bitmap,index: Int) {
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

    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            // Shaders flagged for deletion stay alive while attached, so deleting right after
            // linking is allowed.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle=GLES30. glGetUniformLocation(mProgram,"vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)

        GLES20.glEnable(GLES20.GL_BLEND)
        // This premultiplied blend is replaced by the SRC_ALPHA blend at the start of doDraw,
        // which is what applies to the draw.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Filter and wrap settings apply to the texture bound just above.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                // Re-uploads the full bitmap every frame; a recycled bitmap is skipped, leaving
                // the last upload in the texture.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        }catch (e:Exception){
            Log.e("WenDrawer", "texImage2D failed", e)
        }
    }
    var sTime: Float =400f
    var angle: Float = 1f
    private fun doDraw(time:Long) {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        if (time>=mMatter.time_start&&time<=mMatter.time_end) {
            var t = time-mMatter.time_start
            // Integer math truncates: matter x=100 with worldW=1080 gives 108000/720 = 150 pixels.
            val w = mMatter.w*worldW/720
            val h= mMatter.h*worldH/1280
            var x= mMatter.x*worldW/720
            var y=mMatter.y*worldH/1280
            angle = 1f
            if(mMatter.tag==0){
                //逐渐变大
                scale =1f+ 0.15f /(mMatter.time_end-mMatter.time_start) *t
            }else{
                // With a 1000 ms span, n=500: scale falls from 1.2 at the start to 1.0 at the
                // midpoint, then rises back to 1.2 at time_end.
                var n=(mMatter.time_end-mMatter.time_start)/2
                if(time<=mMatter.time_start+n){
                    scale =1.2f - 0.2f / n *(t)

                }else if(time>=mMatter.time_end-n){
                    scale =1f+ 0.2f /n *(time+n-mMatter.time_end)
                }else{
                    scale=1f
                }

            }

            GLES20.glViewport(x, y, w, h)
        }else {
            angle =1f

            // A zero-size viewport makes the draw below produce no pixels outside the time window,
            // while scale keeps its last value.
            GLES20.glViewport(0, 0, 0, 0)
        }
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        Matrix.setIdentityM(modelMatrix, 0)
        // The z factor of 0 flattens depth; 0.1 is added so scale 1 becomes a factor of 1.1.
        Matrix.scaleM(modelMatrix, 0,0.1f+ scale,0.1f+ scale, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // copyInto hands a copy to multiplyMM so the result array is not also an input, giving
        // projection * view * model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0);
        GLES20.glUniform1f(mInAlphaHandle, angle);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
    var scale=1.1f
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Deletes the texture id supplied from outside, so the caller must not reuse it
        // afterwards.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun getFragmentShader(): String {
        return "precision highp float;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform sampler2D vTexture;\n" +
                "uniform float inAlpha;" +
                "void main(){ \n" +
                "    vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                "gl_FragColor = nColor;" +
                "}"
    }

    private fun getVertexShader(): String {
        // aPosition is declared vec3 but fed two floats per vertex, so GL fills z with 0.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {  " +
                "gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }
}
