/*
 * A search screen that looks up templates by keyword and shows the results in a two-column grid,
 * with past queries shown as wrapping tags above it. A search starts from the keyboard's search
 * action, a tap on a history tag, pull-to-refresh or load-more. Each one runs shuaxin, which reads
 * et_search, saves the query to MainToken's history and asks cPresenter.getSearchTmp for the
 * current page. Results come back through dataView, which appends them to the grid and switches
 * between ll_area and ll_display. The shared page counter is set to 1 for a new query, raised by
 * load-more and lowered again when a later page fails.
 */
package com.zendeza.cykj.activity

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager

import com.zendeza.cykj.R
import com.zendeza.cykj.adapter.AdapterUtil
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.DividerItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : IMBaseActivity() {
    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null
    // Holds the query strings from MainToken.getHistoryTemp. Its rows are built in initHisAdapter.
    var hisAdapter: BaseQuickAdapter<String, BaseViewHolder>? = null
    // Passed to AdapterUtil.getTemp when the result adapter is built.
    var typeId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000"))
            .fitWindow(true)
            .light(false)
            .apply()

        cPresenter = CPresenter(this)
        // Row direction with wrapping lets history entries flow left to right and break onto new
        // lines, like tags.
        val flexboxLayoutManager = FlexboxLayoutManager(this)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        recy_his.layoutManager = flexboxLayoutManager
        recycler.layoutManager = GridLayoutManager(this, 2)
        initHisAdapter()
        recy_his.adapter = hisAdapter
        tv_back.setOnClickListener { finish() }
        // Clears the stored history through MainToken and also empties the visible list.
        iv_del.setOnClickListener {
            MainToken.historyTempColse()
            hisAdapter!!.setNull()
        }
        hisAdapter?.setNewData(MainToken.getHistoryTemp())
        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The clear icon shows only while there is text. When the field becomes empty, the
            // results view is hidden, the history area comes back and the grid is emptied.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                iv_close.visibility = if (s!!.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                if (s.isEmpty()) {
                    ll_display.visibility = View.GONE
                    ll_area.visibility = View.VISIBLE
                    adapter!!.setNull()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Calling setText("") also fires onTextChanged with empty text, which repeats these same
        // steps.
        iv_close.setOnClickListener {
            et_search.setText("")
            ll_display.visibility = View.GONE
            ll_area.visibility = View.VISIBLE
            adapter!!.setNull()
        }

        // Only IME_ACTION_SEARCH starts a search, always from page 1. Returning false leaves the
        // action to the default handling as well.
        et_search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                L.e("get_music_list", "get_music_list actionId == $actionId")
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    page = 1
                    L.e("get_music_list", "get_music_list onEditorAction")
                    shuaxin()
                }
                return false
            }
        })
        adapter = AdapterUtil.getTemp(typeId)
        recycler.adapter = adapter
        // Pull-to-refresh reruns the current query from page 1.
        mRefreshLayout.setOnRefreshListener { refreshLayout: RefreshLayout ->
            page = 1
            shuaxin()
        }
        recycler.addItemDecoration(
            DividerItemDecoration(
                this,
                1,
                25,
                R.color.black
            )
        )

        // The page is raised before the fetch. If the fetch fails, error() lowers it back.
        adapter!!.setOnLoadMoreListener({
            page++
            shuaxin()
        })
    }

    // Success handler for getSearchTmp. Only a page-1 response ends the pull-to-refresh spinner.
    var dataView: BaseView<TemplateBean> = object : BaseView<TemplateBean> {
        override fun result(bean: TemplateBean) {
            if (page == 1)
                mRefreshLayout.finishRefresh(true)
            // A non-empty list is appended to the grid. When the user is not logged in, each item
            // is first flagged isNoLogin. A nonzero code or an empty list ends load-more.
            if (bean.code == 0 && bean.data.list.size > 0) {
                if (!MainToken.login) {
                    for (t in bean.data.list) {
                        t.isNoLogin = true
                    }
                }
                adapter!!.addAll(bean.data.list)
                adapter?.loadMoreComplete()
                if (bean.data.list.size == 0) {
                    adapter?.loadMoreEnd()
                }
            } else {
                adapter?.loadMoreEnd()
            }
            // With empty text, the history area is hidden only if results exist. With text,
            // ll_display shows only when the grid is empty. For example, if page 2 returns
            // nothing, itemCount is still above 0, so ll_display stays hidden.
            val len: Int = et_search.getText().toString().length
            if (len == 0) {
                ll_area.visibility =
                    if (adapter!!.itemCount > 0) View.GONE else View.VISIBLE

            } else {
                ll_display.visibility =
                    if (adapter!!.itemCount > 0) View.GONE else View.VISIBLE
            }
        }

        // Ends refresh as failed; a failed later page is rolled back and load-more is completed.
        override fun error() {
            mRefreshLayout.finishRefresh(false)
            if (page > 1) {
                page--
                adapter?.loadMoreComplete()
            }
        }
    }
    // The query last submitted through shuaxin.
    var searchData: String = ""

    // Runs the search for the current query text and records it in the history
    private fun shuaxin() {
        inputManager!!.hideSoftInputFromWindow(
            window.decorView.windowToken, 0
        )
        searchData = et_search.getText().toString()
        // An empty query shows a toast and stops the spinner without sending a request or touching
        // the history.
        if (searchData.length == 0) {
            ToastUtils.show("搜索感兴趣的内容/关键字")
            mRefreshLayout.finishRefresh()
            return
        }
        ll_area.visibility = View.GONE
        // History is updated on every call, including load-more pages of the same query.
        MainToken.addHistoryTemp(searchData)
        hisAdapter?.setNewData(MainToken.getHistoryTemp())
        hisAdapter?.notifyDataSetChanged()
        // Page 1 clears the grid so new results replace the old ones. Later pages are appended.
        if (page == 1)
            adapter?.setNull()
        cPresenter!!.getSearchTmp(page,searchData,dataView)
    }

    private fun initHisAdapter() {
        hisAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_his_tem) {
            // Tapping a history entry fills the field, puts the cursor at the end and runs a fresh
            // page-1 search.
            override fun convert(helper: BaseViewHolder, item: String, position: Int) {
                helper.setText(com.zendeza.editor.R.id.tv_name, item)
                helper.setOnClickListener(com.zendeza.editor.R.id.tv_name) {
                    et_search.setText(item)
                    et_search.setSelection(item.length)
                    page = 1
                    shuaxin()
                }
            }
        }
    }
}
