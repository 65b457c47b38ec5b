/*
 * Shows one theme's header (cover image, blurred backgrounds, name and description) from a
 * ThemeDataDTO carried in the launching intent, and below it a two-column grid of that theme's
 * templates loaded page by page. openMain stores the DTO under the POSITION key, and onCreate
 * reads it back from that key. shuaxin sends the cursor last_id and themeShort to CPresenter, and
 * dataView receives each page, moves last_id to the page's last id and appends the items. The
 * adapter's load-more callback calls shuaxin again. An app bar offset listener swaps between the
 * collapsed title bar and the info block based on ll_tab's measured height.
 */
package com.zendeza.cykj.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.zendeza.cykj.R
import com.zendeza.cykj.adapter.AdapterUtil
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.bean.ThemeData
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.StringUtils
import com.zendeza.editor.view.DividerItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.android.synthetic.main.activity_theme.*

class ThemeActivity : IMBaseActivity() {

    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null
    // Holds the measured height of ll_tab once layout has run; until then it is 0, so any scroll
    // at all counts as collapsed.
    var relAHeight = 0

    companion object {
        val POSITION = "ThemeActivity"
        fun openMain(context: Context, themeData: ThemeData.ThemeDataDTO) {
            val intent = Intent(context, ThemeActivity::class.java)
            intent.putExtra(POSITION, themeData)
            // NEW_TASK lets callers start this screen from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    var themeData: ThemeData.ThemeDataDTO = ThemeData.ThemeDataDTO()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme)
        UltimateBarX.statusBar(this)
            .transparent()
            .fitWindow(false)
            .light(false)
            .apply()
        iv_back.setOnClickListener { finish() }

        // Posting waits until ll_tab has been measured; imgBg1 is then sized to the same height so
        // it can serve as the collapsed bar's background.
        ll_tab.post {
            relAHeight = ll_tab.measuredHeight
            imgBg1.layoutParams.height = relAHeight
            imgBg1.requestLayout()
        }
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Example: with relAHeight 120, an offset of -150 shows the collapsed bar and
                // name, while an offset of -100 keeps the info block.
                if (relAHeight < Math.abs(verticalOffset)) {
                    imgBg1.visibility = View.VISIBLE
                    tv_name4.visibility = View.VISIBLE
                    ll_info.visibility = View.INVISIBLE
                } else {
                    ll_info.visibility = View.VISIBLE
                    imgBg1.visibility = View.GONE
                    tv_name4.visibility = View.GONE
                }
            }
        })
        cPresenter = CPresenter(this)
        themeData =
            intent.getSerializableExtra(POSITION) as ThemeData.ThemeDataDTO
        ImgLoader.display(this, themeData.theme_thumb, iv_face)
        ImgLoader.displayBlur(this, themeData.theme_thumb, imgBg)
        ImgLoader.displayBlur(this, themeData.theme_thumb, imgBg1)
        tv_name.text = themeData.themeName
        tv_id.text = themeData.theme_desc
        tv_name4.text = themeData.themeName
        // The item layout is chosen by a key built from "theme4" followed by themeShort.
        adapter = AdapterUtil.getTemp("theme4" + themeData.themeShort)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                1,
                StringUtils.dp2px(this, 15f), R.color.translation
            )
        )
        adapter!!.setOnLoadMoreListener { shuaxin() }
        shuaxin()
    }

    private fun shuaxin() {
        // An empty cursor means this is the first page, so old rows are cleared before the
        // request.
        if (last_id == "") {
            adapter?.setNull()
        }
        cPresenter!!.getTemplatesTheme(last_id, themeData.themeShort, dataView)
    }

    // Paging cursor: the id of the last loaded template, with the empty string meaning start from
    // the beginning.
    var last_id = ""
    var dataView: BaseView<TemplateBean> = object : BaseView<TemplateBean> {
        override fun result(bean: TemplateBean) {
            // A nonzero code or an empty page ends load-more in the else branch.
            if (bean.code == 0 && bean.data.list.size > 0) {
                last_id = bean.data.list[bean.data.list.size - 1].id
                val theme_thumb = themeData.theme_thumb
                // When the theme has no thumbnail of its own, the first template's thumbnail fills
                // the cover and both blurred backgrounds, on every page that arrives.
                if (theme_thumb.isEmpty()) {
                    ImgLoader.displayBlur(this@ThemeActivity, bean.data.list[0].thumb_img, imgBg)
                    ImgLoader.displayBlur(this@ThemeActivity, bean.data.list[0].thumb_img, imgBg1)
                    ImgLoader.display(this@ThemeActivity, bean.data.list[0].thumb_img, iv_face)
                }
                adapter!!.addAll(bean.data.list)
                adapter?.loadMoreComplete()
                if (bean.data.list.size == 0) adapter?.loadMoreEnd()
            } else adapter?.loadMoreEnd()
        }

        // On failure, only the loading state is cleared, so scrolling to the end triggers another
        // request with the same cursor.
        override fun error() {
            adapter?.loadMoreComplete()

        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the grid's rows whenever the screen returns to the foreground.
        adapter?.notifyDataSetChanged()
    }
}
