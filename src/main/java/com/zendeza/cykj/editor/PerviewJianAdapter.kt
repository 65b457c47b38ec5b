/*
 * Binds each material to a 60dp preview tile. The thumbnail comes from MainToken.mBitMap, keyed by
 * the id of the entry in activity.chekMatter at the same position. A selected item shows an edit
 * prompt, and any other item shows its length in seconds. Every bind attaches a new
 * ConvertTouchListener that holds the activity, item, position, holder and this adapter.
 */
package com.zendeza.cykj.editor

import android.graphics.Typeface
import android.view.View
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.zendeza.cykj.R
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.math.BigDecimal

internal class PerviewJianAdapter(private val activity: PerviewJianActivity) : BaseQuickAdapter<TempData.Matter, BaseViewHolder>(R.layout.item_perview_res) {
    override fun convert(helper: BaseViewHolder, item: TempData.Matter, position: Int) {
        // While no bitmaps are cached, the method binds nothing and the recycled view keeps its
        // old content.
        if (MainToken.mBitMap.size == 0) {
            return
        }
        Glide.with(mContext)
            .load(MainToken.mBitMap[activity.chekMatter[position].id])
            .override(100, 100)
            .into(helper.getImageView(com.zendeza.editvideo.R.id.iv_show))
        val bgImage = helper.getImageView(com.zendeza.editor.R.id.iv_bg)
        val tvTime = helper.getTextView(R.id.tvTime)
        val tvAllTime = helper.getTextView(R.id.tv_1)
        val llItem = helper.getView<RelativeLayout>(R.id.all_rel)
        llItem.layoutParams.width = StringUtils.dip2px(mContext, 60f)
        llItem.layoutParams.height = StringUtils.dip2px(mContext, 60f)
        // Segment length in seconds, rounded to one decimal place
        val duration = BigDecimal.valueOf((item.time_end - item.time_start).toDouble()).movePointLeft(3)
            .setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
        if (item.isSel) {
            bgImage.setImageResource(R.drawable.bg_per2)
            tvAllTime.visibility = View.GONE
            // The prompt reads "click to edit" on two lines.
            tvTime.text = "点击\n编辑"
            tvTime.textSize = 14f
            tvTime.typeface = Typeface.DEFAULT
        } else {
            // Size and typeface are set in both branches, so a recycled view never keeps the
            // previous item's styling.
            tvTime.textSize = 16f
            tvTime.typeface = Typeface.DEFAULT_BOLD
            bgImage.setImageResource(R.drawable.bg_per1)
            tvTime.text = duration.toString() + ""
            tvAllTime.visibility = View.VISIBLE
        }
        helper.itemView.setOnTouchListener(ConvertTouchListener(activity, item, position, helper, this))
    }

}
