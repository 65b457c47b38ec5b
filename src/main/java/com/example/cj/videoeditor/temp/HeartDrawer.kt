/*
 * Draws one quad that combines a colour bitmap with a mask bitmap, fading it in and out and
 * sliding it upward during the matter's time window. draw() runs three steps in order: it builds
 * the shader program once, uploads both textures when they are missing or flagged as changed, then
 * doDraw places and draws the quad. upDataTextures only swaps the colour bitmap and sets a flag,
 * so the GL upload waits for the next draw on the GL thread. setWorldSize should be called before
 * drawing, because placement is scaled from a 720×1280 reference space to the world size.
 */
package com.example.cj.videoeditor.temp

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Holds one matter's timing and layout plus two bitmaps: the first supplies colour, and the second
 * acts as a mask whose red channel sets coverage.
 */
class HeartDrawer(var mMatter: TempData.Matter,private var mBitmap1: Bitmap,
                  private var hearBitmap: Bitmap): IDrawer {
    var mBitmap: ArrayList<Bitmap> = arrayListOf()

    /**
     * Full clip-space quad in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )
    /**
     * The v coordinate runs opposite to the vertex order, so bitmap row 0 lands at the top of the
     * quad.
     */
    private val mTextureCoors= floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )
    init {
        mBitmap.add(mBitmap1)
        mBitmap.add(hearBitmap)
        initPos()
    }
    private lateinit var mVertexBuffer : FloatBuffer
    private lateinit var mTextureBuffer :FloatBuffer
    /**
     * Parallel to mBitmap: entry 0 is the colour texture and entry 1 the mask, and 0 means not
     * created yet.
     */
    private var mTextureId: IntArray = IntArray(2) //纹理id
    private var mBitmapChanged = false
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private val projectionMatrix = FloatArray(16)     // 投影矩阵
    private val viewMatrix = FloatArray(16)

    //渲染总宽高
    var worldW: Int = 0
    var worldH: Int = 0
    /**
     * Bottom edge of the viewport in world pixels, recomputed by doDraw on every frame.
     */
    var y: Int = 0

    /**
     * 初始化顶点和纹理坐标相关的Buffer
     */
    private fun initPos() {
        // Four bytes per float; the buffer is direct and in native order because GL reads it
        // through a native pointer.
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // Rewinds the buffer so glVertexAttribPointer reads from the first coordinate.
        mVertexBuffer.position(0)

        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }
    fun upDataTextures(bitmap: Bitmap,index: Int,time: Long){
        // This swaps the list entry. The next draw uploads it again.
        mBitmap[0]=bitmap
        // The flag makes activateTexture delete and rebuild both textures on the next draw.
        mBitmapChanged = true
    }


    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldH = worldH
        this.worldW = worldW
    }

    override fun setAlpha(alpha: Float) {
    }

    override fun setTextureID(id: Int, index: Int) {
    }

    /**
     * Must run on the GL thread with a current context.
     */
    override fun draw(time: Long) {
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)

    }

    /**
     * 创建GL程序
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            // create empty OpenGL Program
            mProgram = GLES20.glCreateProgram()

            // add the vertex shader to program
            GLES20.glAttachShader(mProgram, vertexShader)

            // add the fragment shader to program
            GLES20.glAttachShader(mProgram, fragmentShader)

            // creates OpenGL program executables
            GLES20.glLinkProgram(mProgram)
            // Shaders are only flagged for deletion here; GL frees them once the program that
            // holds them is deleted.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            // Sampler uniforms are looked up by name, so these names must match the ones in
            // getFragmentShader.
            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "vTexture1")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            inAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }
    //绑定纹理
    private fun activateTexture() {
        // Textures are created and bound to units once, and again after the colour image changes.
        // On other frames both steps are skipped.
        if (mTextureId[0] != 0 && !mBitmapChanged) {
            return
        }
        // Both textures are recreated, the mask included, because the loop below rebuilds every
        // entry.
        if (mTextureId[0] != 0) {
            GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        }
        mBitmapChanged = false
        for (i in mTextureId.indices) {
            L.e("activateTexture","mTextureId == "+mTextureId[i])
            mTextureId[i] = OpenGLUtil.createTexture2(mBitmap[i])
        }
        for (i in mTextureHandle.indices) {
            // Each tag gets its own block of ten units: tag 0 uses units 10 and 11, and tag 1 uses
            // 20 and 21, so drawers with different tags keep separate bindings.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i+(mMatter.getTag()+1)*10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i+(mMatter.getTag()+1)*10)
        }
    }
    private fun bindBitmapToTexture(){
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // The upload waits for the next draw, which runs on the GL thread.
        mBitmap[0]=bitmap
        mBitmapChanged = true
    }

    private  var mTextureHandle= IntArray(2)
    var mMVPMatrixHandle = -1;
    var inAlphaHandle = -1;
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)          // 结果矩阵
    private val mTempMatrix = FloatArray(16)
    //y轴上的偏移量
    var translateY = 0f
    /**
     * Fade factor from 0 to 1, recomputed on every visible frame and sent to the shader's inAlpha.
     */
    var inAlpha=0.0f
    private fun doDraw(time: Long){

        // Premultiplied blending, matching the fragment shader, which already multiplies colour by
        // its alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Outside the time window the viewport collapses to zero size, so the draw call produces
        // no pixels, and y returns to the scaled start position.
        if (time<mMatter.getTime_start()||time>mMatter.getTime_end()){
            y=mMatter.getY()* worldH / 1280
            GLES20.glViewport(0, 0, 0, 0)
            translateY=0f
        }else{
            // Layout values are in a 720×1280 reference space; with worldW 1080, an x of 360
            // becomes 360*1080/720 = 540.
            var mW =mMatter.getW()* worldW / 720
            var mH =mMatter.getH()* worldH / 1280
            var mX =mMatter.getX()* worldW / 720
            var mY =mMatter.getY()* worldH / 1280
            // After the first second the quad rises by up to 500 viewport pixels over the rest of
            // the window; with start 2000 and end 6000, time 4000 gives 1000*500/3000 = 166.
            if (time > mMatter.getTime_start() + 1000){
                y=mY+((time-1000-mMatter.getTime_start())*500f/(mMatter.getTime_end()-mMatter.getTime_start()-1000f)).toInt()
            }else{
                y=mMatter.getY()* worldH / 1280
            }
            // Fades in over the first 500 ms and out over the last 1000 ms; with start 2000 and
            // end 6000, time 2250 gives 0.5 and time 5500 gives 1 - 500/1000 = 0.5. Where both
            // ranges overlap, the fade-in wins.
            if (time < mMatter.getTime_start() + 500) {
                inAlpha = (time - mMatter.getTime_start()).toFloat() * 1.0f / 500
            } else if (time > mMatter.getTime_end() - 1000) {
                inAlpha = 1.0f - (time + 1000 - mMatter.getTime_end()).toFloat() * 1.0f / 1000
            } else {
                inAlpha = 1.0f
            }
            GLES20.glViewport(mX, y, mW,mH)
        }

        //获取平移矩阵
        Matrix.translateM(modelMatrix, 0, 0f, translateY, 0f)

        //获取最后变换的总矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // multiplyMM gives undefined results when the output overlaps an input, so the product is
        // copied into mTempMatrix first.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        // 允许使用顶点
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // 准备坐标数据
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        // 最后正式绘制
        GLES20.glUniform1f(inAlphaHandle,inAlpha)
        // Four vertices drawn as a strip form the two triangles of the quad, clipped to the
        // viewport set above.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    }


    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Must run on the GL thread while the context that created these objects is current.
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the handle right after compiling; createGLPrg attaches it to the program and then
     * deletes it.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        val shader = GLES20.glCreateShader(type)

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Positions pass through unchanged, so where the quad appears is set only by glViewport in
     * doDraw.
     */
    private fun getVertexShader(): String {
        return "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position = aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    private fun getFragmentShader(): String {
        // Colour is scaled by the mask and inAlpha, and the output alpha is inAlpha times the
        // mask's red channel, which gives premultiplied output for the blend set in doDraw.
        return "precision mediump float;" +
                "uniform sampler2D vTexture;\n" +
                "uniform sampler2D vTexture1;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform float inAlpha;\n" +
                "\n" +
                "void main() {\n" +
                "\n" +
                "  vec4 alphaColor = texture2D(vTexture1, vCoordinate);\n" +
                "      vec4 rgbColor = texture2D(vTexture, vCoordinate);\n" +
                "    gl_FragColor = vec4(inAlpha*rgbColor.r*alphaColor.r,inAlpha* rgbColor.g*alphaColor.g,inAlpha* rgbColor.b*alphaColor.b,  inAlpha*alphaColor.r);\n" +
                "\n" +
                "}"
    }
}
