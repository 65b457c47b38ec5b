/*
 * Lets the user search music by keyword, preview one result as a looping clip limited to a chosen
 * range, and return a trimmed AAC file to the calling screen. A query comes from the editor
 * action, a history chip, pull-to-refresh or load-more, and each of these sets `page` and calls
 * `shuaxin`, which fills the result adapter from `cPresenter`. Tapping a row expands it and calls
 * `palyMusic`, which builds or reuses the single `MediaPlayer` and starts a polling thread that
 * keeps playback inside `start`..`end` and pushes progress to `musiView`. The confirm button runs
 * `downMatter` → `succeed` → `subNeed`, which ends with `setResult` and `finish`.
 */
package com.zendeza.editvideo.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.MusicBean
import com.zendeza.editor.bean.MusicData
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FFmpegUtil
import com.zendeza.editor.utlis.FileSizeUtil
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.DividerItemDecoration
import com.zendeza.editor.view.MusicView
import com.zendeza.editvideo.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.utils.DateUtils
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog
import java.io.IOException
import java.io.Serializable

class SearchMusicActivity2 : AppCompatActivity() {
    /**
     * One player serves the whole screen. It is rebuilt when a different track is chosen and
     * released in onDestroy.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * The playback window in milliseconds, copied from the selected item. The polling thread seeks
     * back to `start` whenever the position passes `end`.
     */
    var start: Int = 0
    var end: Int = 0
    /**
     * Loop flag for the polling thread. It is set true each time playback starts, and setting it
     * false makes the thread exit at its next check.
     */
    var stop: Boolean = false
    /**
     * The MusicView of the expanded row. Progress is pushed to it, and it is cleared in onDestroy
     * so that no progress posts reach the destroyed view.
     */
    var musiView: MusicView? = null
    /**
     * The polling thread only keeps running while this field still refers to it. Assigning null or
     * a new thread therefore retires the old one within one 40 ms tick.
     */
    var timeThread: Thread? = null
    /**
     * The track currently loaded into `mediaPlayer`. It is compared with `!=` (equals) to decide
     * between rebuilding the player and only adjusting the range.
     */
    var selMusicData: MusicData? = null
    var searchData = ""
    /**
     * Result page to request. A value of 1 means a fresh search that clears earlier results.
     */
    var page = 1
    var cPresenter: CPresenter? = null
    var imm: InputMethodManager? = null
    var adapter: BaseQuickAdapter<MusicData, BaseViewHolder>? = null
    var hisAdapter: BaseQuickAdapter<String, BaseViewHolder>? = null
    /**
     * The item whose confirm button was tapped. downMatter replaces it with a copy whose range is
     * in seconds.
     */
    var selItem = MusicData()
    var needTime = 0
    /**
     * Created on the first download and reused for later ones.
     */
    @JvmField
    var downloadDialog: ZIpDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_music1)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        cPresenter = CPresenter(this)
        var bundle = intent
        // The length the caller asked for, passed on to FFmpegUtil.subAudio. It is 0 when the
        // extra is absent.
        needTime = bundle.getIntExtra("time", 0)
        val flexboxLayoutManager = FlexboxLayoutManager(this)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#ffffff"))//改变状态栏的背景颜色
            .fitWindow(true)
            .light(true)//改变状态栏字体的颜色(黑色字体)
            .apply()//使设置立即生效
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        //flex_wrap: 数值、
        //                  nowrap（默认）：不换行排列
        //                  wrap：换行
        //                  wrap‐reverse：换行，第一行在下方
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        // History chips flow left to right and wrap onto new rows.
        findViewById<RecyclerView>(R.id.recy_his).layoutManager = flexboxLayoutManager
        initHisAdapter()
        findViewById<RecyclerView>(R.id.recy_his).adapter = hisAdapter
        findViewById<RecyclerView>(R.id.recy_his).addItemDecoration(DividerItemDecoration(this, 2, 25, R.color.white))

        // Clears history both in MainToken storage and in the visible chip list.
        findViewById<ImageView>(R.id.iv_del).setOnClickListener {
            MainToken.historyColse()
            hisAdapter!!.setNull()
        }

        // Resets the screen to its idle state: empty query, no empty-result notice, history
        // visible, and no results.
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            findViewById<EditText>(R.id.et_search).setText("")
            findViewById<LinearLayoutCompat>(R.id.ll_display).visibility = View.GONE
            findViewById<LinearLayoutCompat>(R.id.ll_area).visibility = View.VISIBLE
            adapter!!.setNull()
        }
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
            ) {

            }

            // The clear button is shown only while the query has text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
                }
                L.e("onTextChanged", "s!!.isNotEmpty() == " + s!!.isNotEmpty())

            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener { v, actionId, event ->
            L.e("get_music_list", "get_music_list actionId == " + actionId)
            // 3 is EditorInfo.IME_ACTION_SEARCH. Returning false lets the default action handling
            // run as well.
            if (actionId == 3) {
                page = 1
                L.e("get_music_list", "get_music_list onEditorAction")
                shuaxin()
            }
            false
        }
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this)
        adapter = object : BaseQuickAdapter<MusicData, BaseViewHolder>(R.layout.item_media_audio) {
            override fun convert(helper: BaseViewHolder, item: MusicData, position: Int) {
                ImgLoader.display(mContext, item.photo_path, helper.getImageView(R.id.audio_type))
                var ll_seek = helper.getView<LinearLayout>(R.id.ll_seek)
                var music_view = helper.getView<MusicView>(R.id.music_view)
                // The view's callback re-enters palyMusic with this same item. Because the item is
                // already selected, palyMusic only takes its new end, and seeks when its start
                // moved.
                music_view!!.setCallback { data ->
                    palyMusic(item)
                }
                var btn = music_view!!.btn
                // Confirm button: remembers the item and starts preparing the audio file.
                btn.setOnClickListener {
                    selItem = item
                    downMatter()
                }
                // Only the row marked `isShow` displays its seek panel, so at most one row appears
                // expanded after a full rebind.
                ll_seek.visibility = if (item.isShow) View.VISIBLE else View.GONE
                helper.setText(R.id.audio_name, item.file_name)
                        .setText(R.id.audio_size, item.file_singer)
                        .setText(R.id.audio_duration, DateUtils.covertToDate(item.music_second))
                        .setOnClickListener(R.id.rel_all) { view ->
                            if (item.isShow) {
                                // Collapsing the open row stops playback through the null path of
                                // palyMusic.
                                item.isShow = false
                                palyMusic(null)
                                notifyItemChanged(position)
                            } else {
                                // Expanding resets the range to the whole track. For example, a 30
                                // s track gets stat 0 and end 30000, because music_second is
                                // already in milliseconds.
                                item.stat = 0
                                item.end = item.music_second
                                music_view.setInfoNative(item)
                                musiView = music_view
                                music_view.requestLayout()
                                // Every other row is collapsed, and the whole list is rebound so
                                // their panels hide.
                                getData().forEach {
                                    it.isShow = false
                                }
                                item.isShow = true
                                notifyDataSetChanged()
                                palyMusic(item)
                            }
                        }
            }

        }
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // Pull-to-refresh reruns the current query from the first page.
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                shuaxin()
            }

        })
        L.e("历史记录", "" + MainToken.getHistory().toString())
        hisAdapter?.setNewData(MainToken.getHistory())
        // Each load-more request asks for the next page with the same query.
        adapter!!.setOnLoadMoreListener {
            page++
            shuaxin()
        }
    }

    fun shuaxin() {
        // Hides history while results or the empty notice take its place.
        findViewById<LinearLayoutCompat>(R.id.ll_area).visibility = View.GONE
        searchData = findViewById<EditText>(R.id.et_search).text.toString().trim()
        // An empty query still ends both the refresh and the load-more indicators, so neither
        // keeps spinning.
        if (searchData.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh()
            adapter!!.loadMoreComplete()
            return
        }
        imm!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        if (page == 1) {
            adapter!!.setNull()
        }
        // Every executed query is stored in history before the request is sent, and the chip list
        // is refreshed from storage.
        MainToken.addHistory(searchData)
        hisAdapter?.setNewData(MainToken.getHistory())
        cPresenter!!.getMusicList(0, page, searchData, object : BaseView<MusicBean> {
            override fun result(bean: MusicBean) {
                // The refresh indicator is tied to page 1 only; later pages end through
                // loadMoreComplete/loadMoreEnd.
                if (page == 1) {
                    findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(true)
                }
                if (bean.code == 0) {
                    // Durations come in seconds and are turned into milliseconds to match
                    // MediaPlayer positions. For example, 42 becomes 42000.
                    for (data in bean.data) {
                        data.music_second = data.music_second * 1000
                    }
                    adapter!!.addAll(bean.data)
                    // More than 3 results keeps paging open. For example, a page with 3 items
                    // calls loadMoreEnd and no further pages are requested.
                    if (bean.data.size > 3) {
                        adapter!!.loadMoreComplete()
                    } else {
                        adapter!!.loadMoreEnd()
                    }
                } else {
                    adapter!!.loadMoreEnd()
                }
                // With no results the history area and the empty notice are shown; otherwise both
                // are hidden.
                findViewById<LinearLayoutCompat>(R.id.ll_area).visibility = if (adapter!!.itemCount > 0) View.GONE else View.VISIBLE
                findViewById<LinearLayoutCompat>(R.id.ll_display).visibility = if (adapter!!.itemCount <= 0) View.VISIBLE else View.GONE

            }

            override fun error() {
                if (page == 1) {
                    findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(false)
                }
                // A failed request also closes paging, so load-more will not retry on its own.
                adapter!!.loadMoreEnd()
            }
        })
    }

    private fun initHisAdapter() {
        // Tapping a chip copies its text into the search box, puts the cursor at the end and runs
        // a page-1 search.
        hisAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_his) {
            override fun convert(helper: BaseViewHolder, item: String, position: Int) {
                helper.setText(R.id.tv_name, item).setOnClickListener(R.id.tv_name) { view ->
                    findViewById<EditText>(R.id.et_search).setText(item)
                    findViewById<EditText>(R.id.et_search).setSelection(item.length)
                    page = 1
                    shuaxin()
                }
            }

        }
    }

    @Throws(IOException::class)
    fun palyMusic(value: MusicData?) {
        // The null path stops sound and clears the selection, so the next call takes the rebuild
        // branch and releases this player there. `stop = false` ends the polling thread.
        if (value == null) {
            stop = false
            selMusicData = value
            timeThread = null
            if (mediaPlayer != null) {
                mediaPlayer!!.stop()
            }
            return
        }
        // `end` is always refreshed from the item, so a moved end handle takes effect on the next
        // tick without a seek.
        end = value.end
        L.eJson2("MusicData == ", value)
        L.eJson2("MusicData == ", selMusicData != value)
        // A different track: the old player is released and a new looping player is prepared
        // asynchronously. It starts only in the prepared callback, so there is no sound until
        // loading finishes.
        if (selMusicData != value) {
            selMusicData = value
            start = value.stat
            if (mediaPlayer != null) {
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
            }
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.isLooping = true
            mediaPlayer!!.setDataSource(value.music_path)
            mediaPlayer!!.prepareAsync()
            //装载完毕回调
            mediaPlayer!!.setOnPreparedListener { mediaPlayer ->
                L.e("MusicData == ", "setOnPreparedListener == " + value.music_path)
                mediaPlayer.start()
            }
        } else {
            // The same track: the end is kept on the selected item, and when the start handle
            // moved, playback jumps to the new start. Build O and later use SEEK_CLOSEST_SYNC;
            // older builds use plain seekTo.
            selMusicData!!.end = value.end
            // 开启播放
            if (start != value.stat) {
                start = value.stat
                mediaPlayer!!.pause()
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    mediaPlayer!!.seekTo(selMusicData!!.stat.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC);
                } else {
                    mediaPlayer!!.seekTo(selMusicData!!.stat);
                }
                mediaPlayer!!.start()
            }
        }
        // Whichever branch ran, a fresh polling thread replaces the previous one.
        stop = true
        if (timeThread != null) {
            timeThread = null
        }
        timeThread = Thread(Runnable {
            // Exits when `stop` is cleared or when `timeThread` has been reassigned, so only one
            // poller acts at a time.
            while (stop && timeThread === Thread.currentThread()) {
                try {
                    // The position is checked about 25 times per second.
                    Thread.sleep(40)
                    if (mediaPlayer != null) {
                        try {
                            val currentPosition = mediaPlayer!!.currentPosition
                            // Example: with start 15000 and end 45000, a position of 45040 seeks
                            // back to 15000 and resumes playback.
                            if (currentPosition > end) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    mediaPlayer!!.seekTo(start.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC);
                                } else {
                                    mediaPlayer!!.seekTo(start);
                                }
                                mediaPlayer!!.start()
                            }
                            // Without a bound view the loop keeps enforcing the range but skips
                            // progress updates.
                            if (musiView == null) {
                                continue
                            }
                            // The progress update is posted to the view's thread, because the
                            // range view must be touched on the UI thread.
                            musiView!!.post(Runnable {
                                val rangeView = musiView?.rangeView
                                val mediaPlaye0 = mediaPlayer
                                if (rangeView != null && mediaPlaye0 != null) {
                                    rangeView.setProgress(mediaPlayer!!.currentPosition)
                                }
                            })
                        } catch (e: Exception) {
                            // Errors from player calls in this tick, such as reading the position,
                            // are logged and the loop goes on.
                            L.e("MusicData", "当前播放时间" + " Exception " + e)
                        }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
            return@Runnable
        })
        timeThread!!.start()
    }

    /**
     * 下载并处理选中的音乐
     */

    fun downMatter() {
        // Stops the poller and pauses the preview before file work begins.
        stop = false
        timeThread = null
        if (mediaPlayer != null) {
            mediaPlayer!!.pause()
        }
        // The range is converted from milliseconds to seconds for trimming. For example, stat
        // 15000 and end 45000 become 15 and 45. This is done on a copy, so the row keeps its range
        // in milliseconds for playback and for the next confirm.
        selItem = GsonManager.getInstance().convert(GsonManager.getInstance().toJson(selItem), MusicData::class.java)
        selItem.stat = selItem.stat / 1000
        selItem.end = selItem.end / 1000
        // All working files live in the app's music directory.
        val dir_path = Constants.getPath(Environment.DIRECTORY_MUSIC, "")
        // The file name is the last path segment of the URL. For example, `.../song.mp3` gives
        // `song.mp3`, `names[0]` is `song` and the AAC target is `<dir>/song.aac`.
        val name = selItem.music_path.substring(selItem.music_path.lastIndexOf("/") + 1)
        var names = name.split(".")
        var aacPath = dir_path + "/" + names[0] + ".aac"
        L.e("sssssss", "name == $name")
        // The tracks are handled in three ways: an existing AAC is reused, an earlier download is
        // only converted, and anything else is downloaded first. Only the download path shows the
        // dialog.
        if (FileSizeUtil.fileIsExists(aacPath)) {
            succeed(aacPath)
        } else if (FileSizeUtil.fileIsExists(dir_path + "/" + name)) {
            FFmpegUtil.audioMp3toAAC(dir_path + "/" + name, aacPath, object : ValueCallback<String> {
                override fun onReceiveValue(decodeOve: String) {
                    succeed(decodeOve)
                }
            })
        } else {
            if (downloadDialog == null) {
                downloadDialog = ZIpDialog(this, "素材整理中...")
            }
            EasyHttp.downLoad(selItem.music_path)
                    .savePath(dir_path + "/")
                    .saveName(name)
                    .execute(object : DownloadProgressCallBack<String>() {

                        override fun onStart() {
                            downloadDialog!!.show()
                        }

                        // A failed download shows the error message and closes the dialog. succeed
                        // is not called, so the screen stays open.
                        override fun onError(e: ApiException) {
                            HttpLog.i("======" + Thread.currentThread().name)
                            L.e("文件保存路径 onError ", e.message)
                            ToastUtils.show(e.message)
                            downloadDialog?.dismiss()
                        }

                        override fun update(
                                bytesRead: Long, contentLength: Long,
                                done: Boolean
                        ) {
                            val l = bytesRead * 98 / contentLength
                        }

                        override fun onComplete(
                                path: String
                        ) {
                            // After the download is saved, it is converted to AAC. The dialog
                            // closes only after the converted file has been handed to succeed.
                            FFmpegUtil.audioMp3toAAC(
                                path, aacPath, object : ValueCallback<String> {
                                    override fun onReceiveValue(decodeOve: String) {
                                        succeed(decodeOve)
                                        downloadDialog?.dismiss()
                                    }
                                }
                            )
                        }
                    })
        }
    }

    fun succeed(path: String) {
        // When stat is 0 and end equals music_second, the file goes straight to subNeed. Otherwise
        // FFmpegUtil.subAudioSAE cuts stat..end, now in seconds, into the fixed file aac1.aac,
        // which each run overwrites.
        if (selItem.stat == 0 && selItem.end == selItem.music_second) {
            subNeed(path)
        } else {
            val aacPath1 = Constants.getPath(Environment.DIRECTORY_MUSIC, "aac1.aac")
            FFmpegUtil.subAudioSAE(path, aacPath1, selItem.stat, selItem.end, object : ValueCallback<String> {
                override fun onReceiveValue(decodeOve: String) {
                    subNeed(decodeOve)
                }
            })
        }
    }

    fun subNeed(value: String) {
        // The final output always goes to the same aac.aac path, so each confirm overwrites the
        // previous result.
        val aacPath = Constants.getPath(Environment.DIRECTORY_MUSIC, "aac.aac")
        // Receives the clip's length and the caller's `needTime`. For example, stat 15 and end 45
        // pass a length of 30.
        FFmpegUtil.subAudio(
            value,
            aacPath,
            (selItem.end - selItem.stat),
            needTime,
            object : ValueCallback<String> {
                override fun onReceiveValue(decodeOve: String) {
                    L.e("输出文件 == ", "decodeOve == " + decodeOve)
                    //完成裁剪音频需要的时长，返回数据到上一个界面
                    var intent = Intent()
                    // The caller receives the selected item under "data", with `native_path`
                    // pointing at the produced file, and this screen closes.
                    selItem.native_path = decodeOve
                    intent.putExtra("data", selItem as Serializable)
                    setResult(RESULT_OK, intent)
                    finish()

                }

            }
        )
    }

    /**
     * Only pauses the player. `stop` stays set, so the poller keeps running and can restart
     * playback when the position passes `end`.
     */
    override fun onPause() {
        super.onPause()
        if (null != mediaPlayer)
            mediaPlayer!!.pause();
    }

    override fun onDestroy() {
        // Detaches the view, ends the poller and releases the player before the activity is torn
        // down.
        musiView = null
        stop = false
        timeThread = null
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
        }
        super.onDestroy()
    }
}
