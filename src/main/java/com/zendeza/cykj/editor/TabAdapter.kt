/*
 * Binds each tab's icon, name and selection state to an item_edit_tab row; clicking a tab makes it
 * the only selected one and reports its name through the callback.
 */
package com.zendeza.cykj.editor

import android.webkit.ValueCallback

import com.zendeza.cykj.R
import com.zendeza.editor.bean.TabData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TabAdapter(list: ArrayList<TabData>,private val callback:ValueCallback<String>) :BaseQuickAdapter<TabData, BaseViewHolder>(R.layout.item_edit_tab,
    list){
    override fun convert(helper: BaseViewHolder, item: TabData, position: Int) {
        helper.setImageResource(R.id.iv_top,item.img)
            .setText(com.zendeza.editor.R.id.tv_name,item.name)
            .setSelected(R.id.iv_top,item.sel)
            .setOnClickListener(R.id.all) {
                // Clicks on the tab that is already selected are ignored, so the callback fires
                // only when the selection changes.
                if (!item.sel) {
                    data.forEach {
                        it.sel = false
                    }
                    item.sel = true
                    notifyDataSetChanged()
                    callback.onReceiveValue(item.name)
                }
            }
    }
}
