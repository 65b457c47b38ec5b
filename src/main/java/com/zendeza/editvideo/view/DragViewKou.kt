/*
 * A FrameLayout overlay that shows one text or image item above a video editor and lets the user
 * drag, scale, rotate and delete it. The constructor's type picks which child becomes the content
 * of PasteWithTextView, and all geometry changes go through that view's moveContent, scaleContent
 * and rotateContent. Two gesture detectors split the touches: one on the whole overlay turns the
 * selected (editing) state off, and one on the content drags it while selected. The transform
 * handle has its own touch listener that feeds update. setSegment loads position, scale and alpha
 * from a segment and applies them in a posted task, once the content has been measured.
 */
package com.zendeza.editvideo.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView

import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.L
import com.zendeza.editvideo.R
import com.zendeza.editvideo.text.AutoResizingTextView
import kotlin.math.atan2

/**
 * A null context throws at construction because of the context!! passed to FrameLayout.
 */
class DragViewKou @JvmOverloads constructor(
    context: Context?,
    var type: Int,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context!!, attrs, defStyleAttr) {
    var overlay_transform: ImageView? = null
    var overlay_cancel: ImageView? = null
    var contentImage: RoundImageView? = null
    var content: AutoResizingTextView? = null
    var pasteBaseView: PasteWithTextView? = null
    var iSCancelable = false
    var iSContent = false

    /**
     * Holds the segment last given to setSegment; until then it is a default-constructed instance.
     */
    var segments = JianJson.TracksDTO.SegmentsDTO()

    /**
     * Normalized transform read from the segment, which setSegment turns into the pixel offsets
     * mPosX1 and mPosY1.
     */
    var translateFX = 0f
    var translateFY = 0f
    var mPosX1 = 0f
    var mPosY1 = 0f
    var rotationXX = 0f
    var deleteCall: ValueCallback<Int>? = null
    var clickCall: ValueCallback<Int>? = null

    /**
     * mPosX and mPosY hold the last raw screen point of a content drag, and are NaN between
     * gestures.
     */
    var mPosX = 0f
    var mPosY = 0f
    /**
     * mLastX and mLastY hold the previous transform-handle point, in the coordinates update
     * compares against the content's left and top.
     */
    var mLastX = 0f
    var mLastY = 0f

    var currTime = -1L

    // Tap outside the content: leave the editing state
    private val mGesListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // While not selected this returns false, so the down event is not consumed and the
            // overlay lets touches pass to the views underneath.
            return isEvent()
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            setEvent(false)
            return true
        }
    }

    // Tap on the content reports a click, scrolling drags the content
    private val mOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Every callback returns this flag; onDown returning true is what makes the detector go on
        // to deliver scroll and tap events.
        private var mShouldDrag = true
        fun shouldDrag(): Boolean {
            return mShouldDrag
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (clickCall != null) {
                clickCall!!.onReceiveValue(1)
            }
            return mShouldDrag
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Only a selected overlay can be dragged, but a tap still reports a click.
            if (isEvent()) {
                // onDown clears the previous position, so the first scroll of a gesture starts
                // from the press point e1.
                if (mPosX.isNaN() || mPosY.isNaN()) {
                    mPosX = e1.rawX
                    mPosY = e1.rawY
                }
                val x2 = e2.rawX
                val y2 = e2.rawY
                if (pasteBaseView != null) {
                    // Raw screen coordinates are used because the content moves under the finger,
                    // so view-local coordinates would shift. For example, a press at rawX 100
                    // followed by a move to 130 calls moveContent(30, …), and a next move to 135
                    // calls it with 5.
                    pasteBaseView!!.moveContent(x2 - mPosX, y2 - mPosY)
                }
                //重新赋值
                mPosX = x2
                mPosY = y2
            }
            return mShouldDrag
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return mShouldDrag
        }

        override fun onDown(e: MotionEvent): Boolean {
            mPosX = Float.NaN
            mPosY = Float.NaN
            return mShouldDrag
        }
    }

    init {
        initView(context)
    }

    fun initView(context: Context?) {
        inflate(context, R.layout.drag_view, this)
        pasteBaseView = findViewById(R.id.pasteBaseView)
        overlay_transform = findViewById(R.id.overlay_transform)
        overlay_cancel = findViewById(R.id.overlay_cancel)
        content = findViewById(R.id.content)
        // The overlay stays hidden until setSegment makes it visible.
        visibility = View.GONE
        contentImage = findViewById(R.id.contentImage)
        // A type of 0 shows the text view; any other value shows the image view.
        if (type == 0) {
            content!!.typeface = Typeface.DEFAULT
            content!!.setCurrentColor(Color.WHITE)
            content!!.setTextStrokeColor(0)
            pasteBaseView!!.setContentView(content!!)
            // Posted so the measured size is read after layout; before that it would be zero.
            content!!.post {
                pasteBaseView!!.setContentWidth(
                    content!!.measuredWidth
                )
                pasteBaseView!!.setContentHeight(
                    content!!.measuredHeight
                )
            }
        } else {
            content!!.visibility = View.GONE
            contentImage!!.visibility = View.VISIBLE
            pasteBaseView!!.setContentView(contentImage!!)
            contentImage!!.post {
                pasteBaseView!!.setContentWidth(
                    contentImage!!.measuredWidth
                )
                pasteBaseView!!.setContentHeight(
                    contentImage!!.measuredHeight
                )
            }
        }
        // A new overlay starts selected, with its transform handle shown.
        setEvent(true)
        // Lets the handles draw outside the children's bounds.
        clipChildren = false
        overlay_cancel!!.setOnClickListener {
            if (deleteCall != null) {
                deleteCall!!.onReceiveValue(1)
            }
        }
        isClickable = false
        isFocusable = false
        overlay_transform!!.setOnTouchListener { view: View, event: MotionEvent ->
            if (isEvent() && !iSContent) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mLastX = view.left + event.x
                        mLastY = view.top + event.y
                    }

                    MotionEvent.ACTION_UP -> {}
                    MotionEvent.ACTION_CANCEL -> {}
                    MotionEvent.ACTION_MOVE -> {
                        val vX = view.left + event.x
                        val vY = view.top + event.y
                        update(vX, vY)
                    }
                }
            }
            // The handle always consumes its events, even when they are ignored.
            true
        }

        val mGestureDetector = GestureDetector(context, mGesListener)
        this.setOnTouchListener { v: View, event: MotionEvent ->
            mGestureDetector.onTouchEvent(event)
        }
        val mOnGestureListener1 = GestureDetector(context, mOnGestureListener)
        // The text view and the image view share one detector, so they share one drag state.
        content!!.setOnTouchListener { v: View, event: MotionEvent ->
            mOnGestureListener1.onTouchEvent(
                event
            )
        }
        contentImage!!.setOnTouchListener { v: View, event: MotionEvent ->
            mOnGestureListener1.onTouchEvent(
                event
            )
        }
    }

    fun setCancelable(show: Boolean) {
        iSCancelable = show
        overlay_cancel!!.visibility = if (show) VISIBLE else GONE
    }

    fun setEvent(bool: Boolean) {
        isSelected = bool
        if (bool) {
            overlay_transform!!.visibility = VISIBLE
            // The cancel icon's visibility depends only on iSCancelable, in both branches.
            overlay_cancel!!.visibility = if (iSCancelable) VISIBLE else GONE
        } else {
            overlay_transform!!.visibility = GONE
            overlay_cancel!!.visibility = if (iSCancelable) VISIBLE else GONE
        }
    }

    fun isEvent(): Boolean {
        return isSelected
    }

    // Scales and rotates the content around its center following the transform handle
    private fun update(VX: Float, VY: Float) {
        content!!.editCompleted = true
        pasteBaseView!!.editCompleted = true
        val child = pasteBaseView!!.contentView
        if (child != null) {
            val cX = child.left + child.width / 2f
            val cY = child.top + child.height / 2f
            val lastVXVector = VX - cX
            val lastVYVector = VY - cY
            val curVXVector = mLastX - cX
            val curVYVector = mLastY - cY
            // Scale and angle are incremental, measured from the previous handle point to the new
            // one around the content center. For example, a previous offset (100,0) and a new
            // offset (0,100) give scale 1 and degree π/2 ≈ 1.571 radians; offsets of 50 and then
            // 75 give scale 1.5.
            val scale = PointF.length(lastVXVector, lastVYVector) / PointF.length(
                curVXVector,
                curVYVector
            )
            val degree = atan2(lastVYVector, lastVXVector) -
                    atan2(curVYVector, curVXVector)
            // A previous point exactly at the center divides by zero; that move is skipped and the
            // reference point is not updated.
            if (!scale.isNaN() && !scale.isInfinite() && !degree.isInfinite() && !degree.isNaN()) {
                // The new point becomes the reference, so the next move applies only its own step.
                mLastX = VX
                mLastY = VY
                L.e(
                    "updateupdate", "scale=" + scale + " rotrot=" + degree + " "
                )
                pasteBaseView!!.scaleContent(scale, scale)
                pasteBaseView!!.rotateContent(degree)
            }
        }
    }

    fun setSegment(segment: JianJson.TracksDTO.SegmentsDTO) {
        segments = segment
        translateFX = segment.clip.transform.x
        translateFY = segments.clip.transform.y
        this.alpha = segments.clip.alpha
        // The normalized transform is scaled by half the paster size. For example, a paster_width
        // of 1000 and an x of 0.5 give 250 px.
        mPosX1 =
            MainToken.paster_width / 2f * translateFX
        mPosY1 =
            MainToken.paster_height / 2f * translateFY
        L.e("setSegment", "mPosX1 == $mPosX1")
        L.e("setSegment", "mPosY1 == $mPosY1")
        L.e("setSegment", "segments.clip.scale.x == " + segments.clip.scale.x)
        L.e("setSegment", "segments.clip.scale.y == " + segments.clip.scale.y)
        // Posted so the image's measured size is set before moving and scaling.
        contentImage!!.post {
            pasteBaseView!!.setContentWidth(contentImage!!.measuredWidth)
            pasteBaseView!!.setContentHeight(contentImage!!.measuredHeight)
            if (pasteBaseView != null) {
                // y is negated, so a positive transform y moves the content up on screen (a
                // positive dy moves it down, as in onScroll).
                pasteBaseView!!.moveContent(mPosX1, -mPosY1)
            }
            // The segment's scale is applied enlarged by a factor of 1.1 on both axes.
            pasteBaseView!!.scaleContent(
                segments.clip.scale.x * 1.1f,
                segments.clip.scale.y * 1.1f
            )
            L.e("setSegment", "segments.measuredWidth == " + contentImage!!.measuredWidth)
            L.e("setSegment", "segments.measuredHeight == " + contentImage!!.measuredHeight)
        }
        this.alpha = segments.clip.alpha
        visibility = VISIBLE
    }

    fun setImageBitmap(bitmap: Bitmap) {
        L.e("setSegment", "bitmap.width == " + bitmap.width)
        L.e("setSegment", "bitmap.height == " + bitmap.height)
        contentImage!!.setImageBitmap(bitmap)
        // After the bitmap changes, the new measured size is handed to pasteBaseView and a new
        // layout is requested.
        contentImage!!.post {
            pasteBaseView!!.setContentWidth(contentImage!!.measuredWidth)
            pasteBaseView!!.setContentHeight(contentImage!!.measuredHeight)
            requestLayout()
        }
    }
}
