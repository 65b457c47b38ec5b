/*
 * Draws one bitmap onto a Canvas for a timed segment, placing, scaling, rotating and fading it
 * from the segment's clip settings. The constructor sets the time window and the starting
 * transform. For times inside that window, doTime replaces each keyframed property with its
 * interpolated value from KeyframeUtils and then draws. Properties without keyframes keep their
 * last value across calls, because the fields persist.
 */
package com.example.cj.videoeditor.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson

class TextDo(
    var bitmap: Bitmap,
    var segments: JianJson.TracksDTO.SegmentsDTO,
) {
    var scaleX: Float = 1F;
    var alpha: Float = 1F;
    var matrix = Matrix();
    val paint = Paint();
    var startTime: Long = 0;
    var endTime: Long = 0;
    var mPosX1: Float = 0F;
    var mPosY1: Float = 0F;
    var translateFX = 0.0f;
    var translateFY = 0.0f;
    var rotate: Float = 0f;

    init {
        // Both bounds are targetTimerange values divided by 1000, and doTime compares iTime with
        // them directly, so callers must pass times on that divided scale.
        startTime = segments.targetTimerange.start.toInt() / 1000L;
        endTime =
            (segments.targetTimerange.start.toInt() + segments.targetTimerange.duration) / 1000;
        scaleX = segments.clip.scale.x;

        // Map normalized [-1, 1] coordinates to pixel positions
        mPosX1 = MainToken.paster_width * (segments.clip.transform.x + 1) / 2F;
        // y is flipped so that +1 lands at the top: with paster_height 1000 and y 0.5, mPosY1 is
        // 1000 * (1 - 0.75) = 250. Likewise, with paster_width 1000, x 0.5 gives mPosX1 750.
        mPosY1 = MainToken.paster_height * (1f - (segments.clip.transform.y + 1) / 2F);
        translateFX = segments.clip.transform.x;
        translateFY = segments.clip.transform.y;
        alpha = (segments.clip.alpha);
        rotate = segments.clip.rotation;
    }

    public fun doTime(iTime: Long, canvas: Canvas) {
        // Both ends are inclusive. Outside the window nothing is drawn and no field changes.
        if (iTime < startTime || iTime > endTime) {
            return;
        }
        // Keyframe times are relative to the segment start, hence iTime - startTime.
        if (segments.kfTypeScaleX.size > 0) {
            scaleX = KeyframeUtils.keyframeValue(segments.kfTypeScaleX, iTime - startTime);
        }
        if (segments.kfTypeRotation.size > 0) {
            rotate = KeyframeUtils.keyframeValue(segments.kfTypeRotation, iTime - startTime);
        }

        if (segments.kfTypeGlobalAlpha.size > 0) {
            alpha = KeyframeUtils.keyframeValue(segments.kfTypeGlobalAlpha, iTime - startTime);
        }
        if (segments.kfTypePositionX.size > 0) {
            translateFX = KeyframeUtils.keyframeValue(segments.kfTypePositionX, iTime - startTime);
        }

        if (segments.kfTypePositionY.size > 0) {
            translateFY = KeyframeUtils.keyframeValue(segments.kfTypePositionY, iTime - startTime);
        }
        mPosX1 = MainToken.paster_width * (translateFX + 1) / 2F;
        mPosY1 = MainToken.paster_height * (1f - (translateFY + 1) / 2F);

        // A fresh Matrix each call keeps transforms from piling up across frames. The shared paint
        // gets its alpha reset every time, so an alpha of 0.5 gives 127.
        matrix = Matrix();
        paint.setAlpha((255 * alpha).toInt());
        matrix.postScale(scaleX * 0.9F, scaleX * 0.9F, mPosX1, mPosY1);
        matrix.postRotate(1.0F * rotate, mPosX1, mPosY1);
        // preTranslate is applied before the scale and rotate. The bitmap is first shifted so its
        // centre sits on (mPosX1, mPosY1), then scaled by 0.9 * scaleX on both axes and rotated by
        // rotate degrees around that same point.
        matrix.preTranslate(mPosX1 - (bitmap.width / 2), mPosY1 - (bitmap.height / 2));
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
