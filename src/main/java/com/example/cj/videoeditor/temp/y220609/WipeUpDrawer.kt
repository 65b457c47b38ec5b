/*
 * Draws one bitmap as a textured quad seen through a perspective camera, inside a viewport taken
 * from the matter's position and size. Over the first sTime time units after the matter starts,
 * the bitmap fades in and is revealed by a soft wipe that moves from its top edge downward.
 * setWorldSize must run before drawing so that the viewport scale and camera matrices exist. Each
 * draw then builds the shader program if needed, binds the texture and refills it from mBitmap,
 * computes the alpha and progress uniforms from the time, and draws one triangle strip.
 */
package com.example.cj.videoeditor.temp.y220609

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

class WipeUpDrawer(mMatter: TempData.Matter ,private var mBitmap: Bitmap) : IDrawer {
    var mMatter=mMatter;//当前贴图结构
    /**
     * A strip of four corners covering clip space. The texture pairs below flip t, so the bitmap's
     * first row lands at the top edge (t = 0).
     */
    private val mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f);
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)

    private var mVertexBuffer: FloatBuffer? = null;
    private var mTextureBuffer: FloatBuffer? = null;

    private var mTextureId = -1;
    private var mTextureId2 = -1;

    private var mProgram = -1;
    private var mVertexPosHandler = -1;
    private var mTexturePosHandler = -1;
    private var mTextureHandler = -1;
    private var mTextureHandler2 = -1;
    var v0=15f
    var uProgress=0f   //扩散进度

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle=-1;//MVP矩阵
    var mInAlphaHandle=-1;//透明度
    var muProgress=-1;//进度
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    var scale=1f;//缩放倍数
    var angle=0f;//透明度（淡入进度）
    var a=0f;
    /**
     * Length of the intro animation, in the same units as draw's time. angle and uProgress grow by
     * 1/sTime per unit, so 440 units take them from 0 to 1.
     */
    var sTime=440f

    init {
        initPos()
    }

    private fun initPos() {
        val vertexArray = mVertexCoors;
        // Direct buffers in native byte order so GL can read the coordinates; the position is
        // reset to 0 because put leaves it at the end.
        mVertexBuffer =
            ByteBuffer.allocateDirect(vertexArray.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(vertexArray);
        mVertexBuffer?.position(0)

        val textureArray = mTextureCoors;
        mTextureBuffer =
            ByteBuffer.allocateDirect(textureArray.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(textureArray);
        mTextureBuffer?.position(0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {}
    var worldW =0
    var worldH =0
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW=worldW
        this.worldH=worldH
        // The horizontal extent follows the world aspect ratio while the vertical range is fixed
        // and asymmetric. The eye sits at z 10 looking at the origin, so the model plane at z 1
        // lies between the near (5.1) and far (20) planes.
        val ratio: Float = worldW.toFloat() / worldH.toFloat()//视景体比例
        // 设置透视投影
        Matrix.frustumM(projectionMatrix,0,-ratio,ratio,-0.6f, 0.53f, 5.1f,20f);
        Matrix.setLookAtM(viewMatrix, 0, -0.0F,0.08F, 10f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0,viewMatrix, 0)

        // This matrix holds only projection times view; doDraw rebuilds mMVPMatrix with the model
        // matrix and uploads it before every draw call.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle , 1, false, mMVPMatrix, 0);
    }

    override fun setTextureID(id: Int) {
        mTextureId = id;
    }

    override fun upDataTextures(bitmap: Bitmap,index:Int) {
        mBitmap=bitmap;
    }

    override fun draw(time:Long) {
        // Nothing is drawn until setTextureID supplies an id. The order matters: uniforms need the
        // program in use, and the texture parameters and upload need the texture bound.
        if (mTextureId != -1) {
            createGLPrg();
            activateTexture();
            bindBitmapToTexture();
            doDraw(time);
        }
    }

    private fun createGLPrg() {
        // Compiled and linked once; later frames only select the program again. Shader objects can
        // be deleted after linking because the linked program keeps what it needs.
        if (mProgram == -1) {
            val vertexShader =
                loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader =
                loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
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
            mMVPMatrixHandle=GLES30.glGetUniformLocation(mProgram,"vMatrix");//MVP矩阵
            muProgress=GLES30.glGetUniformLocation(mProgram,"uProgress");//进度
            mInAlphaHandle=GLES30.glGetUniformLocation(mProgram,"inAlpha");//透明度
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * 激活并配置纹理
     */

    private fun activateTexture() {
        if (mTextureId == -1)
            mTextureId = OpenGLUtil.createTexture(mBitmap);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // Points the sampler vTexture at texture unit 0, where mTextureId was just bound.
        GLES20.glUniform1i(mTextureHandler, 0)
        //开启混合
        GLES20.glEnable(GLES30.GL_BLEND);
        //渲染态的透明度 alpha 与源图中的不透明度 alpha 进行混合。
        GLES20.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // Filtering and clamping apply to the texture bound above.
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        // 设置边缘处理方式
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    private fun bindBitmapToTexture() {
        // Any exception from the upload is swallowed, and the frame draws with whatever the
        // texture already holds.
        try {
            // Replaces the level-0 image of the bound texture every frame, so a bitmap passed to
            // upDataTextures shows on the next draw. A recycled bitmap is skipped, and the old
            // contents stay.
            if(!mBitmap.isRecycled){//防止闪退
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            } }
        catch (e:Exception){}

    }

    private fun doDraw(time:Long) {
            //全局透明度
            GLES20.glBlendFunc(770, 771);
        // Outside [time_start, time_end] the viewport shrinks to zero size, so the strip below
        // still draws but covers no pixels. angle and uProgress keep their last values.
        if (time < mMatter.time_start || time > mMatter.time_end) {
            //当点在对象渲染时间中外，不渲染
            GLES20.glViewport(0, 0, 0, 0);
        } else {
            //动效（位置刷新）
            val width=worldW*mMatter.w/720
            val height=worldH*mMatter.h/1280
            val x = worldW*mMatter.x/720
            val y = worldH* mMatter.y/1280

            var rate=1/sTime
            // Within the first sTime units both values ramp linearly: time_start 1000, time 1220
            // and sTime 440 give 220/440 = 0.5. With tag 0 only the alpha fades, because the wipe
            // is already complete.
            if(time >= mMatter.time_start && time <= mMatter.time_start + sTime) {
                angle = rate*(time - mMatter.time_start)
                if(mMatter.tag==0) {
                    uProgress = 1f
                }else{
                    uProgress = rate*(time - mMatter.time_start)
                }
            } else {
                //动画正常，只不过动画播放完毕
                uProgress=1f
                angle=1.0f;
            }
            GLES20.glViewport(x, y, width, height)
        }
        // Reset every frame, so the model scale used below is always 1.
        scale=1f;
        //绑定顶点与纹理坐标
        GLES20.glEnableVertexAttribArray(mVertexPosHandler);
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )
        Matrix.setIdentityM(modelMatrix, 0)
        // Translating then scaling multiplies as T*S. The z scale of 0 flattens vertex z before
        // the quad moves down 0.05 and forward to z 1.
        Matrix.translateM(modelMatrix, 0,  -0.0f,-0.05f,1f)
        Matrix.scaleM(modelMatrix, 0, scale,  scale, 0.0f)//缩放


        // MVP = projection * view * model, rebuilt for this frame.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)

        GLES20.glUniform1f(mInAlphaHandle, angle);
        GLES20.glUniform1f(muProgress, uProgress);


        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        // Four vertices as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)


    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Frees the GL texture and program; this needs the same GL context that created them.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)

    }

    override fun setAlpha(alpha: Float) {
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * 片元着色器
     * 运行在GPU当中，每个片元执行一次
     * 片元理解为像素，不完全一样
     * @return String
     */
    private fun getFragmentShader(): String {
        // Keeps the bitmap's rgb but replaces its alpha with inAlpha, then fades toward
        // transparent black once vCoordinate.y passes progress. At 0.5, t up to 0.5 is fully
        // shown, t from 0.6 on is clear, and the 0.1 band between blends. At exactly 0 or 1 a hard
        // step is used instead: 0 hides every pixel, and 1 shows all but t = 1.
        return "precision mediump float;\n" + "uniform sampler2D vTexture;\n" +
                "uniform sampler2D vTexture2;\n" + //新的贴图
                "varying vec2 vCoordinate;\n" +
                "uniform float uProgress;\n" +
                "uniform float inAlpha;\n" +
                "void main(){\n" +
                "    vec4 nColor = texture2D(vTexture, vCoordinate);\n" +
                "   vec4 sourceColor = vec4(nColor.r, nColor.g, nColor.b, inAlpha);\n" +
                "    vec4 sourceColor2 = vec4(0,0,0,0);\n" +
                "    float OFFSET=0.1;\n" +
                "    float progress =uProgress;\n" +
                "     if(progress==1.0||progress==0.0){\n" +
                "         OFFSET=0.0;\n" +
                "     }else{\n" +
                "         OFFSET=0.1;\n" +
                "     }\n\n" +
                " float edge = OFFSET==0.0 ? step(progress, vCoordinate.y) : smoothstep(progress, progress + OFFSET, vCoordinate.y);\n" +
                " gl_FragColor = mix(sourceColor, sourceColor2, edge);\n" +
                "}"
    }

    /**
     * 顶点着色器
     * 运行在GPU当中，每个顶点执行一次
     * @return String
     */
    private fun getVertexShader(): String {
        // aPosition is declared vec3 but receives two floats per vertex, so GL fills in z as 0.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}";
    }
}
