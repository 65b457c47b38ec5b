/*
 * Builds the home screen: a search entry, a fixed banner image that opens a template screen, a
 * ConvenientBanner of topics and a tab strip of template categories over a pager. Both lists
 * arrive asynchronously from CPresenter through the typeView and topicView callbacks. Each
 * callback acts only when the reply code is 0 and the fragment still has a view, so late replies
 * after the view is gone are dropped. typeView stores the categories in listData before calling
 * initMagicIndicator, which dereferences listData with !!. The topic banner is resized after
 * layout from MainToken.width.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.SearchActivity
import com.zendeza.cykj.activity.TemplateActivity
import com.zendeza.cykj.adapter.LocalImageHolderView
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.bean.TypeBean
import com.zendeza.editor.bean.TypeData
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.MyViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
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

class HomeFragment :Fragment(){
    var adapter:BaseQuickAdapter<TypeData,BaseViewHolder>?=null
    var list:ArrayList<Fragment> ?=null
    /**
     * Stays null until the first successful category reply; initMagicIndicator must not run before
     * that.
     */
    var listData:List<TypeData> ?=null
    /**
     * Tab index selected each time the strip is rebuilt; it starts at 0.
     */
    var position:Int =0
    /**
     * Lazy, so the presenter is created on first .value inside onViewCreated, when requireContext
     * has an attached fragment to read from.
     */
    var cPresenter: Lazy<CPresenter> = lazy {
        CPresenter(requireContext())
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sizes the top spacer to App.statusbar so the content begins below the status bar.
        requireView().findViewById<View>(R.id.view_top).layoutParams.height = App.statusbar
        // typeView and topicView are property initializers, so they already exist here even though
        // they are declared further down.
        cPresenter.value.getTmpType(typeView)
        cPresenter.value.getTopicType(topicView)
        requireView().findViewById<LinearLayout>(R.id.ll_search).setOnClickListener {
            startActivity(Intent(requireContext(),SearchActivity::class.java))
        }
        requireView().findViewById<RoundedImageView>(R.id.test_banner).setOnClickListener {
            val intent = Intent(
                getContext(),
                TemplateActivity::class.java
            )
            // Always opens the same template id; CLEAR_TOP removes any activities above an
            // existing TemplateActivity in the task.
            intent.putExtra("id", "103")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        // Posted so the banner is laid out before it is resized: width is 93% of MainToken.width
        // and height is 0.287 of that, so 1080 gives 1004 by 288.
        requireView().findViewById<ConvenientBanner<TypeData>>(R.id.convenientBanner).post { 
            requireView().findViewById<ConvenientBanner<TypeData>>(R.id.convenientBanner).layoutParams.width = (MainToken.width * 0.93).toInt()
            requireView().findViewById<ConvenientBanner<TypeData>>(R.id.convenientBanner).layoutParams.height = (MainToken.width * 0.93 * 0.287).toInt()

        }
    }
    var typeView: BaseView<TypeBean> =object : BaseView<TypeBean>{
        override fun result(bean: TypeBean) {
            // The view check stops requireView from throwing when a reply arrives after the view
            // was destroyed.
            if (bean.code==0 && this@HomeFragment.view != null){
                listData = bean.data
                initMagicIndicator()
            }
        }

        // Failures are ignored, so the pager and strip stay empty.
        override fun error() {

        }

    }
    private fun initMagicIndicator() {
        val list:ArrayList<Fragment> = arrayListOf()
        for (item in listData!!){
            // Page i is bound to the id of listData[i], matching title i.
            list.add(TemplateFragment().bind(item.id))
        }
        requireView().findViewById<MyViewPager>(R.id.viewPager).adapter = FragmentAdapter(childFragmentManager, list)
        val commonNavigator = CommonNavigator(getContext())
        // Four or fewer categories share the width evenly; more become a scrolling strip.
        if (listData!!.size <= 4) {
            commonNavigator.isAdjustMode = true
        }
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return listData!!.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = CommonPagerTitleView(context)
                val view = LayoutInflater.from(context).inflate(R.layout.item_home_tab, null)
                val title = view.findViewById<TextView>(R.id.name)
                // Titles show type_name; getTitleView is called per index up to getCount, so
                // listData must not shrink while the strip exists.
                title.text = listData!![index].type_name
                simplePagerTitleView.setContentView(view)
                // Selected titles grow to 17sp and deselected ones return to 15sp; both stay
                // white, so only the size marks the selection.
                simplePagerTitleView.onPagerTitleChangeListener = object : CommonPagerTitleView.OnPagerTitleChangeListener {
                    override fun onSelected(index: Int, totalCount: Int) {
                        title.setTextColor(Color.parseColor("#ffffff"))
                        title.textSize = 17f
                    }

                    override fun onDeselected(index: Int, totalCount: Int) {
                        title.setTextColor(Color.parseColor("#ffffff"))
                        title.textSize = 15f
                    }

                    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {}
                    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {}
                }
                // A tap only moves the pager; the strip follows through the ViewPagerHelper
                // binding.
                simplePagerTitleView.setOnClickListener {
                    requireView().findViewById<MyViewPager>(R.id.viewPager).currentItem = index
                }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // Fixed 20dp by 3dp rounded line converted to pixels by density, with the
                // accelerate and decelerate pair giving a stretching motion.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight = UIUtil.dip2px(context, 3.0).toFloat()
                indicator.lineWidth = UIUtil.dip2px(context, 20.0).toFloat()
                indicator.roundRadius = UIUtil.dip2px(context, 3.0).toFloat()
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                indicator.setColors(Color.parseColor("#ffffff"))
                return indicator
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.magicIndicator).navigator = commonNavigator
        // Must follow setting the navigator so pager events have title views to update.
        ViewPagerHelper.bind(
            requireView().findViewById<MagicIndicator>(R.id.magicIndicator),
            requireView().findViewById<MyViewPager>(R.id.viewPager)
        )
        L.e("dfgggggg", "postion== $position")
        // Selects the stored tab index; position must be a valid index into listData or the pager
        // will clamp it.
        requireView().findViewById<MyViewPager>(R.id.viewPager).currentItem = position
    }

    /**
     * Fills the banner with the topic list; each item is rendered by a LocalImageHolderView built
     * on the item_localimage layout.
     */
    var topicView: BaseView<TypeBean> = object : BaseView<TypeBean>{
        override fun result(bean: TypeBean) {
            if (bean.code==0 && this@HomeFragment.view != null){
                requireView().findViewById<ConvenientBanner<TypeData>>(R.id.convenientBanner).setPages(
                    object : CBViewHolderCreator {
                        override fun createHolder(itemView: View): LocalImageHolderView {
                            return LocalImageHolderView(itemView)
                        }
                        override fun getLayoutId(): Int = R.layout.item_localimage
                    }, bean.data)
            }
        }

        // Failures are ignored, so the banner keeps no pages.
        override fun error() {
        }
    }

}
