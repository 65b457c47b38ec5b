/*
 * Draws one bitmap layer as a textured quad that is shown only between the matter's start and end
 * times. Each frame, `draw` compiles the shader program once, binds and re-uploads the bitmap, and
 * then runs `doDraw`. `doDraw` picks a viewport from the matter's box and turns the time into two
 * uniforms: a wipe progress and an alpha. The projection and view matrices come from
 * `setWorldSize`, so that call must happen before drawing. `doDraw` multiplies them with a fresh
 * model matrix on every frame.
 */
package com.example.cj.videoeditor.temp.y220613

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class WipeDownDrawer(
    var mMatter: TempData.Matter,
    private var mBitmap: Bitmap,
) : IDrawer {
    private lateinit var mVertexBuffer: FloatBuffer

    /**
     * The four corners run top-left, bottom-left, top-right, bottom-right, which suits
     * GL_TRIANGLE_STRIP. Paired by index with mTextureCoors, the top-left vertex gets (0,0) and
     * the bottom-left gets (0,1), so vCoordinate.y grows toward the quad's bottom edge.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,  //左上角
        -1f, -1f,  //左下角
        1f, 1f,  //右上角
        1f, -1f //右下角
    )

    private lateinit var mTextureBuffer: FloatBuffer
    private val mTextureCoors = floatArrayOf(
        //注意纹理顶点的坐标顺序
        0f, 0f,  //左下角
        0f, 1f,  //左上角
        1f, 0f,  //右下角
        1f, 1f //右上角
    )

    /**
     * This is set by setTextureID. draw does nothing while it is still -1, and release deletes
     * this texture id.
     */
    private var mTextureId = -1

    private var mTextureId2 = -1

    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private var mTextureHandler2 = -1
    var worldW = 0
    var worldH = 0
    /**
     * uProgress drives the wipe and angle is sent as the inAlpha uniform. doDraw recomputes both
     * on each frame that falls inside the time range.
     */
    var uProgress: Float = 0f
    var v0 = 15f
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    var muProgress = -1

    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    var scale=1f
    var a: Float=0f
    var angle: Float=0f




    init {
        initPos()
    }

    private fun initPos() {
        val bb = ByteBuffer.allocateDirect(4 * mVertexCoors.size)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        val cc = ByteBuffer.allocateDirect(4 * mTextureCoors.size)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }



    /**
     * The frustum width follows the world aspect ratio. The camera sits at z=10 looking at the
     * origin, and doDraw places the quad at z=1, which is 9 units away and inside the 5.1–20
     * near/far range.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        val aspectRatio = worldW.toFloat() / worldH.toFloat()

        // 设置透视投影矩阵
        Matrix.frustumM(
            projectionMatrix,
            0,
            -aspectRatio,
            aspectRatio,
            -0.6F,
            0.53f,
            5.1f,
            20f
        )

        // 必须为相机（观察者）设置位置。
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1f, 0f)

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    override fun setTextureID(id: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap,index:Int) {
        mBitmap = bitmap
    }

    /**
     * Order matters here: the program must be in use before uniforms are set, and the texture must
     * be bound before texImage2D uploads into it.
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
     * mProgram = -1 marks "not built", so shaders compile and handles are looked up only on the
     * first draw.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mTextureHandler2 = GLES20.glGetUniformLocation(mProgram, "vTexture2")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            muProgress = GLES30.glGetUniformLocation(mProgram, "uProgress")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")

        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        if (mTextureId == -1){
            mTextureId = OpenGLUtil.createTexture(mBitmap)
        }
        // 激活图层
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 绑定 mTextureId
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // mTextureHandler
        GLES20.glUniform1i(mTextureHandler , 0)
        // doDraw replaces this blend function with SRC_ALPHA / ONE_MINUS_SRC_ALPHA before the quad
        // is drawn.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

    }


    /**
     * The bitmap is re-uploaded on every draw, so a bitmap swapped in through upDataTextures
     * appears on the next frame. A recycled bitmap is skipped, and exceptions are caught so the
     * frame still draws.
     */
    private fun bindBitmapToTexture() {
        try {
            if(!mBitmap.isRecycled){
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        }catch(e :Exception){
        }
    }
    /**
     * These are the lengths of the wipe-in window after time_start and the fade-out window before
     * time_end, in the same units as time.
     */
    var sTime=320f
    var eTime=440f
    private fun doDraw(time: Long) {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // The range is inclusive at both ends. Outside it the viewport is zero-sized, so the draw
        // call covers no pixels.
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            //设置图层位置和大小
            val viewW = mMatter.w * worldW / 720
            val viewH = mMatter.h * worldH / 1280
            val viewX = mMatter.x * worldW / 720
            val viewY = mMatter.y * worldH / 1280
            // Wipe-in: with time_start=1000 and time=1160, both values are 160/320 = 0.5. If the
            // lifetime is shorter than sTime, this branch wins over the fade-out.
            if (time>=mMatter.time_start&&time <= (mMatter.time_start + sTime)) {
                //返回 1.0越来越大  0 -1 进度0-1
                angle = (1f / sTime) * (time - mMatter.time_start)
                uProgress = (1f / sTime) * (time - mMatter.time_start)
            } else if (time >= (mMatter.time_end - eTime) && time <= mMatter.time_end) {
                // 淡出：透明度从 1 降到 0
                angle =  1-((1f / eTime) * (time - mMatter.time_end + eTime))
                // Fade-out keeps the wipe complete and only lowers alpha. With time_end=5000 and
                // time=4780, alpha = 1 − (4780−5000+440)/440 = 0.5, reaching 0 at time_end.
                uProgress = 1f
            } else {
                //不透明
                uProgress = 1f
                angle = 1f
            }
            GLES20.glViewport(viewX, viewY, viewW, viewH)

        } else {
            //清空
            GLES20.glViewport(0, 0, 0, 0)
        }
        // scale is reset to 1 every frame, so the model scale below leaves x and y unchanged.
        scale = 1f
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // Only x and y are supplied while the shader declares vec3 aPosition, so z takes the
        // default of 0.
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )

        // The model matrix lifts the quad to z=1 and lowers it 0.05, and the scale flattens z. The
        // result then goes through view and projection into mMVPMatrix.
        Matrix.setIdentityM(modelMatrix, 0) // Set the model matrix to the identity matrix before each set of transformations
        //图层偏移
        Matrix.translateM(modelMatrix, 0, -0f, -0.05f, 1f)
        //图层产生缩放
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // Finally, combine the matrices.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)
        // The fade value goes to inAlpha, and the fragment shader uses it as the texel's alpha.
        GLES20.glUniform1f(mInAlphaHandle, angle)
        GLES20.glUniform1f(muProgress, uProgress)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        //绘制
        GLES20.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * This needs the GL context current. It deletes both the program and the texture passed in
     * through setTextureID.
     */
    override fun release() {

        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * progress = 1 − uProgress sets a threshold on vCoordinate.y. Texels with y ≥ progress show
     * with alpha inAlpha, texels below progress − OFFSET are transparent, and a 0.1-wide band
     * blends between them. As uProgress goes 0→1, the threshold falls from 1 to 0. For example, at
     * uProgress=0.5, texels with y ≥ 0.5 are fully shown and those with y < 0.4 are hidden.
     */
    private fun getFragmentShader(): String {
        return """precision mediump float;
uniform sampler2D vTexture;
uniform sampler2D vTexture2;
varying vec2 vCoordinate;
uniform float uProgress;
uniform float inAlpha;
void main(){
    vec4 nColor = texture2D(vTexture, vCoordinate);
   vec4 sourceColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);
    vec4 sourceColor2 = vec4(0,0,0,0);
    float OFFSET=0.1;
    float progress = 1.0 - uProgress;
     if(progress==1.0||progress==0.0){
         OFFSET=0.0;
     }else{
         OFFSET=0.1;
     }

 gl_FragColor = mix(sourceColor2, sourceColor, smoothstep(progress - OFFSET, progress, vCoordinate.y));
}"""
    }

    /**
     * Each position is transformed by vMatrix, and the texture coordinate is passed through
     * unchanged for interpolation.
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
