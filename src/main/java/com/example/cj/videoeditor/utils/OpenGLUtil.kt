package com.example.cj.videoeditor.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import com.example.cj.videoeditor.GLAlication
import com.zendeza.editor.utlis.L
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * GL helpers shared by the drawers. Everything but getImageFromAssetsFile needs the GL thread.
 */
object OpenGLUtil {

    /**
     * A 2D texture holding bitmap, with linear filtering and edges clamped.
     */
    fun createTexture(bitmap: Bitmap): Int {
        return createTexture2(bitmap)
    }

    /**
     * Same texture as createTexture; the caller binds it with bindTexture. A null bitmap gives a
     * texture with no storage yet.
     */
    fun createTextureNormal(bitmap: Bitmap?): Int {
        return createTexture2(bitmap)
    }

    /**
     * A null or recycled bitmap gives a texture with no storage yet.
     */
    fun createTexture2(bitmap: Bitmap?): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        if (bitmap != null && !bitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        }
        return textures[0]
    }

    /**
     * Compiles both shaders and links them. A failed step is logged with GL's info log.
     */
    fun createProgram(vertexShaderCode: String, fragmentShaderCode: String): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            L.e("OpenGLUtil", "link: " + GLES20.glGetProgramInfoLog(program))
        }
        return program
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            L.e("OpenGLUtil", "compile: " + GLES20.glGetShaderInfoLog(shader))
        }
        return shader
    }

    fun createFloatBuffer(array: FloatArray): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(array.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        buffer.put(array)
        buffer.position(0)
        return buffer
    }

    fun createShortBuffer(array: ShortArray): ShortBuffer {
        val buffer = ByteBuffer.allocateDirect(array.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
        buffer.put(array)
        buffer.position(0)
        return buffer
    }

    /**
     * Binds texture to unit and points the sampler uniform at that unit.
     */
    fun bindTexture(handle: Int, texture: Int, unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(handle, unit)
    }

    /**
     * Null when the asset is missing or is not an image.
     */
    fun getImageFromAssetsFile(fileName: String): Bitmap? {
        return try {
            GLAlication.getContext().assets.open(fileName).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            L.e("OpenGLUtil", "asset $fileName: $e")
            null
        }
    }
}
