package com.example.cj.videoeditor.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * A duration in ms as mm:ss, e.g. 75000 gives "01:15".
     */
    fun covertToDate(ms: Int): String {
        return getTime(ms)
    }

    /**
     * A wall-clock time in ms as "yyyy-MM-dd HH:mm" in the device's time zone.
     */
    fun covertToDate2(time: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))
    }

    /**
     * A duration in ms as mm:ss; minutes go past 59 rather than adding hours.
     */
    fun getTime(ms: Int): String {
        val second = ms / 1000
        return String.format(Locale.US, "%02d:%02d", second / 60, second % 60)
    }
}
