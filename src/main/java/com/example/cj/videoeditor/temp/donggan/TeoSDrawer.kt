/*
 * Draws one bitmap as a textured quad inside a sub-rectangle of the render surface, applying a
 * zoom blur whose strength fades out after the matter's start time and back in before its end
 * time. The caller supplies a texture id with setTextureID and the surface size with setWorldSize
 * before drawing. Each draw() call lazily builds the shader program, binds and reuploads the
 * current bitmap, computes the viewport and blurSize from the matter's layout and time range, and
 * renders a four-vertex triangle strip. upDataTextures swaps the bitmap for the next frame, and
 * release frees the texture and program.
 */
package com.example.cj.videoeditor.temp.donggan

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class TeoSDrawer  (var mMatter: TempData.Matter , private var mBitmap: Bitmap): IDrawer {
    /**
     * Surface height stored by setWorldSize; doDraw uses it to scale the matter's y and h from a
     * 1280-high base.
     */
    var  worldH=0;

    /**
     * Surface width stored by setWorldSize; doDraw uses it to scale the matter's x and w from a
     * 720-wide base.
     */
    var  worldW=0;
    /**
     * 顶点坐标
     */
    private var mVertexCoors = floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    )

    /**
     * 纹理坐标
     */
    private val mTextureCoors = floatArrayOf(
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    )
    /**
     * 顶点坐标Buffer
     */
    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * 纹理坐标Buffer
     */
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * 纹理ID
     */
    private  var mTextureId: Int = -1
    /**
     * 顶点坐标句柄
     */
    private var mVertexPosHandler = -1
    /**
     * 纹理坐标句柄
     */
    private var mTexturePosHandler= -1
    /**
     * 着色器程序
     */
    private var mProgram = -1

    /**
     * Uniform location of the vTexture sampler, filled when the program is first built.
     */
    private var mTextureHandler = -1

    /**
     * The buffers are plain Java direct buffers, so filling them here does not need a GL context.
     */
    init {
        initPos()
    }

    private fun initPos() {
        // glVertexAttribPointer reads native memory, so the buffer must be direct and in native
        // byte order; each float takes 4 bytes.
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
                .run {
                    order(ByteOrder.nativeOrder())
                    asFloatBuffer().apply {
                        put(mVertexCoors)
                        // put() leaves the position at the end, so it is rewound or GL would read
                        // past the data.
                        position(0)
                    }
                }
        // The texture coordinates give the bottom-left vertex t=1, so the bitmap's first uploaded
        // row appears at the top of the quad.
        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
                .run {
                    order(ByteOrder.nativeOrder())
                    asFloatBuffer().apply {
                        put(mTextureCoors)
                        position(0)
                    }
                }
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)


    var mMVPMatrixHandle = -1
    /**
     * The index and time arguments are ignored; the new bitmap is only uploaded on the next draw.
     */
    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {
        mBitmap = bitmap
    }


    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldH=worldH
        this.worldW=worldW
        L.e("onSurfaceChanged", "img worldW== $worldW")
        L.e("onSurfaceChanged", "img worldH== $worldH")

    }

    /**
     * draw() does nothing until this id is something other than -1; release() deletes this
     * texture.
     */
    override fun setTextureID(id: Int) {
        mTextureId = id
    }



    /**
     * The order matters: the program must be in use before activateTexture sets a uniform, and the
     * texture must be bound before bindBitmapToTexture uploads into it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            //创建着色器程序
            createGLPrg()
            //激活指定纹理单元
            activateTexture()
            //绑定图片到纹理单元
            bindBitmapToTexture()
            //开始绘制
            doDraw(time)
        }
    }

    private var blurCenterLocation = 0
    private var blurSizeLocation = 0
    /**
     * Fixed at the texture's middle, (0.5, 0.5), when the program is built, so samples streak
     * toward or away from the centre.
     */
    private var blurCenter = FloatArray(2)
    /**
     * Ranges from 2.0 at the fade edges down to 0.0, where all nine shader taps land on one point
     * and the image is unblurred.
     */
    private var blurSize = 1.0f
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    /**
     * Length of each fade, in the same units as time and the matter's time_start and time_end.
     */
    var mTime=100;
    private fun createGLPrg() {
        // The program and every attribute and uniform location are created once and then reused on
        // every later frame.
        if (mProgram == -1) {
            val vertex = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES20.glCreateProgram().apply {
                GLES20.glAttachShader(this, vertex)
                GLES20.glAttachShader(this, fragment)
                GLES20.glLinkProgram(this)
                // Deleting the shaders after linking only marks them; the program keeps working.
                GLES20.glDeleteShader(vertex)
                GLES20.glDeleteShader(fragment)
                mVertexPosHandler = GLES20.glGetAttribLocation(this, "aPosition")
                mTexturePosHandler = GLES20.glGetAttribLocation(this, "aCoordinate")
                mTextureHandler = GLES20.glGetUniformLocation(this, "vTexture")
                mMVPMatrixHandle = GLES30.glGetUniformLocation(this, "vMatrix")
                blurCenterLocation = GLES20.glGetUniformLocation(this, "blurCenter");
                blurSizeLocation = GLES20.glGetUniformLocation(this, "blurSize");
                blurCenter[0] = 0.5F;
                blurCenter[1] = 0.5F

            }
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        //设置混合、环绕和过滤方式
        GLES20.glEnable(GLES20.GL_BLEND)
        // This adds the source colour unscaled and scales the destination by one minus source
        // alpha, which is the over operation for premultiplied colours.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // These parameters apply to the texture bound just above. Clamping keeps the blur's offset
        // samples near an edge from wrapping to the opposite side.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        mBitmap.run {
            // The whole bitmap is reuploaded to level 0 on every draw; a recycled bitmap is
            // skipped, leaving the previous texture contents.
            if (!isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this, 0)
            }
        }

    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        this.mBitmap=bitmap
    }

    private fun doDraw(time: Long) {
        // 指定视图区域的大小和位置 viewport(  x,   y,   width,        height)
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // 素材坐标以 720x1280 为基准，按实际画面尺寸换算
            val w=mMatter.w*worldW/720
            // Multiplication happens before the integer division; for example, with worldW=1080,
            // x=360 and w=360, the viewport starts at 540 and is 540 wide.
            val h=mMatter.h*worldH/1280
            GLES20.glViewport(mMatter.x*worldW/720,mMatter.y*worldH/1280,w,h)


            // 出现后和消失前的 mTime 时间内模糊强度渐变
            if(time<=mMatter.time_start+mTime){

               // Example with time_start=1000 and mTime=100: at time=1050, depths=50 and
               // blurSize=2-50*0.02=1.0; it reaches 0 at time 1100.
               var depths= time-  mMatter.time_start;
                blurSize =2.0f-depths.toFloat()*(2.0f/ mTime);
            }else if(time+ mTime>=mMatter.time_end){

                // Example with time_end=5000: at time=4950, blurSize=(4950+100-5000)*0.02=1.0,
                // rising to 2.0 at time_end. If the range is shorter than two fades, the start
                // branch is checked first.
                blurSize =(time+ mTime- mMatter.time_end)*(2.0f/ mTime);

            }else{
                blurSize =0.0f
            }

        } else {

            // A zero-sized viewport makes the draw call below produce no pixels; blurSize keeps
            // its last value.
            GLES20.glViewport(0, 0, 0, 0)
        }
        //启用顶点句柄
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        //启用纹理句柄
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        //设置着色器参数
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)


        // Both blur uniforms are sent on every frame, after the program was made current in
        // createGLPrg.
        GLES20.glUniform2fv(blurCenterLocation, 1, blurCenter, 0)
        GLES20.glUniform1f(blurSizeLocation, blurSize)
        //开始绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // The texture given through setTextureID is deleted here, so it must not be used again
        // afterwards.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * 加载着色器，
     * @param type： GLES20.GL_VERTEX_SHADER      顶点着色器
     *               GLES20.GL_FRAGMENT_SHADER  片元着色器
     */
    private fun loadShader(type: Int, getShaderStr: String): Int {
        // Returns the shader handle right after compiling, without reading the compile status.
        return GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, getShaderStr)
            GLES20.glCompileShader(it)
        }
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * Sums nine taps along the line from the pixel toward blurCenter, with the step scaled by
     * blurSize/100. The weights sum to 0.18+2*(0.15+0.12+0.09+0.05)=1.0, so overall brightness is
     * kept.
     */
    private fun getFragmentShader(): String {
        return "precision mediump float;\n" +
                "varying highp vec2 vCoordinate;\n" +
                "\n" +
                "uniform sampler2D vTexture;\n" +
                "\n" +
                "uniform highp vec2 blurCenter;\n" +
                "uniform highp float blurSize;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    // TODO: Do a more intelligent scaling based on resolution here\n" +
                "    highp vec2 samplingOffset = 1.0/100.0 * (blurCenter - vCoordinate) * blurSize;\n" +
                "    \n" +
                "    lowp vec4 fragmentColor = texture2D(vTexture, vCoordinate) * 0.18;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate + samplingOffset) * 0.15;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate + (2.0 * samplingOffset)) *  0.12;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate + (3.0 * samplingOffset)) * 0.09;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate + (4.0 * samplingOffset)) * 0.05;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate - samplingOffset) * 0.15;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate - (2.0 * samplingOffset)) *  0.12;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate - (3.0 * samplingOffset)) * 0.09;\n" +
                "    fragmentColor += texture2D(vTexture, vCoordinate - (4.0 * samplingOffset)) * 0.05;\n" +
                "    \n" +
                "    gl_FragColor = fragmentColor;\n" +
                "}"
    }

    private fun getVertexShader(): String {
        // Positions pass through unchanged, so the quad fills whatever viewport doDraw set; the
        // two supplied components get z=0 and w=1 by default.
        return "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }
}
