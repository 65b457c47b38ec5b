/*
 * Shows one category's templates in a two-column staggered grid that pages forward from the
 * server. The refresh layout, the adapter's load-more callback and login events all call shuaxin,
 * which uses last_id as a cursor. The presenter answers through dataView, which appends results,
 * moves the cursor and ends paging. EventBus listeners stay registered from onCreate to onDestroy;
 * they reload the list after a login event or patch like counts in place.
 */
package com.zendeza.cykj.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.zendeza.cykj.R
import com.zendeza.cykj.adapter.AdapterUtil
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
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
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CateActivity : IMBaseActivity() {
    /**
     * Both values come from the launching intent's extras; id selects the adapter and is sent with
     * every page request.
     */
    var name = ""
    var id = ""
    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null
    /**
     * Paging cursor: empty means the next request is a first page. Otherwise it holds the id of
     * the last item received, so after a page ending in id "57" the next request sends "57".
     */
    var last_id = ""
    /**
     * Time in milliseconds of the most recent LoginEvent, used to drop events that follow too
     * closely.
     */
    var curr:Long = 0
    companion object {
        private const val POSITION = "CateActivity"
        fun openMain(context: Context, name: String, id: String) {
            val intent = Intent(context, CateActivity::class.java)
            intent.putExtra("name", name)
            intent.putExtra("id", id)
            // NEW_TASK lets this start from a context that is not an activity, such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cate)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000"))
            .fitWindow(true)
            .light(false)
            .apply()
        EventBus.getDefault().register(this)
        cPresenter = CPresenter(this)
        // A missing extra becomes the text "null" through toString rather than a null value.
        name = intent.getStringExtra("name").toString()
        id = intent.getStringExtra("id").toString()
        findViewById<LinearLayout>(R.id.llTitle).setBackgroundColor(Color.BLACK);
        findViewById<TextView>(R.id.tvTitle).text = name;
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.ivBack).setImageResource(R.mipmap.back_white);
        findViewById<TextView>(R.id.tvTitle).setTextColor(Color.WHITE);
        adapter = AdapterUtil.getTemp(id)
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Pull-to-refresh clears the cursor, so shuaxin empties the adapter and asks for
                // the first page again.
                last_id = ""
                shuaxin()
            }
        })
        findViewById<RecyclerView>(R.id.recycler).layoutManager = StaggeredGridLayoutManager(
            2,
            StaggeredGridLayoutManager.VERTICAL
        )
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler).addItemDecoration(
            DividerItemDecoration(
                this,
                1, 25, R.color.black
            )
        )
        // Scrolling to the end keeps the current cursor, so the response is appended after the
        // existing items.
        adapter!!.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            shuaxin()
        })

        shuaxin()
    }

    // An empty last_id means a fresh load: clear the list before requesting
    private fun shuaxin() {
        if (last_id == "") {
            adapter?.setNull()
        }
        // The presenter answers through dataView, on either result or error.
        cPresenter?.getTmpData(last_id, id, dataView)
    }


    var dataView: BaseView<TemplateBean> = object : BaseView<TemplateBean> {
        override fun result(bean: TemplateBean) {
            // Only a first-page request can have come from pull-to-refresh, so only then is the
            // refresh spinner stopped.
            if (last_id == "") findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(true)
            if (bean.code == 0 && bean.data.list.size > 0) {
                // The cursor advances before the items are added, so the next load-more asks for
                // items after this page.
                this@CateActivity.last_id = bean.data.list.last().id
                adapter!!.addAll(bean.data.list)
                adapter?.loadMoreComplete();
                if (bean.data.list.size == 0) {
                    adapter?.loadMoreEnd();
                }
            } else {
                // A non-zero code or an empty page means there is nothing more, so the load-more
                // footer stops asking.
                adapter?.loadMoreEnd();
            }
        }

        override fun error() {
            findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(false)
            // Marking load-more complete rather than ended lets the user scroll again to retry the
            // failed page.
            adapter?.loadMoreComplete()
        }
    }


    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        L.e("模版暂不能使用 activity_matisse ", "4444")
        // Ignore events arriving within one second of the previous one
        if (System.currentTimeMillis() - curr < 1000) {
            // The timestamp is refreshed even when the event is ignored, so events arriving less
            // than a second apart keep being dropped.
            curr = System.currentTimeMillis()
            return
        }
        curr = System.currentTimeMillis()
        if (event.type == 1) {
            last_id = ""
            shuaxin()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZanEvent(event: ZanEvent) {
        // Every loaded item whose id matches takes the new like flag and total, and then the whole
        // list is redrawn.
        adapter?.data?.forEach{
            if(event.templateData.id == it.id){
                it.is_likes = event.templateData.is_likes
                it.likes_total = event.templateData.likes_total
            }
        }
        adapter?.notifyDataSetChanged()
    }

}
