/*
 * Draws one bitmap as a textured quad inside a viewport placed by a TempData.Matter, and only
 * while the frame time lies in that Matter's start–end window. The host first sets a texture id
 * and the world size, then calls draw each frame. draw builds the GL program once, binds texture
 * unit 0, re-uploads the current bitmap and draws the quad. Scale and blur radius are computed on
 * the CPU from time and sent as uniforms together with time in seconds. The fragment shader
 * switches from a directional blur to a colour-shift effect at 3.2 s.
 */
package com.example.cj.videoeditor.temp.y220801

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
 * mMatter supplies the time window and the layout rectangle; mBitmap is the pixel source, swapped
 * by upDataTextures.
 */
class PaoDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    /**
     * Full-screen quad in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     * Two floats per vertex; GL fills z of the shader's vec3 aPosition with 0.
     */
    private var mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)//顶点坐标

    /**
     * Paired one-to-one with mVertexCoors, so top-left gets texture (0,0); GLUtils uploads the
     * bitmap's first row at t = 0, so the image shows upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )//纹理坐标

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * -1 means no texture yet, and draw does nothing until setTextureID supplies one.
     */
    private var mTextureId = -1

    /**
     * -1 marks the program as not built; createGLPrg checks it so linking happens once.
     */
    private var mProgram = -1

    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    /**
     * Set by setWorldSize and used to map Matter layout to pixels and to size the blur step; with
     * 0 the viewport is empty and the blur offset divides by zero.
     */
    var worldW = 0
    var worldH = 0
    var angle = 1f

    var scale = 1f

    var v0 = 15f

    var a = 0f

    init {

        initPos()
    }

    private fun initPos() {
        // Direct buffer in native order, 4 bytes per float, because glVertexAttribPointer reads
        // client memory; position is reset to 0 so GL starts at the first vertex.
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

    override fun setAlpha(alpha: Float) {
    }


    var sTime = 440f
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // Only swaps the reference; the new bitmap reaches the GPU on the next draw, which uploads
        // every frame.
        mBitmap = bitmap
    }

    override fun draw(time: Long) {

        // Order matters: the program must be current before activateTexture and doDraw set
        // uniforms.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }

    }

    private var doudongLocation = 0

    /**
     * Runs on the GL thread at first draw. Shaders may be deleted right after linking, since GL
     * keeps them while the program lives. A uniform the compiler drops gets location -1, which
     * glUniform calls ignore.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {

            val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())


            mProgram = GLES20.glCreateProgram()

            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)

            GLES20.glLinkProgram(mProgram)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uSampler")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            uBlurRadiusLocation = GLES20.glGetUniformLocation(mProgram, "uBlurRadius")
            doudongLocation = GLES20.glGetUniformLocation(mProgram, "Time")
            uBlurOffsetLocation = GLES20.glGetUniformLocation(mProgram, "uBlurOffset")
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {

        // uSampler is pointed at unit 0 below to match this binding.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)

        GLES20.glUniform1i(mTextureHandler, 0)

        // Alpha blending, so transparent bitmap pixels let what was drawn earlier show through.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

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
        // Clamp-to-edge stops samples near the border from wrapping to the opposite side.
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
    private var uBlurRadiusLocation =0
    private var uBlurOffsetLocation = 0


    private fun bindBitmapToTexture() {
        try {
            // A recycled bitmap is skipped and the texture keeps its last upload; other upload
            // errors are logged, not thrown, so the frame still draws.
            if (!mBitmap.isRecycled)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        } catch (e: Exception) {
            Log.e("PaoDrawer", "texImage2D failed", e)
        }
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    var blurRadius = 10
    private fun doDraw(time: Long) {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        // Inclusive on both ends. The scale and blur schedule below reads the absolute frame time,
        // not time since time_start.
        if (time >= mMatter.time_start && time <= mMatter.time_end) {

            // Matter geometry is in a 720x1280 layout rescaled to the world: with worldW 1080, w
            // 360 becomes 540 px and x 100 becomes 150.
            val width = (mMatter.w * worldW / 720)
            val height =(mMatter.h * worldH / 1280 )
            val x = mMatter.x * worldW / 720
            val y = mMatter.y * worldH / 1280


            // 前1440ms由2倍缩小到原大小，同时模糊半径逐渐减小
            if(time <1440){

                // scale = 2 - time/1440 and radius = 30 - (time·30/1440) truncated. At 0 ms: scale
                // 2, radius 30; at 720 ms: 1.5 and 15; at 1439 ms: about 1.0007 and 1. The start
                // radius of 30 equals the shader's loop cap.
                scale =  -0.00069444446f* time +2
                blurRadius = 30 - (0.020833334f * time).toInt()

            }else if(time >= 1440 && time <= 3200){
                // A radius of 1 or less makes the shader's blur return the source colour
                // unchanged.
                blurRadius = 1

                scale = 1f

            }else if(time>3200){

                scale = 1f
                blurRadius = 1
            }
            L.e("blurRadius", "blurRadius ==" + blurRadius)

            GLES20.glViewport(x, y, width, height)

        } else {
            // The zero viewport keeps the draw call below from touching any pixel; scale and angle
            // return to 1.
            angle = 1f
            scale = 1f
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        // Translate 0.05 down and 1 toward the camera, then scale x and y; the z factor 0 flattens
        // the quad. MVP is projection × view × model, so the model transform applies first.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, -0f, -0.05f, 1.0f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0.0f)


        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)
        GLES20.glUniform1i(uBlurRadiusLocation, blurRadius)
        // Seconds, so the shader's 3.2 switch lines up with the 3200 ms branch above.
        GLES20.glUniform1f(doudongLocation, time / 1000f)
        // Each blur step is half a world pixel on both axes, so taps run diagonally; at 1080x1920
        // that is about (0.00046, 0.00026).
        GLES20.glUniform2f(uBlurOffsetLocation, 0.5f / worldW, 0.5f / worldH)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // Four strip vertices give two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }


    /**
     * Scratch matrices reused every frame instead of allocating.
     */
    private val modelMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)


    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        val ratio: Float = worldW.toFloat() / worldH
        // Frustum spans ±ratio horizontally and -0.6 to 0.53 vertically, with near 5.1 and far 20.
        // The camera at (0, 0.08, 10) looks at the origin with y up, so the quad, moved to z = 1,
        // is about 9 units away.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        Matrix.setLookAtM(
            viewMatrix,
            0,
            -0.0f,
            0.08f,
            10f,
            0f,
            0f,
            0f,
            0f,
            1.0f,
            0.0f
        )
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Goes to whichever program is current; before the program exists the handle is -1 and GL
        // ignores it. doDraw sends its own MVP every frame anyway.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Deletes the texture given to setTextureID, so the caller must not reuse that id.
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

        // Before 3.2 s, mohu adds uBlurRadius taps either side along uBlurOffset, with the i = 0
        // tap counted twice, and divides by 2·radius+1: radius 15 gives 31 samples. The loop bound
        // is the constant 30 and it breaks at the radius. From 3.2 s, doudoong takes red from the
        // unshifted tap and green and blue from the +offset tap. maxScale 1.0 keeps the scale at
        // 1.0, and the x shift grows through each second.
        return "precision mediump float;\n" +
                "// 纹理\n" +
                "uniform sampler2D uSampler;\n" +
                "// 纹理坐标\n" +
                "varying vec2 vCoordinate;\n" +
                "// 时间(通过uniform传入一个时间Time)\n" +
                "uniform float Time;\n" +
                "\n" +
                "uniform int uBlurRadius;\n" +
                "uniform vec2 uBlurOffset;\n" +
                "\n" +
                "\n" +
                "\n" +
                "vec2 clampCoordinate(vec2 coordinate) {\n" +
                "    return vec2(clamp(coordinate.x, 0.0, 1.0), clamp(coordinate.y, 0.0, 1.0));\n" +
                "}\n" +
                "\n" +
                "void mohu(){\n" +
                "    vec4 sourceColor = texture2D(uSampler, vCoordinate);\n" +
                "\n" +
                "    if (uBlurRadius <= 1) {\n" +
                "        gl_FragColor = sourceColor;\n" +
                "        return;\n" +
                "    }\n" +
                "\n" +
                "    vec3 finalColor = sourceColor.rgb;\n" +
                "\n" +
                "    for (int i = 0; i < 30; i++) {\n" +
                "        if (i >= uBlurRadius) break;\n" +
                "        finalColor += texture2D(uSampler, clampCoordinate(vCoordinate + uBlurOffset * float(i))).rgb;\n" +
                "        finalColor += texture2D(uSampler, clampCoordinate(vCoordinate - uBlurOffset * float(i))).rgb;\n" +
                "    }\n" +
                "\n" +
                "    finalColor /= float(2 * uBlurRadius + 1);\n" +
                "\n" +
                "    gl_FragColor = vec4(finalColor, sourceColor.a);\n" +
                "}\n" +
                "void doudoong () {\n" +
                "    // 一次抖动滤镜的时长\n" +
                "    float duration = 1.0;\n" +
                "    // 放大图片上限\n" +
                "    float maxScale = 1.0;\n" +
                "    // 颜色偏移步长\n" +
                "    float offset = 0.003;\n" +
                "\n" +
                "    // 进度[0,1]\n" +
                "    float progress = mod(Time, duration) / duration;\n" +
                "    // 颜色偏移值范围[0,0.02]\n" +
                "    vec2 offsetCoords = vec2(offset* progress, offset );\n" +
                "    // 缩放范围[1.0-1.2];\n" +
                "    float scale = 1.0 + (maxScale - 1.0) * progress;\n" +
                "\n" +
                "    // 放大纹理坐标.\n" +
                "    vec2 ScaleTextureCoords = vec2(0.5, 0.5) + (vCoordinate - vec2(0.5, 0.5)) / scale;\n" +
                "\n" +
                "    // 获取3组颜色rgb\n" +
                "    // 原始颜色+offsetCoords\n" +
                "    vec4 maskR = texture2D(uSampler, ScaleTextureCoords + offsetCoords);\n" +
                "    // 原始颜色-offsetCoords\n" +
                "    vec4 maskB = texture2D(uSampler, ScaleTextureCoords - offsetCoords);\n" +
                "    // 原始颜色\n" +
                "    vec4 mask = texture2D(uSampler, ScaleTextureCoords);\n" +
                "\n" +
                "    // 从3组来获取颜色:\n" +
                "    // maskR.r,mask.g,maskB.b 注意这3种颜色取值可以打乱或者随意发挥.只是效果会有不一样.\n" +
                "    // mask.a 获取原图的透明度\n" +
                "    gl_FragColor = vec4(mask.r, maskR.g, maskR.b, mask.a);\n" +
                "\n" +
                "}\n" +
                "\n" +
                "void main () {\n" +
                "    if(Time>=3.2){\n" +
                "        doudoong ();\n" +
                "    }else{\n" +
                "        mohu();\n" +
                "    }\n" +
                "\n" +
                "}\n"
    }

    //顶点shader
    private fun getVertexShader(): String {

        // Transforms each corner by vMatrix and passes the texture coordinate through unchanged.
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
