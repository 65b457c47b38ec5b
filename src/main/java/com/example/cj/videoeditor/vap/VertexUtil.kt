/*
 * Maps a pixel rectangle inside a width by height frame to four x,y pairs between -1 and 1,
 * written into the caller's array of at least 8 floats.
 */
package com.example.cj.videoeditor.vap

object VertexUtil {

    fun create(width : Int,height : Int,rect: PointRect,array: FloatArray): FloatArray {
        array[0] = switchX(rect.x / width.toFloat())
        array[1] = switchY(rect.y / height.toFloat())

        array[2] = switchX(rect.x / width.toFloat())
        array[3] = switchY((rect.y.toFloat()+rect.h) / height.toFloat())

        array[4] = switchX((rect.x.toFloat()+rect.w) / width.toFloat())
        array[5] = switchY(rect.y / height.toFloat())

        array[6] = switchX((rect.x.toFloat()+rect.w) / width.toFloat())
        array[7] = switchY((rect.y.toFloat()+rect.h) / height.toFloat())

        return array
    }

    private fun switchX(x:Float) : Float{
        return 2*x-1
    }
    private fun switchY(y:Float) :Float{
       // This works out to 1 - 2y, so the frame's top edge maps to 1 and its bottom edge to -1.
       return -1 * (2*y-2)-1
    }
}
