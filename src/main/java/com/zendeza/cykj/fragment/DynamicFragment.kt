/*
 * Shows a dark-topped screen with two tabs. Each tab is a DraftsFragment bound to that tab's
 * title, paged by a MyViewPager and labelled by a MagicIndicator strip. onViewCreated refills
 * listData, styles the status bar and only then builds the pager and indicator, because the pages,
 * the navigator's count and every title are all read from that list. ViewPagerHelper links the
 * strip to the pager, so swipes move the indicator and title taps move the pager.
 */
package com.zendeza.cykj.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendeza.cykj.R
import com.zendeza.editor.adapter.FragmentAdapter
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

class DynamicFragment:Fragment() {
    /**
     * Tab titles in display order; index i here names page i of the pager and title i of the
     * strip.
     */
    var listData:ArrayList<String> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dynamic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cleared first because onViewCreated runs again whenever the view is recreated; without
        // this the two titles would be appended again, giving four tabs, then six.
        listData.clear()
        listData.add("模版")
        listData.add("剪辑")
        // Paints the status bar dark, lays content out below it with fitWindow, and turns light
        // mode off so the bar is drawn for a dark background.
        UltimateBarX
            .statusBar(this)
            .color(Color.parseColor("#1E1E1E"))
            .fitWindow(true)
            .light(false)
            .apply()
        initMagicIndicator()
    }

    private fun initMagicIndicator() {
        val list:ArrayList<Fragment> = arrayListOf()
        for (item in listData){
            // Pages are built in the same order as listData, so a title tap at index i shows the
            // fragment bound to title i.
            list.add(DraftsFragment().bind(item))
        }
        // childFragmentManager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        requireView().findViewById<MyViewPager>(R.id.viewPager).adapter = FragmentAdapter(childFragmentManager, list)
        val commonNavigator = CommonNavigator(requireContext())
        // With four or fewer titles, adjust mode splits the full width evenly instead of
        // scrolling; here each of the two titles gets half.
        if (listData.size <= 4) {
            commonNavigator.isAdjustMode = true
        }
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return listData.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = CommonPagerTitleView(context)
                // Inflated without a parent; setContentView below attaches it and supplies the
                // layout params.
                val view = LayoutInflater.from(context).inflate(R.layout.item_home_tab, null)
                val title = view.findViewById<TextView>(R.id.name)
                title.text = listData[index]
                simplePagerTitleView.setContentView(view)
                // The selected title turns white at 17sp and the others turn translucent white at
                // 15sp; onLeave and onEnter are empty, so the change jumps at selection instead of
                // blending during a swipe.
                simplePagerTitleView.onPagerTitleChangeListener = object : CommonPagerTitleView.OnPagerTitleChangeListener {
                    override fun onSelected(index: Int, totalCount: Int) {
                        title.setTextColor(Color.parseColor("#ffffff"))
                        title.textSize = 17f
                    }

                    override fun onDeselected(index: Int, totalCount: Int) {
                        title.setTextColor(Color.parseColor("#aaffffff"))
                        title.textSize = 15f
                    }

                    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {}
                    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {}
                }
                // A tap only moves the pager; the indicator and title colours follow through the
                // ViewPagerHelper binding.
                simplePagerTitleView.setOnClickListener {
                    requireView().findViewById<MyViewPager>(R.id.viewPager).currentItem = index
                }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws a fixed 20dp line regardless of title width; dip2px scales by
                // density, so 20dp at density 3 becomes 60px and the 3dp height becomes 9px.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight = UIUtil.dip2px(context, 3.0).toFloat()
                indicator.lineWidth = UIUtil.dip2px(context, 20.0).toFloat()
                indicator.roundRadius = UIUtil.dip2px(context, 3.0).toFloat()
                // Accelerating the start and decelerating the end makes the line stretch ahead and
                // then catch up while swiping.
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                indicator.setColors(Color.parseColor("#ffffff"))
                return indicator
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.magicIndicator).navigator = commonNavigator
        // Forwards pager scroll and selection events to the strip; the navigator is set first so
        // there are title views to update.
        ViewPagerHelper.bind(
            requireView().findViewById<MagicIndicator>(R.id.magicIndicator),
            requireView().findViewById<MyViewPager>(R.id.viewPager)
        )
        // Every rebuild of the view opens on the first tab.
        requireView().findViewById<MyViewPager>(R.id.viewPager).currentItem = 0
    }
}
