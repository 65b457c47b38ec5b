/*
 * Renders a timed overlay: a quad textured by two bitmaps, where the fragment shader multiplies
 * the first bitmap's color by the second's, channel by channel. The quad is drawn through a
 * perspective camera into a viewport placed from the matter's 720x1280 reference coordinates.
 * Construction fills the vertex buffers, and setWorldSize builds the projection and view matrices.
 * Each draw links the program once, creates and binds textures once, then scales and draws.
 * upDataTextures swaps the first bitmap and rebuilds both textures, and release deletes the
 * textures and the program.
 */
package com.example.cj.videoeditor.temp.y220801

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

class BingDrawer(
    var mMatter: TempData.Matter,mBitmap1: Bitmap,hearBitmap: Bitmap
) : IDrawer {
    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldH = worldH
        this.worldW = worldW
        var ratio = worldW.toFloat() / worldH.toFloat()
        // The frustum's sides follow the aspect ratio, so 1080x1920 gives ratio 0.5625, left/right
        // ±0.5625 and top/bottom ±0.55, with the near plane at 5.65 in front of a camera at z=10.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 5.65f, 20.0f) //配置屏幕宽高比

        // 设置摄像机方向
        Matrix.setLookAtM(
            viewMatrix,
            0,  //结果矩阵
            0f, 0.08f, 10.0f,  //摄像机位置
            0f, 0.0f, 0.0f,  //摄像机观察的场景远点位置
            0f, 0.1f, 0.0f //相机的上方向量
        )
        // 计算变换矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before the program is linked the handle is -1, and GL ignores uniform calls at location
        // -1; doDraw also rebuilds and uploads this matrix every frame.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    /**
     * The corners are in triangle-strip order (bottom-left, bottom-right, top-left, top-right), so
     * the 4 vertices form two triangles.
     */
    private var mVertexCoors =  floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )

    /**
     * V is flipped against the vertices, so the bitmap's top row lands at the quad's top edge (y=1
     * gets v=0).
     */
    private val mTextureCoors = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    var worldH:Int = 0
    var worldW:Int = 0

    /**
     * Index 0 holds the content texture and index 1 the mask; 0 means not yet created, which
     * activateTexture checks.
     */
    private var mTextureId = IntArray(2)
    private var mProgram: Int = -1
    private var mVertexPosHandler: Int = -1
    private var mTexturePosHandler: Int = -1
    var mBitmap = ArrayList<Bitmap>()
    var translateY: Float = 0f

    private val projectionMatrix = FloatArray(16)

    private val viewMatrix = FloatArray(16)

    var y:Int = 0

    /*
         *索引为0，表示vTexture代表纹理0,索引为1，表示vTexture1代表纹理1
         */
    private var mTextureHandle = IntArray(2)
    var mMVPMatrixHandle: Int = -1
    var inAlphaHandle: Int = -1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    var inAlpha = 1f
    var scale = 1f

    init {
        mBitmap.add(mBitmap1)
        mBitmap.add(hearBitmap)
        initPos()
    }

    private fun initPos() {
        // Uses 4 bytes per float and native byte order, which GL needs to read the direct buffer.
        // position(0) makes GL start reading at the first vertex.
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


    override fun setTextureID(id: Int, index: Int) {

    }

    fun upDataTextures(bitmap: Bitmap,index: Int,time:Long){
        upDataTextures(bitmap,index)
    }

    /**
     * Replaces the content bitmap, then recreates both textures from the current list and binds
     * them to the units offset by the drawer's tag.
     */
    override fun upDataTextures(bitmap: Bitmap,index: Int){
        // Only the content bitmap is replaced; the second bitmap stays as the mask.
        mBitmap.set(0,bitmap)
        for (i in mTextureId.indices) {
            L.e("activateTexture","mTextureId == "+mTextureId[i])
            // The offset i deletes just this one id, and GL ignores a 0 id when nothing was
            // created yet.
            GLES20.glDeleteTextures(1, mTextureId, i)
            mTextureId[i] = OpenGLUtil.createTexture(this.mBitmap[i])
        }
        for (i in mTextureHandle.indices) {
            // Units are offset by (tag+1)*10 so drawers with different tags keep separate units,
            // e.g. tag 0 uses units 10 and 11, and tag 2 uses 30 and 31.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i+(mMatter.tag+1)*10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i+(mMatter.tag+1)*10)
        }
    }


    override fun draw(time: Long) {
        // The program must be current before activateTexture, because glUniform1i writes to
        // whichever program is in use.
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }

    private fun createGLPrg() {
        // Links only on the first draw. The shaders can be deleted right after linking, since GL
        // keeps them while they are attached.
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
            /*
                * GLSL获得变量的地址--以glGetUniformLocation函数为例。
                */
            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "vTexture1")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            inAlphaHandle = GLES30.glGetUniformLocation(mProgram, "inAlpha")

        }

        GLES20.glUseProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun activateTexture() {
        // Once textures exist this returns early, so later draws rely on the unit bindings made
        // here staying in place.
        if (mTextureId[0] != 0) return
        for (i in mTextureId.indices) {
            L.e("activateTexture","mTextureId == "+mTextureId[i])
            mTextureId[i] = OpenGLUtil.createTexture2(mBitmap[i])
        }
        for (i in mTextureHandle.indices) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i+(mMatter.tag+1)*10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i+(mMatter.tag+1)*10)
        }
    }
    private fun bindBitmapToTexture() {
    }

    private fun doDraw(time: Long) {
        // Adds the source color unscaled and dims the destination by source alpha, which treats
        // the shader output as premultiplied.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(
            GLES20.GL_ONE,
            GLES20.GL_ONE_MINUS_SRC_ALPHA
        )
        // Within the matter's time window, sizes and positions are scaled from 720x1280. For
        // example, w=360 on a 1080-wide world gives 360*1080/720=540, and multiplying before the
        // integer division keeps precision.
        if (time >= mMatter.time_start && time <= mMatter.time_end ) {
            val w = mMatter.w * worldW / 720
            val h = mMatter.h * worldH / 1280

            val x_pos = mMatter.x * worldW / 720
            val y_pos = mMatter.y * worldH / 1280

            //2680ms到4800ms之间从0线性放大到1
            if (time < 2680) {
                scale = 0f
            } else if (time >= 2680 && time < 4800) {
                // The scale ramps linearly, e.g. at time 3740 it is (3740-2680)/2120 = 0.5.
                scale = (time-2680) * 1f / (4800-2680)
            }else {
                scale = 1f
            }

            // The GL viewport origin is the bottom-left corner, so y_pos counts up from the
            // bottom.
            GLES20.glViewport(x_pos, y_pos, w,h)
        } else {
            y = mMatter.y * worldH / 1280
            // Outside the window a zero-sized viewport makes the draw call produce no pixels.
            GLES20.glViewport(0, 0,0, 0)
            translateY = 0f
            scale = 0.7f
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glUniform1f(inAlphaHandle, inAlpha)
        Matrix.setIdentityM(modelMatrix, 0)
        // The z scale of 0 is harmless because every vertex already lies at z=0.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // The view*model result is copied to mTempMatrix before being used as an input, because
        // Matrix.multiplyMM's result must not overlap its inputs. The final matrix is
        // projection*view*model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        // 注：这里传递变换矩阵的时候，需要把它作为参数传入渲染中去
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }


    private fun getFragmentShader(): String {
        // The output is the content color multiplied by the mask per channel. For example, mask
        // (1,1,1,0.5) over opaque red gives (1,0,0,0.5).
        return  "precision mediump float;" +
                "uniform sampler2D vTexture;\n" +
                "uniform sampler2D vTexture1;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform float inAlpha;\n" +
                "\n" +
                "void main() {\n" +
                "\n" +
                "  vec4 alphaColor = texture2D(vTexture1, vCoordinate);\n" +
                "      vec4 rgbColor = texture2D(vTexture, vCoordinate);\n" +
                "    gl_FragColor = vec4(alphaColor.r*rgbColor.r, alphaColor.g*rgbColor.g, alphaColor.b*rgbColor.b, rgbColor.a*alphaColor.a);\n" +
                "\n" +
                "}"

    }


    private fun getVertexShader(): String {
        return  "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =vMatrix*aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    override fun setAlpha(alpha: Float) {
    }

    /**
     * Zeroing the ids lets the next activateTexture call create the textures again.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        mTextureId.fill(0)
        GLES20.glDeleteProgram(mProgram)
    }

}
