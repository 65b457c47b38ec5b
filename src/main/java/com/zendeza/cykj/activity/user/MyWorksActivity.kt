/*
 * Lists the user's own, liked or saved templates in a three-column grid that supports
 * pull-to-refresh and load-more. The option extra picks the title, the adapter and which
 * CPresenter call runs. shuaxin sends the request, and workView appends each answer while moving
 * the last_id cursor for options 0 and 1; page drives option 2 instead. An empty last_id marks a
 * first-page load, which clears the adapter first and ends the pull-refresh when the answer
 * arrives. A ZanEvent from EventBus only sets isRefresh, and the next onResume reloads from the
 * start.
 */
package com.zendeza.cykj.activity.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zendeza.cykj.R
import com.zendeza.cykj.adapter.AdapterUtil
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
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

class MyWorksActivity : IMBaseActivity() {
    /**
     * Null until onCreate assigns it in the option switch; every later use goes through !!, so it
     * must be set before any load runs.
     */
    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null
    var option = 0
    /**
     * Holds the id of the last item received and is sent as the cursor for options 0 and 1. The
     * value "" means that the next answer is a first page.
     */
    var last_id = ""

    companion object {
        private const val POSITION = "MyWorksActivity"

        fun openMain(context: Context,option:Int) {
            val intent = Intent(context, MyWorksActivity::class.java)
            intent.putExtra(POSITION,option)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_works)
        EventBus.getDefault().register(this)
        option=intent.getIntExtra(POSITION,0)
        findViewById<TextView>(R.id.tvTitle).text="我的作品"
        // Option must be 0, 1 or 2. Any other value leaves adapter null, and the !! at
        // setOnLoadMoreListener then throws.
        when(option){
            0-> {

                findViewById<TextView>(R.id.tvTitle).text="我的作品"
                adapter= AdapterUtil.workAdapter()
            }
            1-> {
                findViewById<TextView>(R.id.tvTitle).text="我的喜欢"

                adapter= AdapterUtil.likesAdapter()
            }
            2-> {
                findViewById<TextView>(R.id.tvTitle).text="我的收藏"

                adapter= AdapterUtil.workAdapter()
            }
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        cPresenter = CPresenter(this@MyWorksActivity)
        findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // An empty last_id marks a first-page load; option 2 starts again from page 1.
                last_id = ""
                page = 1
                shuaxin()
            }
        })
        findViewById<RecyclerView>(R.id.review).layoutManager =
            GridLayoutManager(this@MyWorksActivity, 3)
        findViewById<RecyclerView>(R.id.review).adapter = adapter
        findViewById<RecyclerView>(R.id.review).addItemDecoration(
            DividerItemDecoration(
                this@MyWorksActivity,
                2,
                25,
                R.color.white
            )
        )
        // Load-more raises page for option 2. Options 0 and 1 instead rely on last_id, which the
        // previous result already moved to its last item.
        adapter!!.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            page += 1
            shuaxin()
        })
        // Marks the list as having no more data before the first answer arrives, so scrolling
        // cannot start a second load. result re-enables paging with loadMoreComplete once a page
        // has items.
        adapter!!.loadMoreEnd()

        shuaxin()
    }
    fun shuaxin() {

        // On a first page, the existing rows are cleared so that a refresh does not append onto
        // old data.
        if (last_id == "") {
            adapter!!.setNull()
        }
        when(option){
            0->    cPresenter!!.getMyWorks(last_id, workView)
            1->    cPresenter!!.getMyLikes(last_id, workView)
            2->    cPresenter!!.getMyLove(page, workView)

        }


    }

    var workView: BaseView<TemplateBean> =
        object : BaseView<TemplateBean> {

            override fun result(bean: TemplateBean) {
                // This check must run before last_id is updated below. Otherwise a first page
                // would already have a cursor and would never stop the refresh spinner.
                if (last_id == "") {
                    findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(true)
                }
                if (bean.code == 0) {

                    // Example: a first answer of 12 items sets last_id to the 12th item's id,
                    // appends all 12 and re-enables load-more. A later answer with an empty list
                    // ends paging.
                    if (bean.data.list!!.size != 0) {
                        last_id = bean.data.list!!.last().id
                        adapter!!.addData(bean.data.list!!)

                        adapter!!.loadMoreComplete()
                    } else {
                        adapter!!.loadMoreEnd()
                    }
                } else {
                    adapter!!.loadMoreEnd()
                }

                // The empty hint is shown only when the adapter holds no rows after this answer
                // has been added.
                findViewById<TextView>(R.id.dispaly)?.visibility =
                    if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE
            }

            override fun error() {

                if (last_id == "") {
                    findViewById<SmartRefreshLayout>(R.id.mRefreshLayout).finishRefresh(false)
                }
                // On an error, load-more is marked complete rather than ended, so scrolling can
                // try again. last_id is unchanged, so the retry asks for the same cursor.
                adapter!!.loadMoreComplete()
                findViewById<TextView>(R.id.dispaly)?.visibility =
                    if (adapter!!.itemCount != 0) View.GONE else View.VISIBLE

            }
        }


    /**
     * 重新载入数据
     */
    override fun onResume() {
        super.onResume()
        // Resets both the cursor and the page so that shuaxin clears the rows and fetches from the
        // first page.
        if (isRefresh) {
            isRefresh = false
            last_id = ""
            page = 1
            shuaxin()
        }

    }

    /**
     * Set by onZanEvent, possibly while this screen is in the background, and consumed by the next
     * onResume.
     */
    var isRefresh = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZanEvent(event: ZanEvent) {
        L.e("MyWorksActivity","event ${event.id}" )
        // No reload happens here; it waits until onResume, so one reload covers any number of
        // events received meanwhile.
        isRefresh = true
    }

    override fun onDestroy() {
        // Paired with the register call in onCreate, so events stop reaching this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
