/*
 * Shows an image that can be pinch-zoomed, panned with one finger and flung vertically, all by
 * replacing the image matrix. Touch events reach onTouch, which feeds both gesture detectors
 * first. The scale detector calls onScale, the gesture detector calls onFling, and single-finger
 * moves are handled inline. A fling starts a Timer whose background ticks are posted to mHandler,
 * so each scroll step runs scrollByY on the thread that built the view. The timer stops on a new
 * touch-down, when an edge is hit, after MAX_COUNT ticks or on detach. Panning and zooming keep
 * the image from leaving a gap at an edge and centre it on any axis where it is smaller than the
 * view; fling scrolling clamps only the vertical offset.
 */
package com.zendeza.editor.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ZoomImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    private static final String TAG = ZoomImageView.class.getName();
    /**
     * Upper bound on zoom: onScale ignores any step whose resulting scale reaches it.
     */
    private static final float SCALE_MAX = 4.0f;
    /**
     * Scratch buffer shared by getScale, getTranclateX and getTranclateY, so reading the matrix
     * allocates nothing.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    //记录上一次触摸事件的触摸点坐标，以更新图片的位置
    private float mLastX = 0;
    private float mLastY = 0;

    /**
     * Repeating fling timer; null when no fling is running.
     */
    private Timer mTimer = null;
    private Handler mHandler;
    /**
     * Number of fling ticks: at 20 ms per tick a fling lasts at most about one second.
     */
    private final int MAX_COUNT = 50;
    /**
     * Ticks done in the current fling; it also sets the step size, which shrinks as this count
     * grows.
     */
    int mTimerCount = 0;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is needed for setImageMatrix to control how the image is drawn.
        super.setScaleType(ScaleType.MATRIX);
        //初始化手势监听器
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.i(TAG, "onFling: y0:" + e1.getRawY() + ",y1:" + e2.getRawY() + ",velocityY:" + velocityY);
                // Ignores short or slow flings: the finger must travel at least 30 px vertically
                // and move at least 5000 px/s.
                if (Math.abs(e1.getY() - e2.getY()) < 30 || Math.abs(velocityY) < 5000) {
                    return false;
                }
                RectF rect = getMatrixRectF();
                // Only scrolls when the scaled image is taller than the view; otherwise there is
                // nowhere to scroll to.
                if (rect.bottom - rect.top > getHeight()) {
                    try {
                        // 每20毫秒发送一次消息，实现惯性滚动
                        mTimer = new Timer();
                        mTimerCount = 0;
                        // The TimerTask runs off the UI thread, so it only passes the velocity to
                        // mHandler, which applies the move.
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = (int) velocityY;
                                mHandler.sendMessage(msg);
                            }
                        }, 0, 20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        this.setOnTouchListener(this);

        // Created with no Looper argument, so it binds to the looper of the thread running the
        // constructor and makes the matrix changes there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Log.i(TAG, "handleMessage: arg1:" + msg.arg1);
                    // The step decays linearly. With velocityY -10000, scale is 2 and the steps
                    // are -100, -98, -96 and so on, about 2550 px upward over 50 ticks. Any fling
                    // slower than 5000 px/s uses scale 1.
                    float scale = Math.max(1, Math.abs(msg.arg1) / 5000f);
                    float yD = (MAX_COUNT - mTimerCount) * scale;
                    if (msg.arg1 < 0) {
                        yD = -yD;
                    }
                    mTimerCount++;
                    // Stops the fling once scrollByY reports that it pinned the image at an edge,
                    // or once the tick budget is used up.
                    if (scrollByY(yD) || mTimerCount >= MAX_COUNT) {
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        mTimer = null;
                    }
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * 将touch的事件交给mScaleGestureDetector和mGestureDetector处理，并判断处理。
     *
     * @param v
     * @param event
     * @return
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event first, so they track pointers and timing even when this
        // method returns early.
        mGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            // 当前为多指手势操作时不移动图片位置
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                // A new touch stops any running fling.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = null;
                break;
            case MotionEvent.ACTION_UP:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 判断目前手势是否可以让图片移动，若可以则重新设定图片的Matrix
                if (getDrawable() == null) {
                    return true;
                }
                // 获取缩放后的图片的坐标和宽高
                RectF matrixRF = getMatrixRectF();
                float dx = 0;
                float dy = 0;
                // 横向
                if (matrixRF.right - matrixRF.left <= getWidth()) {
                    // 图片宽度不超过控件宽度时横向居中
                    dx = (getWidth() - (matrixRF.right - matrixRF.left)) / 2f;
                } else if (matrixRF.right - matrixRF.left > getWidth()) {
                    // The finger delta is added to the current offset and then capped at 0, so the
                    // left edge never moves right of the view's left.
                    dx = Math.min(0, getTranclateX() + (event.getX() - mLastX));
                    // Pins the right edge to the view's right edge. For example, view 1080, image
                    // 2160, offset -500 and delta -800 give -1300, so dx becomes -1080.
                    if (matrixRF.right - matrixRF.left + dx < getWidth()) {
                        dx = getWidth() - (matrixRF.right - matrixRF.left);
                    }
                }
                // 纵向
                if (matrixRF.bottom - matrixRF.top <= getHeight()) {
                    // 图片高度不超过控件高度时纵向居中
                    dy = (getHeight() - (matrixRF.bottom - matrixRF.top)) / 2f;
                } else if (matrixRF.bottom - matrixRF.top > getHeight()) {
                    dy = Math.min(0, getTranclateY() + (event.getY() - mLastY));
                    if (matrixRF.bottom - matrixRF.top + dy < getHeight()) {
                        dy = getHeight() - (matrixRF.bottom - matrixRF.top);
                    }
                }

                // Stored after the clamp, so the next move measures from this event even when the
                // image did not move.
                mLastX = event.getX();
                mLastY = event.getY();

                Log.i(TAG, "ACTION_MOVE,dx: " + dx + ",dy:" + dy);
                // Builds a fresh matrix holding only the current scale and the new offset,
                // replacing the earlier translation.
                Matrix transMatrix = new Matrix();
                transMatrix.preScale(getScale(), getScale());
                transMatrix.postTranslate(dx, dy);
                setImageMatrix(transMatrix);
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }
        return true;
    }

    /**
     * 当ScaleGestureDetector对象检测到缩放时会回调的方法
     *
     * @param detector
     * @return true表示事件已处理
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        //缩放
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();
        Drawable d = getDrawable();
        if (d == null) {
            return true;
        }
        Log.i(TAG, "Scale: " + scaleFactor + ",Scale:" + scale + ",TranslateX:" + getTranclateX() + ",TranslateY:" + getTranclateY() + ",width:" + getWidth() + ",height:" + getHeight());
        float mMaxScale = SCALE_MAX;
        // The chosen scale is additive, the old scale plus (factor - 1), with a floor at the scale
        // that fits the drawable's width to the view. With a 540 px drawable in a 1080 px view the
        // floor is 2. Scale 2.5 with factor 1.1 gives 2.6, and with factor 0.4 gives 1.9, which is
        // raised to 2.
        float mMinScale = Math.max((getWidth() * 1.0f / d.getIntrinsicWidth()), Math.abs((scale + (scaleFactor - 1))));
        // Returning true still consumes the event, so a step that would reach SCALE_MAX is dropped
        // rather than applied.
        if (mMinScale >= mMaxScale) {
            //缩放超过限制不做处理
            return true;
        } else {
            //缩放范围在限制之内用Matrix对图片进行缩放
            Matrix transformMatrix = new Matrix();
            // Scales around the pinch focus so the point under the fingers stays put before the
            // clamping below.
            transformMatrix.postScale(mMinScale, mMinScale, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(transformMatrix);
        }
        RectF matrixRF = getMatrixRectF();
        float mLeft = getTranclateX();
        float mTop = getTranclateY();
        // Only negative offsets are kept, so no gap opens at the left or top after zooming.
        mLeft = Math.min(0, mLeft);
        mTop = Math.min(0, mTop);
        if (matrixRF.right - matrixRF.left <= getWidth()) {
            /* 缩小 横向 */
            mLeft = (getWidth() - (matrixRF.right - matrixRF.left)) / 2f; // 缩小后，left直接移动到屏幕中心
        } else if (matrixRF.right - matrixRF.left + mLeft < getWidth()) {
            mLeft = getWidth() - (matrixRF.right - matrixRF.left);
        }
        if (matrixRF.bottom - matrixRF.top <= getHeight()) {
            /* 缩小 纵向 */
            mTop = (getHeight() - (matrixRF.bottom - matrixRF.top)) / 2f;  //缩小后，top直接移动到屏幕中心
        } else if (matrixRF.bottom - matrixRF.top + mTop < getHeight()) {
            mTop = getHeight() - (matrixRF.bottom - matrixRF.top);
        }
        // Rebuilds the matrix from the scale just set and the clamped offsets.
        Matrix targetMatrix = new Matrix();
        targetMatrix.postScale(getScale(), getScale());
        targetMatrix.postTranslate(mLeft, mTop);
        setImageMatrix(targetMatrix);
        return true;
    }

    //简洁地获取图片的缩放比例
    private float getScale() {
        // Reads only MSCALE_X. Every matrix set in this class uses the same x and y scale, so this
        // value stands for both.
        getImageMatrix().getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    //简洁地获取图片的横向偏移量
    private float getTranclateX() {
        getImageMatrix().getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_X];
    }
    private float getTranclateY() {
        getImageMatrix().getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_Y];
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops fling ticks once the view leaves the window, so no more scroll messages are
        // posted.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * 获取当前图片的坐标
     *
     * @return
     */
    private RectF getMatrixRectF() {
        // Maps the drawable's intrinsic bounds through the image matrix to get its on-screen
        // rectangle. With no drawable the rect stays empty, so size checks treat it as smaller
        // than the view.
        Matrix m = getImageMatrix();
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            m.mapRect(rect);
        }
        return rect;
    }

    private boolean scrollByY(float dy) {
        // 尝试移动图片，到达边界时返回true
        RectF rect = getMatrixRectF();
        boolean isStop = false;
        // Clamps the target offset to the range from getHeight() minus the scaled height up to 0.
        // Clamping in either direction means an edge was reached, so isStop is set.
        float targetY = getTranclateY() + dy;
        if (targetY > 0) {
            targetY = 0;
            isStop = true;
        }
        if (rect.bottom - rect.top + targetY < getHeight()) {
            targetY = getHeight() - (rect.bottom - rect.top);
            isStop = true;
        }
        Matrix targetMatrix = new Matrix();
        targetMatrix.preScale(getScale(), getScale());
        // The horizontal offset is kept as is; only the vertical one moves.
        targetMatrix.postTranslate(getTranclateX(), targetY);
        setImageMatrix(targetMatrix);
        return isStop;
    }
}
