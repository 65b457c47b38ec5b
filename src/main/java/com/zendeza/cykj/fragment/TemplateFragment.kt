/*
 * Shows one category's templates in a two-column grid, loaded page by page from
 * CPresenter.getTmpData with a cursor held in last_id. Pull-to-refresh and the first load clear
 * last_id so the list restarts, while load-more reuses the cursor the previous reply left behind.
 * Each reply comes back through dataView, which appends items and stops the refresh or load-more
 * spinner. EventBus events keep the like state and logged-out flag of loaded items in step with
 * the rest of the app.
 */
package com.zendeza.cykj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendeza.cykj.R
import com.zendeza.cykj.adapter.AdapterUtil
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.eventbus.ZanEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.DividerItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TemplateFragment : Fragment() {
    /**
     * Built by AdapterUtil.getTemp in onViewCreated; the !! uses below assume that has already
     * run.
     */
    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null
    var typeId: String = ""
    /**
     * Time in ms of the last LoginEvent seen, used to drop repeats; starting at 0 lets the first
     * event through.
     */
    var curr = 0L
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_template, container, false)
    }

    /**
     * Sets the category before the fragment is shown and returns the fragment for chaining;
     * onSaveInstanceState and onViewCreated carry the value across recreation.
     */
    fun bind(typeId: String): TemplateFragment {
        this.typeId = typeId
        return this
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("typeId", typeId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // typeId is restored first because the adapter and every request below are built from it.
        savedInstanceState?.getString("typeId")?.let { typeId = it }

        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
            GridLayoutManager(context, 2)
        // The guard stops a second onViewCreated in the same fragment from registering twice,
        // which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        adapter = AdapterUtil.getTemp(typeId)

        requireView().findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // Clearing the cursor makes shuaxin empty the list and fetch the first page
                    // again.
                    last_id = ""
                    shuaxin()
                }

            })
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(
            DividerItemDecoration(
                context,
                1,
                25,
                R.color.black
            )
        )
        // Load-more keeps last_id, so the request continues after the last item already shown.
        adapter!!.setOnLoadMoreListener {
            L.e("首页刷新", "adapter")
            shuaxin()
        }
        last_id = ""
        shuaxin()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZanEvent(event: ZanEvent) {
        adapter?.let {
            // Every loaded item with the same id takes the new like state and total; the whole
            // list is redrawn because positions are not tracked.
            it.data.forEach { ite ->
                if (event.templateData.id == ite.id) {
                    ite.is_likes = event.templateData.is_likes;
                    ite.likes_total = event.templateData.likes_total;
                }
            }
            it.notifyDataSetChanged()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        L.e("ssssss", "LoginEvent")
        L.e("ssssss", "UserInfoEvent curr == $curr")
        // Ignore login events arriving within a second of the previous one
        if ((System.currentTimeMillis() - curr) < 1000) {
            curr = System.currentTimeMillis()
            return
        }
        curr = System.currentTimeMillis()
        // Type 1 reloads from the first page; type 0 keeps the items but clears their likes and
        // flags them as not logged in.
        if (event.type == 1) {
            last_id = ""
            shuaxin()
        }
        if (event.type == 0) {
            adapter!!.data.forEach {
                it.is_likes = false
                it.isNoLogin = true
            }
            adapter!!.notifyDataSetChanged()
        }

    }

    /**
     * Created on the first shuaxin; requireContext throws if that happens while the fragment is
     * detached.
     */
    var cPresenter: Lazy<CPresenter> = lazy {
        CPresenter(requireContext())
    }
    /**
     * Id of the last item received, sent as the cursor; empty means start from the first page.
     */
    var last_id = ""
    // A reply can arrive after this tab's view is gone (swiped out of the pager, or the screen closed).
    var dataView: BaseView<TemplateBean> = object : BaseView<TemplateBean> {
        override fun result(bean: TemplateBean) {
            // Only a first-page request stops the pull-to-refresh spinner, and this check runs
            // before last_id is advanced below.
            if (last_id == "")
                view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                    ?.finishRefresh(true)
            if (bean.code == 0 && bean.data.list.size > 0) {
                last_id = bean.data.list.last().id
                // Items fetched while logged out are flagged at once, matching what a type 0
                // LoginEvent does to items already shown.
                if (!MainToken.login) {
                    bean.data.list.forEach {
                        it.isNoLogin = true
                    }
                }
                adapter!!.addAll(bean.data.list)
                adapter?.loadMoreComplete()
                if (bean.data.list.size == 0)
                    adapter?.loadMoreEnd()
            } else {
                // A non-zero code or an empty page ends load-more, so the adapter stops asking for
                // more.
                adapter?.loadMoreEnd()
            }

        }

        // A failure stops both spinners and leaves last_id unchanged, so the next load-more asks
        // for the same page again.
        override fun error() {
            view?.findViewById<SmartRefreshLayout>(R.id.mRefreshLayout)
                ?.finishRefresh(false)
            adapter?.loadMoreComplete()
        }
    }

    private fun shuaxin() {
        // setNull runs only for a first-page request, before the call, so a reset list starts
        // empty.
        if (last_id == "")
            adapter?.setNull()
        cPresenter.value.getTmpData(last_id, typeId, dataView)
    }
}
