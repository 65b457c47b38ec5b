/*
 * Shows a message list: the layout is inflated in onCreateView, then onViewCreated builds a
 * BaseQuickAdapter over listData and attaches it to the RecyclerView. For each MsgData entry,
 * convert fills one item row with its image, name and content. The adapter field stays null until
 * onViewCreated runs.
 */
package com.zendeza.cykj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendeza.cykj.R
import com.zendeza.editor.bean.MsgData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MsgFragment : Fragment() {

    var listData: ArrayList<MsgData> = arrayListOf(
        MsgData("祝福猫小助手", "今天是七夕", 0, 1, R.mipmap.ic_notice_logo),
        MsgData("圈子系统消息", "你还没有收到消息哦", 1, 1, R.mipmap.ic_notice_circle),
        MsgData("官方通知", "你还没有收到消息哦", 2, 1, R.mipmap.ic_notice_official)
    )

    var adapter:BaseQuickAdapter<MsgData,BaseViewHolder>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_msg, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing here removes the three preset entries before the adapter is created, so the
        // list starts with no rows.
        listData.clear()
        //适配器
        adapter = object :
            BaseQuickAdapter<MsgData, BaseViewHolder>(R.layout.item_msg, listData) {
            override fun convert(helper: BaseViewHolder, item: MsgData, position: Int) {
                // The name view id comes from the editor module's R class, not this app's.
                helper.setImageResource(R.id.iv_head,item.img)
                    .setText(com.zendeza.editor.R.id.tv_name, item.name)
                    .setText(R.id.tv_context, item.content)
            }
        }
        //设置适配器
        getView()!!.findViewById<RecyclerView>(R.id.review)
            .adapter = adapter

    }


}
