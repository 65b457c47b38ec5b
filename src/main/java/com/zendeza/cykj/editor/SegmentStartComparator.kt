/*
 * Orders segments by ascending target time-range start, returning the difference between the two
 * start values.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.bean.JianJson

class SegmentStartComparator : Comparator<JianJson.TracksDTO.SegmentsDTO>{
    override fun compare(o1: JianJson.TracksDTO.SegmentsDTO, o2: JianJson.TracksDTO.SegmentsDTO): Int {
        return (o1.targetTimerange.start - o2.targetTimerange.start)
    }
}
