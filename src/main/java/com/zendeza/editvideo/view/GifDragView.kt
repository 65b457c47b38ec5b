/*
 * Hosts an AutoResizingTextView inside a PasteWithTextView, with one handle that scales and
 * rotates the text. Dragging the frame itself re-lays it out by the finger's offset from the down
 * point. The handle's motion around the text center becomes incremental scale and rotation for
 * pasteBaseView, and mScale keeps the last scale step.
 */
package com.zendeza.editvideo.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

import com.zendeza.editor.utlis.L
import com.zendeza.editvideo.R
import com.zendeza.editvideo.text.AutoResizingTextView

class GifDragView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null,defStyleAttr:Int=0
):FrameLayout(context!!,attrs,defStyleAttr) {

    var pasteBaseView: PasteWithTextView? = null
    var content: AutoResizingTextView? = null
    var overlay_transform: ImageView? = null

    protected val mMatrixUtil = AbstractPasteView.MatrixUtil()
    protected val mTransform = Matrix()
    /**
     * Holds only the most recent incremental ratio from update, not the accumulated scale. It
     * stays 0 until the handle is first moved.
     */
    var mScale = 0f
    init {
        initView(context)
    }

    fun initView(context: Context?){
        inflate(context,R.layout.drag_view,this)
        pasteBaseView = findViewById(R.id.pasteBaseView)
        overlay_transform = findViewById(R.id.overlay_transform)

        content = findViewById(R.id.content)
        pasteBaseView!!.setContentView(content!!)
        // Posted so the measured size is read after layout.
        content!!.post {
            pasteBaseView!!.setContentWidth(content!!.measuredWidth)
            pasteBaseView!!.setContentHeight(content!!.measuredHeight)
        }
        // Unlike the selectable sticker, this handle responds at any time and always consumes the
        // touch.
        overlay_transform!!.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastX = v.left + event.x
                    mLastY = v.top + event.y
                }
                MotionEvent.ACTION_MOVE -> update(
                    v.left + event.x,
                    v.top + event.y
                )
            }
            true
        }
    }

    /**
     * downX/downY are view-local and the view moves with the finger, so each move's offset is
     * incremental. For example, a down at x=40 followed by a move to x=50 shifts the view 10px
     * right, and the finger sits at local x=40 again.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The base class handles pressed and click state, and its return value is ignored.
        super.onTouchEvent(event)
        if (isEnabled()){
            when(event.getAction()){
                MotionEvent.ACTION_DOWN -> {
                    downX = event.getX()
                    downY = event.getY()
                }
                MotionEvent.ACTION_MOVE -> {
                    var offsetX: Float = event.getX() - downX
                    var offsetY: Float = event.getY() - downY
                    // A move with a zero offset on both axes does not reposition the view.
                    if(offsetX != 0f || offsetY != 0f){
                        var l: Int = (left + offsetX).toInt()
                        var r: Int = (right + offsetX).toInt()
                        var t: Int = (top + offsetY).toInt()
                        var b: Int = (bottom + offsetY).toInt()

                        this.layout(l, t, r, b)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    setPressed(false)
                }
                MotionEvent.ACTION_UP -> {
                    setPressed(false)
                }
            }
            return true
        }else{
            // A disabled view returns false, so it does not take the gesture.
            return false
        }
    }


    private var mLastX = 0f
    private var mLastY = 0f
    private var downX = 0f //按下的坐标
    private var downY = 0f //按下的坐标
    private var downTime: Long = 0 //按下的时间
    /**
     * Same scale and rotation math as the selectable sticker, but the center comes from the text
     * view rather than from pasteBaseView's content view. Both the text and its container are
     * marked as edited before any change.
     */
    private fun update(newX: Float, newY: Float) {
        content!!.setEditCompleted(true)
        pasteBaseView!!.setEditCompleted(true)
        val view = content
        if (view != null) {
            val centerX = view.left + view.width / 2f
            val centerY = view.top + view.height / 2f
            val newX2 = newX - centerX
            val newY2 = newY - centerY
            val oldX2 = mLastX - centerX
            val oldY2 = mLastY - centerY
            val scale = PointF.length(newX2, newY2) / PointF.length(oldX2, oldY2)
            val rot =
                Math.atan2(newY2.toDouble(), newX2.toDouble()).toFloat() - Math.atan2((mLastY - centerY).toDouble(), (mLastX - centerX).toDouble()).toFloat()
            // A zero-length previous vector gives a NaN or infinite result, and that step is
            // dropped without moving the reference point.
            if (!scale.isNaN() && !scale.isInfinite() && !rot.isInfinite() && !rot.isNaN()) {
                mLastX = newX
                mLastY = newY
                L.e("ACTION_MOVE","scale==  ${scale}  rot== ${rot}")
                pasteBaseView!!.scaleContent(scale, scale)
                mScale = scale * 1
                pasteBaseView!!.rotateContent(rot)
            }
        }
    }

    /**
     * Returns the display size in pixels as a Point, with x holding the width and y the height.
     */
    private val screenPoint: Point
        private get() {
            val outPoint = Point()
            val dm: DisplayMetrics = getResources().getDisplayMetrics()
            val screenWidth = dm.widthPixels // 面板宽度=屏幕宽度
            val screenHeight = dm.heightPixels // 面板高度=屏幕高度
            outPoint.x = screenWidth
            outPoint.y = screenHeight
            return outPoint
        }

}
