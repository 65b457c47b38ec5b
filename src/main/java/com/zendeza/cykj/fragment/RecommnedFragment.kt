/*
 * Shows a recommendation screen: a header list of themes, each with a three-column grid of its
 * templates, above a two-column grid of templates for one type id that loads more pages as it
 * scrolls. Loading is chained: the theme request runs first, its callback collects every theme
 * template into listData, and only then does shuaxin fetch a template page. last_id is the paging
 * cursor, and an empty value marks a fresh load. bind should run before the view is created,
 * because typeId feeds both the grid adapter key and the page request.
 */
package com.zendeza.cykj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.zendeza.cykj.R
import com.zendeza.cykj.activity.ThemeActivity
import com.zendeza.cykj.adapter.AdapterUtil
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.bean.ThemeData
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.view.DividerItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class RecommnedFragment() :BaseFragment() {
    var viewPager2: ViewPager2?=null
    /**
     * Returns this so the call can be chained right after construction.
     */
    fun bind(typeId: String) : RecommnedFragment{
        this.typeId=typeId
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recommned, container, false)
    }
    var adapterH: BaseQuickAdapter<ThemeData.ThemeDataDTO, BaseViewHolder>?=null
    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>?=null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cPresenter= CPresenter(requireContext())
        // Must run before addHeaderView, which attaches adapterH to the header's inner list.
        adapterH=getAdapter2()

        adapter = AdapterUtil.getTemp("theme3"+typeId)
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager= GridLayoutManager(context,2)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter=adapter
        adapter!!.addHeaderView(addHeaderView())
        requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)?.setOnRefreshListener {
            // Resetting the cursor makes the next shuaxin clear the grid; themes reload first, and
            // their callback then fetches page one.
            last_id=""
            cPresenter?.getThemeList(topicView)
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(DividerItemDecoration(context,1, 25, R.color.black))

        adapter!!.setOnLoadMoreListener {
            shuaxin()
        }
        cPresenter?.getThemeList(topicView)
    }

    var last_id=""
    var dataView = object : BaseView<TemplateBean> {
        override fun result(bean: TemplateBean) {
            // An empty cursor means this response answers a first load or a refresh, so the
            // spinner is stopped here.
            if (last_id==""){
                requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)?.finishRefresh()
            }
            if (bean.code==0&& bean.data.list.size>0){
                // The cursor moves to the last item's id before duplicates are removed, so paging
                // still advances when removed items are at the end.
                last_id=bean.data.list.last().id
                adapter!!.addAll2(bean.data.list)

                // drop templates that are already shown in the theme sections
                for (summaryBean in listData) {
                    for (data in bean.data.list) {
                        if (summaryBean.id.equals(data.id)) {
                            adapter?.remove(data)
                        }
                    }
                }

                adapter?.loadMoreComplete()
                if (bean.data.list.size==0){
                    adapter?.loadMoreEnd()
                }
            }else{
                // A non-zero code or an empty page stops further load-more calls.
                adapter?.loadMoreEnd()
            }
        }

        override fun error() {
            requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)?.finishRefresh(false)
            adapter?.loadMoreComplete()
        }
    }
    var typeId=""

    var listData = ArrayList<TemplateData>()
    var topicView = object : BaseView<ThemeData> {
        override fun result(bean: ThemeData) {
            if (bean.code == 0) {
                // Every theme's templates are kept here so template pages can be checked against
                // them.
                bean.data.forEach { listData.addAll(it.tmp_list) }
                if (listData.size > 0) {
                    adapterH!!.setNewData(bean.data)
                }
            }
            // The template page is requested whether the theme request succeeded or failed.
            shuaxin()
        }

        override fun error() {
            shuaxin()
        }
    }

    private fun addHeaderView(): View {
        var headerView = View.inflate(requireContext(), R.layout.recomm_header, null)
        val recyclerView: RecyclerView = headerView.findViewById(com.zendeza.editor.R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapterH
        return headerView
    }

    private fun getAdapter2(): BaseQuickAdapter<ThemeData.ThemeDataDTO, BaseViewHolder> {
        return object :
            BaseQuickAdapter<ThemeData.ThemeDataDTO, BaseViewHolder>(R.layout.item_recom) {
            override fun convert(helper: BaseViewHolder, item: ThemeData.ThemeDataDTO,position : Int) {
                helper.setText(com.zendeza.editvideo.R.id.tv_title, item.themeName).setOnClickListener(R.id.ll_more){
                    ThemeActivity.openMain(requireContext(), item)
                }
                val recyclerView = helper.getView<RecyclerView>(R.id.recyclerview)
                // Nested scrolling is turned off below so the inner grid moves with the outer list
                // instead of scrolling on its own.
                recyclerView.layoutManager = GridLayoutManager(MainToken.application, 3)

                // The adapter key joins the prefix with the theme's short name, so a themeShort of
                // "a" gives "theme2a".
                val adapter = AdapterUtil.getTemp("theme2"+item.themeShort)
                recyclerView.adapter = adapter
                adapter.setNewData(item.tmp_list)
                recyclerView.isNestedScrollingEnabled = false


            }
        }
    }

    private fun shuaxin() {
        // On a fresh load the grid is emptied first. After a refresh, last_id is "", so the grid
        // is cleared and page one is requested with ""; the result then sets last_id to that
        // page's last id.
        if (last_id==""){
            adapter?.setNull()
        }
        cPresenter!!.getTmpData(last_id, typeId, dataView)
    }
}
