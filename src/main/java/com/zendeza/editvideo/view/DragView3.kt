/*
 * Builds a sticker that can be moved, scaled and rotated. It shows a text view when type is 0 and
 * an image otherwise, hosted inside a PasteWithTextView. Touches on the content go to one gesture
 * detector, which drags the content while the view is selected and reports taps through clickCall.
 * Touches on the outer frame go to a second detector, where a tap deselects. The transform handle
 * turns finger motion around the content's center into scale and rotation for pasteBaseView, and
 * the cancel handle reports deletion through deleteCall. Selection is the View's own isSelected
 * flag, which setEvent also uses to show or hide both handles.
 */
package com.zendeza.editvideo.view

import android.content.Context
import android.graphics.PointF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.webkit.ValueCallback

import com.zendeza.editor.utlis.L
import com.zendeza.editvideo.R
import com.zendeza.editvideo.text.CustomDynamicSizeTextView

/**
 * type is already assigned when init runs initView, so the text-or-image choice is fixed at
 * construction.
 */
class DragView3 @JvmOverloads constructor(context: Context?, var type: Int,attrs: AttributeSet? = null, defStyleAttr:Int=0) :FrameLayout(context!!,attrs,defStyleAttr) {

    var pasteBaseView: PasteWithTextView? = null
    var content: CustomDynamicSizeTextView? = null
    var contentImage: RoundImageView? = null
    var overlay_transform: ImageView? = null
    var overlay_cancel: ImageView? = null
    var clickCall : ValueCallback<Int>? = null
    /**
     * clickCall and deleteCall both always receive the value 1.
     */
    var deleteCall : ValueCallback<Int>? = null

    /**
     * While true, the transform handle ignores touches, although dragging still works.
     */
    var iSContent = false

    /**
     * Handles touches on the frame itself. A confirmed single tap deselects the sticker and hides
     * both handles.
     */
    private val mGesListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            Log.e("mGesListener","单击事件 ")
            setEvent(false)
            return true
        }
    }


    /**
     * Drag listener shared by the text and image content. mPosX/mPosY hold the last raw screen
     * position seen during the current gesture.
     */
    private val mOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {

        private var mPosX = 0f
        private var mPosY = 0f
        // Stays true in this code, so every callback reports the event as handled.
        private var mShouldDrag = true

        fun shouldDrag(): Boolean {
            return mShouldDrag
        }

        // A tap on the content fires clickCall whether or not the sticker is selected.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            clickCall?.onReceiveValue(1)
            return mShouldDrag
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Dragging only moves the content while the sticker is selected.
            if (isEvent()) {
                // A NaN value means no position has been stored since onDown, so the first scroll
                // starts from the down point.
                if (mPosX.isNaN() || mPosY.isNaN()) {
                    mPosX = e1.rawX
                    mPosY = e1.rawY
                }
                val newX = e2.rawX
                val newY = e2.rawY
                // Raw screen coordinates keep the delta independent of the content moving under
                // the finger. For example, going from (100,200) to (110,195) moves the content by
                // (10,-5).
                pasteBaseView?.moveContent(newX - mPosX, newY - mPosY)
                mPosX = newX
                mPosY = newY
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

        // Returning true on down keeps the detector receiving the rest of the gesture, so scrolls
        // and taps still arrive.
        override fun onDown(e: MotionEvent): Boolean {
            mPosX = Float.NaN
            mPosY = Float.NaN
            return mShouldDrag
        }

    }

    init {
        initView(context)
    }

    fun initView(context: Context?){
        inflate(context,R.layout.drag_view,this)
        pasteBaseView = findViewById(R.id.pasteBaseView)
        overlay_transform = findViewById(R.id.overlay_transform)
        overlay_cancel = findViewById(R.id.overlay_cancel)
        content = findViewById(R.id.content)
        contentImage = findViewById(R.id.contentImage)

        if(type == 0){
            content!!.typeface = Typeface.DEFAULT
            content!!.setEms(1)
            pasteBaseView!!.setContentView(content!!)
            // Posting defers the size reads until after layout, when measuredWidth and
            // measuredHeight are no longer zero.
            content!!.post {
                pasteBaseView!!.setContentWidth(content!!.measuredWidth)
                pasteBaseView!!.setContentHeight(content!!.measuredHeight)
            }
        }else{
            content!!.visibility = View.GONE
            contentImage!!.visibility = View.VISIBLE
            pasteBaseView!!.setContentView(contentImage!!)
            contentImage!!.post {
                pasteBaseView!!.setContentWidth(contentImage!!.measuredWidth)
                pasteBaseView!!.setContentHeight(contentImage!!.measuredHeight)
            }
        }

        // A new sticker starts selected with both handles visible.
        setEvent(true)
        // Lets child views draw outside this frame's bounds.
        clipChildren = false
        overlay_cancel!!.setOnClickListener {
            deleteCall?.onReceiveValue(1)
        }
        isClickable = false
        isFocusable = false
        overlay_transform!!.setOnTouchListener { v, event ->
            // Scale/rotate handle only works while selected and not used as content
            if (isEvent() && !iSContent) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Adding the handle's left/top converts the touch from handle-local
                        // coordinates to the handle's parent coordinates, the space update
                        // compares against the content's center.
                        mLastX = v.left + event.x
                        mLastY = v.top + event.y
                    }

                    MotionEvent.ACTION_MOVE -> update(
                        v.left + event.x,
                        v.top + event.y
                    )
                }
            }
            // The handle always consumes its touches, even when it ignores them.
            true
        }



        val detector = GestureDetector(context,mGesListener)
        setOnTouchListener { v, event -> detector.onTouchEvent(event) }

        val mOnGesDetector = GestureDetector(context, mOnGestureListener)
        // Both content views share one detector, so they also share its drag state.
        content!!.setOnTouchListener { v, event -> mOnGesDetector.onTouchEvent(event) }
        contentImage!!.setOnTouchListener { v, event -> mOnGesDetector.onTouchEvent(event) }
    }

    fun setEvent(value : Boolean){
        isSelected = value
        L.e("选中结果","isSelected= ${isSelected}")
        if(value){
            overlay_transform!!.visibility = View.VISIBLE
            overlay_cancel!!.visibility = View.VISIBLE
        }else{
            overlay_transform!!.visibility = View.GONE
            overlay_cancel!!.visibility = View.GONE
        }
    }

    fun isEvent() : Boolean{
        return isSelected
    }
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Scale is the ratio of the finger's new and old distances from the content center, and rot is
     * the change in angle in radians. For example, with center (100,100), last point (150,100) and
     * new point (100,160): scale = 60/50 = 1.2 and rot = π/2. Both are increments applied on top
     * of the current transform.
     */
    private fun update(newX: Float, newY: Float) {
        pasteBaseView!!.setEditCompleted(true)
        val view = pasteBaseView!!.contentView
        if (view != null) {
            val centerX = view.left + view.width / 2f
            val centerY = view.top + view.height / 2f
            val newX2 = newX - centerX
            val newY2 = newY - centerY
            val oldX2 = mLastX - centerX
            val oldY2 = mLastY - centerY
            val scale = PointF.length(newX2, newY2) / PointF.length(oldX2, oldY2)
            val rot =
                Math.atan2(newY2.toDouble(), newX2.toDouble()).toFloat() - Math.atan2(oldY2.toDouble(), oldX2.toDouble()).toFloat()
            // A previous touch exactly at the center gives a zero length and a NaN or infinite
            // ratio. That step is skipped and mLastX/mLastY stay put, so the next move is measured
            // from the same point.
            if (!scale.isNaN() && !scale.isInfinite() && !rot.isInfinite() && !rot.isNaN()) {
                mLastX = newX
                mLastY = newY
                pasteBaseView!!.scaleContent(scale, scale)
                pasteBaseView!!.rotateContent(rot)
                // Empty text gets a fixed placeholder string once the sticker has been
                // transformed.
                if (content!!.text.isNullOrEmpty()) content!!.setText("编辑文字")
            }
        }
    }
}
