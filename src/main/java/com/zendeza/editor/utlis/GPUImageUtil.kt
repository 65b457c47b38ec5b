package com.zendeza.editor.utlis

import android.content.Context
import android.graphics.Bitmap
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter

/**
 * Photo filters run offscreen with GPUImage.
 */
object GPUImageUtil {

    enum class FilterEnum {
        /**
         * Pencil sketch: grey lines on white.
         */
        Sketch
    }

    /**
     * A new bitmap of the same size with filter applied; bitmap itself is left as it is. It must
     * not be null.
     */
    fun getGpuImage(bitmap: Bitmap?, context: Context, filter: FilterEnum): Bitmap {
        val gpuImage = GPUImage(context)
        gpuImage.setImage(bitmap)
        gpuImage.setFilter(createFilter(filter))
        return gpuImage.bitmapWithFilterApplied
    }

    private fun createFilter(filter: FilterEnum): GPUImageFilter {
        return when (filter) {
            FilterEnum.Sketch -> GPUImageSketchFilter()
        }
    }
}
