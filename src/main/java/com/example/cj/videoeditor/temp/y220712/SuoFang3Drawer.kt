/*
 * Draws one bitmap as a textured quad with OpenGL ES, visible only while the draw time lies inside
 * the matter's start and end times. The caller supplies a texture id and a world size. Each draw
 * builds the shader program if needed, binds that texture to unit 0, uploads the current bitmap
 * and then runs doDraw. doDraw places the viewport from the matter's 720x1280 design box and
 * animates scale, vertical offset and a blur radius from the elapsed time. The fragment shader
 * repeats the image in a 3x3 grid, mirrors the side columns in part of it, and blurs toward each
 * tile's centre when the radius exceeds 10.
 */
package com.example.cj.videoeditor.temp.y220712

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix

import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 *
 *  镜像
 */

class SuoFang3Drawer(var mMatter: TempData.Matter,  private var mBitmap: Bitmap) :
    IDrawer {
    /**
     * Direct buffers filled once in initPos and read by glVertexAttribPointer on every draw.
     */
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * Full-surface quad in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )
    /**
     * Paired with the vertices above, so texture (0,0) sits on the top-left vertex and texture y
     * grows downward across the quad.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )
    /**
     * -1 means unset; draw does nothing until setTextureID supplies an id, and release deletes
     * whatever id was given.
     */
    private var mTextureId = -1
    /**
     * Stays -1 until the first draw links the program; the handles below are looked up at that
     * moment.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    var worldW = 0
    var worldH = 0


    /**
     * Set in setWorldSize and reused every frame; doDraw rebuilds mMVPMatrix from them and the
     * current model matrix.
     */
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    /**
     * Holds the location of the uBlurRadius uniform.
     */
    var mInAlphaHandle = -1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mViewModelMatrix = FloatArray(16)




    init {
        initPos()
    }

    private fun initPos() {
        // GL reads attribute data from native memory, so the buffer is direct and in native byte
        // order, at 4 bytes per float.
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // Rewinds so GL reads from the first coordinate.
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
       // A 1080x1920 world gives a ratio of 0.5625, so the frustum spans ±0.5625 horizontally
       // against a fixed ±0.55 vertically.
       val ratio =worldW.toFloat()/worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 20f, 10f)
        // 相机在世界空间中的位置
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 12f,
            0f, 0f, 0f, // 相机镜头对准的物体坐标
            0f, 0.1f, 0f)


        Matrix.multiplyMM(
            mMVPMatrix,
            0,
            projectionMatrix,
            0,
            viewMatrix,
            0
        )

        // Before the first draw the handle is still -1, and GL ignores uploads to location -1;
        // doDraw uploads the matrix again on every frame.
        GLES20.glUniformMatrix4fv(
            mMVPMatrixHandle,
            1,
            false,
            mMVPMatrix,
            0
        )
    }

    override fun setAlpha(alpha: Float) {

    }

    override fun setTextureID(id: Int, index: Int) {
        // The index is ignored because only one texture is used.
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // Only stored here; the next draw uploads it with texImage2D.
        this.mBitmap=bitmap
    }

    override fun draw(time: Long) {
        // The steps run in this order because the texture setup needs the program in use, and the
        // upload needs the texture bound.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }


    private fun createGLPrg() {
        // Compiles and links only once; later calls just make the program current.
        if (mProgram == -1) {
            //  顶点着色器
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            //  片段着色器
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES30.glCreateProgram()
            GLES30.glAttachShader(mProgram, vertexShader)
            GLES30.glAttachShader(mProgram, fragmentShader)
            GLES30.glLinkProgram(mProgram)
            // Deleting after linking only marks the shaders, and the linked program keeps working.
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)
            // These names must match the shader strings below; a name not found yields -1.
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "vTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "uBlurRadius")
        }
        GLES30.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        // The sampler reads unit 0, the unit the texture was just bound to.
        GLES30.glUniform1i(mTextureHandler, 0)
        //  开启透明混合
        GLES30.glEnable(GLES30.GL_BLEND)
        // The quad's alpha decides how much of what is already drawn shows through.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA,GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // 行分批过滤图像上距离比较大的放在控制器（插值）
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR.toFloat())
        /// 行分批过滤图像上距离比较小的放在控制器（插值）
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR.toFloat())
        //  将纹理坐标固定到0~1
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        // Filters and wrap modes apply to the currently bound texture, so they come after
        // glBindTexture.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }
    /**
     * 将bitmap绑定到指定的纹理单元并加载纹理
     */
    private fun bindBitmapToTexture() {
        // Uploads the whole bitmap on every draw; a recycled bitmap is skipped, so the texture
        // keeps its last contents.
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {
        }
    }


    private fun doDraw(time: Long) {
        // time_end is exclusive; outside the window the state is reset and the viewport collapses.
        if (time >= mMatter.time_start && time < mMatter.time_end) {
            // 按720x1280的设计尺寸换算到实际画面
            val w = mMatter.w * worldW / 720
            // For example, w=360 on a 1080-wide world gives 360*1080/720 = 540 pixels.
            val h = mMatter.h * worldH / 1280
            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280
            // 入场缩小，中段上移，出场放大
            if (time <= mMatter.time_start + 320) {
                // Entry: scale falls linearly from 1.2 at time_start to 1.0 at +320 ms; at +160 ms
                // it is 1.1.
                scale = 1.2f - (time - mMatter.time_start) / 320f * 0.2f
            } else if (time >= mMatter.time_start + 320 && time < mMatter.time_start + 680) {
                // translateY rises from 0 toward 0.06 over 360 ms (+500 ms gives 180*0.06/360 =
                // 0.03) and keeps its last value afterwards.
                translateY = (time - mMatter.time_start - 320) * 0.06f / 360f
                scale = 1f
            } else if (time <= mMatter.time_end) {
                // Past +680 ms this branch always runs, because time is already below time_end;
                // scale grows 0.2 per 160 ms, so +760 ms gives 1.1.
                scale = (time - mMatter.time_start - 680) / 160f * 0.2f + 1f
            }
            // 首尾各80ms做模糊过渡
            if (time <= mMatter.time_start + 80) {
                // The Long division truncates before toInt: +30 ms gives 20-7 = 13 (blurred), and
                // +40 ms gives 10, which the shader draws sharp.
                uBlurRadius = 20 - (20 * (time - mMatter.time_start) / 80).toInt()
            } else if (time >= mMatter.time_end - 80) {
                // Mirrors the entry ramp, rising from 0 at time_end-80 to 19 at time_end-1.
                uBlurRadius = (20 * (time - (mMatter.time_end - 80)) / 80).toInt()
            } else {
                // 1 is under the shader's threshold of 10, so the middle span is drawn sharp.
                uBlurRadius = 1
            }
            // GL counts the viewport origin from the bottom-left of the surface, so y is measured
            // from the bottom.
            GLES30.glViewport(x, y, w, h)
        } else {
            // Resets the state so the next appearance restarts its animation; the draw below still
            // runs, but into a zero-sized viewport.
            uBlurRadius = 20
            angle = 1f
            scale = 1f
            rotateM = 0f
            translateY = 0f
            GLES30.glViewport(0, 0, 0, 0)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        // Two floats per vertex; the shader's vec3 aPosition gets z = 0 by default.
        GLES30.glVertexAttribPointer(mVertexPosHandler, 2, GLES30.GL_FLOAT, false, 0, mVertexBuffer)
        GLES30.glVertexAttribPointer(mTexturePosHandler, 2, GLES30.GL_FLOAT, false, 0, mTextureBuffer)

        // Built as T*S*R, so each vertex is rotated, then scaled, then shifted up by translateY.
        Matrix.setIdentityM(modelMatrix, 0)

        Matrix.translateM(
            modelMatrix,0,0f,translateY,0f
        )
        // A z scale of 0 flattens the quad onto z = 0.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        // This class only ever sets rotateM to 0, so the matrix stays unchanged unless another
        // caller sets the value.
        Matrix.rotateM(modelMatrix,0,rotateM,
            0f,0f,-0.1f)

        //计算最终变换矩阵
        Matrix.multiplyMM(mViewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // The final product is projection * view * model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mViewModelMatrix, 0)

        // Sent as an int to match the shader's uniform int.
        GLES30.glUniform1i(mInAlphaHandle, uBlurRadius)

        GLES30.glUniformMatrix4fv(
            mMVPMatrixHandle,
            1,
            false,
            mMVPMatrix,
            0
        )


        // 绘制顶点
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)


    }
    /**
     * Animation state that doDraw writes each frame and reads for the model matrix and the blur
     * uniform.
     */
    var translateY=0f
    var rotateM=0f
    var angle=60f
    var uBlurRadius=20
var scale=1f
    var sTime=400f

    /**
     * Deletes the texture id received through setTextureID, so the caller must not use that id
     * afterwards.
     */
    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
        GLES30.glDisable(GLES30.GL_BLEND)
    }


    /**
     * Creates and compiles one shader of the given type and returns its handle for createGLPrg to
     * attach.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {

        //根据type创建顶点着色器或者片元着色器
        val shader = GLES30.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)


        return shader
    }

     private fun getFragmentShader(): String {
         // Multiplies uv by 3 and samples with fract, so the image repeats 3x3. Where texture y is
         // at least one third, the side columns use 2-3x, which runs mirrored: x=0.1 gives 1.7
         // then 0.7, where plain tiling would give 0.3. Above radius 10 the shader adds up to 19
         // samples stepped toward the tile centre, using Gaussian weights with sigma equal to
         // radius/3, and it keeps the source alpha.
         return "precision highp float;\n" +
                 "varying vec2 vCoordinate;\n" +
                 "uniform sampler2D vTexture;\n" +
                 "const float PI1 = 0.33333333333;\n" +
                 "const float PI2 = 0.6666666666;\n" +
                 "const float PI = 3.1415926;\n" +

                 "uniform int uBlurRadius;\n" +
                 "const float uBlurOffset=0.009259259;\n" +
                 "const float uSumWeight=0.51836455;\n" +
                 "const vec2 CENTER = vec2(0.5, 0.5);\n" +
                 "\n" +

                 "vec2 clampCoordinate(vec2 coordinate) {\n" +
                 "    return vec2(clamp(coordinate.x, 0.0, 1.0), clamp(coordinate.y, 0.0, 1.0));\n" +
                 "}\n" +
                 "float getWeight(int i) {\n" +
                 "    float sigma = float(uBlurRadius) / 3.0;\n" +
                 "    return (1.0 / sqrt(2.0 * PI * sigma * sigma)) * exp(-float(i * i) / (2.0 * sigma * sigma)) / uSumWeight; " +
                 "}\n" +

                 "\n" +
                 "void main(){\n" +
                 "    vec2 uv = vCoordinate.xy;\n" +
                 "    if(uv.y >= PI1 ){ // 上\n" +
                 "          if(uv.x<=PI1 ){\n" +
                 "              uv.x = 1.0 -(uv.x - PI1) * 3.0;\n" +
                 "              uv.y = uv.y * 3.0;\n" +
                 "          }else if(uv.x>=PI2){\n" +
                 "              uv.x =  1.0 -(uv.x - PI1) * 3.0;\n" +
                 "             uv.y = uv.y * 3.0;\n" +
                 "          }else{\n" +
                 "              uv.x = uv.x * 3.0;\n" +
                 "              uv.y = uv.y * 3.0;\n" +
                 "          }\n" +
                 "    }else{\n" +
                 "          uv.x = uv.x * 3.0;\n" +
                 "          uv.y = uv.y * 3.0;\n" +
                 "      }\n" +
                 "\n" +
                 "    vec4 sourceColor=texture2D(vTexture, fract(uv));\n" +
                 "    if (uBlurRadius <= 10) {\n" +
                 "        gl_FragColor = sourceColor;\n" +
                 "        return;\n" +
                 "    }\n" +
                 "    // 模糊方向\n" +
                 "    vec2 direction = (CENTER - fract(uv)) * uBlurOffset;\n" +
                 "    vec3 finalColor = sourceColor.rgb * getWeight(0);\n" +
                 "    for (int i = 1; i < 20; i++) {\n" +
                 "        if (i >= uBlurRadius) break;\n" +
                 "        finalColor += texture2D(vTexture, fract(uv) + direction * float(i)).rgb * getWeight(i);\n" +
                 "    }\n" +
                 "    gl_FragColor = vec4(finalColor, sourceColor.a);\n" +

                 "}"
    }
/**
 * Applies vMatrix to each quad corner and passes the texture coordinate unchanged to the fragment
 * shader.
 */
private fun getVertexShader(): String {
    return "attribute vec3 aPosition;" +
            "attribute vec2 aCoordinate;" +
            "varying vec2 vCoordinate;" +
            "uniform mat4 vMatrix;"+
            "void main() {" +
            "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
            "  vCoordinate = aCoordinate;" +
            "}"
}
}
