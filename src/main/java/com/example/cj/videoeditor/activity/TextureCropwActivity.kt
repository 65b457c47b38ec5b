/*
 * Plays a video behind a fixed crop frame and lets the user capture cropped stills from it. Before
 * calling openMain, the caller must set the companion mMatter, whose img is the video path.
 * onCreate then reads the frame size from the extras, reads the video's dimensions with
 * MediaMetadataRetriever, and sizes both the crop frame and the video view from the screen size.
 * Tapping btn while playing pauses, takes the frame at the current position, crops it through
 * mCropImageView and appends it to the horizontal thumbnail list; tapping while paused resumes
 * playback.
 */
package com.example.cj.videoeditor.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.dialog.BitmapDialog
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.R
import com.example.cj.videoeditor.renderer.MainRenderer
import com.hjq.toast.ToastUtils
import com.lzy.imagepicker.view.CropImageView4
import com.lzy.imagepicker.view.CropTexture
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.android.synthetic.main.activity_texture_cropw.*

class TextureCropwActivity : AppCompatActivity() {
    // These are static fields shared across instances, and mMatter must be set before onCreate
    // runs, since onCreate dereferences it with !!.
    companion object {
        var mMatter: TempData.Matter? = null
        var listener: OnItemListener<TempData.Matter>? = null

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context,
         * start this screen.
         */
        fun openMain(context: Context, width: Int, height: Int) {
            val intent = Intent(context, TextureCropwActivity::class.java)
            intent.putExtra("width", width)
            intent.putExtra("height", height)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    var mDrawer: MainRenderer? = null

    var mMediaPlayer: MediaPlayer? = null

    var videHeight = 0
    var videoWidth = 0
    var bgVideo = ""
    // These are fallback frame dimensions, used when the intent carries no width or height extra.
    var width = 331
    var height = 436
    val retriever = MediaMetadataRetriever()
    val mMediaExtractor = MediaExtractor()
    // This is the fraction of the screen width that the crop frame and the video take.
    var scale = 0.8f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_texture_cropw)
        UltimateBarX.statusBar(this).transparent().fitWindow(false).light(false).apply()

        bgVideo = mMatter!!.img
        width = intent.getIntExtra("width", width)
        height = intent.getIntExtra("height", height)
        retriever.setDataSource(bgVideo)
        mMediaExtractor.setDataSource(bgVideo)
        ////////////////////// 底层片段控制///////////////////////////////////////////////////////////
        val mWidth = this.resources.displayMetrics.widthPixels
        val mHeight = this.resources.displayMetrics.heightPixels
        val videoWidthstr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val videoHeightstr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        if (videoWidthstr != null) { videoWidth = videoWidthstr.toInt() }
        if (videoHeightstr != null) { videHeight = videoHeightstr.toInt() }
        // For example, on a 1080-pixel-wide screen mOutputX is 864, and with the default 331x436
        // frame mOutputY is 864*436/331, which is 1138.
        var mOutputX = (mWidth * scale).toInt()
        var mOutputY = (mWidth * scale * height / width).toInt()
        var videX = (mWidth * scale).toInt()
        var videY = (mWidth * scale * videHeight / videoWidth).toInt()
        //高度超出区域框
        if ((height / width.toFloat()) > (16 / 9f)) {
            mOutputY = (mHeight * scale).toInt()
            mOutputX = (mHeight * scale * width / height).toInt()
        }
        L.e("播放地址 ", "mOutputX == $mOutputX  mOutputY == $mOutputY")
        L.e("播放地址 ", "videX == $videX  videY == $videY")
        // For a landscape video the height is matched to the crop frame so the video fills it
        // vertically; a 1920x1080 video with mOutputY 1138 gives videX 1138*1920/1080, which is
        // 2023.
        if (videHeight < videoWidth) {
            // 视频太宽 按裁剪框高度适配
            videY = mOutputY
            videX = mOutputY *videoWidth/videHeight
        }
        videoView.setFocusHeight(mOutputY)     //矩阵区域具体设置
        videoView.setFocusWidth(mOutputX)
        L.e("播放地址 ", "videoWidth == $videoWidth  videHeight == $videHeight")
        L.e("播放地址 ", "videX == $videX  videY == $videY")
        videoView.setVideoPath(bgVideo)
        videoView.start()
        // post defers the first sizing until the view is attached, giving the video a width-based
        // size at its own aspect ratio.
        videoView.post {
            videoView.layoutParams.width = (mWidth * scale).toInt()         //初始化视频尺寸
            videoView.layoutParams.height = videoView.layoutParams.width * videHeight / videoWidth
            videoView.requestLayout()
        }
        // After three seconds the view switches to the crop-fitted size and shows rel_area; the
        // worker thread only sleeps, and all view changes are posted back to the UI thread.
        Thread {
            Thread.sleep(3000)
            videoView.post {
                videoView.layoutParams.height = videY
                videoView.layoutParams.width = videX
                rel_area.setVisibility(View.VISIBLE)
                videoView.requestLayout()             //裁剪区域大小设置
                videoView.requestFocus()
                L.e("播放地址 ", "post == " + rel_area.measuredHeight)
            }
        }.start()

///////////////////////////////顶层模块 用于重置画面显示///////////////////////////////////////////
        mCropImageView.setFocusWidth(mOutputX)
        mCropImageView.setFocusHeight(mOutputY)
        // A blank ARGB_8888 bitmap is fully transparent, so the overlay shows the frame without
        // hiding the video.
        val bitmap = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.ARGB_8888)     //创建裁剪框大小的空白画面
        mCropImageView.setImageBitmap(bitmap)                                          //贴入图片

        val list: List<String> = ArrayList()
        L.e("播放地址", "bgVideo $bgVideo")
        (list as ArrayList<String>).add(bgVideo)
        mRecyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        // Each item is a cropped still, and tapping its thumbnail opens it in a BitmapDialog.
        adapter = object : BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.item_cropw_bit) {
            override fun convert(helper: BaseViewHolder, item: Bitmap, position: Int) {
                helper.setImageBitmap(R.id.iv_bit, item)
                    .setOnClickListener(R.id.iv_bit) { BitmapDialog(mContext, item).show() }
            }
        }
        mRecyclerView.setAdapter(adapter)

        videoView.setOnPreparedListener { mp -> mp.isLooping = true }

        btn.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
                val frameAtTime =
                    retriever.getFrameAtTime(videoView.getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST)   //取当前播放位置的帧
                val crop = mCropImageView.getCropBitmap(frameAtTime, mOutputX, mOutputY, true)
                // The still is appended only when a frame was retrieved; otherwise a toast reports
                // the playback position.
                if (frameAtTime != null) {
                    adapter.addData(crop)
                } else {
                    ToastUtils.show("生成bitmap失败 " + videoView.getCurrentPosition())
                }
            } else {
                videoView.start()
            }
            // These logs record the view's on-screen geometry after each tap.
            L.e("区域计算", "videoView.pivotY == " + videoView.pivotY)
            L.e("区域计算", "videoView.pivotX == " + videoView.pivotX)
            L.e("区域计算", "videoView.width == " + videoView.width)
            L.e("区域计算", "videoView.scaleX == " + videoView.scaleX)
            L.e("区域计算", "videoView.scaleY == " + videoView.scaleY)
            L.e("区域计算", "videoView.height == " + videoView.height)

            L.e("区域计算", "centerX == " + (videoView.left + (videoView.width / 2)))
            L.e("区域计算", "centerY == " + (videoView.top + (videoView.height / 2)))
            L.e("区域计算", "videoView.translationY == " + videoView.translationY)
        }
    }

    // This is assigned in onCreate before any click can reach it.
    lateinit var adapter: BaseQuickAdapter<Bitmap, BaseViewHolder>

    // Playback follows visibility: it pauses when the screen leaves the foreground and restarts in
    // onResume.
    override fun onPause() {
        videoView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        videoView.start()
    }

    // The retriever and extractor hold native resources, so they are released when the activity is
    // destroyed.
    override fun onDestroy() {
        retriever.release()
        mMediaExtractor.release()
        super.onDestroy()
    }
}
