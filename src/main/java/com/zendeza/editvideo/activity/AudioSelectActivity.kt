/*
 * Lets the user pick an audio track from the device, preview a chosen range of it, and return a
 * processed AAC clip to the caller. initData reads tracks of at least one second from MediaStore
 * into data, and initAdapter binds them to the list. The adapter callback starts the preview
 * through palyMusic and wires the row's confirm button. Confirming chains FFmpegUtil calls:
 * converting to AAC when needed, trimming in succeed, then subNeed, which sets the result and
 * finishes. The fields mediaPlayer, selMusicData, start, end, stop and timeThread are shared by
 * the preview, the polling thread and the teardown in finish and onDestroy.
 */
package com.zendeza.editvideo.activity

import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.zendeza.editor.bean.MusicData
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FFmpegUtil
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.MusicView
import com.example.cj.videoeditor.R
import com.example.cj.videoeditor.adapter.AudioAdapter
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import java.io.File
import java.io.IOException
import java.io.Serializable

class AudioSelectActivity : AppCompatActivity(), View.OnClickListener {
    var mLv: ListView? = null
    var data: ArrayList<MusicData>? = null
    /**
     * initData overwrites this default with the "type" extra, which is null when the extra is
     * absent; nothing else in this class reads it.
     */
    private var type: String? = TYPE_EX
    /**
     * Filled from the "time" extra, or 0 if missing, and passed as the last length argument to
     * FFmpegUtil.subAudio in subNeed.
     */
    var needTime = 0


    var zipDialog: ZIpDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_select)

        UltimateBarX.statusBar(this)
                .color(Color.parseColor("#000000"))
                .fitWindow(true)
                .light(false)
                .apply()
        needTime=intent.getIntExtra("time",0)
        initView()
        initData()
        initAdapter()
        // The dialog is only shown from the confirm button, so creating it after the adapter is
        // wired is early enough.
        zipDialog = ZIpDialog(this, "素材处理中...")
    }

    private fun initView() {
        findViewById<View>(R.id.btn_back).setOnClickListener(this)
        mLv = findViewById<View>(R.id.music_lv) as ListView
    }



    private fun initAdapter() {
        val adapter = AudioAdapter(this, data)
        // The callback gets the row's MusicView, its MusicData and its position. Setting stop to
        // false first lets any running polling loop end before palyMusic starts a new one.
        adapter.setCallback { musicView, data, position ->
            stop = false
            try {
                palyMusic(data)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            this.musicView = musicView
            // The button reads selMusicData, which palyMusic has just set to this row's data, not
            // the lambda's own parameter.
            musicView!!.btn.setOnClickListener { v ->
                zipDialog!!.show()
                L.e("selMusicData", "selMusicData " + selMusicData!!.type)
                // Only AAC sources are used as they are; MP3, WMA and any MIME type left unmapped
                // are converted first, under the track's own name (the trim writes aac1.aac).
                if (selMusicData!!.type != "aac") {
                    FFmpegUtil.audioMp3toAAC(selMusicData!!.music_path, Constants.getPath(Environment.DIRECTORY_MUSIC, File(selMusicData!!.music_path).nameWithoutExtension + ".aac"), object : ValueCallback<String?> {
                        override fun onReceiveValue(value: String?) {
                            succeed(value!!)
                        }
                    })
                } else {
                    succeed(selMusicData!!.music_path!!)
                }

            }
            // The Runnable runs on the UI thread, so the 100 ms sleep happens there before the
            // selected row is scrolled into view.
            mLv!!.post(Runnable {
                Thread.sleep(100)
                mLv!!.smoothScrollToPosition(position, position)
            })
        }
        mLv!!.adapter = adapter
    }

    private fun initData() {
        type = intent.getStringExtra("type")
        data = ArrayList()
        Log.e("hero", "--begin read audio data")
        // Only tracks with DURATION of at least 1000 ms are returned, sorted by TITLE_KEY; the
        // indexes read below follow this projection, so column 1 is the display name and column 7
        // is the file path.
        val cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATA),
                MediaStore.Audio.Media.DURATION + ">=?",
                arrayOf("1000"),
                MediaStore.Audio.Media.TITLE_KEY)
        Log.e("hero", "--begin read ")
        if (cursor!!.moveToFirst()) {
            while (true) {
                val data = MusicData()
                data.file_name = cursor.getString(1)
                // The title replaces the display name read just before, so file_name ends up
                // holding the title.
                data.file_name = cursor.getString(2)
                // MediaStore DURATION is in milliseconds, and succeed compares this value with end
                // in the same unit.
                data.music_second = cursor.getInt(3)
                data.file_singer = cursor.getString(4)

                if ("audio/mpeg" == cursor.getString(5).trim { it <= ' ' }) {
                    data.type = "mp3"
                } else if ("audio/ext-mpeg" == cursor.getString(5).trim { it <= ' ' }) {
                    data.type = "mp3"
                } else if ("audio/x-ms-wma" == cursor.getString(5).trim { it <= ' ' }) {
                    data.type = "wma"
                } else if ("audio/mp4a-latm" == cursor.getString(5).trim { it <= ' ' }) {
                    data.type = "aac"
                } else if ("audio/aac" == cursor.getString(5).trim { it <= ' ' }) {
                    data.type = "aac"
                }

                // When the DATA column is null, music_path is left as MusicData sets it.
                if (cursor.getString(7) != null) {
                    data.music_path = cursor.getString(7)
                }

                this.data!!.add(data)
                // The cursor is closed here when the rows run out, and in the else branch when
                // there are none, so both paths release it.
                if (!cursor.moveToNext()) {
                    cursor.close()
                    break
                }
            }
        } else {
            cursor.close()
        }
        Log.e("hero", "audio data is ready")
    }


    override fun onClick(v: View) {
        finish()
    }

    /**
     * Clearing stop and timeThread makes the polling loop fail its condition and end, and the
     * player is stopped and released before the screen closes.
     */
    override fun finish() {
        stop = false
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
        }
        musicView = null
        mediaPlayer = null
        timeThread = null
        super.finish()
    }
    /**
     * The same reset is repeated because the activity can be destroyed without finish being
     * called; the safe call skips release when the player is already null.
     */
    override fun onDestroy() {
        stop=false
        musicView=null
        mediaPlayer?.release()
        mediaPlayer=null
        timeThread=null
        super.onDestroy()
    }

    var musicView:MusicView?=null
    var mediaPlayer:MediaPlayer?=null
    var selMusicData:MusicData?=null
    /**
     * The preview range in milliseconds, copied from the selected MusicData's stat and end; the
     * polling thread reads both.
     */
    var start=0
    var end=0
    @Throws(IOException::class)
    fun palyMusic(value: MusicData?) {
        // A null value stops playback and clears the selection and the loop flag. The player is
        // stopped but not released.
        if(value==null){
            stop=false
            selMusicData=value
            timeThread=null
            L.e("MusicData", "当前播放时间  关闭计时")
            mediaPlayer?.stop()
            return
        }
        end=value!!.end
        L.e("MusicData", "\${selMusicData!=value}")
        L.eJson2("MusicData == ",value)
        // A different track gets a fresh looping player that starts once preparation completes.
        // For the same track, only the range is updated. For example, moving stat from 0 to 5000
        // pauses, seeks to 5000 ms and resumes, while a change to end alone just takes effect on
        // the next poll.
        if(selMusicData!=value){
            selMusicData=value
            start=value.stat
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer?.isLooping=true
            mediaPlayer?.setDataSource(value.music_path)
            mediaPlayer?.prepareAsync()
            mediaPlayer?.setOnPreparedListener(MediaPlayer.OnPreparedListener {
                it.start()
            })
        }else{
            selMusicData!!.end=value!!.end
            if(start!=value!!.stat){
                start=value!!.stat
                mediaPlayer!!.pause()
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    // stat is in milliseconds, the same unit seekTo takes.
                    mediaPlayer!!.seekTo((selMusicData!!.stat).toLong(), MediaPlayer.SEEK_CLOSEST_SYNC)
                }else{
                    mediaPlayer!!.seekTo(selMusicData!!.stat)
                }
                mediaPlayer!!.start()
            }

        }
        // The new thread is assigned before it starts, so a previous loop sees that it is no
        // longer timeThread and exits.
        stop=true
        if (timeThread != null) {
            timeThread = null
        }
        L.e("MusicData", "当前播放时间  开始计时 ")
        // Loops playback back to start once past end and keeps the range view's progress in sync
        timeThread = Thread {
            while (stop && Thread.currentThread() == timeThread) {
                try {
                    if(mediaPlayer!=null){
                        L.e("MusicData", "当前播放时间22 " + mediaPlayer!!.currentPosition)
                        try {
                            // With start 5000 and end 20000, the first poll after the position
                            // passes 20000 ms seeks back to 5000 ms, so the preview repeats only
                            // the chosen range.
                            if(mediaPlayer!!.currentPosition>end){
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                                    mediaPlayer!!.seekTo(start.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC)
                                }else{
                                    mediaPlayer!!.seekTo(start)
                                }
                                mediaPlayer!!.start()
                            }
                            if (musicView != null && musicView!!.rangeView != null && mediaPlayer != null) {
                                if(musicView!=null){
                                    // The range view is updated through post because this loop
                                    // runs off the UI thread; by then the screen may have closed.
                                    musicView?.post{
                                        musicView?.rangeView?.setProgress(mediaPlayer?.currentPosition ?: return@post)
                                    }
                                }

                            }
                        }catch (e:Exception){
                            L.e("MusicData", "当前播放时间 Exception $e")
                        }

                    }

                    // Polling every 40 ms gives about 25 progress updates per second.
                    Thread.sleep(40)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        timeThread!!.start()
    }
    var timeThread:Thread?=null
    var stop=false



    companion object{
        const val TYPE_EX="extractor_audio"
        const val TYPE_MIX="mix_audio"
    }

    /**
     * A range of stat 0 with end equal to music_second covers the whole track, so trimming is
     * skipped. Otherwise the milliseconds are integer-divided into seconds; for example, stat 2500
     * and end 12900 cut from 2 s to 12 s into aac1.aac.
     */
    fun succeed(path: String){

        if(selMusicData!!.stat==0&&selMusicData!!.end==selMusicData!!.music_second){
            subNeed(path)
        }else{
            FFmpegUtil.subAudioSAE(path, Constants.getPath(
                    Environment.DIRECTORY_MUSIC, "aac1.aac"
            ),selMusicData!!.stat / 1000,selMusicData!!.end / 1000
                    ,object : ValueCallback<String?> {
                override fun onReceiveValue(value1: String?) {
                    subNeed(value1!!)
                }
            })
        }
    }
    /**
     * The clip length is (end - stat) / 1000 whole seconds, for example 30 for 0 to 30000. It is
     * passed with needTime to subAudio, which writes aac.aac. The callback stores the output path
     * in native_path, returns selMusicData under "data" with RESULT_OK, and finishes.
     */
    fun subNeed(value: String){
        FFmpegUtil.subAudio(
                value,
                Constants.getPath(Environment.DIRECTORY_MUSIC, "aac.aac"),
                (selMusicData!!.end-selMusicData!!.stat)/1000, needTime, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                L.e("输出文件 == ", "decodeOve == $value")
                zipDialog!!.dismiss()
                val intent = Intent()
                selMusicData!!.native_path=value
                intent.putExtra("data", selMusicData!! as Serializable)
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }

}
