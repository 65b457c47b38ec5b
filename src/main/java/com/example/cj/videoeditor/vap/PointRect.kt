package com.example.cj.videoeditor.vap

/**
 * A rectangle in video pixels: x and y from the top-left, w and h its size.
 */
data class PointRect(val x: Int, val y: Int, val w: Int, val h: Int)
