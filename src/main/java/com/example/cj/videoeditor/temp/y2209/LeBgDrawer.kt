/*
 * Renders a bitmap onto a quad with OpenGL ES 2.0; after a time threshold, the fragment shader
 * adds two growing, fading copies of the image over it. The host sets the world size and a texture
 * name. Each draw then builds the shader program if needed, binds that texture and refills it from
 * the current bitmap, and draws into a viewport taken from the matter's rectangle. setWorldSize
 * fills the projection and view matrices, and doDraw combines them with a model matrix it rebuilds
 * every frame. Every call touches GL state, so all of them must run on the thread that owns the GL
 * context.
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

/**
 * mMatter supplies the active time window and a placement rectangle in a 720 by 1280 reference
 * space; mBitmap is re-uploaded on every frame.
 */
class LeBgDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * Quad corners in the order top-left, bottom-left, top-right, bottom-right, so the triangle
     * strip in doDraw covers the square.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    )

    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Texture t is 0 at the top vertices and 1 at the bottom; texImage2D uploads the bitmap's top
     * row as t = 0, so the image appears upright.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    /**
     * -1 means no texture has been supplied yet; draw does nothing until setTextureID provides a
     * real name.
     */
    private var mTextureId = -1
    private var mProgram = -1

    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1

    var v0 = 15f
    var a = 0f

    var layer = arrayListOf(230, 405, 230, 405)

    /**
     * Kotlin runs initializers in declaration order, so the coordinate arrays above already exist
     * here; the later matrix fields are read only by methods called after construction.
     */
    init {
        initPos()
    }

    private fun initPos() {
        // glVertexAttribPointer reads client memory directly, so the coordinates go into direct
        // native-order buffers of 4 bytes per float; position is reset to 0 so reading starts at
        // the first vertex.
        var bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        var cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    var worldW = 0
    var worldH = 0

    override fun setWorldSize(worldWidth: Int, worldHeight: Int) {
        worldW = worldWidth;
        worldH = worldHeight;
        val ratio: Float = worldWidth.toFloat() / worldHeight.toFloat()
        // With a 720 by 1280 world, ratio is 0.5625. The frustum spans ±0.55 vertically at near
        // plane 5.1, and the camera sits at z = 10 looking at the origin. At the quad's depth that
        // span widens to about ±1.08, so at scale 1 the unit quad fills roughly 93% of the height.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 5.1f, 20f)
        //设置相机位置
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 10.0f, 0f, 0f, 0f, 0f, .0001f,0f)

        // doDraw rebuilds this product with the model matrix on every frame.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    /**
     * names is ignored. release later deletes this texture, so the drawer ends up deleting it.
     */
    override fun setTextureID(id: Int, names: Int) {
        mTextureId = id
    }

    /**
     * Only swaps the reference; the new bitmap reaches the GPU on the next draw, through
     * bindBitmapToTexture.
     */
    override fun upDataTextures(bitmap: Bitmap, names: Int) {
        this.mBitmap = bitmap
    }

    /**
     * Order matters: the program must be current before activateTexture sets the sampler uniform,
     * and the texture must be bound before texImage2D fills it.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }


    private fun createGLPrg() {
        // Built once; later frames only make the program current again.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())

            // 创建OpenGL ES程序，注意：需要在OpenGL渲染线程中创建，否则无法渲染
            mProgram = GLES20.glCreateProgram()
            // 将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            // 将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            // 连接着色器
            GLES20.glLinkProgram(mProgram)
            // Deleting shaders that are still attached only flags them; GL frees them once the
            // program is deleted in release.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)


            // These strings must match the variable names in getVertexShader and
            // getFragmentShader.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")

            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            // Location of iTime, the value that drives the shader effect.
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "iTime")

        }
        GLES20.glUseProgram(mProgram)
    }



    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The texture parameters below apply to whichever texture is bound, so this bind must come
        // first.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)   // 给fragment_sharder的texture参数
        GLES20.glEnable(GLES20.GL_BLEND)
        // Source colour is added unscaled and the destination is scaled by one minus source alpha,
        // the usual blend for premultiplied colours.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // 设置缩小过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        // 设置放大过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        // 设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    /**
     * Re-uploads the whole bitmap on every frame. A recycled bitmap is skipped and the texture
     * keeps its earlier contents; upload exceptions are logged, not rethrown.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        } catch (e: Exception) {
            Log.e("LeBgDrawer", "texImage2D failed", e)
        }
    }

    var translateX = 0f      //左右移动
    var translateY = 0f          //上下移动
    var rotateM = 0f        //旋转方向和角度
    var angle = 1f      //角度
    var sTime = 400f

    private fun doDraw(time: Long) {
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val mp = mMatter
        // Outside the matter's window, only angle is reset; the viewport and scale from the last
        // in-window frame stay in effect and the quad is still drawn.
        if (time < mp.time_start || time > mp.time_end) {
            angle = 0f
        } else {
            // Maps the rectangle from the 720 by 1280 reference to world pixels with integer
            // division; e.g. mp.w = 360 in a 1080-wide world gives 360 * 1080 / 720 = 540.
            // Viewport y counts up from the bottom edge.
            val w = mp.w * worldW / 720
            val h = mp.h * worldH / 1280
            val x = mp.x * worldW / 720
            val y = mp.y * worldH / 1280
            GLES20.glViewport(x, y, w, h)
            angle = 1f
            rotateM = 0f

            // Scale 0 collapses the quad to a point, so nothing shows until time passes 13000.
            // After that the quad is 1.3 times larger than the visible ±1.08 range, so its edges
            // pass the viewport.
            if(time>13000){
                scale = 1.3f
            }else{
                scale = 0f
            }



        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // Two tightly packed floats per vertex; aPosition is vec3 in the shader, and GL fills the
        // missing z with 0.
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )


        // Vertices are transformed in reverse order: scale first, then rotation about the y axis,
        // then translation.
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.translateM(modelMatrix, 0, translateX, translateY, 0f)
        Matrix.rotateM(modelMatrix, 0, rotateM, 0f, 0.1f, 0f)
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)

        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // MVP = projection * view * model, which matches the vMatrix * position product in the
        // vertex shader.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)


        // An iTime of 0 selects the shader's plain-image branch; e.g. time 14500 sends 14.5.
        if(time<=13000){
            GLES20.glUniform1f(mInAlphaHandle, 0.0f)
        }else {
            GLES20.glUniform1f(mInAlphaHandle, time / 1000.0f)
        }

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)



        // Four strip vertices give the triangles 0-1-2 and 1-2-3.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes both the texture passed to setTextureID and the program, so neither can be drawn
     * with afterwards.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Creates and compiles one shader of the given type, and returns its handle for createGLPrg to
     * attach.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {

        // 根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        // 将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * The base sample uses 0.5 + (c - 0.5) / 0.5, which maps c from 0.25..0.75 onto 0..1, so the
     * bitmap fills the middle half of the quad and clamp-to-edge stretches its border pixels
     * outward.
     */
    private fun getFragmentShader(): String {
        // When iTime is non-zero, two copies cycle every 2.0 units, the second one unit behind the
        // first. Each fades from alpha 0.8 to 0 while its divisor grows from 0.5 to 0.9, enlarging
        // it. At iTime 14.5, progress is 0.25 (alpha 0.6, divisor 0.6) and progress2 is 0.75
        // (alpha 0.2, divisor 0.8). The three samples are added together, so bright areas
        // saturate.
        return "precision highp float;\n" +
                "// 纹理采样器\n" +
                "uniform sampler2D vTexture;\n" +
                "// 纹理坐标\n" +
                "varying vec2 vCoordinate;\n" +
                "// 时间撮\n" +
                "uniform float iTime;\n" +
                "\n" +
                "void main (void) {\n" +
                "   // 一次灵魂出窍效果的时长 0.7\n" +
                "    float duration = 2.0;\n" +
                "    // 透明度上限\n" +
                "    float maxAlpha = 0.8;\n" +
                "    // 放大图片上限\n" +
                "    float maxScale = 0.9;\n" +
                "\n" +
                "   float progress = mod(iTime, duration) / duration; // 0~1\n" +
                "   float progress2 = mod(iTime-1.0, duration) / duration; // 0~1\n" +
                "    float weakX3 = 0.5 + (vCoordinate.x - 0.5) / 0.5;\n" +
                "    float weakY3 = 0.5 + (vCoordinate.y - 0.5) / 0.5;\n" +
                "    vec2 mCoords = vec2(weakX3, weakY3);\n" +
                "    vec4 mask = texture2D(vTexture, mCoords);" +
                " if(iTime!=0.0){\n"+
                "    float alpha = maxAlpha * (1.0 - progress);\n" +
                "    float alpha2 = maxAlpha * (1.0 - progress2);\n" +
                "    // 缩放比例[1.0,1.8]\n" +
                "    float scale = 0.5 + (maxScale - 0.5) * progress;\n" +
                "    float scale2 = 0.5 + (maxScale - 0.5) * progress2;\n" +
                "\n" +
                "    // 放大纹理坐标\n" +
                "    // 根据放大比例，得到放大纹理坐标 [0,0],[0,1],[1,1],[1,0]\n" +
                "    float weakX = 0.5 + (vCoordinate.x - 0.5) / scale;\n" +
                "    float weakY = 0.5 + (vCoordinate.y - 0.5) / scale;\n" +
                "    float weakX2 = 0.5 + (vCoordinate.x - 0.5) / scale2;\n" +
                "    float weakY2 = 0.5 + (vCoordinate.y - 0.5) / scale2;\n" +
                "    // 放大纹理坐标\n" +
                "    vec2 weakTextureCoords = vec2(weakX, weakY);\n" +
                "    vec2 weakTextureCoords2 = vec2(weakX2, weakY2);\n" +
                "\n" +
                "    // 获取对应放大纹理坐标下的纹素(颜色值rgba)\n" +
                "    vec4 weakMask = texture2D(vTexture, weakTextureCoords);\n" +
                "    vec4 weakMask2 = texture2D(vTexture, weakTextureCoords2);\n" +
                ""+
                "\n" +
                "    // 原始的纹理坐标下的纹素(颜色值rgba)\n" +
                "\n" +
                "    // 颜色混合 默认颜色混合方程式 = mask * (1.0-alpha) + weakMask * alpha;\n" +
                "    gl_FragColor =  weakMask *alpha+ weakMask2 *alpha2+mask;" +
                "     }else{" +
                "    gl_FragColor = mask;}\n" +
                "}"
    }




    /**
     * Passes texture coordinates through unchanged and transforms each position by vMatrix, which
     * doDraw uploads.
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



    /**
     * Filled by setWorldSize; doDraw reads them, so setWorldSize must run before the first frame
     * for anything to appear.
     */
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    /**
     * Uniform locations from createGLPrg; -1 until the program is built.
     */
    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1

    override fun setAlpha(alpha: Float) {
    }






    private val modelMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    /**
     * doDraw overwrites this during the matter's window: 1.3 after time 13000, 0 before.
     */
    var scale = 1.1f

}
