package com.example.cj.videoeditor.vap

object TexCoordsUtil {

    /**
     * Fills array (at least 8 floats) with the texture coordinates of rect inside a width x height
     * frame, in VertexUtil's order: top-left, bottom-left, top-right, bottom-right. t grows
     * downward, so rect.y maps to the top of the quad.
     */
    fun create(width: Int, height: Int, rect: PointRect, array: FloatArray): FloatArray {
        array[0] = rect.x / width.toFloat()
        array[1] = rect.y / height.toFloat()

        array[2] = rect.x / width.toFloat()
        array[3] = (rect.y.toFloat() + rect.h) / height.toFloat()

        array[4] = (rect.x.toFloat() + rect.w) / width.toFloat()
        array[5] = rect.y / height.toFloat()

        array[6] = (rect.x.toFloat() + rect.w) / width.toFloat()
        array[7] = (rect.y.toFloat() + rect.h) / height.toFloat()

        return array
    }
}
