package com.zendeza.editor.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.webkit.ValueCallback
import android.widget.LinearLayout
import android.widget.TextView
import com.zendeza.editor.bean.MusicData

/**
 * The trim row under an opened track: a RangeView over the whole track and the button that takes
 * the track. Releasing a range thumb writes the part into the track's stat and end and hands the
 * track to the callback, so the caller can replay that part.
 */
class MusicView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val rangeView: RangeView = RangeView(context)
    val btn: TextView = TextView(context)
    private var callback: ValueCallback<MusicData>? = null
    private var data: MusicData? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(rangeView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics
        ).toInt()
        btn.text = "使用"
        btn.setTextColor(Color.WHITE)
        btn.setPadding(padding, padding / 2, padding, padding / 2)
        addView(btn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        rangeView.onRangeChanged = { start, end ->
            data?.let {
                it.stat = start
                it.end = end
                callback?.onReceiveValue(it)
            }
        }
    }

    fun setCallback(callback: ValueCallback<MusicData>) {
        this.callback = callback
    }

    /**
     * Shows a track: its length music_second and its chosen part stat..end.
     */
    fun setInfoNative(data: MusicData) {
        this.data = data
        rangeView.setRange(data.music_second, data.stat, data.end)
        rangeView.setProgress(data.stat)
    }
}
