/*
 * Evaluates a keyframed value at a given time. Before the first keyframe or after the last, it
 * returns that end keyframe's value; between them, it interpolates linearly between the two
 * neighbouring keyframes. Only the first element of each keyframe's values is used. Both functions
 * return the same result, and keyframeValue2 also writes diagnostic logs when the id starts with a
 * fixed prefix. The list is expected in ascending timeOffset order, and TextDo calls keyframeValue
 * with times measured from a segment's start.
 */
package com.example.cj.videoeditor.utils

import android.util.Log
import com.zendeza.editor.bean.JianJson

object KeyframeUtils {
    /**
     * An empty list yields 0f. A single keyframe always returns its own value, because any time is
     * either at or before it or at or after it, so interpolation is reached only with two or more
     * keyframes.
     */
    fun keyframeValue(
        maskConfigs: List<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO>,
        fTiem: Long,
    ): Float {
        if (maskConfigs.size > 0) {
            if (fTiem <= maskConfigs.get(0).timeOffset) {
                return maskConfigs.get(0).values.get(0).toFloat();
            } else if (fTiem >= maskConfigs.last().timeOffset) {
                return maskConfigs.last().values.get(0).toFloat();
            }
            // fristIndex ends as the last keyframe whose timeOffset is strictly below fTiem. The
            // clamps above have already returned for times at or past either end. So with sorted
            // keyframes this index is below the last one, fristIndex + 1 is in range, and duration
            // is positive.
            var fristIndex = 0;
            for (ii in maskConfigs.indices) {
                if (fTiem > maskConfigs.get(ii).timeOffset) {
                    fristIndex = ii;
                }
            }
            var start: JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO =
                maskConfigs.get(fristIndex);
            var end: JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO =
                maskConfigs.get(fristIndex + 1);
            // For keyframes (0, 1.0) and (1000, 3.0) with fTiem 250: fristIndex is 0, iTiem is 250
            // and duration is 1000, so the result is 1.0 + 250 * 2.0 / 1000 = 1.5.
            var iTiem = fTiem - start.timeOffset;
            var duration = (end.timeOffset - start.timeOffset);
            // Linear interpolation between the surrounding keyframes
            return start.values.get(0).toFloat() + iTiem
                .toFloat() * (end.values.get(0)
                .toFloat() - start.values.get(0).toFloat()) / duration
        } else {
            return 0f;
        }
    }

    /**
     * The lookup matches keyframeValue exactly. The id only decides whether logging happens and
     * never changes the returned value.
     */
    fun keyframeValue2(
        maskConfigs: List<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO>,
        fTiem: Long,
        id: String,
    ): Float {
        if (maskConfigs.size > 0) {
            if (id.startsWith("706907CA")) {
                Log.e("onDrawFrame", "fTiem == " + fTiem + "  11111 ");
            }
            if (fTiem <= maskConfigs.get(0).timeOffset) {
                if (id.startsWith("706907CA")) {
                    Log.e("onDrawFrame", "fTiem == " + fTiem + "  2222 ");
                }
                return maskConfigs.get(0).values.get(0).toFloat();
            } else if (fTiem >= maskConfigs.last().timeOffset) {
                if (id.startsWith("706907CA")) {
                    Log.e("onDrawFrame", "fTiem == " + fTiem + "  33333 ");
                }
                return maskConfigs.last().values.get(0).toFloat();
            }
            var fristIndex = 0;
            for (ii in maskConfigs.indices) {
                if (fTiem > maskConfigs.get(ii).timeOffset) {
                    fristIndex = ii;
                }
            }
            var start: JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO =
                maskConfigs.get(fristIndex);
            var end: JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO =
                maskConfigs.get(fristIndex + 1);
            var iTiem = fTiem - start.timeOffset;
            var duration = (end.timeOffset - start.timeOffset);
            if (id.startsWith("706907CA")) {
                Log.e(
                    "onDrawFrame",
                    "iTiem == " + iTiem + "  duration == " + duration + "  iTiem == " + iTiem + "   "
                );
                Log.e(
                    "onDrawFrame",
                    "start == " + start.id + "  end == " + end.id + "  iTiem == " + iTiem + "   "
                );
                Log.e(
                    "onDrawFrame",
                    "start == " + start.values.get(0) + "  end == " + end.values.get(0) + "  iTiem == " + iTiem + "   "
                );
            }
            return start.values.get(0).toFloat() + iTiem
                .toFloat() * (end.values.get(0)
                .toFloat() - start.values.get(0).toFloat()) / duration
        } else {
            if (id.startsWith("706907CA")) {
                Log.e("onDrawFrame", "fTiem == " + fTiem + "  706907CA ");
            }
            return 0f;
        }
    }
}
