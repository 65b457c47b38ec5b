/*
 * Plays the first of the given video paths through a MediaPlayer whose output Surface wraps the
 * SurfaceTexture supplied by a Video4Renderer, and turns pinch and drag gestures into scale and
 * translate calls on that renderer. setVideoPath must run before the playback methods, because
 * each of them dereferences the player it creates. Touch events go to both gesture detectors. The
 * scale listener bounds zoom using rect and rect2, which are sized in onMeasure, while the scroll
 * listener offsets rect and accumulates mTranslateX and mTranslateY. start, rePlay, seekTo and
 * onDestroy post their work to the view's message queue, while pause and the position queries call
 * the player directly.
 */
package com.example.cj.videoeditor.widget

import android.content.Context
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.media.MediaPlayer
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface

import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.activity.Video4Renderer
import com.example.cj.videoeditor.media.MediaPlayerWrapper
import com.google.android.exoplayer2.MediaItem

import java.io.IOException

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class VideoPreviewView3 : GLSurfaceView, GLSurfaceView.Renderer {

    private var scaleGestureDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetector? = null

    constructor(context: Context) : this(context, null)

    override fun onDrawFrame(gl: GL10) {}

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {}

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    var mContext: Context ?= null

    var mTargetPlayStatue = 0
    var mTargetRealSeekPos = 0
    private var mMediaPlayer: MediaPlayer? = null
    private var callback: MediaPlayerWrapper.IMediaCallback? = null
    var mRenderer: Video4Renderer? = null

    private var rect: RectF = RectF( 0.toFloat(), 0.toFloat(), 720.toFloat(), 960.toFloat())
    private var rect2: RectF = RectF( 0.toFloat(), 0.toFloat(), 720.toFloat(), 960.toFloat())

    private val mBorderPaint = Paint()
    private val mFocusPath = Path()
    private val mMaskColor = -0x61000000
    private var mBorderColor = -0x1
    private val mBorderWidth = 3
    var mFocusHeight = 250
    var mFocusWidth = 250

    var mFocusMidPoint = PointF()
    var mFocusRect = RectF()
    private fun init(context: Context) {
        setEGLContextClientVersion(2)
        this.mContext = context
        val width = getWidth()
        val height = getHeight()
        //获取中点坐标
        val centerX = (width / 2).toFloat()
        val centerY = (height / 2).toFloat()
        mFocusRect.left = (mFocusMidPoint.x - mFocusWidth / 2)
        mFocusRect.right = (mFocusMidPoint.x + mFocusWidth / 2)
        mFocusRect.top = (mFocusMidPoint.y - mFocusHeight / 2)
        mFocusRect.bottom = (mFocusMidPoint.y + mFocusHeight / 2)
        mFocusMidPoint = PointF(centerX, centerY)
        scaleGestureDetector = ScaleGestureDetector(getContext(), ScaleGestureListener())
        gestureDetector = GestureDetector(getContext(), GestureListener())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height is the view height times 720/960. The Int product is divided by a Float, so
        // the result is a Float: a 1080x1920 view gives rect 0,0,1080,1440 and rect2
        // 0,0,1080,1920.
        rect = RectF(0.toFloat(), 0.toFloat(), getWidth().toFloat(), 720*getHeight()/960.toFloat())
        rect2 = RectF(0.toFloat(), 0.toFloat(), getWidth().toFloat(), getHeight().toFloat())

    }

    var video4Renderer: Video4Renderer ?= null
    private var mSurface: Surface? = null

    var SEEKED = 2
    fun setVideoPath(paths: List<String>) {
        mMediaPlayer = MediaPlayer()
        MediaItem.fromUri(paths[0])
        try {
            // Only paths[0] is used, and an empty list throws before any player setup happens.
            mMediaPlayer!!.setDataSource(paths[0])
            video4Renderer = Video4Renderer()
            // The callback wraps each texture it is given in a new Surface, moves the player onto
            // it and releases the previous Surface. Only the first call, when oldSurface is still
            // null, prepares the player synchronously and starts looping playback. Later calls
            // only swap the surface.
            video4Renderer!!.getSurfaceTexture {
                val oldSurface = mSurface
                mSurface = Surface(it)
                mMediaPlayer!!.setSurface(mSurface)
                oldSurface?.release()
                if (oldSurface != null) {
                    return@getSurfaceTexture
                }
                try {
                    mMediaPlayer!!.prepare()
                    mMediaPlayer!!.setLooping(true)
                    mMediaPlayer!!.start()
                } catch (e: IOException) {
                    L.e("VideoPreviewView3", "prepare == " + e)
                }
            }
            // GLSurfaceView accepts setRenderer only once, so a second setVideoPath call on the
            // same view throws IllegalStateException.
            setRenderer(video4Renderer!!)
            renderMode = RENDERMODE_CONTINUOUSLY
            preserveEGLContextOnPause = false
            cameraDistance = 100.0f
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Returning true consumes ACTION_DOWN, so the move events the detectors need keep arriving.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        //把当前控件onTouchEvent方法中的事件对象交给手势识别器
        scaleGestureDetector!!.onTouchEvent(event)
        gestureDetector!!.onTouchEvent(event)
        return true
    }

    fun onDestroy() {
        // Stopping and releasing run as a posted task, after work already queued by start, rePlay
        // or seekTo.
        post() {
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.stop()
            }
            mMediaPlayer!!.release()
            mSurface?.release()
        }
    }

    fun pause() {
        mMediaPlayer!!.pause()
    }

    fun isPlaying(): Boolean {
        return mMediaPlayer!!.isPlaying
    }

    fun start() {
        post {
            mMediaPlayer!!.start()
        }
    }

    fun currentPosition(): Long {
        return mMediaPlayer!!.currentPosition.toLong()
    }

    fun rePlay() {
        post {
            requestRender()
            mMediaPlayer!!.seekTo(0)
            mMediaPlayer!!.start()
        }
    }

    /**
     * The null check lets this lifecycle call work before setVideoPath has created a player.
     */
    override fun onPause() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.pause()
        }
        super.onPause()
    }

    fun seekTo(time: Int ,  mode: Int) {
        // The mode argument is not used. Only the millisecond time reaches the player.
        post {
            mMediaPlayer!!.seekTo(time)
        }
    }

    fun getVideoDuration() : Int {
        return mMediaPlayer!!.duration
    }

    fun getCurVideoTime() : Int {
        return mMediaPlayer!!.currentPosition
    }

    fun setIMediaCallback(callback: MediaPlayerWrapper.IMediaCallback?) {
        this.callback = callback
    }

    /**
     * Only the accumulated translation is cleared. rect, rect2 and the renderer's scale and offset
     * keep their values.
     */
    fun onReSet() {
       mTranslateX = 0f
       mTranslateY = 0f
    }

    fun closeVolume() {}

    private inner class ScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {

            var scaleFactor = detector.scaleFactor

            L.e("VideoPreviewView3", "scaleFactor == " + scaleFactor)
            L.e("VideoPreviewView3", "缩放 == " + rect)
            L.e("VideoPreviewView3", "缩放 width == " + getWidth())
            L.e("VideoPreviewView3", "缩放 rect  == " + rect.width())
            L.e("VideoPreviewView3", "缩放 == " + rect.height())
            // rect shrinks as the user zooms in. Once its width is back to the view width,
            // pinching in is refused, and once it reaches half the view width, pinching out is
            // refused. Returning false keeps the detector accumulating from the same span instead
            // of resetting it.
            if (scaleFactor < 1.0 && rect.width() >= getWidth()) {
                return false
            }
            if (scaleFactor > 1.0 && (rect.width() <= getWidth()/2)) {
                return false
            }

            L.e("VideoPreviewView3", "scaleFactor width == " + rect.width() / getWidth())
            // This lower clamp stops rect from growing wider than the view. Example with width
            // 1080: a factor of 1.1 turns rect's width from 1080 into about 981.8. A later
            // pinch-in factor of 0.9 is then raised to 981.8/1080, about 0.909, which brings the
            // width back to exactly 1080.
            if (scaleFactor < rect.width() / getWidth()) {
                scaleFactor = rect.width() / getWidth()
            }

            // The upper bound is twice the current rect-to-view width ratio. At the starting ratio
            // of 1.0, one event can scale by at most 2.
            if (scaleFactor > rect.width() * 2 / getWidth()) {
                scaleFactor = rect.width() * 2 / getWidth()
            }

            // rect is divided and rect2 is multiplied, so they move in opposite directions. After
            // a factor of 1.1, rect is about 981.8 wide and rect2 is 1188 wide.
            rect.left /= scaleFactor
            rect.top /= scaleFactor
            rect.right /= scaleFactor
            rect.bottom /= scaleFactor

            rect2.left *= scaleFactor
            rect2.top *= scaleFactor
            rect2.right *= scaleFactor
            rect2.bottom *= scaleFactor


            val sx: Float = scaleFactor
            val sy: Float = scaleFactor
            // The renderer gets only this event's factor, not a running total.
            video4Renderer!!.setScale(sx, sy)
            return true
        }
    }

    var mTranslateX = 0f
    var mTranslateY = 0f

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {


        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {

            L.e("VideoPreviewView3", "移动 distanceX == " + distanceX)
            L.e("VideoPreviewView3", "移动 distanceY == " + distanceY)
            L.e("VideoPreviewView3", "移动 width == " + getWidth())
            L.e("VideoPreviewView3", "移动 height == " + getHeight())

            // distanceX is the previous x minus the current x, so dragging 108 px right on a
            // 1080-wide view gives -108, and the offset is +0.1 of the view width. Y is offset by
            // +distanceY/height here, while mTranslateY below adds -distanceY/height.
            rect.offset(-distanceX/getWidth(), distanceY/getHeight())

            L.e("VideoPreviewView3", "移动 left == " + rect)
            L.e("VideoPreviewView3", "移动 left == " + rect.left)
            L.e("VideoPreviewView3", "移动 right == " + rect.right)
            L.e("VideoPreviewView3", "移动 top == " + rect.top)
            L.e("VideoPreviewView3", "移动 bottom == " + rect.bottom)
            L.e("VideoPreviewView3", "移动 bottom == " + rect.bottom*getHeight())

            mTranslateX += -distanceX/getWidth()
            mTranslateY += (-distanceY/getHeight())
            L.e("VideoPreviewView3", "mTranslateX == " + mTranslateX/2 + "  mTranslateY == " + mTranslateY/2)
            L.e("VideoPreviewView3", "mTranslateX == " + (mTranslateX*rect2.width())/2 + "  mTranslateY == " + (mTranslateY/2)*rect2.height())
            L.e("VideoPreviewView3", "mTranslateX == " + (mTranslateX*rect2.width())/2 + "  mTranslateY == " + (mTranslateY/2)*rect2.height()/(rect2.height()/getHeight()))
            L.e("VideoPreviewView3", "mTranslateX == 放大倍数 == " + rect2.height()/getHeight())
            // The renderer receives the same per-event fractions that were applied to rect, not
            // the accumulated mTranslateX and mTranslateY.
            video4Renderer!!.setTranslate(-distanceX/getWidth(), distanceY/getHeight())

            return true
        }
    }
}
