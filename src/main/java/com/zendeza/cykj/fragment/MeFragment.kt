/*
 * Shows the current user's profile page: avatar, nickname, signature, ID, a banner of topic items
 * and two pager tabs whose titles carry work and like counts. onViewCreated sizes the layout, asks
 * the presenter for topics and user info, builds the tabs, and wires the edit, signature, avatar
 * and settings taps. Each tap either opens the login dialog while recording the wanted action in
 * mLoginType, or first re-checks the session with getUserInfo2. On a code between 40000 and 50000
 * it logs out, posts LoginEvent(0) and shows the dialog again. EventBus handlers refresh the view
 * after login and run the recorded action, while listData holds the two tab titles that initView,
 * worksView and the navigator adapter all share.
 */
package com.zendeza.cykj.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.fragment.app.Fragment
import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.EditTextActivity
import com.zendeza.cykj.activity.SetActivity
import com.zendeza.cykj.activity.TemplateActivity
import com.zendeza.cykj.activity.user.MyWorksActivity
import com.zendeza.cykj.activity.user.UserEditActivity
import com.zendeza.cykj.adapter.LocalImageHolderView
import com.zendeza.cykj.dialog.LoginDialog
import com.zendeza.cykj.dialog.ShareDialog
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.bean.TypeBean
import com.zendeza.editor.bean.TypeData
import com.zendeza.editor.bean.UserBean
import com.zendeza.editor.eventbus.DeleteEvent
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.eventbus.UserInfoEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.google.android.material.appbar.AppBarLayout
import com.hjq.toast.ToastUtils
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.zhouyou.http.body.ProgressResponseCallBack

import kotlinx.android.synthetic.main.fragment_me.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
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
 * @ClassName: MeFragment  个人中心
 */
class MeFragment : BaseFragment() {

    var sharePopup: ShareDialog? = null
    /**
     * Time in milliseconds of the last UserInfoEvent, used by onUserInfoEvent to drop events that
     * arrive within 1000 ms of the previous one.
     */
    var curr: Long = 0
    /**
     * Works page, bound with 0 in initMagicIndicator; its adapter is reset on LoginEvent and on
     * FinishEvent of type 1.
     */
    var fragment: RecyFragment? = null
    /**
     * Likes page, bound with 1; reset on every LoginEvent and every FinishEvent.
     */
    var fragmentLike: RecyFragment? = null

    /**
     * Created in onViewCreated, so it is null until then; the safe calls below tolerate that.
     */
    var loginDialog: LoginDialog? = null

    companion object {
        /**
         * Lives in the companion, so every instance shares it; it holds the action the user asked
         * for before logging in ("编辑", "简介", "头像", "设置", "作品", "喜欢"), and onUserInfoEvent runs
         * that action and resets it to "".
         */
        var mLoginType: String = ""
    }

    /**
     * Filled from the server by worksView, and lowered by one on each DeleteEvent of type 1.
     */
    var likes_total = 0
    var works_total = 0
    var isRefresh = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_me, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must exist before any listener or initView can call show() on it.
        loginDialog = LoginDialog(requireActivity())
        cPresenter = CPresenter(requireActivity())
        // The guard avoids registering twice when the view is created again, which EventBus would
        // reject with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // The reply goes to topicView, which fills convenientBanner.
        cPresenter?.getTopicType(topicView)
        // Posted so it runs after layout. For example, with MainToken.width 1080 the banner
        // becomes 972 by 278 (972 × 0.287 = 278.96, truncated), and rel_area becomes 1080 × 100 /
        // 150 = 720 in integer math.
        convenientBanner.post(Runnable {
            convenientBanner.layoutParams.width =
                (MainToken.width * 0.9).toInt()
            convenientBanner.layoutParams.height =
                (MainToken.width * 0.9 * 0.287).toInt()
            rel_area.layoutParams.height = MainToken.width * 100 / 150
        })
        //调用获取用户信息更新
        cPresenter!!.getUserInfo(object : BaseView<UserBean> {
            override fun result(bean: UserBean) {
                initView()
            }

            override fun error() {

            }

        })
        // Two placeholder entries must exist before initMagicIndicator reads the count and before
        // initView or worksView call set(0) and set(1). Otherwise those calls would go out of
        // bounds.
        listData.clear()
        listData.add("0模版")
        listData.add("0剪辑")
        // Pushes the content below the status bar.
        view_top.layoutParams.height = App.statusbar
        rel_tab.post(Runnable {
           // Measured only after layout, hence the post. For example, a status bar of 60 px and a
           // tab row of 120 px give a minimum height of 300.
           ll_area.setMinimumHeight(App.statusbar + ( rel_tab.measuredHeight * 2))
        })


        // Opens TemplateActivity with the fixed id "104", clearing any copies stacked above it.
        test_banner2.setOnClickListener {
            val intent = Intent(context, TemplateActivity::class.java)
            intent.putExtra("id", "104")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        // Sets commonNavigator and the two list pages, which later calls to initView and the event
        // handlers depend on.
        initMagicIndicator()
        btn_edit.setOnClickListener { //编辑个人信息
            // An empty token means signed out; "编辑" is stored so that onUserInfoEvent opens the
            // editor once login finishes.
            if (MainToken.token!!.isEmpty()) { //未登录
                mLoginType = "编辑"
                loginDialog?.show()
            } else {
                // Asks the server whether the session is still valid before opening the editor.
                cPresenter!!.getUserInfo2(object : BaseView<UserBean> {
                    override fun result(bean: UserBean) {
                        if (bean.code == 0) {
                            //编辑个人信息
                            startActivity(Intent(context, UserEditActivity::class.java))
                        } else if (bean.code < 50000 && bean.code > 40000) {
                            ToastUtils.show(bean.msg)
                            MainToken.logout()
                            EventBus.getDefault().post(
                                LoginEvent(0)
                            )
                            mLoginType = "编辑"
                            loginDialog?.show()
                        }
                    }

                    override fun error() {

                    }

                })


            }
        }
        tv_ver.setOnClickListener { //签名
            if (MainToken.token!!.isEmpty()) { //未登录
                mLoginType = "简介"
                loginDialog?.show()
            } else {
                cPresenter!!.getUserInfo2(object : BaseView<UserBean> {
                    override fun result(bean: UserBean) {
                        if (bean.code == 0) {
                            // The request code 999 must be answered with result code 999 for
                            // onActivityResult to save the new signature.
                            startActivityForResult(
                                Intent(requireContext(), EditTextActivity::class.java),
                                999
                            )

                        } else if (bean.code < 50000 && bean.code > 40000) {
                            ToastUtils.show(bean.msg)
                            MainToken.logout()
                            EventBus.getDefault().post(
                                LoginEvent(0)
                            )
                            mLoginType = "简介"
                            loginDialog?.show()
                        }
                    }

                    override fun error() {

                    }

                })


            }
        }
        iv_setting.setOnClickListener {
            goSetting()
        }


        // Shows the locally cached avatar at once; initView shows it again after the server reply.
        ImgLoader.displayAvatar(context, MainToken.avatar, iv_face)
        iv_face.setOnClickListener {//编辑头像
            if (MainToken.token!!.isEmpty()) { //未登录
                mLoginType = "头像"
                loginDialog?.show()
            } else {
                cPresenter!!.getUserInfo2(object : BaseView<UserBean> {
                    override fun result(bean: UserBean) {
                        if (bean.code == 0) {
                            //编辑头像信息
                            val imagePicker = ImagePicker.getInstance()
                            // Sets up the picker singleton for one cropped image; the chosen image
                            // reaches showImg.
                            imagePicker.selectLimit = 1 // 选择一张图片
                            imagePicker.isCrop = true// 裁剪图片
                            openImageSelect()

                        } else if (bean.code < 50000 && bean.code > 40000) {
                            ToastUtils.show(bean.msg)
                            MainToken.logout()
                            EventBus.getDefault().post(
                                LoginEvent(0)
                            )
                            mLoginType = "头像"
                            loginDialog?.show()
                        }
                    }

                    override fun error() {

                    }

                })


            }
        }

        val mBaseAppBarLayout = appBarLayout
        // Hides ll_info once the collapse offset passes the area height minus 260. With rel_area
        // at 720, an offset of -500 (past 460) hides it and -400 shows it.
        mBaseAppBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val mCurrentPercentage = Math.abs(verticalOffset) // 偏移量绝对值
            val mTotalScrollRange = Math.abs(verticalOffset)  // 偏移量绝对值
            if (rel_area.layoutParams.height -260< Math.abs(verticalOffset)) {// 当偏移高度接近区域高度时
                ll_info.visibility = View.INVISIBLE  // 隐藏信息布局
            } else {
                ll_info.visibility = View.VISIBLE  //显示
            }
        })


        // Fills the views from the cached MainToken state right away, without waiting for
        // getUserInfo to return.
        initView()
    }

    /**
     * 跳转设置界面
     */
    fun goSetting() {
        // Clears any earlier pending action. Settings opens without a check when signed out, and
        // the session is re-checked only when MainToken.login is true.
        mLoginType = ""
        if (MainToken.login) {
            cPresenter!!.getUserInfo2(object : BaseView<UserBean> {
                override fun result(bean: UserBean) {
                    if (bean.code == 0) {
                        startActivity(Intent(context, SetActivity::class.java))

                    } else if (bean.code < 50000 && bean.code > 40000) {
                        ToastUtils.show(bean.msg)
                        MainToken.logout()
                        EventBus.getDefault().post(
                            LoginEvent(0)
                        )
                        // Stored so that after logging in again, onUserInfoEvent opens settings.
                        mLoginType = "设置"
                        loginDialog?.show()
                    }
                }

                override fun error() {

                }

            })
        } else {
            startActivity(Intent(context, SetActivity::class.java))

        }

    }

    fun initView() {
        // The synthetic view lookup gives null once the fragment's view is gone, which can happen
        // when this is called from a late network reply.
        if (iv_face != null) {
            ImgLoader.displayAvatar(context, MainToken.avatar, iv_face)
            if (!MainToken.login) { //未登录
                // Signed-out counts are zero; the navigator has to be told so it rebuilds the
                // titles from listData.
                listData.set(0, "0作品")
                listData.set(1, "0喜欢")
                if (commonNavigator != null) {
                    commonNavigator!!.notifyDataSetChanged()
                }

                tv_name.setText("点击登录/注册")
                tv_id.visibility = View.GONE
                tv_name4.setText("")
                // Only the signed-out name opens login; the signed-in branch replaces this with an
                // empty listener.
                tv_name.setOnClickListener {
                    loginDialog?.show()
                }
                tv_ver.setText("你还没填写个人简介，点击添加");

            } else {
                tv_name.setText(MainToken.nickname!!)
                tv_name4.setText(MainToken.nickname!!)
                tv_ver.setText(MainToken.getSignature()!!);
                tv_id.setText("用户ID：" + MainToken.id)
                tv_name.setOnClickListener {
                }
                // The counts arrive in worksView, which rewrites the tab titles.
                cPresenter!!.getUserTotal(worksView)
            }
        }

    }

    /**
     * Receives the picker result; it uploads only the first image, and an empty list does nothing.
     */
    override fun showImg(images: ArrayList<ImageItem>) {
        super.showImg(images)
        if (images.size == 0) {
            return
        }

        //上传头像
        cPresenter!!.mLoadingDialog.show()
        cPresenter!!.updateFace(
            java.io.File(images[0].path),
            object : BaseView<BaseBean> {
                override fun result(bean: BaseBean) {
                    if (bean.code == 0) {
                        // On success, fetches user info again so the new avatar can be picked up.
                        cPresenter?.getUserInfo() //重新更新用户信息

                    } else {
                        EToastUtils.show(bean.msg);
                    }
                }

                override fun error() {
                }

            }, object : ProgressResponseCallBack {
                override fun onResponseProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

            });

    }

    /**
     * Fills the banner with topic items using item_localimage and LocalImageHolderView. The view
     * check skips replies that arrive after the view is destroyed.
     */
    var topicView: BaseView<TypeBean> = object : BaseView<TypeBean> {
        override fun result(bean: TypeBean) {
            if (bean.code == 0 && this@MeFragment.view != null) {
                (convenientBanner as ConvenientBanner<TypeData>).setPages(object : CBViewHolderCreator {
                    override fun createHolder(itemView: View): LocalImageHolderView {
                        return LocalImageHolderView(itemView)
                    }

                    override fun getLayoutId(): Int {
                        return R.layout.item_localimage
                    }
                }, bean.data)
            }
        }

        override fun error() {

        }
    }




    /**
     * Stores both totals and rewrites the titles; for example, works_total 12 gives "12作品" on tab
     * 0.
     */
    var worksView: BaseView<UserBean> = object : BaseView<UserBean> {
        override fun result(bean: UserBean) {
            if (bean.code == 0) {
                works_total = bean.data.works_total!!
                likes_total = bean.data.likes_total!!
                listData.set(0, works_total.toString() + "作品")
                listData.set(1, likes_total.toString() + "喜欢")
                if (commonNavigator != null) {
                    commonNavigator!!.notifyDataSetChanged()
                }

            }
        }

        override fun error() {

        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoEvent(event: UserInfoEvent) {
        // The timestamp moves even when an event is dropped. Events at 0, 600 and 1300 ms show
        // this: the first is handled, the second is dropped (600 ms gap), and the third is dropped
        // too, because it comes only 700 ms after the second.
        if (System.currentTimeMillis() - curr < 1000) {
            curr = System.currentTimeMillis()
            return
        }
        curr = System.currentTimeMillis()

        try {
            // requireActivity throws when the fragment is detached; the catch below logs that
            // case.
            if( requireActivity()!=null){
                requireActivity().runOnUiThread {
                    initView()

                    // Runs the action the user chose before logging in; "作品" and "喜欢" open
                    // MyWorksActivity on tab 0 or 1.
                    when (mLoginType) {

                        "作品" -> {
                            MyWorksActivity.openMain(requireContext(), 0)
                        }
                        "喜欢" -> {
                            MyWorksActivity.openMain(requireContext(), 1)
                        }

                        "头像" -> {
                            val imagePicker = ImagePicker.getInstance()
                            imagePicker.selectLimit = 1 // 选择一张图片
                            imagePicker.isCrop = true// 裁剪图片
                            openImageSelect()
                        }

                        "简介" -> {
                            startActivityForResult(
                                Intent(requireContext(), EditTextActivity::class.java),
                                999
                            )
                        }
                        "编辑" -> {
                            startActivity(Intent(context, UserEditActivity::class.java))
                        }

                        "设置" -> {
                            startActivity(Intent(context, SetActivity::class.java))
                        }


                    }
                    // Cleared so that a later UserInfoEvent does not repeat the action.
                    mLoginType = ""
                }
            }
        }catch (e:Exception){
            L.e("onUserInfoEvent", "Exception  == " +e)
        }

    }


    /**
     * Refreshes the counts each time the fragment resumes, for example after coming back from
     * another screen.
     */
    override fun onResume() {
        super.onResume()
        //获取数量
        cPresenter?.getUserTotal(worksView)
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        L.e("ssssss", "LoginEvent 22 == "+event.type)
        // Both lists are reset and any open login dialog is closed for every login event type.
        fragment?.setAdapterNull()
        fragmentLike?.setAdapterNull()
        if( loginDialog!=null){
            if( loginDialog!!.isShowing){
                loginDialog?.dismiss()
            }
        }

        // Type 1 fetches fresh user info before refreshing; types 0 and 2 refresh at once from
        // local state.
        if( event.type==1){

            L.e("ssssss", "LoginEvent 33 == "+event.type)

            cPresenter?.getUserInfo(object : BaseView<UserBean> {
                override fun result(bean: UserBean) {
                    L.e("ssssss", "LoginEvent 44 == "+event.type)

                    initView()
                }

                override fun error() {
                    L.e("ssssss", "LoginEvent 55 == "+event.type)
                }

            })
        }

        if( event.type==0||event.type==2){
            initView()
        }



    }

    //删除作品时更新数量
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: DeleteEvent) {
        L.e("ssssss", "LoginEvent" )

        // Only the local total changes here; the tab titles change when worksView next gets
        // counts.
        if (event.type == 1) {
            works_total--
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFinishEvent(event: FinishEvent) {
        L.e("ssssss", "FinishEvent" )
        // Type 1 also resets the works list; the likes list is reset for every FinishEvent.
        if (event.type == 1) {
            fragment?.setAdapterNull()

        }

        fragmentLike?.setAdapterNull()
    }

    /**
     * Result code -1 is Activity.RESULT_OK.
     */
    private val REQUEST_DYNAMIC = 21

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //修改签名
        if (requestCode == 999 && resultCode == 999) {
            val desc = data!!.getStringExtra("data")!!
            option = 2
            sign = desc
            parame.clear()
            parame.put("signature", desc)
            cPresenter?.user_update(parame, baseView)
        }

        if (requestCode == REQUEST_DYNAMIC && resultCode == -1) {
            try {
                data!!.getStringExtra("path")
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 2 marks a signature update; baseView checks it.
     */
    var option = 0;
    var sign: String = ""
    var parame = HashMap<String, Any>()

    /**
     * Shows the server message for every reply; only on code 0 with option 2 does it save the
     * signature locally and show it.
     */
    var baseView = object : BaseView<BaseBean> {
        override fun result(bean: BaseBean) {
            EToastUtils.show(bean.msg);

            if (bean.code == 0) {
                if (option == 2) {
                    MainToken.setSignature(sign)
                    tv_ver.setText(sign);
                }

            }
        }

        override fun error() {

        }

    }

    /**
     * Null until initMagicIndicator runs, hence the null checks in initView and worksView.
     */
    var commonNavigator: CommonNavigator? = null
    /**
     * Index 0 is the works title and index 1 the likes title, matching the page order.
     */
    var listData = ArrayList<String>();
    private fun initMagicIndicator() {
        val fragments: ArrayList<Fragment> = ArrayList()
        // The order in fragments decides the tab index: works at 0, likes at 1.
        fragment = RecyFragment().bind(0)
        fragmentLike = RecyFragment().bind(1)
        fragments.add(fragment!!)
        fragments.add(fragmentLike!!)

        // childFragmentManager ties the pages' lifecycle to this fragment.
        viewPager.setAdapter(FragmentAdapter(childFragmentManager, fragments))

        commonNavigator = CommonNavigator(context)
        commonNavigator!!.notifyDataSetChanged()
        // With adjust mode off, titles keep their own width instead of sharing the bar equally.
        commonNavigator?.setAdjustMode(false)
        commonNavigator?.setAdapter(object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return listData.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView? {
                val commonPagerTitleView = CommonPagerTitleView(context)
                val inflate =
                    LayoutInflater.from(context).inflate(R.layout.item_home_tab, null)
                val name = inflate.findViewById<View>(R.id.name) as TextView
                // The text is read only when the title is built, so new counts appear only after
                // notifyDataSetChanged.
                name.setText(listData[index])
                commonPagerTitleView.setContentView(inflate)
                // 设置未被选中时名字的颜色和被选中时名字的颜色
                commonPagerTitleView.setOnPagerTitleChangeListener(object :
                    CommonPagerTitleView.OnPagerTitleChangeListener {
                    /** 选中 */
                    override fun onSelected(index: Int, totalCount: Int) {
                        // Selected titles grow from 14 to 16 and take the highlight color;
                        // onDeselected restores them.
                        name.setTextColor(Color.parseColor("#FF2357"))
                        name.setTextSize(16f)
                    }

                    /** 未选中 */
                    override fun onDeselected(index: Int, totalCount: Int) {
                        name.setTextColor(Color.parseColor("#808080"))
                        name.setTextSize(14f)
                    }

                    override fun onLeave(
                        index: Int,
                        totalCount: Int,
                        leavePercent: Float,
                        leftToRight: Boolean
                    ) {
                    }

                    override fun onEnter(
                        index: Int,
                        totalCount: Int,
                        enterPercent: Float,
                        leftToRight: Boolean
                    ) {
                    }
                })
                // Tapping a title switches the pager to that page.
                commonPagerTitleView.setOnClickListener {
                    viewPager.setCurrentItem(index)
                }
                return commonPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator? {
                val indicator = LinePagerIndicator(context)
                // The line has a fixed size of 20 dp by 3 dp with 3 dp rounding.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight = UIUtil.dip2px(context, (3).toDouble()).toFloat()
                indicator.lineWidth = UIUtil.dip2px(context, (20).toDouble()).toFloat()
                indicator.roundRadius = UIUtil.dip2px(context, (3).toDouble()).toFloat()
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                // The color's alpha byte is 00, so the line is drawn fully transparent.
                indicator.setColors(Color.parseColor("#00FF2357"))
                return indicator
            }
        })


        magicIndicator.setNavigator(commonNavigator);
        // Binding makes pager scrolls move the indicator and its titles.
        ViewPagerHelper.bind(magicIndicator, viewPager)
        viewPager.setCurrentItem(0);

    }


}
