/*
 * Drafts screen with two swipeable tabs, each page a DraftsFragment bound to its tab label, and a
 * MagicIndicator tab strip kept in step with the pager. The labels in listData drive everything:
 * they create the fragments, give the navigator its count and supply each title, so tab index i
 * always shows fragment i. onCreate fills listData before calling initMagicIndicator, which needs
 * it populated.
 */
package com.zendeza.cykj.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.fragment.DraftsFragment
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.view.MyViewPager
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView

class DraftsActivity : IMBaseActivity() {
    /**
     * Tab labels in display order; the fragment list and the navigator both read it by index, so
     * changing it after setup would let the navigator's count and titles disagree with the pager's
     * fragments.
     */
    var listData = arrayListOf<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drafts)
        cPresenter = CPresenter(this)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#1E1E1E"))
            .fitWindow(true)
            .light(false)
            .apply()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        listData.add("模版")
        listData.add("剪辑")
        initMagicIndicator()
    }

    private fun initMagicIndicator() {
        // One fragment per label, in the same order, so pager page i and tab i match.
        val list = arrayListOf<Fragment>()
        for (str in listData) {
            list.add(DraftsFragment().bind(str))
        }
        findViewById<MyViewPager>(R.id.viewPager).adapter =
            FragmentAdapter(supportFragmentManager, list)
        val navigator = CommonNavigator(this).apply {
            // Adjust mode spreads the titles across the full width; with the two tabs here it is
            // always on, while five or more tabs would keep their natural widths.
            if (listData.size <= 4) {
                isAdjustMode = true
            }
            adapter = object : CommonNavigatorAdapter() {
                override fun getCount(): Int {
                    return listData.size
                }

                override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                    return CommonPagerTitleView(context).apply {
                        var view = LayoutInflater.from(context)
                            .inflate(R.layout.item_home_tab, null)
                        val name = view.findViewById<TextView>(R.id.name)
                        name.text = listData[index]
                        setContentView(view)
                        // Selection is shown by size and alpha: the selected title is opaque white
                        // at 17sp, the others white with 0xAA alpha at 15sp; the partial-scroll
                        // callbacks are empty, so the change happens at once instead of blending
                        // during a swipe.
                        onPagerTitleChangeListener =
                            object : CommonPagerTitleView.OnPagerTitleChangeListener {
                                override fun onSelected(index: Int, totalCount: Int) {
                                    name.setTextColor(Color.parseColor("#ffffff"))
                                    name.textSize = 17f
                                }

                                override fun onDeselected(index: Int, totalCount: Int) {
                                    name.setTextColor(Color.parseColor("#aaffffff"))
                                    name.textSize = 15f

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
                            }
                        // Tapping a title moves the pager, and the ViewPagerHelper binding then
                        // reports the change back to the indicator.
                        setOnClickListener { this@DraftsActivity.findViewById<MyViewPager>(R.id.viewPager).currentItem =
                            index }
                    }
                }

                override fun getIndicator(context: Context): IPagerIndicator {
                    // MODE_EXACTLY draws a fixed 20dp line under the selected tab instead of
                    // sizing it to the title, 3dp thick with 3dp rounded ends; the two
                    // interpolators shape how the line's start and end edges travel between tabs.
                    return LinePagerIndicator(context).apply {
                        mode = LinePagerIndicator.MODE_EXACTLY
                        lineHeight = UIUtil.dip2px(context, 3.0).toFloat()
                        lineWidth = UIUtil.dip2px(context, 20.0).toFloat()
                        roundRadius = UIUtil.dip2px(context, 3.0).toFloat()
                        startInterpolator = AccelerateInterpolator()
                        endInterpolator = DecelerateInterpolator(2.0f)
                        setColors(Color.parseColor("#ffffff"))
                    }
                }
            }
        }
        findViewById<MagicIndicator>(R.id.magicIndicator).navigator = navigator

        // Forwards the pager's scroll and selection callbacks to the indicator so the line and
        // title states follow swipes.
        ViewPagerHelper.bind(
            findViewById<MagicIndicator>(R.id.magicIndicator),
            findViewById<MyViewPager>(R.id.viewPager)
        )
        // Starts on the first label in listData.
        findViewById<MyViewPager>(R.id.viewPager).currentItem = 0
    }
}
