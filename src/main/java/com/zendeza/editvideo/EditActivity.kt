/*
 * Hosts the video editing screen: onCreate inflates the layout and paints a black status bar, and
 * a gesture listener turns touch drags into moves of the DragView's pasted content. The listener's
 * onDown clears the last recorded point to NaN. Each later onScroll moves the content by the
 * distance since that point and then stores the new point.
 */
package com.zendeza.editvideo

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zendeza.editvideo.view.DragView
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

class EditActivity : AppCompatActivity() {
    var bgVideo: String = "/storage/emulated/0/zhufumao/video/clip/1647224148695_zfm.mp4"


    /**
     * The listener keeps the last point in mPosX and mPosY between callbacks, so a gesture's
     * onDown must arrive before its onScroll calls.
     */
    private val mOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Nothing here changes this flag, so every callback returns true; a true onDown is what
        // lets GestureDetector go on delivering the scroll events that follow.
        private var mShouldDrag = true
        private var mPosX = 0f
        private var mPosY = 0f

        fun shouldDrag(): Boolean {
            return mShouldDrag
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            //视频文件镜头的点击时间
            Log.e("onScroll", "onSingleTapConfirmed ")
            return mShouldDrag
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            Log.e("onScroll", "mPosX==" + mPosX + " mPosY==" + mPosY + " ")
            Log.e("onScroll", "e2.x==" + e2.x + " e2.y==" + e2.y + " ")
            // A NaN position means no point has been recorded since onDown, so the first scroll
            // starts from the touch-down point e1. For example, a down at (100,200) followed by a
            // scroll to (110,205) moves the content by (10,5).
            if (mPosX.isNaN() || mPosY.isNaN()) {
                mPosX = e1.x
                mPosY = e1.y
            }
            //视频文件镜头的设置移动
            val x = e2.x
            val y = e2.y
            // The view is looked up on every scroll event; if pasteBaseView is null the move is
            // skipped, but the new point is still recorded.
            val dragView = findViewById<DragView>(R.id.dropdown_menu)
            val pasteWithTextView = dragView.pasteBaseView
            pasteWithTextView?.moveContent(x - mPosX, y - mPosY)
            // Storing the point makes moves incremental: after a down at (100,200), scrolls to
            // (110,205) and then (115,207) move the content by (10,5) and then (5,2).
            mPosX = x
            mPosY = y
            return mShouldDrag
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            Log.e("onScroll", "onFling ")
            return mShouldDrag
        }

        override fun onDown(e: MotionEvent): Boolean {
            Log.e("onScroll", "onDown ")
            mPosX = Float.NaN;
            mPosY = Float.NaN;
            return mShouldDrag
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        // Black status bar with light set to false, so its icons draw light, and fitWindow(true)
        // so the layout does not draw under it.
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000")).fitWindow(true).light(false).apply()

        findViewById<TextView>(R.id.tv_export).setOnClickListener {

        }

    }
}
