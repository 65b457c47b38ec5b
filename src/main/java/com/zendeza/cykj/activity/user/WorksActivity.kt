/*
 * Plays the user's own works as a full-screen vertical pager, one video per page, starting at an
 * index the caller passes. Items come from the static listData, which the caller fills before
 * calling openMain. The adapter binds each TemplateData to a JzvdStdTikTok player that streams
 * through the proxy cache. The layout manager's page callbacks start the visible video, release
 * the one leaving, and at the bottom page call shuaxin to append more works after last_id.
 * Per-item buttons fill the share fields and open the share dialog, confirm deletion through
 * CPresenter and EventBus, or download the video file with a progress dialog.
 */
package com.zendeza.cykj.activity.user

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import cn.jzvd.Jzvd

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.dialog.ShareDialog
import com.zendeza.cykj.listener.OnShareClickListener
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.dialog.DownloadDialog
import com.zendeza.editor.dialog.TipDialog
import com.zendeza.editor.eventbus.DeleteEvent
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.eventbus.UserPageEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.listVideo.JzvdStdTikTok
import com.zendeza.editor.listVideo.OnRecyViewListener
import com.zendeza.editor.listVideo.RecyViewLayoutManager
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FileSizeUtil
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.StringUtils
import com.zendeza.editor.utlis.WXShare
import com.zendeza.editvideo.CApp
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.danikula.videocache.HttpProxyCacheServer
import com.hjq.toast.ToastUtils
import com.umeng.analytics.MobclickAgent
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.internal.utils.SingleMediaScanner
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_works.*

import org.greenrobot.eventbus.EventBus

//我的作品播放页
class WorksActivity : IMBaseActivity() {

    /**
     * Index of the page on screen. The page callbacks compare against it to drop repeat selections
     * and to release only the page that was playing, and it is sent in DeleteEvent after a
     * deletion.
     */
    var mCurrentPosition = 0


    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null
    /**
     * The delete button sets this to the tapped item's id just before calling delWorks, which
     * reads it when the user confirms.
     */
    var videoId = ""

    private var shareDialog: ShareDialog? = null

    companion object {
        /**
         * Key for the start index extra; the same text with "1" appended carries typeId, which
         * this class never reads.
         */
        val POSITION = "WorksActivity"
        /**
         * Shared static list that onCreate binds directly. It must hold at least one item, and the
         * passed position must be within it, before openMain is called, because onCreate indexes
         * it and reads its last element.
         */
        var listData = ArrayList<TemplateData>()

        fun openMain(context: Context, position: Int, typeId: String) {
            val intent = Intent(context, WorksActivity::class.java)
            intent.putExtra(POSITION, position)
            intent.putExtra(POSITION + 1, typeId)
            // NEW_TASK allows openMain to be called with a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_works)
        // Assigned before any click can reach delWorks or shuaxin, which both call it; shuaxin
        // skips loading while it is null.
        cPresenter = CPresenter(this)

        mCurrentPosition = intent.getIntExtra(POSITION, 0)

        shareDialog = ShareDialog(this, object : OnShareClickListener {
            override fun weixin() {
                // Type 1 here and 0 for pengyou are passed unchanged to shareWXWorks2.
                share(1)
            }

            override fun pengyou() {
                share(0)
            }

            override fun copy() {
                L.e("templateData", "templateData == $url")
                // url holds what the rel_download handler stored before it opened this dialog; the
                // copied text drops every "&way=app".
                StringUtils.setCopy(url.replace("&way=app", ""), this@WorksActivity)
            }

            override fun qq() {
            }

            override fun zone() {
            }
        })

        UltimateBarX.statusBar(this).transparent().fitWindow(false).light(false).apply()

        val layoutManager = RecyViewLayoutManager(this, RecyclerView.VERTICAL)
        val pagerSnapHelper = PagerSnapHelper()
        // PagerSnapHelper.attachToRecyclerView throws if the RecyclerView already has an
        // OnFlingListener, so it is cleared first.
        recycler.onFlingListener = null
        pagerSnapHelper.attachToRecyclerView(recycler)
        recycler.layoutManager = layoutManager

        layoutManager.setOnViewPagerListener(object : OnRecyViewListener {

            override fun onInitComplete() {
                // Starts playback once the first layout is done, because no page selection fires
                // for the starting page.
                autoPlayVideo()
            }

            override fun onPageRelease(isNext: Boolean, position: Int) {
                // Releases the players only when the page being left is the one recorded as
                // current.
                if (mCurrentPosition == position) {
                    Jzvd.releaseAllVideos()
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                // Ignores repeated callbacks for the same page. mCurrentPosition is updated only
                // after autoPlayVideo, so it still holds the old index during that call.
                if (mCurrentPosition == position) return
                if (isBottom) {
                    shuaxin()
                }
                autoPlayVideo()
                mCurrentPosition = position
            }
        })
        setAdapter()
        recycler.adapter = adapter
        // Makes convert start the starting item's video once, when that item is first bound;
        // convert then clears the flag.
        listData[mCurrentPosition].isPlay = true
        adapter!!.setNewData(listData)
        // Paging cursor: shuaxin asks for the works that follow this id.
        last_id = listData.last().id

        recycler.addOnChildAttachStateChangeListener(object :
            RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
            }

            // When a page leaves the window, its player is released only if it holds the URL now
            // playing and the current player's screen is not 1. Any exception, such as a view
            // without jz_video, is ignored.
            override fun onChildViewDetachedFromWindow(view: View) {

                try {
                    val jzvd: Jzvd = view.findViewById(R.id.jz_video)
                    if (Jzvd.CURRENT_JZVD != null && jzvd.jzDataSource.containsTheUrl(
                            Jzvd.CURRENT_JZVD.jzDataSource.currentUrl
                        ) && Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.screen != 1
                    ) {
                        Jzvd.releaseAllVideos()
                    }
                } catch (e: Exception) {
                }
            }
        })
        // Scrolls only after the adapter has its data, so the requested index exists.
        layoutManager.scrollToPosition(mCurrentPosition)
    }

    /**
     * Starts the player in the first attached child, which the snap helper keeps as the single
     * page on screen. A missing recycler or child does nothing, and errors are swallowed.
     */
    private fun autoPlayVideo() {
        try {
            if (recycler != null && recycler.getChildAt(0) != null) {
                val view = recycler?.getChildAt(0)
                val tok: JzvdStdTikTok? = view?.run {
                    findViewById(R.id.jz_video)
                }
                tok?.startVideoAfterPreloading()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * 创建列表适配器
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat", "SetJavaScriptEnabled")
    fun setAdapter() {
        adapter = object :
            BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_preview) {

            // Runs on every bind and rebind, so the player is set up again each time a page is
            // reused.
            override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {

                val jzVideo = helper.getView<JzvdStdTikTok>(R.id.jz_video)


                ImgLoader.display(mContext, MainToken.avatar, helper.getImageView(R.id.iv_me))
                // The video thumbnail comes from share_url, not from a separate thumbnail field.
                ImgLoader.display(mContext, item.share_url, jzVideo.thumbImageView)

                val proxy: HttpProxyCacheServer = CApp.getProxy()

                // 预加载下一个视频
                if (helper.layoutPosition + 1 < itemCount) {
                    var data = getItem(helper.layoutPosition + 1)
                    if (data != null) {
                        // Warms the proxy cache for the next item so the swipe to it starts
                        // faster; the last item has no next and skips this.
                        CApp.getProxy().preLoad(data.path, 3);
                    }
                }


                // Playing the local proxy URL routes the bytes through HttpProxyCacheServer, so
                // the data preLoad cached is reused.
                var proxyUrl =
                    proxy.getProxyUrl(item.path)

                jzVideo.setLoadingGONE()


                setPlay(jzVideo, proxyUrl.toString())

                helper.setText(R.id.tv_name, "@" + MainToken.nickname)
                    .setText(R.id.tv_title, item.template_title)
                    .setText(R.id.tv_music, item.music_title)
                    .setOnClickListener(R.id.back) {
                        this@WorksActivity.finish()
                    }.setOnClickListener(R.id.rel_edit) {

                    }
                    .setOnClickListener(R.id.rel_download) {
                        // These activity fields feed share() and the copy action. For example, an
                        // item with an empty share_thumb shares its share_url image instead.
                        url = item.share_app_url
                        imgUrl = item.share_thumb
                        template_title = item.template_title
                        description = item.share_vice_title
                        if (imgUrl.isEmpty()) {
                            imgUrl = item.share_url
                        }
                        show_title = item.share_main_title

                        shareDialog!!.show()
                    }.setOnClickListener(R.id.ll_del) {
                        videoId = item.id
                        delWorks()
                    }.setOnClickListener(R.id.ll_home) {
                        // Pauses playback and posts FinishEvent(2) and UserPageEvent(0) for other
                        // screens before closing this one.
                        Jzvd.goOnPlayOnPause()
                        EventBus.getDefault().post(FinishEvent(2))
                        EventBus.getDefault().post(UserPageEvent(0))
                        this@WorksActivity.finish()
                    }.setOnClickListener(R.id.iv_me) {
                        this@WorksActivity.finish()
                    }.setOnClickListener(R.id.ll_down) {
                        // Downloads only with write permission. Otherwise it asks for the
                        // permission with request code 1 and starts nothing in this tap.
                        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            downMatter(item.path)
                        } else {
                            ActivityCompat.requestPermissions(
                                this@WorksActivity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                1
                            )
                        }
                    }
                // Starts playback once, then clears the flag so later rebinds of this item do not
                // restart it.
                if (item.isPlay) {
                    item.isPlay = false
                    jzVideo.startVideo()
                }
            }
        }
    }

    /**
     * Created on first delete and reused after that; each delWorks call sets its text and button
     * handlers again.
     */
    var tipDialog: TipDialog? = null

    /**
     * 删除作品
     */
    private fun delWorks() {
        if (tipDialog == null) {
            tipDialog = TipDialog(this)
        }
        tipDialog!!.show()
        tipDialog!!.setContext("是否删除该作品？")
        // On confirm, calls delete_works. Code 0 toasts, posts DeleteEvent(1, mCurrentPosition)
        // and closes. A code strictly between 40000 and 50000, for example 40001, logs the user
        // out and posts LoginEvent(0). Any other code toasts bean.msg. error() does nothing.
        tipDialog!!.setGoClick("确定") {
            tipDialog!!.dismiss()
            cPresenter!!.delete_works(videoId, object : BaseView<BaseBean> {
                override fun result(bean: BaseBean) {
                    if (bean.code == 0) {
                        ToastUtils.show("删除成功")
                        EventBus.getDefault().post(DeleteEvent(1, mCurrentPosition))
                        finish()

                    } else if (bean.code < 50000 && bean.code > 40000) {
                        MainToken.logout()
                        EventBus.getDefault().post(LoginEvent(0))
                    } else {
                        ToastUtils.show(bean.msg)
                    }
                }

                override fun error() {

                }
            })
        }
        tipDialog!!.setColseClick("取消") {
            tipDialog!!.dismiss()
        }
    }


    /**
     * Stops the players, cancels any running download and closes its dialog before the activity
     * goes away.
     */
    override fun onDestroy() {
        try {
            Jzvd.releaseAllVideos()
        } catch (e: Exception) {
        }
        downDisposable?.dispose()
        downloadDialog?.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        try {
            // Pauses the current player while the screen is hidden; onResume below resumes it.
            Jzvd.goOnPlayOnPause()
        } catch (e: Exception) {
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try {
            Jzvd.goOnPlayOnResume()
        } catch (e: Exception) {
        }
    }


    /**
     * Sets two global Jzvd flags on every bind: progress saving is off, and the Wi-Fi tip counts
     * as already shown. setUp receives the path as both URL and title.
     */
    fun setPlay(jzvdStdTikTok: JzvdStdTikTok, path: String) {

        Jzvd.SAVE_PROGRESS = false
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true

        jzvdStdTikTok.setUp(
            path,
            path, 1
        )
    }

    /**
     * The file name is the text after the last '/', so ".../v/abc.mp4" gives "abc.mp4". If that
     * file already exists in the video folder, the method only shows a toast; otherwise it
     * downloads the file and keeps the Disposable so onDestroy can cancel it.
     */
    fun downMatter(path: String) {
        L.e("sssssss", "" + Constants.VIDEO_DIR)
        val saveDir = Constants.VIDEO_DIR.path
        val name = path.substring(path.lastIndexOf("/") + 1)
        L.e("sssssss", "name == $name")
        if (FileSizeUtil.fileIsExists("$saveDir/$name")) {
            ToastUtils.show("作品已下载")
        } else {
            if (downloadDialog == null) {
                downloadDialog = DownloadDialog(this)
            }
            downDisposable = EasyHttp.downLoad(path)
                .savePath("$saveDir/")
                .saveName(name)
                .execute(object : DownloadProgressCallBack<String>() {
                    override fun onStart() {
                        this@WorksActivity.downloadDialog!!.show()
                        downloadDialog!!.setMessage("作品下载中...")
                        downloadDialog!!.setProgressBar(0)
                    }

                    override fun onError(e: ApiException) {
                        HttpLog.i("======" + Thread.currentThread().name)
                        L.e("文件保存路径 onError ", e.message)
                        ToastUtils.show(e.message)
                        downloadDialog!!.dismiss()
                    }

                    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                        // Percent complete: for example 512 of 2048 bytes gives 25.
                        val progress = (bytesRead * 100 / contentLength).toInt()
                        this@WorksActivity.downloadDialog!!.setProgressBar(progress)
                        if (done) downloadDialog!!.setMessage("作品下载完成")
                    }

                    override fun onComplete(path: String) {
                        downloadDialog!!.dismiss()
                        ToastUtils.show("作品保存成功： $saveDir/$name")
                        // Scans the saved file so it appears in the device's media library.
                        SingleMediaScanner(this@WorksActivity, "$saveDir/$name") {
                        }
                    }
                })
        }
    }

    private var downloadDialog: DownloadDialog? = null
    private var downDisposable: Disposable? = null

    /**
     * 获取上拉数据
     */
    var last_id = ""
    /**
     * Loads the next page after last_id. A non-empty list moves the cursor to its last id, appends
     * the items and marks loading complete. An empty list or a nonzero code marks the end instead.
     * The result is applied on the UI thread, and exceptions are swallowed.
     */
    fun shuaxin() {
        if (cPresenter != null) {
            cPresenter!!.getMyWorks(last_id, object : BaseView<TemplateBean> {
                override fun result(bean: TemplateBean) {
                    try {
                        runOnUiThread {
                            if (bean.code == 0) {
                                if (bean.data.list!!.size != 0) {
                                    last_id = bean.data.list!!.last().id
                                    adapter!!.addData(bean.data.list!!)
                                    adapter!!.loadMoreComplete()
                                } else {
                                    adapter!!.loadMoreEnd()
                                }
                            } else {
                                adapter!!.loadMoreEnd()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun error() {

                }
            })
        }
    }

    /**
     * Share fields, filled from the tapped item by the rel_download handler.
     */
    var url = ""
    var imgUrl = ""
    var template_title = ""
    var show_title = ""
    var description = ""
    /**
     * Loads imgUrl as a bitmap, then fills in blanks: show_title is built from the nickname, plus
     * template_title when that is not empty, and description gets a default text. It logs a
     * "shareWorks" analytics event carrying the name, then shares with the image scaled by
     * zoomImage to 150. Nothing is shared until the bitmap loads.
     */
    fun share(type: Int) {
        Glide.with(this)
            .asBitmap()
            .load(imgUrl)
            .skipMemoryCache(false)
            .into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    if (show_title.isEmpty()) {
                        if (template_title.isEmpty()) {
                            show_title = "#祝福猫视频##${MainToken.nickname}#"
                        } else {
                            show_title =
                                "#祝福猫视频##${MainToken.nickname}##${template_title}#"
                        }
                    }
                    if (description.isEmpty()) {
                        description = "我通过《祝福猫视频》创作了一个视频，推荐你来试试"
                    }
                    val map = HashMap<String?, Any?>()
                    map["name"] = template_title
                    MobclickAgent.onEventObject(this@WorksActivity, "shareWorks", map)
                    WXShare.getInstance(this@WorksActivity).shareWXWorks2(
                        type, url, template_title, show_title,
                        description, FileUtli.zoomImage(resource, 150.0)
                    )
                }

            })
    }
}
