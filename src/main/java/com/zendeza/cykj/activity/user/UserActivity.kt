/*
 * Shows the user's profile page: a blurred avatar backdrop, the round avatar, an edit entry and a
 * two-tab pager. onCreate builds the header, loads the images through initView, sizes the backdrop
 * from MainToken.width and then wires the pager to a MagicIndicator tab bar. The activity stays
 * registered with EventBus while it lives, so each UserInfoEvent, such as the one the edit screen
 * posts after a saved change, reloads both images from MainToken.avatar. The register in onCreate
 * must stay paired with the unregister in onDestroy.
 */
package com.zendeza.cykj.activity.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.zendeza.cykj.R
import com.zendeza.cykj.fragment.user.UserTempFragment
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.MainToken
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.eventbus.UserInfoEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.makeramen.roundedimageview.RoundedImageView

import net.lucode.hackware.magicindicator.MagicIndicator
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

class UserActivity : IMBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        // Paired with the unregister in onDestroy; without that call the finished activity would
        // stay registered as a subscriber.
        EventBus.getDefault().register(this)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "个人主页"
        cPresenter = CPresenter(this)
        initView()
        // The backdrop keeps a 5:3 shape: its width is MainToken.width and its height is 0.6 of
        // it, so a width of 1080 gives a height of 648.
        findViewById<ImageView>(R.id.iv_bg).layoutParams.width = MainToken.width
        findViewById<ImageView>(R.id.iv_bg).layoutParams.height = (MainToken.width * 0.6).toInt()
        // Changes saved on the edit screen come back here as a UserInfoEvent, not as an activity
        // result.
        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            startActivity(Intent(this, UserEditActivity::class.java))
        }
        initMagicIndicator()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so initView can touch views directly even when the event is
     * posted from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoEvent(event: UserInfoEvent) {
        L.e("ssssss", "UserInfoEvent")
        initView()
    }

    fun initView() {
        // Loads only when the layout holds iv_bg; the same avatar URL feeds both the blurred
        // backdrop and the round face image.
        if (findViewById<ImageView>(R.id.iv_bg) != null) {
            ImgLoader.displayBlur(this, MainToken.avatar, findViewById<ImageView>(R.id.iv_bg))
            ImgLoader.display(this, MainToken.avatar, findViewById<RoundedImageView>(R.id.iv_face))
        }
    }

    /**
     * Tab titles; getCount and getTitleView read this list, and each index is also a page index,
     * so its size matches the two fragments added in initMagicIndicator.
     */
    var listData = arrayListOf("作品", "喜欢");

    private fun initMagicIndicator() {
        var fragmentList=ArrayList<Fragment>()
        // One page per title, as UserFragment fills its pager.
        fragmentList.add(UserTempFragment())
        fragmentList.add(UserTempFragment())
        findViewById<ViewPager>(R.id.viewPager).setAdapter(
            FragmentAdapter(
                supportFragmentManager, fragmentList
            )
        )
        val commonNavigator = CommonNavigator(this)
        // With four titles or fewer the navigator uses adjust mode and spreads the titles over the
        // whole bar width; with the two titles here adjust mode is on.
        if (listData.size <= 4) commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return listData.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = CommonPagerTitleView(context)
                // Each tab wraps an inflated item_home_tab view, and the listener below restyles
                // its name text.
                val view = LayoutInflater.from(context).inflate(R.layout.item_home_tab, null)
                val name = view.findViewById<TextView>(R.id.name)
                name.text = listData[index]
                simplePagerTitleView.setContentView(view)
                simplePagerTitleView.onPagerTitleChangeListener =
                    object : CommonPagerTitleView.OnPagerTitleChangeListener {
                        // The selected title gets the highlight colour at 16sp, and onDeselected
                        // restores the plain colour at 14sp, so only the current tab looks active.
                        override fun onSelected(index: Int, totalCount: Int) {
                            name.setTextColor(Color.parseColor("#FF4E1E"))
                            name.setTextSize(16f)

                        }

                        override fun onDeselected(index: Int, totalCount: Int) {
                            name.setTextColor(Color.parseColor("#343434"))
                            name.setTextSize(14f)
                        }

                        // onEnter and onLeave stay empty, so titles change style only on selection
                        // and do not blend while swiping.
                        override fun onEnter(
                            index: Int,
                            totalCount: Int,
                            enterPercent: Float,
                            leftToRight: Boolean
                        ) {
                        }

                        override fun onLeave(
                            index: Int,
                            totalCount: Int,
                            leavePercent: Float,
                            leftToRight: Boolean
                        ) {
                        }
                    }
                // Tapping a tab only moves the pager; the bind at the end then updates the title
                // styles and the indicator from that page change.
                simplePagerTitleView.setOnClickListener { findViewById<ViewPager>(R.id.viewPager).currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws a fixed bar 10dp wide and 6dp tall; the 3dp radius is half
                // the height, so both ends are fully round. The accelerating start and
                // decelerating end make the bar stretch and settle as it moves between tabs.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight = UIUtil.dip2px(context, 6.0).toFloat()
                indicator.lineWidth = UIUtil.dip2px(context, 10.0).toFloat()
                indicator.roundRadius = UIUtil.dip2px(context, 3.0).toFloat()
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                indicator.setColors(Color.parseColor("#FA5153"))
                return indicator
            }
        }
        findViewById<MagicIndicator>(R.id.magicIndicator).navigator =
            commonNavigator
        // Forwards the pager's scroll and selection callbacks to the indicator; without it the
        // tabs would not follow swipes.
        ViewPagerHelper.bind(
            findViewById<MagicIndicator>(R.id.magicIndicator),
            findViewById<ViewPager>(R.id.viewPager)
        )
    }

}
