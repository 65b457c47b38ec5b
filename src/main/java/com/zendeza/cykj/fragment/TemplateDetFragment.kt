/*
 * Shows a vertically paged, full-screen feed of template videos in which the first visible child
 * starts playing whenever a page settles. bind must supply the starting list, position and typeId
 * before the view is created; onViewCreated then builds the layout manager, adapter and snap
 * helper, and load-more calls shuaxin, whose dataView callback appends each page keyed by last_id.
 * Taps on like, use and share record the tapped item in mPosition or templateData, which dianzan,
 * openTemp and the share handlers read back. If a tap needs login first, mLoginType remembers the
 * action so onLoginEvent can resume it, and openTemp builds tmpConfig from the template's name
 * before handing it to the host activity.
 */
package com.zendeza.cykj.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import cn.jzvd.Jzvd

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.Template2Activity
import com.zendeza.cykj.activity.TemplateActivity
import com.zendeza.cykj.dialog.LoginDialog
import com.zendeza.cykj.dialog.ShareDialog
import com.zendeza.cykj.listener.OnShareClickListener
import com.zendeza.cykj.utli.TempOpenUtil
import com.zendeza.cykj.utli.TempTimeUtil
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.SuccessBean
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.bean.UserBean
import com.zendeza.editor.dialog.DownloadDialog
import com.zendeza.editor.eventbus.DeleteEvent
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.eventbus.ZanEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.listVideo.JzvdStdTikTok
import com.zendeza.editor.listVideo.OnRecyViewListener
import com.zendeza.editor.listVideo.RecyViewLayoutManager
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.utlis.StringUtils
import com.zendeza.editor.utlis.WXShare
import com.zendeza.editvideo.CApp
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.toast.ToastUtils
import com.xuexiang.xupdate.XUpdate

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements OnShareClickListener so the ShareDialog built in onViewCreated calls back into
 * weixin, pengyou and copy here; qq and zone do nothing.
 */
class TemplateDetFragment :  Fragment(), OnShareClickListener {
    /**
     * Created in onViewCreated. Every request goes through it with !!, so shuaxin, dianzan,
     * openTemp and the adapter's handlers can only run after the view has been created.
     */
    var cPresenter: CPresenter? = null
    var fileMain: File? = null
    var loginDialog: LoginDialog? = null
    /**
     * Page last reported as selected by the layout manager. onPageSelected ignores repeats of it,
     * and onPageRelease only stops playback when the released page equals it.
     */
    var mCurrentPosition = 0
    /**
     * Index of the item whose like or use button was tapped last. dianzan, openTemp and openPhoto
     * read listData at this index, and onLoginEvent reuses it after a login.
     */
    var mPosition = 0

    private val REQUEST_DYNAMIC = 21
    var page = 1
    /**
     * Cursor for paging: the id of the last loaded item. It is seeded from listData in
     * onViewCreated and advanced by dataView, and it stays "" if the list starts empty.
     */
    var last_id = ""
    var tmpConfig: TempData = TempData()
    /**
     * Holds "zan", "login" or "". It is set just before loginDialog is shown so onLoginEvent knows
     * whether to rerun dianzan or openTemp, and onDestroy clears it.
     */
    var mLoginType = ""
    private var shareDialog: ShareDialog? = null
    /**
     * Item whose share button was tapped. copy and share read it with !!, so they depend on that
     * tap having happened before the dialog opened.
     */
    var templateData: TemplateData? = null


    var listData: ArrayList<TemplateData> = ArrayList()  //列表
    var position = 0  //初始显示的位置
    /**
     * The literal string "null" locks scrolling in onViewCreated; other values pick the request in
     * shuaxin.
     */
    var typeId: String = ""  //上个界面选择的分类

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every later lookup of R.id.recycler goes through this inflated view via requireView().
        return inflater.inflate(R.layout.fragment_template_det,container,false)
    }

    /**
     * @param listData --- 列表
     * @param position -- 初始显示的位置
     * @param typeId -- 上个界面选择的分类
     */
    fun bind(listData:ArrayList<TemplateData>,position:Int,typeId:String): TemplateDetFragment {
        // Must run before onViewCreated, which fills the adapter from listData and scrolls to
        // position. Returning this lets the call be chained onto construction.
        this.listData=listData
        this.position=position
        this.typeId=typeId
        return this
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The dialogs and the presenter are created before anything can tap or page. The
        // isRegistered check matters because EventBus throws if the same subscriber registers
        // twice, which a recreated view would otherwise do.
        loginDialog = LoginDialog(requireActivity())
        cPresenter = CPresenter(requireActivity())
        downloadDialog = DownloadDialog(requireActivity())
        shareDialog = ShareDialog(requireActivity(), this)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)



        fileMain = requireActivity().getExternalFilesDir("template")
        var linearLayoutManager:RecyViewLayoutManager
        // This compares against the text "null", since typeId is a non-null String. Both scroll
        // directions are overridden to false, so the user stays on the item chosen by position.
        if (typeId.equals("null")){
            //分类为 "null" 时禁止滑动
            linearLayoutManager = object : RecyViewLayoutManager(requireContext(), RecyclerView.VERTICAL) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }

                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        }else{
            linearLayoutManager = RecyViewLayoutManager(requireContext(), RecyclerView.VERTICAL)
        }

        requireView().findViewById<RecyclerView>(R.id.recycler).setLayoutManager(linearLayoutManager)
        // The layout manager reports page life-cycle events here, and these drive playback.
        linearLayoutManager.setOnViewPagerListener(object : OnRecyViewListener {
            override fun onInitComplete() {
                // Starts the first video once the initial layout is done, because no
                // onPageSelected arrives for the starting page.
                autoPlayVideo()
            }

            override fun onPageRelease(isNext: Boolean, position: Int) {
                // Releasing a neighbour page must not stop the video on the page being watched, so
                // all videos are released only when the released page is the current one.
                if (mCurrentPosition == position) {
                    Jzvd.releaseAllVideos()
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                // A repeat report for the same page returns early so the playing video isn't
                // restarted. For example, a swipe from 2 to 3 plays the new child and then sets
                // mCurrentPosition to 3.
                if (mCurrentPosition == position) {
                    return
                }
                autoPlayVideo()
                mCurrentPosition = position
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recycler)
                .addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                    override fun onChildViewAttachedToWindow(view: View) {}
                    // When a child scrolls off screen, all videos are released only if that
                    // child's player holds the URL now playing and the current player's screen
                    // value is not 1. Any exception, such as a missing jz_video view or a null
                    // data source, is swallowed.
                    override fun onChildViewDetachedFromWindow(view: View) {
                        try {
                            val jzvd: Jzvd = view.findViewById(R.id.jz_video)
                            if (Jzvd.CURRENT_JZVD != null && jzvd.jzDataSource.containsTheUrl(Jzvd.CURRENT_JZVD.jzDataSource
                                            .getCurrentUrl()) && Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.screen != 1) {
                                Jzvd.releaseAllVideos()
                            }
                        } catch (e: Exception) {
                        }
                    }
                })

        // The adapter has to exist before it is attached and before setOnLoadMoreListener
        // dereferences it with !!.
        setAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler).setAdapter(adapter)

        val helper = PagerSnapHelper()
        // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if an OnFlingListener
        // is already set, so any existing one is cleared first.
        requireView().findViewById<RecyclerView>(R.id.recycler).setOnFlingListener(null)
        helper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recycler))


        //上拉加载
        adapter!!.setOnLoadMoreListener({
            // shuaxin sends last_id as the cursor; page is only counted here.
            page++
            shuaxin()
        })
        try {
            // last() throws NoSuchElementException on an empty list. The catch then skips
            // setNewData and the scroll, leaving the adapter empty and last_id at "".
            last_id = listData.last().id
            adapter!!.setNewData(listData)
            // With position 5, for example, the sixth item is shown first.
            linearLayoutManager.scrollToPosition(position)
        } catch (e: Exception) {
        }




    }

    /**
     * Plays whichever view is child 0 of the recycler. After snapping, a single full-screen page
     * is showing, and this code treats it as child 0. Errors such as a destroyed view or a failed
     * cast are swallowed, so nothing plays.
     */
    private fun autoPlayVideo() {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.recycler) != null && requireView().findViewById<RecyclerView>(R.id.recycler).getChildAt(0) != null) {
                var tok: JzvdStdTikTok? = null
                if (requireView().findViewById<RecyclerView>(R.id.recycler) != null) {
                    val view: View? = requireView().findViewById<RecyclerView>(R.id.recycler).getChildAt(0)

                    if (view != null) {
                        // findViewById can still return null at runtime despite the non-null type,
                        // which the check below handles.
                        val viewById: View = view.findViewById<JzvdStdTikTok>(R.id.jz_video)

                        if (viewById != null) {
                            tok = viewById as JzvdStdTikTok
                        }
                    }
                }

                if (tok != null) {
                    tok.startVideoAfterPreloading()
                }
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Chooses the list source from typeId. A "topic_" prefix is stripped before the request, so
     * "topic_12" sends "12". A "theme4" prefix (ThemeActivity's list) pages that theme. "999"
     * loads the user's liked templates, and anything else is used as a category id.
     */
    fun shuaxin() {
        // Every branch passes dataView, so all four sources append through the same callback.
        // replace removes each "topic_" anywhere in the string, while removePrefix strips only a
        // leading "theme4".
        if (typeId.startsWith("topic_")) {
            cPresenter!!.getTopicList(typeId.replace("topic_", ""), last_id, dataView)
        } else if (typeId.startsWith("theme4")) {
            cPresenter!!.getTemplatesTheme(last_id, typeId.removePrefix("theme4"), dataView)
        } else if (typeId.equals("999")) {
            cPresenter!!.getMyLikes(last_id, dataView)
        } else {
            cPresenter!!.getTmpData(last_id, typeId, dataView)
        }
    }

    /**
     * On code 0 with items, it moves last_id to the last new item, appends the page and marks
     * loading complete. An empty list or a nonzero code calls loadMoreEnd, which stops further
     * loads. error only completes the load, so the next scroll to the bottom retries with the same
     * last_id.
     */
    var dataView: BaseView<TemplateBean> = object : BaseView<TemplateBean> {
        override fun result(bean: TemplateBean) {
            if (bean.code == 0) {
                if (bean.data.list!!.size > 0) {
                    last_id = bean.data.list!!.last().id
                    // Items loaded while logged out are flagged isNoLogin; getLike and
                    // onLoginEvent later reset this flag.
                    if (!MainToken.login) {
                        for (data in bean.data.list!!) {
                            data.isNoLogin = true
                        }
                    }

                    adapter!!.addAll(bean.data.list)
                    adapter?.loadMoreComplete()

                    if (bean.data.list!!.size == 0) {
                        adapter?.loadMoreEnd()
                    }
                } else {
                    adapter?.loadMoreEnd()
                }
            } else {
                adapter?.loadMoreEnd()
            }
        }

        override fun error() {
            adapter?.loadMoreComplete()
        }
    }


    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null


    /**
     * Builds the adapter with its item layout. convert runs on every bind, so the click handlers
     * and player setup are reattached each time a row is reused.
     */
    fun setAdapter() {


        adapter = object : BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_temp_det) {
            // Binds the titles, like count, cover image and first-page text, wires the like, use,
            // share and back buttons, preloads the next video and sets this row's player to the
            // proxied URL.
            override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {

                helper.setText(R.id.tv_title, item.tmp_title)
                        .setText(R.id.tv_title1, item.tmp_title)
                        .setText(R.id.tv_zan, item.likes_total.toString())
                        .setOnClickListener(R.id.iv_back,View.OnClickListener {
                            activity?.finish()
                        })
                        .setOnClickListener(R.id.ll_btn,{

                        })
                        .setOnClickListener(R.id.tv_title,{

                        })

                // The thumbnail is loaded into the player's own cover image, so it shows until
                // playback starts.
                ImgLoader.display(mContext, item.thumb_img, (helper.getView<View>(R.id.jz_video) as JzvdStdTikTok).thumbImageView)

                val tv_btn = helper.getTextView(R.id.tv_btn)
                val tv_text = helper.getTextView(R.id.tv_txt1)

                val tmpDetail = item.tmpDetail
                // tmpDetail is dereferenced with !!, so an item without it throws during binding.
                tv_text.setText(tmpDetail!!.page_first)

                val ll_zan = helper.getView<View>(R.id.ll_zan)
                ll_zan.isSelected = item.is_likes
                ll_zan.setOnClickListener(View.OnClickListener {
                    // The bound position is copied into mPosition so that dianzan, and the login
                    // resume path, act on this row's listData entry.
                    mPosition = position
                    // An empty token means logged out. "zan" is stored so onLoginEvent calls
                    // dianzan after a successful login.
                    if (MainToken.token!!.length == 0) {
                        mLoginType = "zan"
                        if (loginDialog != null) {
                            loginDialog!!.show()
                        }
                        return@OnClickListener
                    }
                    // On success the callback updates this holder's count and selection directly
                    // instead of redrawing the row, and posts a ZanEvent carrying the updated
                    // item.
                    dianzan(object : OnItemListener<Boolean> { override fun onClick(aBoolean: Boolean) {
                        helper.setText(R.id.tv_zan, item.likes_total.toString())
                        ll_zan.isSelected = aBoolean

                        EventBus.getDefault().post(ZanEvent(item))
                        if (aBoolean) {
                            ToastUtils.show("点赞成功")
                        } else {
                            ToastUtils.show("取消点赞")
                        }
                    } })
                })


                tv_btn.setText("剪同款")
                helper.setOnClickListener(R.id.ll_btn2, View.OnClickListener {
                    mPosition = position
                    // The version check comes before the login check, so a template needing a
                    // newer app triggers the XUpdate check against HttpAPI.upgrade_info even for
                    // logged-out users.
                    val upData = CodeUtils.isUpData(item.version_number, MainToken.versionName)
                    if (upData) {
                        //要升级
                        ToastUtils.show("使用新模版请更新APP最新版本")
                        XUpdate.newBuild(requireContext())
                            .updateUrl(HttpAPI.upgrade_info)
                            .supportBackgroundUpdate(true)
                            .update()
                        return@OnClickListener
                    }
                    if (MainToken.token!!.length == 0) {
                        mLoginType = "login"
                        if (loginDialog != null) {
                            loginDialog!!.show()
                        }
                        return@OnClickListener
                    }
                    // The token is verified on the server before opening. Code 0 calls openTemp.
                    // Codes strictly between 40000 and 50000 (for example 40001) log out and
                    // prompt login with "login" so onLoginEvent reopens the template. Any other
                    // code, including 50000, shows bean.msg.
                    cPresenter!!.getUserInfo2(object : BaseView<UserBean> {
                        override fun result(bean: UserBean) {
                            if (bean.code == 0) {
                                openTemp()
                            } else if (bean.code < 50000 && bean.code > 40000) {
                                MainToken.logout()
                                mLoginType = "login"
                                if (loginDialog != null) {
                                    loginDialog!!.show()
                                }
                            } else {
                                ToastUtils.show(bean.msg)
                            }
                        }

                        // A failed request does nothing, so the tap has no visible effect.
                        override fun error() {}
                    })
                })

                helper.setOnClickListener(R.id.jz_video_share, View.OnClickListener {
                    // Set before the dialog opens because copy and share read this field, not the
                    // row.
                    templateData = item;
                    shareDialog!!.show()

                })



                val proxy = CApp.getProxy()
                //预加载下一条视频
                if (helper.getLayoutPosition() + 1 < getItemCount()) {
                    val item: TemplateData? = getItem(helper.getLayoutPosition() + 1)
                    if (item != null) {
                        proxy.preLoad(item.tmpDetail!!.video_path, 3)
                    }
                }

                // Playback uses the proxy's URL for video_path, not the raw path.
                val play_url = proxy.getProxyUrl(item.tmpDetail!!.video_path).toString()

                helper.getView<JzvdStdTikTok>(R.id.jz_video).setLoadingGONE()
                setPlay(helper.getView<View>(R.id.jz_video) as JzvdStdTikTok, play_url)
            }
        }
    }

    fun setPlay(jzvdStdTikTok: JzvdStdTikTok, path:String) {
        // These are static Jzvd flags, so setting them on each bind affects every player: progress
        // is not saved, and the mobile-network tip counts as already shown.
        Jzvd.SAVE_PROGRESS=false
        Jzvd.WIFI_TIP_DIALOG_SHOWED=true
        // The literal "path" is passed as the title.
        jzvdStdTikTok.setUp(path,"path",1)
    }


    /**
     * 点赞
     */
    fun dianzan(listener: OnItemListener<Boolean>?) {
        // Returns without a request when mPosition is outside listData; with 3 items, mPosition 3
        // returns.
        if (listData.size <= mPosition) {
            return
        }
        val item: TemplateData = listData.get(mPosition)
        // Sends the template id together with the item's current is_likes state.
        cPresenter!!.add_likes(item.tmpDetail!!.template_id, item.is_likes, object : BaseView<BaseBean> {
            override fun result(bean: BaseBean) {
                if (bean.code == 0) {
                    val eventBus = DeleteEvent(2, mPosition)

                    // The local state flips only after the server accepts the change. A liked
                    // count of 10 becomes 11, and unliking 10 gives 9. The DeleteEvent carries the
                    // item and whether it was an add.
                    item.is_likes = !item.is_likes
                    if (item.is_likes) {
                        item.likes_total = item.likes_total + 1
                        eventBus.setAdd(true)
                    } else {
                        item.likes_total = item.likes_total - 1
                        eventBus.setAdd(false)
                    }

                    eventBus.setTemplateData(item)
                    EventBus.getDefault().post(eventBus)
                    // The login resume path passes null, so the row is redrawn through
                    // notifyItemChanged. The adapter's tap passes a listener that updates its
                    // holder itself.
                    if (listener == null) {
                        adapter!!.notifyItemChanged(mPosition)
                    } else {
                        listener.onClick(item.is_likes)
                    }
                } else if (bean.code < 50000 && bean.code > 40000) {
                    MainToken.logout()
                    mLoginType = "zan"
                    if (loginDialog != null) {
                        loginDialog!!.show()
                    }
                } else {
                    ToastUtils.show(bean.msg)
                }
            }

            override fun error() {}
        })
    }


    private var downloadDialog: DownloadDialog? = null


    /**
     * Builds the editor config for the item at mPosition and hands it to the host activity.
     * tmpConfig is a field kept between calls, so flags set for one template stay set unless a
     * branch overwrites them or replaces the whole object.
     */
    fun openTemp() {

        L.eJson2("openTemp", listData.size)
        // Unlike dianzan, there is no bounds guard, so an mPosition outside listData throws
        // IndexOutOfBoundsException.
        val data = listData.get(mPosition)
        tmpConfig.setTmpDetail(data.tmpDetail!!)
        tmpConfig.setMusic_title(data.music_title!!)
        tmpConfig.setMusic_id(data.music_id)
        tmpConfig.setTmp_title(data.tmp_title)

        // Named cases keep the existing tmpConfig and set matter from TempTimeUtil plus some flags
        // on top, so flags from an earlier template survive unless a case sets them. Unmatched
        // names get a fresh TempData carrying only the detail, music and title.
        when(data.tmpDetail!!.name) {
            "shupinghudie"                     ->
            {
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setFlashback(true)//局部阴影
                tmpConfig.setMatter(TempTimeUtil.shupinghudie())
            }
            "dongfangmei_220602"               ->
            {
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setMatter(TempTimeUtil.dongfangmei_220602())
            }
            "shuye_220613"                     ->
            {
                tmpConfig.setFlashback(true)//局部阴影
                tmpConfig.setMatter(TempTimeUtil.shuye_220613())
            }
            "qingxin_220613"                   ->
            {
                tmpConfig.setMatter(TempTimeUtil.qingxin_220613())
            }
            "jinriyouji_220609"                ->
            {
                tmpConfig.setMatter(TempTimeUtil.jinriyouji_220609())
            }
            "xiari_220609"                     ->
            {
                tmpConfig.setMatter(TempTimeUtil.xiari_220609())
            }
            "xiantian_220608"                  ->
            {
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setMatter(TempTimeUtil.xiantian_220608())
            }
            "aiqing_220613"                    ->
            {
                tmpConfig.setMatter(TempTimeUtil.aiqing_220613())
            }
            "bufushiguang"                     ->
            {
                tmpConfig.setKoutu(false)//抠图
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setFull(false)//全屏
                tmpConfig.setMatter(TempTimeUtil.bufushiguang())
            }
            "shenghuosuipian_220609"           ->
            {
                tmpConfig.setMatter(TempTimeUtil.shenghuosuipian_220609())
            }
            "qipaosanjiao"                     ->
            {
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setFlashback(true)//局部阴影
                tmpConfig.setMatter(TempTimeUtil.qipaosanjiao())
            }
            "qixi"                             ->
            {
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setFull(false) //全屏
                tmpConfig.setKoutu(true) //抠图
                tmpConfig.setMatter(TempTimeUtil.qixi())
                // matter!! throws if TempTimeUtil.qixi() gave null; otherwise every matter it
                // returned is feathered.
                for (matter in tmpConfig.matter!!)
                {
                    matter.feather = true//羽化
                }
            }
            "juanzhou_220602"                  ->
            {
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setMatter(TempTimeUtil.juanzhou_220602())
            }
            "gaojilvjing"                      ->
            {
                tmpConfig.setKoutu(false)//抠图
                tmpConfig.setAlpha(false)//有透明度
                tmpConfig.setFull(true)//全屏
                tmpConfig.setMatter(TempTimeUtil.gaojilvjing())
            }
            "donggankadian"                    ->
            {
                tmpConfig.setAlpha(true)//有透明度
                tmpConfig.setMatter(TempTimeUtil.donggankadian())
            }
            "shouhui_220613"                   ->
            {
                tmpConfig.setMatter(TempTimeUtil.shouhui_220613())
            }
            "qiangsheng"                       ->
            {
                tmpConfig.setKoutu(false)//抠图
                tmpConfig.setAlpha(false)//有透明度
                tmpConfig.setFull(true)//全屏
                tmpConfig.setMatter(TempTimeUtil.qiangsheng())
            }
            "chengzhang_220613"                ->
            {
                tmpConfig.setMatter(TempTimeUtil.chengzhang_220613())
            }
            else                               ->
            {
                // Replacing the whole object drops every flag and matter left from a previous
                // template.
                tmpConfig = TempData()
                tmpConfig.setTmpDetail(data.tmpDetail!!)
                tmpConfig.setMusic_title(data.music_title!!)
                tmpConfig.setMusic_id(data.music_id)
                tmpConfig.setTmp_title(data.tmp_title)
            }
        }


        var list= ArrayList<TempData.Matter>()
        // None of the four names below is a when case, so tmpConfig has just been rebuilt by the
        // else branch when these branches run.
        if (data.tmpDetail!!.name.equals("305_ShaZuiHao")){
            tmpConfig.setKoutu(true)//抠图
            tmpConfig.setTmpDetail(data.tmpDetail!!)
            tmpConfig.setMusic_title(data.music_title!!)
            tmpConfig.setMusic_id(data.music_id)


            tmpConfig.setAlpha(false)
            // There are six fixed matters, tagged 0 to 5 in list order, and all six are feathered.
            list.add(TempData.Matter( 700,8400 ))
            list.add(TempData.Matter( 8420,14800 ))
            list.add(TempData.Matter( 15000,23300 ))
            list.add(TempData.Matter( 23320,29700 ))
            list.add(TempData.Matter( 30320,38000 ))
            list.add(TempData.Matter( 38020,44500 ))
            list[0].setTag(0)
            list[1].setTag(1)
            list[2].setTag(2)
            list[3].setTag(3)
            list[4].setTag(4)
            list[5].setTag(5)
            for (matter in list) {
                matter.feather = true
            }
            tmpConfig.setMatter(list)
            tmpConfig.setTmp_title(data.tmp_title)
            tmpConfig.setTmp_img(data.thumb_img)

            if (activity != null) {
                openPhoto(tmpConfig)
            }

        }else if (data.tmpDetail!!.name.equals("20030_KaiXinMeiYiTian")){
            // Gson turns the fixed JSON into a new TempData that sets isAlpha, isKoutu, type and a
            // single matter with its time_start, time_end, x, y, w and h. The item's detail,
            // title, image and music are then copied onto it.
            var json="{\"isAlpha\":true,\"isKoutu\":false,\"materials_url\":\"\",\"matter\":[{\"feather\":false,\"tag\":0,\"h\":1244,\"isSkentch\":false,\"sel\":false,\"time_end\":18170,\"time_start\":10,\"w\":700,\"x\":0,\"y\":0}],\"template_id\":\"\",\"type\":\"image\"}"
            tmpConfig=GsonManager.getInstance().convert(json, TempData::class.java)
            tmpConfig!!.setTmpDetail(data.tmpDetail!!)
            tmpConfig.setTmp_title(data.tmp_title)
            tmpConfig.setTmp_img(data.thumb_img)
            tmpConfig.setMusic_title(data.music_title!!)
            tmpConfig.setMusic_id(data.music_id)

            if (activity != null) {
                openPhoto(tmpConfig)
            }
        } else if (data.tmpDetail!!.name.equals("21069_QingManZhongQiu")) {
            val json =
                " {\"isAlpha\":true,\"isKoutu\":false,\"materials_url\":\"\",\"matter\":[{\"feather\":false,\"tag\":0,\"h\":787,\"isSkentch\":false,\"sel\":false,\"time_end\":10000,\"time_start\":10,\"w\":720,\"x\":0,\"y\":356}],\"template_id\":\"\",\"type\":\"image\"}"
            // Same pattern as the previous branch, with a single matter placed at y 356.
            tmpConfig = GsonManager.getInstance().convert(json, TempData::class.java)
            tmpConfig!!.setTmpDetail(data.tmpDetail!!)
            tmpConfig.setMusic_title(data.music_title!!)
            tmpConfig.setMusic_id(data.music_id)
            tmpConfig.setTmp_title(data.tmp_title)
            tmpConfig.setTmp_img(data.thumb_img)

            if (activity != null) {
                openPhoto(tmpConfig)
            }
        } else if (data.tmpDetail!!.name.equals("20993_SuMiaoHua")) {
            val json =
                "{\"isAlpha\":true,\"isKoutu\":false,\"materials_url\":\"\",\"matter\":[{\"feather\":false,\"tag\":0,\"h\":868,\"isSkentch\":true,\"sel\":false,\"time_end\":7230,\"time_start\":10,\"w\":614,\"x\":53,\"y\":206},{\"feather\":false,\"tag\":0,\"h\":868,\"isSkentch\":false,\"sel\":false,\"time_end\":10220,\"time_start\":7240,\"w\":614,\"x\":53,\"y\":206}],\"template_id\":\"\",\"type\":\"image\"}"
            // Both matters share one rectangle; the first has isSkentch true and covers 10 to
            // 7230, the second runs from 7240 to 10220.
            tmpConfig = GsonManager.getInstance().convert(json, TempData::class.java)
            tmpConfig!!.setTmpDetail(data.tmpDetail!!)
            tmpConfig.setTmp_title(data.tmp_title)
            tmpConfig.setTmp_img(data.thumb_img)
            tmpConfig.setMusic_title(data.music_title!!)
            tmpConfig.setMusic_id(data.music_id)

            if (activity != null) {
                openPhoto(tmpConfig)
            }
        } else if (data.tmpDetail!!.name.equals("21100_GuoQiHeYing")) {
            val json =
                "{\"isAlpha\":true,\"isKoutu\":false,\"materials_url\":\"\",\"matter\":[{\"feather\":false,\"tag\":0,\"h\":939,\"isSkentch\":false,\"sel\":false,\"time_end\":16000,\"time_start\":0,\"w\":720,\"x\":0,\"y\":0}],\"template_id\":\"\",\"type\":\"image\"}"
            // Same pattern, with one full-width matter starting at time 0.
            tmpConfig = GsonManager.getInstance().convert(json, TempData::class.java)
            tmpConfig!!.setTmpDetail(data.tmpDetail!!)
            tmpConfig.setTmp_title(data.tmp_title)
            tmpConfig.setTmp_img(data.thumb_img)
            tmpConfig.setMusic_title(data.music_title!!)
            tmpConfig.setMusic_id(data.music_id)

            if (activity != null) {
                openPhoto(tmpConfig)

            }
        } else {
            // Default path: only the thumbnail is added, so whatever the when block left in
            // tmpConfig is handed over unchanged.
            tmpConfig.setTmp_img(data.thumb_img)
            // openTemp can be called from onLoginEvent's worker thread, and openPhoto is skipped
            // once the fragment is detached.
            if (activity != null) {
                openPhoto(tmpConfig)
            }
        }
    }

    /**
     * Opens the photo picker through the host: TemplateActivity or Template2Activity. Template2Activity
     * opens a JSON ("jian") template, one with a materials_json, with its timeline JSON.
     */
    private fun openPhoto(tmpConfig: TempData) {
        // A host of any other type does nothing. For a Template2Activity with materials_json,
        // TempOpenUtil.openJianying gets listData[mPosition], and its callback stores the result
        // in jianjson, clears jianJson and opens the editor.
        when (val host = activity) {
            is TemplateActivity -> host.openPhoto(tmpConfig)
            is Template2Activity -> if (tmpConfig.tmpDetail.materials_json.isEmpty()) host.openPhoto(tmpConfig)
                else TempOpenUtil.openJianying(host, listData[mPosition]) { tmpConfig.jianjson = it; tmpConfig.jianJson = null; host.openJianjson(tmpConfig) }
        }
    }

    /**
     * Refreshes one item's like state from the server. It returns at once if the adapter is empty;
     * getItem(position)!! throws for a position out of range, and onLoginEvent catches that.
     */
    fun getLike(position:Int) {
        if (adapter!!.itemCount == 0) {
            return
        }
        if (cPresenter != null) {
            val item=adapter!!.getItem(position)!!.tmpDetail
            cPresenter!!.getTmpLike(item!!.template_id, object : BaseView<SuccessBean> {
                override fun result(bean: SuccessBean) {
                    if (bean.code == 0) {
                        adapter!!.data[position].isNoLogin=false
                        // The state and the visible heart come from is_like equal to "1". The safe
                        // calls make the view update a no-op when the view is gone or that row
                        // isn't bound.
                        adapter!!.data[position].is_likes = bean.data.is_like.equals("1")
                        (view?.findViewById<RecyclerView>(R.id.recycler)?.findViewHolderForAdapterPosition(position) as? BaseViewHolder)?.getView<View>(R.id.ll_zan)?.isSelected = bean.data.is_like.equals("1")
                    }
                }

                override fun error() {}
            })
        }
    }



    /**
     * Runs on the main thread. It closes the login dialog, then either resumes after a login (type
     * 1) or treats the event as a logout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        if (loginDialog != null) {
            if (loginDialog!!.isShowing()) {
                loginDialog!!.dismiss()
            }
        }

        if (event.getType() == 1) {
            // The 400 ms wait runs on a new thread so the main thread isn't blocked. getLike
            // errors are swallowed so the pending action in mLoginType still runs.
            Thread {
                Thread.sleep(400)
                try {
                    getLike(mPosition)
                } catch (e:Exception){

                }
                if (mLoginType.equals("zan")) {
                    dianzan(null)

                } else if (mLoginType.equals("login")) {
                    openTemp()
                }
            }.start()

        } else {
            L.e("退出登录", "")
            // On logout every loaded item is marked not liked and isNoLogin, and the whole list is
            // redrawn.
            val data: MutableList<TemplateData> = adapter!!.getData()
            for (templateData in data) {
                templateData.is_likes = false
                templateData.isNoLogin = true
            }
            adapter!!.notifyDataSetChanged()
        }
    }


    override fun onDestroy() {
        mLoginType = ""
        // This pairs with the registration in onViewCreated, but it happens when the fragment is
        // destroyed, not when its view is.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * 微信好友分享
     */
    override fun weixin() {
        // Per the comments on these handlers, type 1 is used for a friend share and 0 for a
        // moments share.
        share(1)
    }

    /**
     * 微信朋友圈分享
     */
    override fun pengyou() {
        share(0)
    }

    /**
     * qq
     */
    override fun qq() {}

    /**
     * qq空间
     */
    override fun zone() {}

    /**
     * 复制链接
     */
    override fun copy() {
        // Builds the share URL from the tapped item's id and copies it to the clipboard.
        val url: String = HttpAPI.ShareUrl(templateData!!.id, 1)
        L.e("templateData", "templateData == $url")
        StringUtils.setCopy(url, requireActivity())
    }

    /**
     * 分享，
     *
     * @param type
     */
    fun share(type: Int) {


        // The share image is loaded as a bitmap through Glide, tied to this fragment's lifecycle.
        // When it is ready, it is scaled with zoomImage at 150.0 and sent with the URL and title.
        // If the image never loads, onResourceReady never runs and nothing is shared.
        val url: String = HttpAPI.ShareUrl(templateData!!.id, 1)
        Glide.with(this)
                .asBitmap()
                .load(templateData!!.share_img)
                .skipMemoryCache(false)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap?>?) {
                        L.e("图片大小", "bitmap == " + bitmap.getByteCount())
                        WXShare.getInstance(requireActivity()).shareWX(type, url, templateData!!.tmp_title, FileUtli.zoomImage(bitmap, 150.0))
                    }
                })
    }
}
