package com.example.cj.videoeditor.activity

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.example.cj.videoeditor.R
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.BitmapCache
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

/**
 * Picks which part of the replaced video fills the template's video slot. The slot lasts
 * segment.targetTimerange.duration (microseconds); frames are 40 ms apart. On confirm the frames
 * from the chosen start are cached under segment.key + i (i from 0), where the drawer reads them,
 * and listener gets mMatter with framesIndex set to the last frame index.
 */
class VideoCropw3Activity : AppCompatActivity() {
    // All three fields must be set before openMain is called; onCreate reads them with !!.
    companion object {
        var mMatter: TempData.Matter? = null
        var segment: JianJson.TracksDTO.SegmentsDTO? = null
        var listener: OnItemListener<TempData.Matter>? = null

        fun openMain(context: Context, width: Int, height: Int) {
            val intent = Intent(context, VideoCropw3Activity::class.java)
            intent.putExtra("width", width)
            intent.putExtra("height", height)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    val retriever = MediaMetadataRetriever()
    val handler = Handler(Looper.getMainLooper())
    lateinit var videoView: VideoView
    var bgVideo = ""
    // Chosen start and slot length, in ms; framesIndex is the last frame index of the slot.
    var startMs = 0L
    var slotMs = 0L
    var framesIndex = 0
    // Set once confirm hands the retriever to the frame thread, which then releases it.
    var extracting = false

    // Keeps playback inside [startMs, startMs + slotMs), so the preview shows what the slot gets.
    val loop = object : Runnable {
        override fun run() {
            if (videoView.isPlaying && videoView.currentPosition >= startMs + slotMs) {
                videoView.seekTo(startMs.toInt())
            }
            handler.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_cropw3)
        UltimateBarX.statusBar(this).transparent().fitWindow(false).light(false).apply()

        // img holds the picked video's path (MatisseJIanActivity copies it into the segment path).
        bgVideo = mMatter!!.img
        retriever.setDataSource(bgVideo)
        val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        val videoMs = if (durationStr != null) durationStr.toLong() else 0L
        slotMs = segment!!.targetTimerange.duration / 1000
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        // Same counts as MatisseJIanActivity: slotMs / 40 - 1, or videoMs / 40 - 10 for a shorter
        // clip, which then has no start to choose.
        if (videoMs < slotMs) {
            framesIndex = (videoMs / 40 - 10).toInt()
            slotMs = videoMs
            seekBar.max = 0
            seekBar.isEnabled = false
        } else {
            framesIndex = (slotMs / 40 - 1).toInt()
            // One step per 40 ms frame; the last start still leaves a whole slot.
            seekBar.max = ((videoMs - slotMs) / 40).toInt()
        }
        L.e("视频裁剪", "videoMs == $videoMs slotMs == $slotMs framesIndex == $framesIndex")

        videoView = findViewById(R.id.videoView)
        videoView.setVideoPath(bgVideo)
        videoView.setOnPreparedListener { mp -> mp.isLooping = false }
        videoView.setOnCompletionListener {
            videoView.seekTo(startMs.toInt())
            videoView.start()
        }
        videoView.start()
        handler.post(loop)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                startMs = progress * 40L
                videoView.seekTo(startMs.toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                videoView.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                videoView.start()
            }
        })

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val confirm = findViewById<TextView>(R.id.tv_confirm)
        confirm.setOnClickListener {
            confirm.isEnabled = false
            extracting = true
            videoView.pause()
            val seg = segment!!
            val start = startMs
            Thread {
                for (i in 0..framesIndex) {
                    val frame = retriever.getFrameAtTime(
                        (start + i * 40L) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST
                    )
                    if (frame != null) {
                        BitmapCache.getInstance().putBitmap(
                            seg.key + i,
                            CodeUtils.zoomFrames(frame, seg.matter.width.toInt(), seg.matter.height.toInt())
                        )
                    }
                }
                retriever.release()
                runOnUiThread {
                    mMatter!!.framesIndex = framesIndex
                    listener?.onClick(mMatter!!)
                    finish()
                }
            }.start()
        }
    }

    // Playback stops while the screen is hidden, and onResume restarts it.
    override fun onPause() {
        videoView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        videoView.start()
    }

    override fun onDestroy() {
        handler.removeCallbacks(loop)
        if (!extracting) {
            retriever.release()
        }
        super.onDestroy()
    }
}
