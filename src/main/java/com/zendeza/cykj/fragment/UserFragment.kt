/*
 * Builds a profile screen with four tabs, each a UserTempFragment page in a MyViewPager, under a
 * MagicIndicator tab strip. initMagicIndicator runs once the view exists. It sets the pager
 * adapter, builds a CommonNavigator whose titles come from tabs, and binds indicator and pager so
 * that swipes move the underline and title clicks change the page. The strip reads tabs by index
 * while the pager holds its own list of pages, so the two must stay the same length.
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
import com.zendeza.cykj.fragment.user.UserTempFragment
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.view.MyViewPager
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView

class UserFragment : Fragment() {
    /**
     * Each title shows a fixed count of 0; getCount and getTitleView read this list.
     */
    var tabs = arrayListOf(
        "模版 0",
        "作品 0",
        "帖子 0",
        "喜欢 0",
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMagicIndicator()
    }

    private fun initMagicIndicator() {
        val list = ArrayList<Fragment>()

        // There is one page per entry in tabs, in the same order, since a title click sets
        // currentItem to its index.
        list.add(UserTempFragment())
        list.add(UserTempFragment())
        list.add(UserTempFragment())
        list.add(UserTempFragment())
        // childFragmentManager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        requireView().findViewById<MyViewPager>(R.id.viewPager).adapter = FragmentAdapter(
            childFragmentManager,
            list
        )
        val commonNavigator = CommonNavigator(context)
        // With four tabs or fewer, the titles share the strip's width evenly instead of scrolling;
        // the list as declared holds four, so this applies.
        if (tabs.size <= 4) {
            commonNavigator.isAdjustMode = true
        }
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return tabs.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val commonPagerTitleView = CommonPagerTitleView(context)
                val view =
                    LayoutInflater.from(context).inflate(R.layout.item_home_tab, null)
                val name = view.findViewById<TextView>(R.id.name)
                name.text = tabs[index]
                commonPagerTitleView.setContentView(view)
                commonPagerTitleView.onPagerTitleChangeListener =
                    object : CommonPagerTitleView.OnPagerTitleChangeListener {
                        // Selection changes only the colour, darker when selected and lighter
                        // otherwise; the size is 14 in both states.
                        override fun onSelected(index: Int, totalCount: Int) {
                            name.setTextColor(Color.parseColor("#333333"))
                            name.textSize = 14f
                        }

                        override fun onDeselected(index: Int, totalCount: Int) {
                            name.setTextColor(Color.parseColor("#999999"))
                            name.textSize = 14f
                        }

                        // Swipe progress is ignored, so title colours switch at once rather than
                        // fading.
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
                // Tapping a title jumps the pager to that index; the pager is looked up on each
                // tap rather than kept in a field.
                commonPagerTitleView.setOnClickListener {
                    requireView().findViewById<MyViewPager>(R.id.viewPager).currentItem = index
                }
                return commonPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY keeps the line at lineWidth, 10 dp here, whatever the title's
                // width; with a 6 dp height and a 3 dp radius, its ends are fully rounded.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight = UIUtil.dip2px(context, 6.0).toFloat()
                indicator.lineWidth = UIUtil.dip2px(context, 10.0).toFloat()
                indicator.roundRadius = UIUtil.dip2px(context, 3.0).toFloat()
                // The two interpolators move the line's leading and trailing edges at different
                // rates during a swipe, so it stretches and then settles.
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                indicator.setColors(Color.parseColor("#FA5153"))
                return indicator
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.magicIndicator)
            .navigator = commonNavigator
        // Without this bind the strip would not follow swipes, because pager scroll events are
        // what drive the indicator and title selection.
        ViewPagerHelper.bind(
            requireView().findViewById<MagicIndicator>(R.id.magicIndicator),
            requireView().findViewById<MyViewPager>(R.id.viewPager)
        )

    }


}
