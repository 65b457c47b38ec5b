/*
 * Renders a fullscreen quad through a perspective camera, using a fragment shader that pans left
 * across six bitmaps, with each next image following in from the right. setWorldSize builds the
 * projection and view matrices. On the first draw, the program is compiled and the six bitmaps are
 * uploaded once to texture units 10 to 15. After that, each draw rebuilds the MVP matrix and
 * passes elapsed seconds as iTime. upDataTextures swaps one bitmap and re-uploads all six; every
 * GL call must run on the thread that owns the GL context.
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
import java.util.ArrayList

/**
 * 左划转场
 */
class YuanDrawer(var mMatter: TempData.Matter, private var mBitmap: ArrayList<Bitmap>) :
    IDrawer {
    /**
     * Corners are ordered top-left, bottom-left, top-right, bottom-right, so GL_TRIANGLE_STRIP
     * covers the quad with two triangles. Only x and y are given, and the vec3 aPosition attribute
     * gets z = 0 by GL's default.
     */
    private var mVertexCoors: FloatArray =
        floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Paired one-to-one with mVertexCoors: the top-left vertex (-1, 1) takes texture (0, 0), so t
     * increases downward across the quad.
     */
    private val mTextureCoors: FloatArray =
        floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Zero until activateTexture fills it; a nonzero first entry marks the six textures as already
     * created.
     */
    private var mTextureId: IntArray = IntArray(6)
    private var mProgram: Int = -1
    private var mVertexPosHandler: Int = -1
    private var mTexturePosHandler: Int = -1
    /**
     * Sampler uniform locations for texture0 to texture5, filled once in createGLPrg.
     */
    private var mTextureHandle: IntArray = IntArray(6)
    var a: Float = 0F
    var v0: Float = 15F
    var worldW = 0
    var worldH = 0

    init {
        initPos()
    }

    private fun initPos() {
        // Direct buffer in native byte order at 4 bytes per float, because glVertexAttribPointer
        // reads client memory directly; position(0) makes reading start at the first coordinate.
        val coorByteBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        coorByteBuffer.order(ByteOrder.nativeOrder())
        mVertexBuffer = coorByteBuffer.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        val textureByteBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        textureByteBuffer.order(ByteOrder.nativeOrder())
        mTextureBuffer = textureByteBuffer.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var mInAlphaHandle = -1
    private val modelMatrix = FloatArray(16)

    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // For 1920 x 1080 the ratio is about 1.78, so x spans -1.78 to 1.78 at the near plane. The
        // eye at z = 10 looks at the origin, so the quad, moved to z = 1 in doDraw, sits 9 units
        // away, between near 5.1 and far 20.
        val ratio: Float = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)
        // doDraw recomputes and uploads the full matrix every frame, so only projectionMatrix and
        // viewMatrix carry over from here. If the program is not built yet, the handle is -1 and
        // GL ignores the upload.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int, index: Int) {}

    override fun setAlpha(alpha: Float) {}

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        // index must be within mBitmap. All six textures are deleted and recreated, and
        // glUniform1i targets the current program, so the program made current by draw must still
        // be in use.
        this.mBitmap[index] = bitmap
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        mTextureId.forEachIndexed { index, i ->
            L.e("activateTexture", "mTextureId == $i")
            mTextureId[index] = OpenGLUtil.createTexture(mBitmap[index])
        }
        mTextureHandle.forEachIndexed { index, _ ->
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index + 10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[index])
            GLES20.glUniform1i(mTextureHandle[index], index + 10)
        }

    }


    override fun draw(time: Long) {
        // Order matters: the program must be current before activateTexture sets the sampler
        // uniforms and before doDraw sets iTime and the matrix.
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }

    private fun createGLPrg() {
        // -1 means the program is not built yet, so compiling and linking happen on the first draw
        // only.
        if (mProgram == -1) {
            val vertexShader: Int = loadShader(
                GLES20.GL_VERTEX_SHADER,
                getVertexShader()
            )
            val fragmentShader: Int = loadShader(
                GLES20.GL_FRAGMENT_SHADER,
                getFragmentShader()
            )
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            // Shaders attached to a program are only flagged for deletion here; GL frees them when
            // the program itself is deleted.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "vCoordinate")

            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "texture0")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "texture1")
            mTextureHandle[2] = GLES20.glGetUniformLocation(mProgram, "texture2")
            mTextureHandle[3] = GLES20.glGetUniformLocation(mProgram, "texture3")
            mTextureHandle[4] = GLES20.glGetUniformLocation(mProgram, "texture4")
            mTextureHandle[5] = GLES20.glGetUniformLocation(mProgram, "texture5")


            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            // Despite its name, this holds the iTime location, which doDraw feeds with elapsed
            // seconds.
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "iTime")

        }
        GLES20.glUseProgram(mProgram)
    }

    private fun bindBitmapToTexture() {

    }

    private fun activateTexture() {
        // The upload runs once. mBitmap needs at least six entries, because indices 0 to 5 are all
        // read.
        if (mTextureId[0] != 0) return
        mTextureId.forEachIndexed { index, i ->
            L.e("activateTexture", "mTextureId == $i")
            mTextureId[index] = OpenGLUtil.createTexture(mBitmap[index])
        }
        mTextureHandle.forEachIndexed { index, _ ->
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index + 10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[index])
            GLES20.glUniform1i(mTextureHandle[index], index + 10)
        }
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA treats source colors as already premultiplied by
        // alpha.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }


    private fun doDraw(time: Long) {
        // Uses the size from setWorldSize; before that call both values are 0 and nothing visible
        // is drawn.
        GLES20.glViewport(0, 0, worldW, worldH)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // Two floats per vertex, with stride 0 for tightly packed data.
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )
        //绘制

        Matrix.setIdentityM(modelMatrix, 0)
        // Moves the quad to z = 1, nearer the eye at z = 10.
        Matrix.translateM(modelMatrix, 0, -0f, -0f, 1f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto returns mTempMatrix holding view times model, so multiplyMM never reads from
        // the array it writes, which Android's multiplyMM forbids. The result is projection times
        // view times model.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        // Divides by 1000, so a time of 3000 gives iTime 3.0.
        GLES20.glUniform1f(mInAlphaHandle, time / 1000f)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    }

    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        // Deletes the six textures and the program after disabling the attribute arrays.
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader handle for createGLPrg to attach and then delete.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // 根据type创建顶点着色器或者片元着色器
        val shader = GLES20.glCreateShader(type)
        // 将资源加入到着色器中，并编译
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun getFragmentShader(): String {
        // progress wraps every 14.731 of iTime, and multiplying by maxImageNum 5 gives
        // durationTime from 0 to 5; its integer part picks the outgoing image and the next one.
        // Example: iTime 3.0 gives progress about 0.204 and durationTime about 1.018, so texture1
        // leaves and texture2 enters. With uv.x = x + 1.018, step shows texture1 where x <= 0.982
        // and texture2 to the right of that, a strip that widens as durationTime nears 2. fract
        // makes both images wrap as they pan left.
        return """precision highp float;
const float PI = 3.141592653589793;
vec2  direction = vec2(1.0, 0.0);
const float maxImageNum = 5.0;
 float durationTime;
 float progress ;
uniform float iTime;
uniform sampler2D texture0;
uniform sampler2D texture1;
uniform sampler2D texture2;
uniform sampler2D texture3;
uniform sampler2D texture4;
uniform sampler2D texture5;


varying vec2 aCoordinate;

vec4 getFromColor(vec2 fromUv) {

    float x = floor(durationTime);
    float y = mod(x, maxImageNum) ;
    if (y == 0.0) {
        return texture2D(texture0, fromUv);
    } else if (y == 1.0) {
        return texture2D(texture1, fromUv);
    } else if (y == 2.0) {
        return texture2D(texture2, fromUv);
    } else if (y == 3.0) {
        return texture2D(texture3, fromUv);
    } else if (y == 4.0) {
        return texture2D(texture4, fromUv);
    }
    return texture2D(texture5, fromUv);
}

vec4 getToColor(vec2 toUv) {

    float y = mod(floor(durationTime), maxImageNum);
    if (y == 0.0) {
        return texture2D(texture1, toUv);
    } else if (y == 1.0) {
        return texture2D(texture2, toUv);
    } else if (y == 2.0) {
        return texture2D(texture3, toUv);
    } else if (y == 3.0) {
        return texture2D(texture4, toUv);
    }else if (y == 4.0) {
        return texture2D(texture5, toUv);
    }
    return texture2D(texture5, toUv);
}

vec4 transitionLeft (vec2 uv , float time) {
    durationTime = time * maxImageNum;
    uv = uv + (durationTime * direction);
    uv.y=  uv.y*1.2;
    uv.y=  uv.y-0.15;
    vec2 f = fract(uv);
    return mix(
    getToColor(f),
    getFromColor(f),
    step(uv.x, floor(durationTime) + 1.0)
    );
}
void main() {
    vec2 texCoord = aCoordinate.xy;
    progress = mod(iTime / 14.731, 1.0);
        gl_FragColor = transitionLeft(texCoord, progress );

}
"""
    }

    /**
     * Passes texture coordinates through unchanged and transforms each position by vMatrix.
     */
    private fun getVertexShader(): String {
        return ("attribute vec3 aPosition;"
                + "attribute vec2 vCoordinate;"
                + "varying vec2 aCoordinate;"
                + "uniform mat4 vMatrix;"
                + "void main() {"
                + "  gl_Position =  vMatrix*vec4(aPosition, 1.0);"
                + "  aCoordinate = vCoordinate;"
                + "}")
    }
}
