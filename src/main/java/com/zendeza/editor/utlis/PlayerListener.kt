/*
 * Contract for a playback source that accepts duration updates and exposes total duration and
 * current position.
 */
package com.zendeza.editor.utlis

interface PlayerListener {
    fun updateDuration(duration:Long)

    val duration:Long

    /**
     * 获取当前播放位置
     */
    val currentDuration:Long
}
