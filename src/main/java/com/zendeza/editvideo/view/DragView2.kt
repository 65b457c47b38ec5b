/*
 * Hosts one sticker, either text or image, inside a PasteWithTextView, and lets the user move it
 * by dragging the content and scale and rotate it by dragging the transform handle. Setup inflates
 * the layout, picks the content by type and wires three touch paths: a detector on the frame that
 * deselects on a single tap, a detector on the content that reports taps and moves by
 * raw-coordinate deltas, and a listener on the handle that scales and rotates around the content
 * centre. The selected state set by setEvent gates moving and transforming, and also shows or
 * hides the handle and cancel button.
 */
package com.zendeza.editvideo.view

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import com.zendeza.editor.utlis.L
import com.zendeza.editvideo.R
import com.zendeza.editvideo.text.AutoResizingTextView
import kotlin.math.atan2

class DragView2 @JvmOverloads constructor(
    context: Context, var type: Int, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Last raw screen point of a content drag, reset to NaN by onDown between drags.
     */
    var mPosX = 0f
    var mPosY = 0f
    /**
     * Previous handle touch point, as handle offset plus touch position, against which update
     * measures scale and rotation.
     */
    var mLastX = 0f
    var mLastY = 0f

    var content: AutoResizingTextView? = null
    var contentImage: RoundImageView? = null
    var overlay_cancel: ImageView? = null
    var pasteBaseView: PasteWithTextView? = null
    var clickCall: ValueCallback<Int>? = null
    var deleteCall: ValueCallback<Int>? = null

    /**
     * While true the handle ignores touches.
     */
    var iSContent = false
    var overlay_transform: ImageView? = null

    init {
        initView(context)
    }

    fun initView(context: Context) {
        inflate(context, R.layout.drag_view, this)

        pasteBaseView = findViewById(R.id.pasteBaseView)
        overlay_transform = findViewById(R.id.overlay_transform)
        overlay_cancel = findViewById(R.id.overlay_cancel)
        content = findViewById(R.id.content)
        contentImage = findViewById(R.id.contentImage)

        // Type 0 selects the text content, and any other value hides it and shows the image
        // instead.
        if (type == 0) {
            content!!.typeface = Typeface.DEFAULT
            content!!.currentColor = Color.WHITE
            content!!.setTextStrokeColor(Color.TRANSPARENT)
            pasteBaseView!!.setContentView(content!!)
            // The post defers reading measured sizes until the content has been measured, so the
            // base view gets its real size rather than zero.
            content!!.post {
                pasteBaseView!!.contentWidth = content!!.measuredWidth
                pasteBaseView!!.contentHeight = content!!.measuredHeight
            }
        } else {
            content!!.visibility = View.GONE
            contentImage!!.visibility = View.VISIBLE
            pasteBaseView!!.setContentView(contentImage!!)
            contentImage!!.post {
                pasteBaseView!!.contentWidth = contentImage!!.measuredWidth
                pasteBaseView!!.contentHeight = contentImage!!.measuredHeight
            }
        }
        // A new view starts selected, with handle and cancel button visible.
        setEvent(true)
        clipChildren = false

        overlay_cancel!!.setOnClickListener {
            deleteCall?.onReceiveValue(1)
        }

        isClickable = false
        isFocusable = false
        overlay_transform!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (isEvent()) {
                    if (!iSContent) {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                // The down point becomes the reference for the first move, so
                                // update measures from where the finger landed.
                                mLastX = v.left + event.x
                                mLastY = v.top + event.y
                            }

                            MotionEvent.ACTION_MOVE -> {
                                update(v.left + event.x, v.top + event.y)
                            }
                        }
                    }
                }
                // Returning true keeps this listener receiving the move events of the gesture.
                return true // listener return true
            }
        })
        val mGesListener: GestureDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    Log.e("mGesListener", "单击事件 ")
                    setEvent(false)
                    return true
                }
            })
        // A single tap on the frame outside the content deselects it and hides the handles.
        setOnTouchListener { v, event -> mGesListener.onTouchEvent(event) }
        val mOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {

            // Nothing here changes this flag, so each callback returns true and the content
            // consumes every gesture.
            private var mShouldDrag = true

            fun shouldDrag(): Boolean {
                return mShouldDrag
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Fires on every confirmed tap on the content, even while unselected.
                clickCall?.onReceiveValue(1)
                return mShouldDrag
            }

            override fun onDown(e: MotionEvent): Boolean {
                // Resetting to NaN makes onScroll take its start point from e1 on the next drag.
                mPosX = Float.NaN
                mPosY = Float.NaN
                return mShouldDrag
            }

            override fun onFling(
                e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float
            ): Boolean {
                return mShouldDrag
            }


            override fun onScroll(
                e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float
            ): Boolean {
                if (isEvent()) {
                    // A NaN position marks the start of a new drag
                    if (mPosX.isNaN() || mPosY.isNaN()) {
                        mPosX = e1.rawX
                        mPosY = e1.rawY
                    }
                    val x = e2.rawX
                    val y = e2.rawY
                    // Example: e1 at (100,200) and e2 at (130,190) move the content by (30,-10),
                    // and the next scroll measures from (130,190).
                    pasteBaseView?.moveContent(x - mPosX, y - mPosY)
                    mPosX = x
                    mPosY = y
                }
                return mShouldDrag
            }

        }
        var mDetector = GestureDetector(context, mOnGestureListener)
        content!!.setOnTouchListener { v, event ->
            mDetector.onTouchEvent(event)
        }
        contentImage!!.setOnTouchListener { v, event -> mDetector.onTouchEvent(event) }
    }

    fun setEvent(event: Boolean) {
        this@DragView2.isSelected = event
        L.e("选中结果", "isSelected= " + isSelected)
        if (event) {
            overlay_transform!!.visibility = View.VISIBLE
            overlay_cancel!!.visibility = View.VISIBLE
        } else {
            overlay_transform!!.visibility = View.GONE
            overlay_cancel!!.visibility = View.GONE
        }
    }

    fun isEvent(): Boolean {
        return isSelected
    }


    /**
     * Scale is the ratio of the finger's current and previous distances from the content centre,
     * and rotation is the change in angle in radians. Example: centre (100,100), previous
     * (150,100), current (200,100) gives scale 100/50 = 2 and rotation 0. Current (100,150) gives
     * scale 1 and rotation pi/2.
     */
    private fun update(x: Float, y: Float) {
        content!!.setEditCompleted(true)
        pasteBaseView!!.setEditCompleted(true)
        val contentView: View? = pasteBaseView!!.getContentView()
        if (contentView != null) {
            val previousCenterX = contentView.left + contentView.width / 2f
            val previousCenterY = contentView.top + contentView.height / 2f
            val currentDx = x - previousCenterX
            val currentDy = y - previousCenterY
            val previousDx = mLastX - previousCenterX
            val previousDy = mLastY - previousCenterY
            val scale = PointF.length(currentDx, currentDy) / PointF.length(previousDx, previousDy)
            val currentRadians = atan2(currentDy, currentDx)
            val previousRadians = atan2(previousDy, previousDx)
            val rotation = currentRadians - previousRadians
            // A previous point on the centre gives a zero distance and an infinite or NaN scale.
            // The step is then skipped and the previous point kept.
            if (java.lang.Float.isNaN(scale) || java.lang.Float.isInfinite(scale) || java.lang.Float.isInfinite(
                    rotation
                ) || java.lang.Float.isNaN(rotation)
            ) {
                return@update
            }
            // The reference advances only after a valid step, so each move scales and rotates
            // relative to the last applied one.
            mLastX = x
            mLastY = y

            pasteBaseView!!.scaleContent(scale, scale)
            pasteBaseView!!.rotateContent(rotation)
        }
    }
}
