/*
 * A horizontal range slider. setRange fixes the length count and the chosen part, setProgress
 * places a marker, and onDraw maps each value to an x between left() and right() through toX. A
 * press near a thumb selects it in onTouchEvent, and moveTo turns each finger x back into a value,
 * moving that thumb without letting it pass the other. Releasing the finger calls onRangeChanged
 * with the current start and end. The dragged thumb is identified by its ValueWrapper halo, whose
 * animated radius is redrawn on every change.
 */
package com.zendeza.editor.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Picks a part [start, end] of a track of length count, and shows the playing position
 * (setProgress) as a marker. Both ends are dragged by their round thumbs; a thumb held by the
 * finger grows a halo that fades in and out. onRangeChanged is called when a thumb is released.
 * All values are in the unit of count (the track's length as the caller stores it).
 */
class RangeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * An animated number of this view; every set redraws the view.
     */
    class ValueWrapper<T>(private var value: T, private val view: View) {
        fun getValue(): T = value

        fun setValue(value: T) {
            this.value = value
            // Every animator frame passes through here, so this invalidate is what makes each new
            // halo size visible.
            view.invalidate()
        }
    }

    var onRangeChanged: ((start: Int, end: Int) -> Unit)? = null

    private var count = 0
    private var start = 0
    private var end = 0
    private var progress = 0

    private val lineHeight = dp(3f)
    private val thumbRadius = dp(8f)
    private val haloRadius = dp(6f)
    private val lineColor = Color.parseColor("#55FFFFFF")
    private val activeColor = Color.parseColor("#FFFFD200")
    private val progressColor = Color.WHITE

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val startHalo = ValueWrapper(0f, this)
    private val endHalo = ValueWrapper(0f, this)
    private var dragging: ValueWrapper<Float>? = null

    init {
        initPaints()
    }

    fun initPaints() {
        linePaint.color = lineColor
        linePaint.strokeWidth = lineHeight
        linePaint.strokeCap = Paint.Cap.ROUND
        activePaint.color = activeColor
        activePaint.strokeWidth = lineHeight
        activePaint.strokeCap = Paint.Cap.ROUND
        thumbPaint.color = activeColor
        haloPaint.color = activeColor
        // The alpha is set after the color because setting a color also replaces the paint's
        // alpha.
        haloPaint.alpha = 0x55
        progressPaint.color = progressColor
        progressPaint.strokeWidth = dp(2f)
    }

    /**
     * Sets the track length and the chosen part; values are kept inside 0..count.
     */
    fun setRange(count: Int, start: Int, end: Int) {
        // Clamping runs count, then end, then start, so start never exceeds end. setRange(100, 80,
        // 120) keeps end 100 and start 80, while setRange(100, 90, 50) makes start and end both
        // 50.
        this.count = count.coerceAtLeast(0)
        this.end = end.coerceIn(0, this.count)
        this.start = start.coerceIn(0, this.end)
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height fits a thumb plus its fully grown halo on both sides. left() and right()
        // inset the track by the same radius, so a halo at either end is not clipped.
        val wanted = ((thumbRadius + haloRadius) * 2).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        canvas.drawLine(left(), cy, right(), cy, linePaint)
        // With a length of zero, toX would divide by zero, so only the bare line is drawn.
        if (count <= 0) return
        val xs = toX(start)
        val xe = toX(end)
        canvas.drawLine(xs, cy, xe, cy, activePaint)
        // setProgress does not clamp, so the marker is drawn only while it lies within the chosen
        // part.
        if (progress in start..end) {
            val xp = toX(progress)
            canvas.drawLine(xp, cy - thumbRadius, xp, cy + thumbRadius, progressPaint)
        }
        // Both halos are drawn before both thumbs, so a grown halo never covers the other thumb.
        canvas.drawCircle(xs, cy, thumbRadius + startHalo.getValue(), haloPaint)
        canvas.drawCircle(xe, cy, thumbRadius + endHalo.getValue(), haloPaint)
        canvas.drawCircle(xs, cy, thumbRadius, thumbPaint)
        canvas.drawCircle(xe, cy, thumbRadius, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (count <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val ds = abs(event.x - toX(start))
                val de = abs(event.x - toX(end))
                // A press farther than three thumb radii from both thumbs returns false, so the
                // view gets no further events from that gesture.
                if (minOf(ds, de) > thumbRadius * 3) return false
                // When both thumbs sit on the same spot, the one that can still move is taken.
                dragging = if (ds < de || (ds == de && end == count)) startHalo else endHalo
                // Keeps a scrolling parent from taking over the gesture while a thumb is held.
                parent?.requestDisallowInterceptTouchEvent(true)
                animateHalo(dragging!!, true)
                moveTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging?.let { animateHalo(it, false) }
                dragging = null
                // This fires on every release or cancel, even when neither value changed.
                onRangeChanged?.invoke(start, end)
            }
        }
        return true
    }

    private fun moveTo(x: Float) {
        // Example: left 40, right 440, count 200 and x 240 give (200 / 400) * 200 = 100. Any x
        // beyond either end clamps to 0 or count, and the coercion on the next line keeps the
        // thumbs from crossing.
        val value = ((x - left()) / (right() - left()) * count).toInt().coerceIn(0, count)
        if (dragging === startHalo) start = value.coerceAtMost(end) else end = value.coerceAtLeast(start)
        invalidate()
    }

    private fun animateHalo(halo: ValueWrapper<Float>, fadeIn: Boolean) {
        // The animation starts from the halo's current radius, so a reversal begun mid-way
        // continues from where it is instead of jumping.
        val animator = ValueAnimator.ofFloat(halo.getValue(), if (fadeIn) haloRadius else 0f)
        animator.duration = 150
        animator.addUpdateListener { halo.setValue(it.animatedValue as Float) }
        animator.addListener(
            if (fadeIn) FadeInEndListener(halo, haloRadius, animator) else FadeOutEndListener(halo, animator)
        )
        animator.start()
    }

    private fun left() = paddingLeft + thumbRadius + haloRadius

    private fun right() = width - paddingRight - thumbRadius - haloRadius

    /**
     * The float math runs before the division, so a value of count / 2 lands exactly midway
     * between left() and right().
     */
    private fun toX(value: Int) = left() + (right() - left()) * value / count

    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}
