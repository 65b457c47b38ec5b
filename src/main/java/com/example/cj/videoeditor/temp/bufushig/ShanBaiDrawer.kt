package com.example.cj.videoeditor.temp.bufushig

import android.graphics.Bitmap
import android.opengl.GLES20
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * White flash over the whole frame at each cut between matters: during the last chixun ms of every
 * matter but the last, white fades in and out again, strongest halfway. It samples no texture, so
 * it goes on top of the finished frame (MainRenderer's front list).
 */
class ShanBaiDrawer(var mMatters: List<TempData.Matter>) : IDrawer {

    /**
     * Strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private val mVertexCoors = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )
    private lateinit var mVertexBuffer: FloatBuffer
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTimeHandle = -1

    var worldW = 0
    var worldH = 0

    /**
     * Length of one flash in ms.
     */
    var chixun = 400f

    init {
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mVertexCoors)
        mVertexBuffer.position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun upDataTextures(bitmap: Bitmap, index: Int) {}

    override fun draw(time: Long) {
        val progress = progress(time)
        // No flash now: nothing to draw.
        if (progress <= 0f) return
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
            mTimeHandle = GLES20.glGetUniformLocation(mProgram, "Time")
        }
        GLES20.glUseProgram(mProgram)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glViewport(0, 0, worldW, worldH)
        GLES20.glUniform1f(mTimeHandle, progress)
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
    }

    /**
     * How far the flash at the coming cut has run, in (0, 1]; 0 when no flash is running. With
     * chixun 400 and a matter ending at 3000, time 2800 gives 0.5.
     */
    fun progress(time: Long): Float {
        for (i in 0 until mMatters.size - 1) {
            val endTime = mMatters[i].time_end
            if (time > endTime - chixun && time <= endTime) {
                return (time - (endTime - chixun)) / chixun
            }
        }
        return 0f
    }

    override fun release() {
        GLES20.glDeleteProgram(mProgram)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun getVertexShader() =
        "attribute vec4 aPosition;" +
                "void main() {" +
                "  gl_Position = aPosition;" +
                "}"

    /**
     * Amplitude sin(Time * PI): 0 at both ends of the flash, pure white halfway. The colour is
     * premultiplied for the ONE / ONE_MINUS_SRC_ALPHA blend.
     */
    private fun getFragmentShader() =
        "precision mediump float;\n" +
                "uniform float Time;\n" +
                "const float PI = 3.1415926;\n" +
                "void main (void) {\n" +
                "    float amplitude = abs(sin(Time * PI));\n" +
                "    gl_FragColor = vec4(amplitude, amplitude, amplitude, amplitude);\n" +
                "}\n"
}
