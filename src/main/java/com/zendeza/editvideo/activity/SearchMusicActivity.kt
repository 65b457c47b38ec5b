/*
 * A music search screen: submitted queries go through shuaxin, which records them in history, asks
 * CPresenter for a page of results and appends them to MusicAdapter, while stored history entries
 * appear as wrapping chips that re-run a search when tapped. Tapping a result hands its MusicData
 * to palyMusic, which keeps one looping MediaPlayer for the selected track. A polling thread seeks
 * playback back to start once it passes end and pushes the position to the tapped MusicView. The
 * fields page, selMusicData, mediaPlayer, timeThread and stop are shared between the UI callbacks
 * and that thread, and onDestroy clears them to end the loop and free the player.
 */
package com.zendeza.editvideo.activity

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.MusicBean
import com.zendeza.editor.bean.MusicData
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.DividerItemDecoration
import com.zendeza.editor.view.MusicView
import com.zendeza.editvideo.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.adapter.MusicAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.android.synthetic.main.activity_search_music.*

import java.io.IOException

class SearchMusicActivity : AppCompatActivity() {
    var imm: InputMethodManager? = null

    var cPresenter: CPresenter? = null

    var adapter: MusicAdapter? = null
    var hisAdapter: BaseQuickAdapter<String, BaseViewHolder>? = null

    /**
     * Trimmed text of the latest search attempt; when it is empty, shuaxin returns without a
     * request.
     */
    var searchData: String = ""

    /**
     * Every search entry point sets this to 1 before calling shuaxin, so shuaxin clears the result
     * list and the result callback finishes the refresh indicator.
     */
    var page: Int = 1
    /**
     * Holds the last non-null MusicData tapped in the result list.
     */
    var item: MusicData = MusicData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_music)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        cPresenter = CPresenter(this)

        val flexboxLayoutManager = FlexboxLayoutManager(this)

        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#ffffff")) // 通过 Hex 值设置颜色
            .fitWindow(true)     // 通过设置 fitWindow 属性，可以让布局顶开状态栏
            .light(true)         // 图标黑色
            .apply()

        iv_back.setOnClickListener { finish() }
        // Row direction with wrapping makes history chips flow left to right and break onto new
        // lines.
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        recy_his.layoutManager = flexboxLayoutManager
        initHisAdapter()
        recy_his.adapter = hisAdapter
        recy_his.addItemDecoration(
            DividerItemDecoration(
                this,
                2,
                25,
                R.color.white
            )
        )

        // Clears the stored history and then the chip list, so both stay in step.
        iv_del.setOnClickListener {
            //清空历史数据
            MainToken.historyColse()
            hisAdapter!!.setNull()
        }

        // Resets the screen to its idle state: empty query, no empty-result notice, history
        // visible, no results.
        iv_close.setOnClickListener {
            et_search.setText("")
            ll_display.visibility = View.GONE
            ll_area.visibility = View.VISIBLE
            adapter!!.setNull()
        }

        //edittext输入框输入内容回调监听
        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //ImageView为关闭键,初始化为隐藏，一旦editText里面有值了，显示
                iv_close.visibility = if (s!!.isNotEmpty()) View.VISIBLE else View.GONE
                L.e("onTextChanged", "s!!.isNotEmpty() == ${s!!.isNotEmpty()}")
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        et_search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                //搜索按钮点击响应事件
                L.e("get_music_list","get_music_list actionId == $actionId")
                // Only the keyboard's search action starts a query; returning false lets the
                // default editor handling still run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    page = 1
                    L.e("get_music_list","get_music_list onEditorAction")
                    shuaxin()
                }
                return false
            }
        })

        adapter = MusicAdapter(this)
        adapter!!.setCallback(object : MusicAdapter.ClickBack {
            // palyMusic is called even for null data, which stops playback; an IOException from
            // setDataSource is caught here so the tap does not crash.
            override fun onReceiveValue(value: MusicView?, data: MusicData?, position: Int) {
                try {
                    if (data != null) {
                        item = data
                    }
                    palyMusic(data)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // The polling thread reads musiView on every tick, so assigning it here redirects
                // progress updates to the row that was just tapped.
                musiView = value
                // Posting delays the scroll until after the current layout pass has handled the
                // tap.
                recycler.post(Runnable {
                    //稍等列表布局更新后再滚动到选中项
                    Thread.sleep(100)
                    recycler.smoothScrollToPosition(position, position)
                })

            }
        })
        recycler.adapter = adapter

        // Pull-to-refresh repeats the current query from the first page.
        mRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                shuaxin()
            }
        })

        // Fills the chip list from stored history when the screen opens.
        hisAdapter?.setNewData(MainToken.getHistory())
    }

    fun shuaxin() {
        // The history area is hidden before the empty check, so an empty query leaves it hidden.
        ll_area.visibility = View.GONE
        searchData = et_search.text.toString().trim()
        if (searchData.isEmpty())
            return
        imm!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        if (page == 1) adapter!!.setNull()
        // History is written before the request, so a query is recorded even if the request later
        // fails.
        MainToken.addHistory(searchData)
        hisAdapter?.setNewData(MainToken.getHistory())
        //获取音乐列表
        cPresenter!!.getMusicList(0, page, searchData, object : BaseView<MusicBean> {
            override fun result(bean: MusicBean) {
                if (page == 1) mRefreshLayout.finishRefresh(true)
                if (bean.code == 0) {
                    for (data in bean.data) {
                        // Each duration is multiplied by 1000 once, as it arrives; for example 30
                        // becomes 30000.
                        data.music_second = data.music_second * 1000
                    }
                    adapter!!.addData(bean.data)
                    // A successful response with no items shows the empty-result notice.
                    if (bean.data.size == 0) ll_display.visibility = View.VISIBLE
                }
                // The history area comes back only when the adapter holds no results at all.
                ll_area.visibility = if (adapter!!.count > 0) View.GONE else View.VISIBLE

            }

            // On failure only the refresh indicator is ended, and any results already shown stay
            // in place.
            override fun error() {
                if (page == 1) mRefreshLayout.finishRefresh(false)
            }
        })
    }


    private fun initHisAdapter() {
        hisAdapter = object :
            BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_his) {
            // Tapping a chip copies its text into the field and searches it from page 1, which
            // also passes it through addHistory again.
            override fun convert(helper: BaseViewHolder, item: String, position: Int) {
                helper.setText(R.id.tv_name, item)
                    .setOnClickListener(R.id.tv_name) {
                        et_search.setText(item)
                        page = 1
                        shuaxin()
                    }
            }
        }
    }


    /**
     * The track whose player is currently live; an equality check against it decides between
     * building a new player and adjusting the range.
     */
    var selMusicData: MusicData? = null
    /**
     * Volatile because the polling thread reads these while the UI thread swaps or clears them.
     */
    @Volatile var mediaPlayer: MediaPlayer? = null
    @Volatile var timeThread // 用于实时更新播放进度的子线程（非UI线程）
            : Thread? = null
    var musiView: MusicView? = null
    /**
     * Loop window in player position units; the thread seeks to start whenever the position passes
     * end.
     */
    var start = 0
    var end = 0
    /**
     * True while polling should continue; a null selection and onDestroy both clear it so the loop
     * exits.
     */
    @Volatile var stop = false

    /**
     * Splits seconds into zero-padded minutes and seconds: 125 gives "02:05" and 600 gives
     * "10:00".
     */
    fun getTime(time: Int): String {
        var mi = time / 60
        var se = time % 60
        var smi = mi.toString()
        if (mi < 10)
            smi = "0" + mi
        var sse = se.toString()
        if (se < 10)
            sse = "0" + se
        return smi + ":" + sse
    }

    @Throws(IOException::class)
    fun palyMusic(value: MusicData?) {
        // A null selection ends polling and stops the player but keeps the instance, which a later
        // non-null call releases.
        if (value == null) {
            stop = false
            selMusicData = value
            timeThread = null
            mediaPlayer?.stop()
            return
        } else {
            // end is updated before either branch so the running loop picks up a new end without a
            // restart.
            end = value.end
            L.eJson2("MusicData == ", value)
            L.eJson2("MusicData == ", selMusicData != value)
            // A different item gets a fresh looping player and the old one is released. The same
            // item keeps its player and only adjusts the range.
            if (selMusicData != value) {
                // 如果当前没有选中该音乐
                selMusicData = value
                start = value.stat
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer()
                // 播放完后循环播放
                mediaPlayer!!.isLooping = true
                // 网络路径读取音频播放
                mediaPlayer!!.setDataSource(value.music_path)
                // Preparation runs asynchronously, and playback starts from the prepared listener
                // rather than here.
                mediaPlayer!!.prepareAsync() //异步准备，一般音频比较大的话会使用

                mediaPlayer!!.setOnPreparedListener {
                    L.e(
                        "MusicData == ",
                        "setOnPreparedListener == " + value.music_path
                    )
                    it.start()
                }
            } else {
                // 如果用户已经在播放当前音乐而进度了
                selMusicData!!.end = value.end
                // A seek happens only when the start changed; a change to end alone is picked up
                // by the loop.
                if (start != value.stat) {
                    start = value.stat
                    mediaPlayer!!.pause()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // stat is already in milliseconds, as seekTo expects. The mode-taking
                        // seekTo overload exists only from API 26.
                        mediaPlayer!!.seekTo(selMusicData!!.stat.toLong(),MediaPlayer.SEEK_CLOSEST_SYNC)
                    }else{
                        mediaPlayer!!.seekTo(selMusicData!!.stat)
                    }
                    mediaPlayer!!.start()
                }

            }
            stop = true
            if (timeThread != null) {
                timeThread = null
            }
            // 实时更新播放进度的子线程
            timeThread = Thread {
                while (stop && timeThread === Thread.currentThread()) {
                    try {
                        // Polls about 25 times a second.
                        Thread.sleep(40)
                        if (mediaPlayer != null) {

                            //刷新进度条
                            try {
                                // With start 5000 and end 15000, a position of 15040 triggers a
                                // seek back to 5000 and playback resumes there.
                                if (mediaPlayer!!.currentPosition > end) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        mediaPlayer!!.seekTo(start.toLong(),MediaPlayer.SEEK_CLOSEST_SYNC)
                                    }else{
                                        mediaPlayer!!.seekTo(start)
                                    }
                                    mediaPlayer!!.start()
                                }

                                // With no row to update, the tick skips the UI post but keeps
                                // enforcing the loop window.
                                if (musiView == null) continue
                                // Progress is posted to the view because the view can only be
                                // changed on the UI thread.
                                musiView!!.post(Runnable {
                                    mediaPlayer?.let { musiView!!.rangeView.setProgress(it.currentPosition) }
                                })
                            } catch (e: Exception) {
                                L.e("MusicData", "当前播放时间 Exception " + e)
                            }

                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
            timeThread!!.start() // 启动动态更新播放进度的子线程
        }
    }

    override fun onDestroy() {
        // Clearing stop and timeThread ends the polling loop on its next tick before the player is
        // released.
        stop = false
        timeThread = null
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }


}
