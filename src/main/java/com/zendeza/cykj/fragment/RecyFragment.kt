/*
 * Shows a paged grid of TemplateData items whose source is chosen by option: 0 loads the user's
 * works, 1 their likes, and 2 a topic list for typeId. Each source is fetched through CPresenter
 * and has its own adapter from AdapterUtil. bind must set option (and typeId) before the view is
 * created, because onViewCreated reads them to pick the layout, the divider and the adapter.
 * Loading uses a cursor: an empty last_id means a first page, which clears the adapter and closes
 * pull-to-refresh, and each non-empty result moves last_id to its last item's id. EventBus delete
 * events patch the list in place, and each change rechecks whether the empty-state view is shown.
 */
package com.zendeza.cykj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendeza.cykj.R
import com.zendeza.cykj.adapter.AdapterUtil
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.eventbus.DeleteEvent
import com.zendeza.editor.eventbus.ZanEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.StringUtils
import com.zendeza.editor.view.DividerItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecyFragment : BaseFragment() {
    /**
     * Selects the data source and layout; onViewCreated and shuaxin handle only 0, 1 and 2.
     */
    var option:Int=0
    /**
     * Created in onViewCreated according to option and null before then, which is why the early
     * calls use ?. and the later ones assume it exists.
     */
    var workAdapter: BaseQuickAdapter<TemplateData, BaseViewHolder>?=null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recy, container, false)
    }

    /**
     * Returns this so it can be chained at creation; typeId stays empty, so this overload suits
     * options 0 and 1.
     */
    fun bind(option:Int):RecyFragment{
        this.option=option
        return this
    }

    var typeId:String = ""
    /**
     * typeId is passed to the adapter and to getTopicList, so this overload is the one to use with
     * option 2.
     */
    fun bind(option:Int,typeId:String):RecyFragment{
        this.option=option
        this.typeId=typeId
        return this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Presenter that runs all three list requests; shuaxin reaches it through ?. for options 0
        // and 1 and through !! for option 2.
        cPresenter= CPresenter(requireActivity())

        //事件
        EventBus.getDefault().register(this)

        // Three columns by default; option 2 replaces this with a two-column manager below.
        view.findViewById<RecyclerView>(R.id.review).layoutManager=GridLayoutManager(context,3)
        view.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener {
            // Clearing the cursor marks the next request as a first page, so shuaxin clears the
            // list and finishes this refresh when the result arrives.
            last_id=""
            workAdapter?.setNull()
            shuaxin()
        }
        // Options 0 and 1 add a 2.5dp divider decoration and option 2 gets none. Any other value
        // leaves workAdapter null, and the !! below then throws.
        when(option){
            0-> {
                view.findViewById<RecyclerView>(R.id.review).addItemDecoration(
                    DividerItemDecoration(context,2, StringUtils.dp2px(requireContext(),2.5f),R.color.translation))
                workAdapter= AdapterUtil.workAdapter()
            }
            1-> {
                view.findViewById<RecyclerView>(R.id.review).addItemDecoration(
                    DividerItemDecoration(context,2, StringUtils.dp2px(requireContext(),2.5f),R.color.translation))
                workAdapter= AdapterUtil.likesAdapter()
            }
            2-> {
                view.findViewById<RecyclerView>(R.id.review).layoutManager=GridLayoutManager(context,2)
                workAdapter= AdapterUtil.likesAdapter2(typeId)
            }
        }
        view.findViewById<RecyclerView>(R.id.review).adapter=workAdapter
        // Each load-more request sends the current last_id, so the next page starts after the last
        // item already shown.
        workAdapter!!.setOnLoadMoreListener {
            page++
            shuaxin()
        }

        // Initial load with last_id still empty, so it runs as a first page.
        shuaxin()
    }

    override fun onDestroyView() {
        // Matches the register call in onViewCreated, so events stop reaching this fragment once
        // the view its handlers look up is gone.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * When logged in, resets paging and reloads from the first page; otherwise it only empties the
     * list.
     */
    fun setAdapterNull(){
        //登陆
        if(MainToken.login){
            page=1
            last_id = ""
            // Reloads on a background thread after a 500 ms pause. shuaxin posts its adapter work
            // back through runOnUiThread, so it can be called from here.
            Thread{
                Thread.sleep(500)
               shuaxin()
            }.start()
        }else{
            workAdapter?.setNull()
        }

    }

    /**
     * Incremented on each load-more and reset to 1 by setAdapterNull.
     */
    var page=1
    /**
     * Paging cursor: empty for a first page, otherwise the id of the last item loaded. For
     * example, after a page ending in an item with id "x", the next request passes "x".
     */
    var last_id = ""
    /**
     * Delivered on the main thread, so it can touch the adapter and the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: DeleteEvent) {
        L.e("ssssss","LoginEvent")
        // Type 1 events carry a position and affect only the works list (option 0).
        if (event.type==1&&option==0){
            workAdapter!!.remove(event.position)
        }
        // Type 2 events carry a TemplateData and affect only the likes list (option 1). isAdd
        // inserts the item at the top; otherwise every entry with the same id is removed.
        if (event.type==2&&option==1){
            val data = event.templateData
            if (event.isAdd){
                workAdapter!!.addData(0,data)
            }else{
                // iterate over a copy, the adapter's list is modified while removing
                for (datum in workAdapter!!.data.toList()) {
                    if (datum.id==data.id){
                        workAdapter!!.remove(datum)
                    }
                }
            }
            workAdapter!!.notifyDataSetChanged()

        }
        // Shows the empty-state view once no items remain, for example after the last work is
        // removed.
        requireView().findViewById<RelativeLayout>(R.id.display)?.visibility = if (
            workAdapter!!.itemCount ==0) View.VISIBLE else View.GONE
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZanEvent(event: ZanEvent) {
    }

    //刷新数据
    fun shuaxin(){
        // Fetches the next page for the current option. All three branches follow the same
        // pattern: clear the adapter when last_id is empty, request from last_id, then apply the
        // callback on the UI thread.
        when(option){
            0->{
                if (last_id == "") {
                    // requireActivity throws when the fragment is detached, for example when
                    // setAdapterNull's thread wakes up after the user has left; the try swallows
                    // that.
                    try{
                        val activity = requireActivity()
                        activity?.runOnUiThread {
                            workAdapter?.setNull()
                        }
                    }catch (ignored:Exception){}

                }
                // The callback can arrive after the fragment is gone; the try inside result
                // catches what requireActivity and requireView throw in that case.
                cPresenter?.getMyWorks(last_id,object :BaseView<TemplateBean>{
                    override fun result(bean: TemplateBean) {
                        try {
                            requireActivity().runOnUiThread {
                                // Only first-page loads close the refresh indicator; load-more
                                // results leave it alone.
                                if (last_id == ""){
                                    requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(true)
                                }
                                if (bean.code == 0) {
                                    // A non-empty page advances the cursor, appends the items and
                                    // allows further loading. An empty page or a non-zero code
                                    // calls loadMoreEnd, which stops further load-more requests.
                                    if (bean.data.list!!.size != 0) {
                                        last_id = bean.data.list!!.last().id
                                        workAdapter!!.addData(bean.data.list!!)
                                        workAdapter!!.loadMoreComplete()
                                    } else {
                                        workAdapter!!.loadMoreEnd()
                                    }
                                } else {
                                    workAdapter!!.loadMoreEnd()
                                }
                                requireView().findViewById<RelativeLayout>(R.id.display)?.visibility = if (
                                    workAdapter!!.itemCount ==0) View.VISIBLE else View.GONE
                            }
                        }catch (ignored:Exception){}

                    }

                    // On failure, loadMoreComplete (not loadMoreEnd) lets the user retry by
                    // scrolling again; a failed first page closes the refresh as unsuccessful.
                    override fun error() {
                        activity?.runOnUiThread {
                            workAdapter?.loadMoreComplete()
                            if (last_id == ""){
                                requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(false)
                            }
                            requireView().findViewById<RelativeLayout>(R.id.display)?.visibility = if (
                                workAdapter!!.itemCount ==0) View.VISIBLE else View.GONE
                        }
                    }

                })
                }
            1->{
                    if (last_id == "") {
                        // Uses activity?, unlike option 0, so a detached fragment skips the clear
                        // instead of throwing.
                        activity?.runOnUiThread {
                            workAdapter?.setNull()
                        }
                    }
                    cPresenter?.getMyLikes(last_id,object : BaseView<TemplateBean>{
                        override fun result(bean: TemplateBean) {
                            activity?.runOnUiThread {
                                if (last_id == ""){
                                    requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(true)
                                }
                                if (bean.code == 0) {
                                    if (bean.data.list!!.size != 0) {
                                       // Same cursor rule as option 0: the last item's id becomes
                                       // the start of the next request.
                                       last_id = bean.data.list!!.last().id
                                        workAdapter!!.addData(bean.data.list)
                                        workAdapter!!.loadMoreComplete()
                                    } else {
                                        workAdapter!!.loadMoreEnd()
                                    }
                                } else {
                                    workAdapter!!.loadMoreEnd()
                                }
                                requireView().findViewById<RelativeLayout>(R.id.display)?.visibility = if (
                                    workAdapter!!.itemCount ==0) View.VISIBLE else View.GONE
                            }
                        }

                        override fun error() {
                            activity?.runOnUiThread {
                                workAdapter?.loadMoreComplete()
                                if (last_id == ""){
                                    requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(false)
                                }
                                requireView().findViewById<RelativeLayout>(R.id.display)?.visibility = if (
                                    workAdapter!!.itemCount ==0) View.VISIBLE else View.GONE
                            }
                        }

                    })
                }
            2->{
                if (last_id == "") {
                    activity?.runOnUiThread {
                        workAdapter?.setNull()
                    }
                }
                    // Topic list filtered by typeId, which must have been set through the
                    // two-argument bind.
                    cPresenter!!.getTopicList(typeId, last_id, object : BaseView<TemplateBean> {

                        override fun result(bean: TemplateBean) {
                            activity?.runOnUiThread {
                                if (last_id == ""){
                                    requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(true)
                                }
                                if (bean.code == 0) {
                                    if (bean.data.list!!.size != 0) {
                                        // For example, a page whose items end with id "t9" makes
                                        // the next load-more request start after "t9".
                                        last_id = bean.data.list!!.last().id

                                        workAdapter!!.addData(bean.data.list!!)
                                        workAdapter!!.loadMoreComplete()
                                    } else {
                                        workAdapter!!.loadMoreEnd()
                                    }
                                } else {
                                    workAdapter!!.loadMoreEnd()
                                }
                                requireView().findViewById<RelativeLayout>(R.id.display)?.visibility = if (
                                    workAdapter!!.itemCount ==0) View.VISIBLE else View.GONE
                            }
                        }

                        override fun error() {
                            activity?.runOnUiThread {
                                workAdapter?.loadMoreComplete()
                                if (last_id == ""){
                                    requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(false)
                                }
                                requireView().findViewById<RelativeLayout>(R.id.display)?.visibility = if (
                                    workAdapter!!.itemCount ==0) View.VISIBLE else View.GONE
                            }
                        }
                    })
                }

        }
    }

}
