/*
 * Draws outlined text by rendering the text twice. The first pass strokes the glyphs with
 * borderWidth in borderColor. The second pass fills them in the original text color on top.
 */
package com.zendeza.editor.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class CustomTextView(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatTextView(context, attrs) {
    /**
     * Parsed by Color.parseColor on every draw, so an unparsable string throws during onDraw.
     */
    var borderColor = "#00ffffff"
    var borderWidth = 0f
    override fun onDraw(canvas: Canvas) {

        // Saved first because the stroke pass overwrites the text color.
        val originColor = textColors.defaultColor

        val paint = paint
        // 设置文字颜色
        setTextColor(Color.parseColor(borderColor))

        paint.apply {
            isAntiAlias = true
            strokeWidth = borderWidth
            style = Paint.Style.STROKE
        }
        super.onDraw(canvas)

        // 恢复文字颜色和描边设置
        setTextColor(originColor)
        paint.apply {
            strokeWidth = 0f
            style = Paint.Style.FILL
        }

        // The fill pass covers the inner half of the stroke, leaving only the outer edge visible
        // as a border.
        super.onDraw(canvas)
    }
}
