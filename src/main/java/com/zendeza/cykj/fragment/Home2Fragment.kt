/*
 * The home screen loads three lists from the server when its view is created: tool entries,
 * template categories and banner items. The tool entries fill a horizontal button row, the
 * categories become ViewPager2 tabs with a MagicIndicator, and the banner items fill an image
 * carousel. Feature buttons store a pending action code in selType and then open the image picker,
 * or the login dialog if the user is logged out. A successful login replays that action, and
 * showImg routes the picked image to the matching editor. Two ad paths share one container, and
 * while an ad is visible the gif and the carousel are hidden.
 */
package com.zendeza.cykj.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.zendeza.cykj.App
import com.zendeza.cykj.MainActivity
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.SearchActivity
import com.zendeza.cykj.activity.TemplateActivity
import com.zendeza.cykj.ad.DemoUtil
import com.zendeza.cykj.ad.DownloadConfirmHelper
import com.zendeza.cykj.ad.TTAdManagerHolder
import com.zendeza.cykj.adapter.LocalImageHolderView
import com.zendeza.cykj.dialog.DislikeDialog
import com.zendeza.cykj.dialog.LoginDialog
import com.zendeza.cykj.editor.KouActivity
import com.zendeza.cykj.editor.RepairActivity
import com.zendeza.cykj.tool.BackActivity
import com.zendeza.cykj.tool.WeddingActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.adapter.Fragment2Adapter
import com.zendeza.editor.utlis.ViewPagerHelper2
import com.zendeza.editor.bean.TypeBean
import com.zendeza.editor.bean.TypeData
import com.zendeza.editor.bean.UpFileBean
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.toast.ToastUtils
import com.lzy.imagepicker.bean.ImageItem
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import com.umeng.analytics.MobclickAgent
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implementing UnifiedBannerADListener lets the banner built in getBanner report back through the
 * onAD* callbacks at the end of the class, passing this fragment as the listener.
 */
class Home2Fragment : BaseFragment(), UnifiedBannerADListener {

    private val TAG = "Home2Fragment"
    /**
     * Created in onViewCreated. loadExpressAd dereferences it with !!, so it must only run after
     * the view has been created.
     */
    private var mTTAdNative: TTAdNative? = null
    /**
     * Shared ad container used by both the express ad and the unified banner. It is assigned in
     * onViewCreated before the banner request is sent, because getBanner and every ad callback
     * touch it.
     */
    lateinit var mExpressContainer: FrameLayout
    /**
     * Pending action code: 1 repair, 2 matting, 3 the pian screen, 4 wedding, 5 back, and -1 for
     * none. It is read by showImg and onLoginEvent, and onLoginEvent resets it to -1.
     */
    var selType = -1
    /**
     * Tab index applied as the ViewPager2's current item at the end of initMagicIndicator.
     */
    var position: Int = 0
    var adapter: BaseQuickAdapter<TypeData, BaseViewHolder>? = null
    var list: ArrayList<Fragment>? = null
    /**
     * Category list stored by typeView. initMagicIndicator and the navigator adapter read it with
     * !!, so they are only valid after a successful category response.
     */
    var listData: ArrayList<TypeData>? = null
    /**
     * Progress dialog shown for the whole matting upload-and-download sequence. Each exit path of
     * that sequence dismisses it.
     */
    lateinit var downloadDialog: ZIpDialog
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home2, container, false)
    }

    /**
     * Created lazily by getBanner and reused on later calls. It is also read by onADReceive.
     */
    var mBannerView: UnifiedBannerView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter must exist before the getTool, getTmpType and advertising calls below, and
        // before its loading dialog is shown.
        cPresenter = CPresenter(requireContext())
        loginDialog = LoginDialog(requireActivity())
        downloadDialog = ZIpDialog(requireActivity())
        // The guard avoids registering twice when the view is recreated on the same fragment
        // instance, since EventBus throws if a subscriber is already registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Sizes the top spacer to the status bar height kept in App.statusbar.
        view.findViewById<View>(R.id.view_top).layoutParams.height = App.statusbar
        // The screen width stored here drives the gif, carousel, ad container and tool button
        // sizes later in this class.
        MainToken.width = resources.displayMetrics.widthPixels
        MainToken.height = resources.displayMetrics.heightPixels
        // The tool row stays hidden until setToolView decides to show it from the server data.
        view.findViewById<RecyclerView>(R.id.toolRecy).visibility = View.GONE
        // Both requests are asynchronous. Their results arrive in toolView and typeView, which are
        // property initializers and so already exist at this point.
        cPresenter?.getTool(toolView)
        cPresenter?.getTmpType(typeView)
        mExpressContainer = view.findViewById(R.id.banner_container)
        // The loading dialog opened here is closed only by typeView's result or error, so the
        // category request controls how long it stays up.
        cPresenter!!.mLoadingDialog.show()
        // The banner list response is handled by topicView, which may also start the unified
        // banner ad.
        cPresenter?.advertising("1", topicView)
        // A horizontal layout manager that refuses vertical scrolling, so the tool row never takes
        // vertical drags from the page.
        view.findViewById<RecyclerView>(R.id.toolRecy).layoutManager =
            object : LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        mTTAdNative = TTAdManagerHolder.get().createAdNative(requireContext())
        view.findViewById<LinearLayout>(R.id.ll_search).setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    SearchActivity::class.java
                )
            )
        }
        // Repair, matting and pian share one pattern: record selType first, so that showImg or
        // onLoginEvent knows which action to run later.
        view.findViewById<LinearLayout>(R.id.btn_repair).setOnClickListener {
            selType = 1
            if (MainToken.login) {
                openImageSelect()
            } else {
                loginDialog?.show()
            }
        }
        view.findViewById<LinearLayout>(R.id.btn_matting).setOnClickListener {
            selType = 2
            if (MainToken.login) {
                openImageSelect()
            } else {
                loginDialog?.show()
            }
        }
        // Pian skips the image picker and asks MainActivity directly, so this fragment must be
        // hosted by MainActivity or the cast throws.
        view.findViewById<LinearLayout>(R.id.btn_pian).setOnClickListener {
            selType = 3
            if (MainToken.login) {
                (activity as MainActivity).openPian()
            } else {
                loginDialog?.show()
            }
        }
        // Posted so it runs after layout. The gif becomes 93% of screen width with a 690:198
        // aspect: for a 1080 px width, 1004.4 becomes 1004 wide, and 1004.4*198/690 = 288.2
        // becomes 288 tall. The carousel gets the same size so swapping the two does not shift the
        // page.
        view.findViewById<ImageView>(R.id.iv_gif).post {
            if (MainToken.width != 0) {
                view.findViewById<ImageView>(R.id.iv_gif).layoutParams.width =
                    (MainToken.width * 0.93).toInt()
                view.findViewById<ImageView>(R.id.iv_gif).layoutParams.height =
                    (MainToken.width * 0.93 * 198 / 690).toInt()
                view.findViewById<ConvenientBanner<*>>(R.id.convenientBanner).apply {
                    layoutParams.width = view.findViewById<ImageView>(R.id.iv_gif).layoutParams.width
                    layoutParams.height =
                        view.findViewById<ImageView>(R.id.iv_gif).layoutParams.height
                    requestLayout()
                }
            }
        }
        // The placeholder gif is loaded from the app's assets.
        Glide.with(this).load("file:///android_asset/lvxing.gif")
            .into(view.findViewById<ImageView>(R.id.iv_gif))
        // Tapping the gif opens TemplateActivity with a fixed "id" extra of "136".
        view.findViewById<ImageView>(R.id.iv_gif).setOnClickListener {
            startActivity(Intent(requireContext(), TemplateActivity::class.java).apply {
                putExtra("id", "136")
            })
        }
    }

    /**
     * Called with the images picked after openImageSelect. Only images[0] is used, and selType
     * decides the destination. A selType with no branch, such as -1 or 3, does nothing.
     */
    override fun showImg(images: ArrayList<ImageItem>) {
        super.showImg(images)
        when (selType) {
//            修复
            1 -> requireActivity().startActivity(Intent(context, RepairActivity::class.java).apply {
                putExtra("path", images[0].path)
                // NEW_TASK is added because each intent is started through the activity with a
                // context that may be the fragment's context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
//            抠图
            2 -> {
                // Matting uploads the photo, receives a cut-out URL, downloads that file locally,
                // and then opens KouActivity with the local path.
                downloadDialog.show()
                downloadDialog.setMessage("图片处理中")
                val list: ArrayList<File> = arrayListOf()
                list.add(File(images[0].path))
                cPresenter?.upDataKouFile(list, object : BaseView<UpFileBean> {
                    override fun result(bean: UpFileBean) {
                        if (bean.code == 0) {
                            // An empty cut-out URL with code 0 means the server rejected the
                            // image. The user is asked to pick another, and no download starts.
                            if (bean.data[0].koutu_cut_img_url.isEmpty()) {
                                ToastUtils.show("图片不合格，请重新选择")
                                downloadDialog.dismiss()
                            } else {
                                // The download folder is resolved once and cached in file3 as the
                                // app-specific external "img" directory.
                                if (null == file3) file3 = requireActivity().getExternalFilesDir("img")!!
                                val url = bean.data[0].koutu_cut_img_url
                                // The extension is taken from the last dot and keeps the dot. For
                                // example, ".../cut/a1.png" gives ".png", and the saved name
                                // becomes the current millis followed by ".png".
                                val type = url.substring(url.lastIndexOf("."))
                                EasyHttp.downLoad(url)
                                    .savePath(file3.toString() + "/")
                                    .saveName(System.currentTimeMillis().toString() + type)
                                    .execute(object : DownloadProgressCallBack<String>() {
                                        override fun update(
                                            bytesRead: Long, contentLength: Long, done: Boolean
                                        ) {}

                                        override fun onStart() {}
                                        // Runs once the download finishes, with the saved file's
                                        // path. That path, not the remote URL, is what KouActivity
                                        // receives.
                                        override fun onComplete(path: String) {
                                            downloadDialog.dismiss()
                                            L.e("文件保存路径", path)
                                            requireActivity().startActivity(
                                                Intent(
                                                    this@Home2Fragment.context,
                                                    KouActivity::class.java
                                                ).apply {
                                                    putExtra("path", path)
                                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                })
                                        }

                                        // A failed download closes the dialog and shows a retry
                                        // toast, leaving the user on this screen.
                                        override fun onError(e: ApiException) {
                                            L.e("文件保存路径 onError ", e.message)
                                            ToastUtils.show("图片下载失败，请重试")
                                            downloadDialog.dismiss()
                                        }
                                    })
                            }
                        } else {
                            // A non-zero upload code shows the server's msg text as a toast.
                            downloadDialog.dismiss()
                            ToastUtils.show(bean.msg)
                        }
                    }

                    // Transport errors only close the dialog, with no message to the user.
                    override fun error() {
                        downloadDialog.dismiss()
                    }
                })

            }
//            婚纱
            4 -> {
                // Wedding (4) and back (5) hand the raw picked path straight to their activities,
                // the same way repair does.
                requireActivity().startActivity(Intent(context, WeddingActivity::class.java).apply {
                    putExtra("path", images[0].path)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
            5 -> {
                requireActivity().startActivity(Intent(context, BackActivity::class.java).apply {
                    putExtra("path", images[0].path)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }
    }

    /**
     * Created in onViewCreated. It is shown whenever a feature is tapped while MainToken.login is
     * false.
     */
    var loginDialog: LoginDialog? = null
    /**
     * Cached download directory for matting results, set on first use in showImg.
     */
    var file3: File? = null
    /**
     * Set when an express ad loads, so that onRenderSuccess can log how long rendering took.
     */
    var startTime: Long = 0

    /**
     * Delivered on the main thread, so the dialog and navigation calls below are allowed to touch
     * the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        L.e("模版暂不能使用 activity_matisse ", "77777")
        if (null != loginDialog && loginDialog?.isShowing == true) loginDialog?.dismiss()
        // Only an event of type 1, arriving while MainActivity.option is 0, replays the action the
        // user tapped before logging in. Other events just close the dialog.
        if (event.type == 1 && MainActivity.option == 0) {
            if (selType == 3) (activity as MainActivity).openPian()
            else if (selType == 1 || selType == 2 || selType == 4 || selType == 5) openImageSelect()
        }
        // Always cleared, so a later login event cannot replay an old action.
        selType = -1
    }


    /**
     * Keeps only tools whose status is "android" or "all". For example, statuses [all, ios,
     * android] keep the first and third entries.
     */
    var toolView: BaseView<TypeBean> = object : BaseView<TypeBean> {
        override fun result(bean: TypeBean) {
            L.e("getTool", "setToolView 222")
            if (bean.code == 0) {
                var list = ArrayList<TypeData>()
                bean.data.forEach {
                    if (it.status == "android" || it.status == "all") list.add(it)
                }
                setToolView(list)
            } else {
                // A non-zero code leaves the tool row hidden.
                requireView().findViewById<RecyclerView>(R.id.toolRecy).visibility = View.GONE
            }
        }

        override fun error() {
            L.e("getTool", "setToolView eee")
        }
    }
    /**
     * Set to true in onADReceive once a unified banner has arrived.
     */
    private var mLoadSuccess: Boolean = false

    /**
     * With fewer than 2 tools the row is hidden but still gets an adapter. With 2 or more it is
     * shown.
     */
    private fun setToolView(data: ArrayList<TypeData>) {
        if (data.size < 2) {
            requireView().findViewById<RecyclerView>(R.id.toolRecy).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.toolRecy).visibility = View.VISIBLE
        }
        requireView().findViewById<RecyclerView>(R.id.toolRecy).adapter =
            object : BaseQuickAdapter<TypeData, BaseViewHolder>(R.layout.item_tool, data) {
                override fun convert(helper: BaseViewHolder, item: TypeData, position: Int) {
                    val view = helper.getView<View>(R.id.view_)
                    // Hides the trailing divider on the last item only.
                    if (position == itemCount - 1) view.visibility = View.GONE
                    else view.visibility = View.VISIBLE

                    val btn = helper.getView<View>(R.id.btn_all)
                    // Button width follows the item count. On a 1080 px screen, 2 items are 486 px
                    // each, 3 items are 324 px, and 4 or more are 243 px, so the row holds about
                    // four buttons and scrolls past that.
                    when (itemCount) {
                        2 -> {
                            btn.layoutParams.width = (MainToken.width / 2.22).toInt()
                            btn.requestLayout()
                        }
                        3 -> {
                            btn.layoutParams.width = (MainToken.width / 3.33).toInt()
                            btn.requestLayout()
                        }
                        else -> {
                            btn.layoutParams.width = (MainToken.width / 4.44).toInt()
                            btn.requestLayout()
                        }
                    }
                    ImgLoader.display(
                        mContext, item.tool_thumb, helper.getImageView(R.id.tool_img)
                    )
                    helper.setText(R.id.tool_txt, item.tool_name)
                        .setOnClickListener(R.id.btn_all, View.OnClickListener {
                            // Every click is reported with its tool_code before dispatching. Codes
                            // not listed below get only the report.
                            cPresenter?.getToolClicke(item.tool_code)
                            // Each tool_code maps to the same selType values as the fixed buttons,
                            // so showImg and onLoginEvent treat both entry points alike.
                            when (item.tool_code) {
                                "home_kou" -> { // 抠图
                                    selType = 2
                                    if (MainToken.login) {
                                        openImageSelect()
                                    } else {
                                        loginDialog?.show()
                                    }
                                }
                                "home_xiu" -> { // 修复
                                    selType = 1
                                    if (MainToken.login) {
                                        openImageSelect()
                                    } else {
                                        loginDialog?.show()
                                    }

                                }
                                "home_wedding" -> { // 婚纱照
                                    selType = 4
                                    if (MainToken.login) {
                                        openImageSelect()
                                    } else {
                                        loginDialog?.show()
                                    }
                                }
                                "home_back" -> {
                                    selType = 5
                                    if (MainToken.login) {
                                        openImageSelect()
                                    } else {
                                        loginDialog?.show()
                                    }
                                }
                                "home_pian" -> {
                                    selType = 3
                                    if (MainToken.login) {
                                        (activity as MainActivity).openPian()
                                    } else {
                                        loginDialog?.show()
                                    }
                                }
                            }
                        })
                }
            }
    }

    var typeView: BaseView<TypeBean> = object : BaseView<TypeBean> {
        override fun result(bean: TypeBean) {
            // The loading dialog opened in onViewCreated is dismissed on both success and error.
            cPresenter!!.mLoadingDialog.dismiss()
            if (bean.code == 0) {
                // The categories are copied into a new list. initMagicIndicator can then rename an
                // entry without touching the response bean.
                listData = ArrayList(bean.data)
                initMagicIndicator()
            }
        }

        override fun error() {
            cPresenter!!.mLoadingDialog.dismiss()
        }
    }

    /**
     * Handles the banner list. It may start the unified banner ad and fills the carousel with the
     * entries that pass the version check.
     */
    var topicView: BaseView<TypeBean> = object : BaseView<TypeBean> {
        override fun result(bean: TypeBean) {
            if (bean.code == 0) {
                // Keep only banners whose version requirement is met by this app version
                var list = ArrayList<TypeData>()
                bean.data.forEach {
                    if (!CodeUtils.isUpData(it.version_number, MainToken.versionName)) list.add(it)
                }
                // Only the first entry's android_ad_id is checked. If it is non-empty, the unified
                // banner is created and loaded, even when no carousel entries survive the filter.
                if (bean.data.size > 0 && bean.data[0].android_ad_id.isNotEmpty()) {
                    getBanner()!!.loadAD()
                }
                // The carousel replaces the gif only when at least one entry survived. Otherwise
                // the gif stays visible.
                if (list.size > 0) {
                    requireView().findViewById<ImageView>(R.id.iv_gif).visibility = View.GONE
                    requireView().findViewById<ConvenientBanner<*>>(R.id.convenientBanner).visibility =
                        View.VISIBLE
                    requireView().findViewById<ConvenientBanner<TypeData>>(R.id.convenientBanner)
                        .setPages(object : CBViewHolderCreator {
                            override fun createHolder(itemView: View): LocalImageHolderView {
                                return LocalImageHolderView(itemView, object : LocalImageHolderView.OnClick {
                                    override fun onClick(id: String) {
                                        // Each carousel tap is sent as a "home_banner" analytics
                                        // event carrying the item id.
                                        val map: MutableMap<String, Any> = HashMap()
                                        map["id"] = id
                                        MobclickAgent.onEventObject(requireContext(), "home_banner", map)
                                    }
                                })
                            }

                            override fun getLayoutId(): Int {
                                return R.layout.item_localimage
                            }
                        }, list)
                }
            }
        }

        override fun error() {
            // If the banner list request fails, the unified banner ad is loaded anyway.
            getBanner()!!.loadAD()
        }
    }

    /**
     * Builds one page per category, in server order. The recommended category gets
     * RecommnedFragment, and all others get TemplateFragment, each bound to the category id.
     */
    private fun initMagicIndicator() {
        val list = ArrayList<Fragment>()
        requireView().findViewById<ViewPager2>(R.id.viewPager).isNestedScrollingEnabled = false
        listData!!.forEach {
            if (it.type_name == "推荐") {
                // For one distribution channel the recommended tab title is changed. Because the
                // same TypeData object is edited, getTitleView later shows the new name.
                if (MainToken.CHANNEL == "xiaomi") it.type_name = "最新"
                list.add(RecommnedFragment().bind(it.id))
            } else {
                list.add(TemplateFragment().bind(it.id))
            }
        }
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter =
            Fragment2Adapter(this.requireActivity(), list)
        // The offscreen limit is set to the page count so every category page stays alive once
        // created.
        requireView().findViewById<ViewPager2>(R.id.viewPager).offscreenPageLimit = list.size
        val commonNavigator = CommonNavigator(context)
        // With 4 or fewer tabs, adjust mode spreads the titles across the full width. With more,
        // the titles scroll.
        if (listData!!.size <= 4) commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return listData!!.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val clipPagerTitleView = CommonPagerTitleView(context)
                val kinds = LayoutInflater.from(context).inflate(R.layout.item_home_tab, null)
                val name = kinds.findViewById<TextView>(R.id.name)
                name.text = listData!![index].type_name
                clipPagerTitleView.setContentView(kinds)
                clipPagerTitleView.onPagerTitleChangeListener =
                    object : CommonPagerTitleView.OnPagerTitleChangeListener {
                        // Both states use white text, so selection is shown only by the size
                        // change from 15 to 17.
                        override fun onSelected(index: Int, totalCount: Int) {
                            name.setTextColor(Color.parseColor("#ffffff"))
                            name.textSize = 17f
                        }

                        override fun onDeselected(index: Int, totalCount: Int) {
                            name.setTextColor(Color.parseColor("#ffffff"))
                            name.textSize = 15f
                        }

                        override fun onEnter(
                            index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean
                        ) {
                        }

                        override fun onLeave(
                            index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean
                        ) {
                        }
                    }
                // Tapping a title jumps the pager to that page. ViewPagerHelper2 then moves the
                // indicator to match.
                clipPagerTitleView.setOnClickListener {
                    requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = index
                }
                return clipPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws a line of fixed 20 dp width under the selected title instead
                // of one sized to the text.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight =
                    UIUtil.dip2px(context, 3.0).toFloat() //设置指示器的高度
                indicator.lineWidth =
                    UIUtil.dip2px(context, 20.0).toFloat() //设置指示器的宽度
                indicator.roundRadius =
                    UIUtil.dip2px(context, 3.0).toFloat() //设置指示器圆角形状半径
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                indicator.setColors(Color.parseColor("#ffffff")) //设置指示器颜色
                return indicator
            }
        }
        //绑定关系
        requireView().findViewById<MagicIndicator>(R.id.magicIndicator).navigator = commonNavigator
        // Links page scroll and selection events to the indicator so the two stay in step.
        ViewPagerHelper2.bind(
            requireView().findViewById<MagicIndicator>(R.id.magicIndicator),
            requireView().findViewById<ViewPager2>(R.id.viewPager)
        )
        requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = position
    }


    /**
     * Requests one express banner at 330 by express*330 in the SDK's size units, where express is
     * the height-to-width ratio. For example, 0.15 asks for 330 by 49.5. The container is cleared
     * first so an older ad does not stay behind.
     */
    private fun loadExpressAd(codeId: String, express: Float) {
        mExpressContainer.removeAllViews()
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId) //广告位id
            .setAdCount(1) //请求广告数量
            .setExpressViewAcceptedSize(
                330f,
                express * 330f
            ) //期望模板广告view的size
            .build()
        mTTAdNative!!.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, message: String) {
                L.e("loadNativeAd", "load error : $code, $message")
                // On a load error the container is cleared on its own UI queue, leaving it empty.
                mExpressContainer.post { mExpressContainer.removeAllViews() }
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
                // Only the first returned ad is used, and an empty result changes nothing.
                if (ads.isEmpty()) return
                var mTTAd: TTNativeExpressAd? = ads[0]
                // Resizes the container to 93% of screen width with height scaled by the same
                // ratio. For example, at 1080 px and express 0.15 that is 1004 by 150. The
                // carousel and gif are hidden so only the ad shows.
                requireView().findViewById<FrameLayout>(R.id.banner_container).let {
                    it.post {
                        mExpressContainer.layoutParams.width = (MainToken.width * 0.93).toInt()
                        mExpressContainer.layoutParams.height =
                            (MainToken.width * 0.93 * express).toInt()
                        mExpressContainer.visibility = View.VISIBLE
                        requireView().findViewById<ConvenientBanner<*>>(R.id.convenientBanner).visibility =
                            View.GONE
                        requireView().findViewById<ImageView>(R.id.iv_gif).visibility = View.GONE
                    }
                }
                // Sets the loaded ad to slide at 30-second intervals.
                mTTAd?.setSlideIntervalTime(30 * 1000)
                bindAdListener(mTTAd!!)
                startTime = System.currentTimeMillis()
                L.e("loadNativeAd", "load success! ")
                // render() leads to onRenderSuccess, which is where the ad view is finally placed
                // in the container.
                mTTAd?.render()
            }
        })
    }

    private var mHasShowDownloadActive = false
    /**
     * Connects render, click and dislike handling for an express ad, plus a download listener when
     * the ad's interaction type is 4.
     */
    private fun bindAdListener(ad: TTNativeExpressAd) {
        ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View, type: Int) {
                L.e("loadNativeAd", "广告被点击")
            }

            override fun onAdShow(view: View, type: Int) {
                L.e("loadNativeAd", "广告被点击")
            }

            // Replaces whatever the container holds with the rendered ad view and logs the time
            // elapsed since load.
            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - startTime))
                L.e("loadNativeAd", "渲染成功")
                //展示广告
                mExpressContainer.removeAllViews()
                mExpressContainer.addView(view)
            }

            override fun onRenderFail(view: View, msg: String, code: Int) {
                L.e("loadNativeAd", "$msg code:$code")
            }
        })
        //dislike设置
        bindDislike(ad, false)
        // 4: download-type ad
        if (ad.interactionType != 4) return
        ad.setDownloadListener(object : TTAppDownloadListener {
            override fun onIdle() {}
            override fun onDownloadActive(
                totalBytes: Long, currBytes: Long, fileName: String, appName: String
            ) {
                // Records that the download-active state was reached at least once.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true
                }
            }

            override fun onDownloadPaused(
                totalBytes: Long, currBytes: Long, fileName: String, appName: String
            ) {
            }

            override fun onDownloadFailed(
                totalBytes: Long, currBytes: Long, fileName: String, appName: String
            ) {
            }

            override fun onDownloadFinished(totalBytes: Long, fileName: String, appName: String) {
            }

            override fun onInstalled(fileName: String, appName: String) {
            }
        })
    }

    /**
     * 设置dislike功能
     * @param ad
     * @param customStyle 是否自定义样式
     */
    private fun bindDislike(ad: TTNativeExpressAd, customStyle: Boolean) {
        // Either path, on a dislike choice, empties and hides the container and shows the carousel
        // again. The custom path is skipped without any handler when the ad has no filter words.
        if (customStyle) {
            //使用自定义样式
            val words = ad.dislikeInfo
            if (words == null || words.filterWords == null || words
                    .filterWords.isEmpty()
            ) {
                return
            }
            val dislikeDialog = DislikeDialog(requireActivity(), words)
            dislikeDialog.setOnDislikeItemClick { s ->
                mExpressContainer.removeAllViews()
                mExpressContainer.visibility = View.GONE
                requireView().findViewById<ConvenientBanner<*>>(R.id.convenientBanner).visibility =
                    View.VISIBLE
            }
            ad.setDislikeDialog(dislikeDialog)
            return
        }

        // The default path uses the SDK's own dislike UI bound to the host activity. Its container
        // changes are posted to the container's UI queue.
        ad.setDislikeCallback(
            requireActivity(),
            object : TTAdDislike.DislikeInteractionCallback {
                override fun onSelected(position: Int, value: String, enforce: Boolean) {
                    mExpressContainer.post {
                        mExpressContainer.removeAllViews()
                        mExpressContainer.visibility = View.GONE
                        requireView().findViewById<ConvenientBanner<*>>(R.id.convenientBanner).visibility =
                            View.VISIBLE
                    }
                }

                override fun onCancel() {}

                override fun onShow() {}
            })
    }

    /**
     * 创建或复用BannerView
     */
    protected fun getBanner(): UnifiedBannerView? {
        //step1:创建BannerView
        if (mBannerView == null) {
            mBannerView?.destroy()
            // Creates the banner with this fragment as its listener. It then places it in the
            // shared container at the size from getUnifiedBannerLayoutParams, replacing any
            // express ad there.
            mBannerView =
                UnifiedBannerView(requireActivity(), "YOUR_BANNER_POS_ID", this)
            mBannerView?.setLoadAdParams(DemoUtil.getLoadAdParams("banner"))
            mExpressContainer.removeAllViews()
            mExpressContainer.addView(mBannerView, getUnifiedBannerLayoutParams())
        } else {
            // On reuse, only the size is refreshed, and the existing view stays in the container.
            mBannerView?.setLayoutParams(getUnifiedBannerLayoutParams())
        }
        // Sets the banner's refresh interval to 30 and logs negative feedback. These run on every
        // call, for new and reused banners alike.
        mBannerView?.setRefresh(30);
        mBannerView?.setNegativeFeedbackListener { Log.d(TAG, "onComplainSuccess") }
        return mBannerView
    }

    /**
     * The banner is 98% of the display width with a 5.4:1 aspect. For example, at 1080 px the
     * width is 1058.4 truncated to 1058, and the height is round(1058.4/5.4) = 196.
     */
    private fun getUnifiedBannerLayoutParams(): FrameLayout.LayoutParams {
        val screenSize = Point()
        requireActivity().getWindowManager().getDefaultDisplay().getSize(screenSize)
        return FrameLayout.LayoutParams(
            (screenSize.x * 0.98).toInt(),
            Math.round(screenSize.x * 0.98 / 5.4f).toInt()
        )
    }

    override fun onNoAD(adError: AdError) {
        String.format(
            Locale.getDefault(),
            "onNoAD, error code: %d, error msg: %s",
            adError.errorCode,
            adError.errorMsg
        )
    }

    /**
     * When a banner arrives it logs the bid details and applies the custom download-confirm
     * listener if DownloadConfirmHelper asks for it. It then reports the bid and shows the
     * container while hiding the carousel and gif.
     */
    override fun onADReceive() {
        if (mBannerView != null) {
            mLoadSuccess = true
            L.i(
                TAG,
                "onADReceive, ECPM: "
                        + mBannerView!!.getECPM()
                        + ", ECPMLevel: "
                        + mBannerView!!.getECPMLevel()
                        + ", adNetWorkName: "
                        + mBannerView!!.getAdNetWorkName()
                        + ", testExtraInfo:"
                        + mBannerView!!.getExtraInfo().get("mp")
                        + ", request_id:"
                        + mBannerView!!.getExtraInfo().get("request_id")
            )
            if (DownloadConfirmHelper.USE_CUSTOM_DIALOG) {
                mBannerView!!.setDownloadConfirmListener(DownloadConfirmHelper.DOWNLOAD_CONFIRM_LISTENER)
            }
            reportBiddingResult(mBannerView!!)
            mExpressContainer.visibility = View.VISIBLE
            requireView().findViewById<ConvenientBanner<*>>(R.id.convenientBanner).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.iv_gif).visibility = View.GONE
        }
    }

    /**
     * A bid ECPM of 300 is set only when DemoUtil.isNeedSetBidECPM() returns true.
     */
    private fun reportBiddingResult(unifiedBannerView: UnifiedBannerView) {
        if (DemoUtil.isNeedSetBidECPM()) {
            unifiedBannerView.setBidECPM(300)
        }
    }

    override fun onADExposure() {
        L.i(TAG, "onADExposure")
    }

    /**
     * When the banner closes, the container is hidden and the carousel is shown again in its
     * place.
     */
    override fun onADClosed() {
        L.e(TAG, "onADClosed")
        mExpressContainer.visibility = View.GONE
        requireView().findViewById<ConvenientBanner<*>>(R.id.convenientBanner).visibility = View.VISIBLE
    }

    override fun onADClicked() {
        L.i(TAG, "onADClicked")
    }

    override fun onADLeftApplication() {
        L.i(TAG, "onADLeftApplication")
    }
}
