/*
 * Pages through a music list fetched by CPresenter and lets the user pick a track and a range. It
 * then gets the track as a local AAC file, trims it and returns it to the hosting activity. The
 * adapter callback stores the chosen row in item and rangeView, and the row's button starts
 * downMatter. The file path then runs through downMatter, succeed and subNeed via FFmpegUtil
 * callbacks before the result reaches the activity. bind must run before the view is created,
 * because onViewCreated fetches the first page with type straight away.
 */
package com.zendeza.editvideo.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.MusicBean
import com.zendeza.editor.bean.MusicData
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FFmpegUtil
import com.zendeza.editor.utlis.FileSizeUtil
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.MusicView
import com.zendeza.editor.view.PullToRefreshListView
import com.zendeza.editor.view.RangeView
import com.zendeza.editvideo.R
import com.zendeza.editvideo.activity.MusicActivity
import com.example.cj.videoeditor.adapter.MusicAdapter
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog
import java.io.IOException
import java.io.Serializable

class MusicFragment : Fragment() {

    var musicActivity: MusicActivity?=null
    var adapter: MusicAdapter?=null
    var cPresenter: CPresenter?=null

    // music category passed to getMusicList
    var type:Int = 0
    /**
     * Page number for getMusicList: pull-to-refresh resets it to 1, load-more increments it, and
     * page 1 also clears the adapter.
     */
    var page: Int = 1
    /**
     * The selected track, replaced on each row click; its stat and end are milliseconds and drive
     * the trimming in succeed and subNeed.
     */
    var item: MusicData=MusicData()
    var rangeView: RangeView?=null
    var musicView: MusicView?=null
    private var downloadDialog: ZIpDialog?=null
    /**
     * Passed to FFmpegUtil.subAudio as the target length in the last trimming step.
     */
    var needTime: Int = 0

    /**
     * Returns this so a caller can build and configure the fragment in one expression.
     */
    fun bind(type: Int, needTime: Int):MusicFragment {
        this.type = type
        this.needTime = needTime
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_music, container, false)

    /**
     * Forwards to the range view of the last clicked row, and does nothing until a row has been
     * clicked.
     */
    fun setProgress(time: Int) {
        rangeView?.setProgress(time)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A non-null host that is not a MusicActivity makes this cast throw ClassCastException.
        musicActivity = activity as MusicActivity?
        val ll_search = requireView().findViewById<LinearLayoutCompat>(R.id.ll_search)
        ll_search.setOnClickListener {
            musicActivity?.openSearch()
        }
        val mRefreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
        mRefreshLayout.setOnRefreshListener(object :OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                shuaxin()
            }
        })
        // The presenter and adapter must exist before shuaxin, which dereferences both with !!.
        cPresenter = CPresenter(requireContext())
        initAdapter()
        shuaxin()
    }

    private fun initAdapter() {
        adapter = MusicAdapter(context)
        adapter!!.setCallback(object : MusicAdapter.ClickBack {
            // Stores the clicked track and its row's range view so that downMatter and setProgress
            // act on that row; palyMusic is still called when data is null.
            override fun onReceiveValue(musicView: MusicView?, data: MusicData?, position: Int) {
                try {
                    if (null!=data) {
                        item = data
                        rangeView = musicView!!.rangeView;
                        musicView.btn.setOnClickListener {
                            downMatter()
                        }
                        // post defers the scroll until the list has handled the current layout
                        // pass.
                        requireView().findViewById<PullToRefreshListView>(R.id.recycler).post {
                            Thread.sleep(100)
                            requireView().findViewById<PullToRefreshListView>(R.id.recycler).smoothScrollToPosition(
                                position,
                                position
                            )
                        }
                    }

                    musicActivity!!.palyMusic(data)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        })

        requireView().findViewById<PullToRefreshListView>(R.id.recycler).setAdapter(adapter)
        // Load-more increments page first, so shuaxin requests the next page and appends it.
        requireView().findViewById<PullToRefreshListView>(R.id.recycler)
            .setOnLoad { page++; shuaxin() }
    }

    fun shuaxin() {
        L.e("get_music_list", "get_music_list shuaxin")
        if (page == 1) {
            // Clearing on page 1 makes a refresh replace the list instead of appending duplicates.
            adapter!!.setNull()
        }
        cPresenter!!.getMusicList(type, page, "",object : BaseView<MusicBean> {

            override fun result(bean: MusicBean) {
                // The request can finish after the view is destroyed; without this guard
                // requireView would throw.
                if (this@MusicFragment.view == null) return
                if (page == 1)
                    requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                    ?.finishRefresh(true)
                if (bean.code==0) {
                    for (data in bean.data) {
                        // Scales the length by 1000 so it is on the same scale as stat and end,
                        // for example 30 becomes 30000, which succeed compares against end.
                        data.music_second = data.music_second *1000
                    }
                    adapter!!.addData(bean.data)
                    // A page with fewer than 20 rows, for example 13, is treated as the last page
                    // and stops further loading.
                    requireView().findViewById<PullToRefreshListView>(R.id.recycler)
                        .setLoadEnd(bean.data.size != 20)
                }
            }

            override fun error() {
                if (this@MusicFragment.view == null) return
                if (page == 1)
                    requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                        ?.finishRefresh(false)
            }

        })
    }

    fun downMatter() {
        val path = Constants.getPath(Environment.DIRECTORY_MUSIC, "")

        // Takes the last URL segment, for example "a/b/song.mp3" gives "song.mp3". split[0] then
        // gives "song.aac"; text after the first dot is dropped.
        val name: String =
            item.music_path.substring(item.music_path.lastIndexOf("/") + 1)
        val split = name.split(".")
        val fileName1 = path + "/" + split[0] + ".aac"
        L.e("sssssss", "name == $name")

        // There are three cases. A converted AAC already present is used as is, a downloaded
        // source is only converted, and otherwise the file is downloaded and then converted.
        if (FileSizeUtil.fileIsExists(fileName1)) {
            succeed(fileName1)
            return
        } else {
            if (FileSizeUtil.fileIsExists(path + "/" + name)) {
                FFmpegUtil.audioMp3toAAC(path + "/" + name,
                    fileName1, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        succeed(value)
                    }
                })
            } else {
                // The dialog is created once and reused across downloads.
                if (downloadDialog == null) {
                    downloadDialog = ZIpDialog(requireContext(), ("素材整理中..."))
                }
                EasyHttp.downLoad(item.music_path)
                    .savePath(path + "/")
                    .saveName(name)
                    .execute(object : DownloadProgressCallBack<String>() {



                        override fun onStart() {
                            downloadDialog!!.show()
                        }

                        override fun onError(e: ApiException) {
                            HttpLog.i("======" + Thread.currentThread().name)
                            L.e("文件保存路径 onError ", e.message)
                            ToastUtils.show(e.message)
                            if (downloadDialog != null) downloadDialog!!.dismiss()
                        }

                        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                            val l = (98 * bytesRead / contentLength)
                        }

                        // The dialog stays open until the FFmpeg conversion of the downloaded file
                        // reports back, not just until the download ends.
                        override fun onComplete(downloadedPath: String) {
                            FFmpegUtil.audioMp3toAAC(downloadedPath,fileName1, object : ValueCallback<String> {
                                override fun onReceiveValue(value: String) {
                                    succeed(value)
                                    if (downloadDialog != null) downloadDialog!!.dismiss()
                                }
                            })
                        }
                    })
            }
        }
    }

    fun succeed(path: String) {
        // If the whole track is selected (start 0, end equal to the full length), cutting to the
        // range is skipped.
        if (item.stat == 0 && item.end == item.music_second) {
            subNeed(path)
        } else {
            val path1 = Constants.getPath(Environment.DIRECTORY_MUSIC, "aac1.aac")
            // Integer division passes whole seconds, so a start of 12500 ms becomes 12.
            FFmpegUtil.subAudioSAE(
                path,
                path1,
                item.stat / 1000,
                item.end / 1000,
                object : ValueCallback<String> {
                    override fun onReceiveValue(value: String) {
                        subNeed(value)
                    }
                })
        }


    }

    fun subNeed(value: String) {
        // The output name is fixed, so each selection overwrites the previous aac.aac.
        val path1 = Constants.getPath(Environment.DIRECTORY_MUSIC, "aac.aac")
        L.e("输出文件 == ", "item.end == ${item.end}")
        L.e("输出文件 == ", "item.stat == ${item.stat}")
        FFmpegUtil.subAudio(
            value,
            path1,
            (item.end-item.stat)/1000,
            needTime , object : ValueCallback<String> {
                override fun onReceiveValue(value: String) {
                    L.e("输出文件 == ", "subNeed == $value")
                    val intent = Intent()
                    // The final file path is attached to item, which is serialized under "data"
                    // with RESULT_OK before the activity closes.
                    item.native_path = value
                    intent.putExtra("data", item as Serializable)
                    requireActivity().setResult(Activity.RESULT_OK, intent)
                    requireActivity().finish()
                }

            })
    }

}
