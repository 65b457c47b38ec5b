package com.example.cj.videoeditor.vap

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Four 2D points (8 floats) for a triangle strip, kept in a direct buffer that GL can read.
 * Assigning array copies the new values into the buffer.
 */
class GlFloatArray {

    private val floatBuffer: FloatBuffer = ByteBuffer.allocateDirect(8 * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()

    var array = FloatArray(8)
        set(value) {
            field = value
            floatBuffer.position(0)
            floatBuffer.put(value)
            floatBuffer.position(0)
        }

    /**
     * Points the attribute at the buffer, two floats per vertex, and enables it.
     */
    fun setVertexAttribPointer(attributeLocation: Int) {
        floatBuffer.position(0)
        GLES20.glVertexAttribPointer(attributeLocation, 2, GLES20.GL_FLOAT, false, 0, floatBuffer)
        GLES20.glEnableVertexAttribArray(attributeLocation)
    }
}
