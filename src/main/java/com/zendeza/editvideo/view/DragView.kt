/*
 * Overlays a draggable, resizable text or image item on the video editor. The constructor's type
 * decides which child becomes the content of pasteBaseView: text for 0, an image otherwise. After
 * layout, that child's measured size is handed to pasteBaseView. Dragging the content moves it by
 * raw-coordinate deltas, and dragging the transform handle scales and rotates it about the content
 * centre. Both act only while the view is selected, which is tracked by isEvent and backed by
 * isSelected. setSegment places the item from a template segment, textDo then shows or hides it
 * per play time, and callers learn of taps and deletes through clickCall and deleteCall.
 */
package com.zendeza.editvideo.view

import android.content.Context
import android.graphics.Bitmap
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
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.L
import com.zendeza.editvideo.R
import com.zendeza.editvideo.text.AutoResizingTextView

/**
 * 可拖拽控件
 */
class DragView : FrameLayout {
    /**
     * Handle that scales and rotates the content when dragged; visible only while selected.
     */
    var overlay_transform: ImageView? = null
    /**
     * Delete handle; a click sends 1 to deleteCall.
     */
    var overlay_cancel: ImageView? = null
    var pasteBaseView: PasteWithTextView? = null
    var content: AutoResizingTextView? = null
    var contentImage: RoundImageView? = null
    /**
     * 0 means text content; any other value means image content.
     */
    var type = 0
    /**
     * While true, the transform handle ignores touches.
     */
    var iSContent = false
    // Whether the delete handle may show; when it may, it shows while the view is selected.
    var iSCancelable = true

    /**
     * Segment last given to setSegment; textDo reads its target time range.
     */
    var segments = JianJson.TracksDTO.SegmentsDTO()
    /**
     * Last play time that textDo handled. setSegment resets it to -1 so the next textDo call
     * re-evaluates even at an unchanged time.
     */
    var currTime = -1L

    //        0是文字   1位图片
    @JvmOverloads
    constructor(context: Context?, type: Int, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context!!,
        attrs,
        defStyleAttr
    ) {
        // Must be set before initView, which branches on it.
        this.type = type
        initView(context)
    }


    /**
     * Receives 1 when the text or image content is single-tapped.
     */
    var clickCall: ValueCallback<Int>? = null
    var deleteCall: ValueCallback<Int>? = null

    /**
     * Inflates the layout, wires the chosen content into pasteBaseView and installs touch
     * handling. The measured size is read inside post so it runs after layout; read directly, it
     * would still be 0.
     */
    fun initView(context: Context?) {
        View.inflate(context, R.layout.drag_view, this)
        pasteBaseView = findViewById(R.id.pasteBaseView)
        overlay_transform = findViewById(R.id.overlay_transform)
        overlay_cancel = findViewById(R.id.overlay_cancel)
        content = findViewById(R.id.content)
        contentImage = findViewById(R.id.contentImage)
        if (type == 0) {
            content!!.setTypeface(Typeface.DEFAULT)
            content!!.setCurrentColor(Color.WHITE)
            content!!.setTextStrokeColor(Color.TRANSPARENT)
            pasteBaseView!!.setContentView(content!!)
            content!!.post(Runnable {
                pasteBaseView!!.contentWidth = content!!.getMeasuredWidth()
                pasteBaseView!!.contentHeight = content!!.getMeasuredHeight()
            })
        } else {
            content!!.setVisibility(GONE)
            contentImage!!.setVisibility(VISIBLE)
            pasteBaseView!!.setContentView(contentImage!!)
            contentImage!!.post(
                Runnable {
                    pasteBaseView!!.contentWidth = contentImage!!.getMeasuredWidth()
                    pasteBaseView!!.contentHeight = contentImage!!.getMeasuredHeight()
                }
            )
        }
        // Starts selected, so the handles show at once; the delete handle shows only if
        // iSCancelable.
        isEvent = true
        setClipChildren(false)
        overlay_cancel!!.setOnClickListener {
            if (null != deleteCall) {
                deleteCall!!.onReceiveValue(1)
            }
        }
        setClickable(false)
        setFocusable(false)
        // Adding the handle's left and top converts its touch into this view's coordinates, which
        // update compares with the content centre. ACTION_DOWN seeds mLastX and mLastY, and each
        // ACTION_MOVE applies the change since then. Returning true keeps the rest of the gesture
        // coming to this handle.
        overlay_transform!!.setOnTouchListener { v, event ->
            if (isEvent && !iSContent
            ) {
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        update(v.left + event.x, v.top + event.y)
                    }
                    MotionEvent.ACTION_DOWN -> {
                        mLastX = v.left + event.x
                        mLastY = v.top + event.y
                    }
                }
            }
            true
        }
        val gestureDetector = GestureDetector(context, mGesListener)
        // Touches on this view outside the content go to mGesListener, where a confirmed single
        // tap deselects.
        setOnTouchListener { v, event -> gestureDetector.onTouchEvent(event) }
        val gestureDetector2 = GestureDetector(context, mOnGestureListener)
        content!!.setOnTouchListener { view, event ->
            gestureDetector2.onTouchEvent(event)
        }
        contentImage!!.setOnTouchListener { view, event -> gestureDetector2.onTouchEvent(event) }
    }

    private val mGesListener: GestureDetector.OnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            // Hides both handles; nothing in this listener reselects the view.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // 单击空白处时取消选中
                Log.e("mGesListener", "单击事件 ")
                isEvent = false
                return true
            }
        }

    /**
     * Handles touches on the text and image content: a single tap reports to clickCall, and a
     * scroll drags the content. Every callback returns mShouldDrag, which nothing here changes, so
     * the detector keeps consuming the gesture.
     */
    private val mOnGestureListener: GestureDetector.OnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            //用两个控件来记住上一次滑动的坐标
            private var mPosX = 0f
            private var mPosY = 0f
            private var mShouldDrag = true
            fun shouldDrag(): Boolean {
                return mShouldDrag
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (null != clickCall) {
                    clickCall!!.onReceiveValue(1)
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

            // Raw screen coordinates keep the delta stable while the content moves under the
            // finger. Example: a down at rawX 100, then scrolls at 110 and 125, move the content
            // by 10 and then 15.
            override fun onScroll(
                e1: MotionEvent,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                if (!isEvent) { //移动的时候   如果不在可编辑状态则返回
                    return mShouldDrag
                }
                // NaN marks "not started"; onDown resets it, so the first scroll seeds from the
                // gesture's down point.
                if (mPosX.isNaN() || mPosY.isNaN()) {
                    mPosX = e1.rawX
                    mPosY = e1.rawY
                }
                val curX = e2.rawX
                val curY = e2.rawY
                if (null != pasteBaseView) pasteBaseView!!.moveContent(
                    curX - mPosX,
                    curY - mPosY
                )
                mPosX = curX
                mPosY = curY
                return mShouldDrag
            }
        }

    /**
     * Setting this shows or hides the handles to match the selection.
     */
    var isEvent: Boolean
        get() = isSelected
        set(value) {
            this.isSelected=value
            L.e("选中结果","isSelected= ${this.isSelected}")
            if (value) {
                overlay_transform!!.visibility = VISIBLE
                overlay_cancel!!.visibility = if (iSCancelable) VISIBLE else GONE
            } else {
                overlay_transform!!.visibility = GONE
                overlay_cancel!!.visibility = GONE
            }
        }

    /**
     * Takes effect at once: the delete handle shows only when it is allowed and the view is
     * selected.
     */
    fun setCancelable(show: Boolean) {
        iSCancelable = show
        overlay_cancel!!.visibility = if (show && isEvent) VISIBLE else GONE
    }

    /**
     * After the new bitmap is laid out, its size is re-measured and passed on, then layout is
     * requested so the new size applies.
     */
    fun setImageBitmap(bitmap: Bitmap) {
        contentImage!!.setImageBitmap(bitmap)
        contentImage!!.post {
            pasteBaseView!!.setContentWidth(contentImage!!.measuredWidth)
            pasteBaseView!!.setContentHeight(contentImage!!.measuredHeight)
            requestLayout()
        }
    }

    /**
     * Places the content as the template segment says: its clip position (normalised, y up, from
     * the centre of the paster area), scale and alpha. Also keeps the segment for textDo.
     */
    fun setSegment(segment: JianJson.TracksDTO.SegmentsDTO) {
        segments = segment
        currTime = -1L
        val clip = segment.clip
        this.alpha = clip.alpha
        // The transform is scaled by half the paster size, so x = 1 lands paster_width/2 from the
        // centre. Example: paster_width 1000 and transform.x 0.4 give 200.
        val posX = MainToken.paster_width / 2f * clip.transform.x
        val posY = MainToken.paster_height / 2f * clip.transform.y
        // Posted so the measured size is known before the content is moved and scaled.
        contentImage!!.post {
            pasteBaseView!!.setContentWidth(contentImage!!.measuredWidth)
            pasteBaseView!!.setContentHeight(contentImage!!.measuredHeight)
            pasteBaseView!!.moveContent(posX, -posY)
            pasteBaseView!!.scaleContent(clip.scale.x * 1.1f, clip.scale.y * 1.1f)
        }
        visibility = VISIBLE
    }

    /**
     * Shows the view only while the play time (ms) lies in its segment's time range (µs).
     */
    fun textDo(time: Long) {
        // Without a range, visibility is left unchanged.
        val range = segments.targetTimerange ?: return
        if (time == currTime) {
            return
        }
        currTime = time
        // Dividing by 1000 turns the range into play-time units. Example: start 2,000,000 and
        // duration 3,000,000 give 2000..5000, with both ends counted as inside.
        val start = range.start / 1000L
        val end = (range.start + range.duration) / 1000L
        // INVISIBLE, unlike GONE, keeps the view's layout space.
        visibility = if (time in start..end) VISIBLE else INVISIBLE
    }

    var mLastX = 0f
    var mLastY = 0f
    /**
     * Scales and rotates about the content centre. Scale is the ratio of the current to the
     * previous distance from the centre, and rotation is the change in angle, in radians, between
     * the two vectors. Each call therefore applies only the increment since the last point.
     * Example: centre (100,100), last point (150,100), now (100,200): the distances 50 and 100
     * give scale 2, and the angles 0 and π/2 give rotation π/2.
     */
    private fun update(x: Float, y: Float) {
        content!!.editCompleted = true
        pasteBaseView!!.editCompleted = true
        //获取内容布局
        val contentView: View? = pasteBaseView!!.contentView
        if (null != contentView) {
            val cX = contentView.left + contentView.width / 2f     // center x
            val cY = contentView.top + contentView.height / 2f
            val x1 = x - cX
            val y1 = y - cY     // diff of center to current XY

            val x0 = mLastX - cX
            val y0 = mLastY - cY    // diff of center to last down XY
            // 当前触摸点与上一次触摸点到控件中心的距离之比
            val scale = PointF.length(x1, y1) / PointF.length(x0, y0)
            // atan2(y,x)
            // 第一个参数为y，第二个为x，这一点要注意
            val side1 = Math.atan2(y1.toDouble(), x1.toDouble()).toFloat()
            val side2 = Math.atan2(y0.toDouble(), x0.toDouble()).toFloat()
            val rotation = side1 - side2
            // A zero distance at the last point makes the ratio infinite or NaN. The step is then
            // skipped and the last point kept, so the next move is measured from that same point
            // again.
            if (scale.isNaN() || scale.isInfinite() || rotation.isInfinite() || rotation.isNaN()) {
                return
            }
            mLastX = x
            mLastY = y

            pasteBaseView!!.scaleContent(scale, scale)
            pasteBaseView!!.rotateContent(rotation)
        }
    }

}
