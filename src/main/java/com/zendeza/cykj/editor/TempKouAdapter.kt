/*
 * List adapter that builds template cards sized from MainToken.width, loads each thumbnail and
 * shows the title and formatted play count. It marks the card whose id matches the activity's
 * current template as selected. Tapping a card makes it the current template, rebinds every row so
 * the selection moves, and passes the card to the activity to display.
 */
package com.zendeza.cykj.editor

import android.view.View

import com.zendeza.cykj.R
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.ImgLoader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView

class TempKouAdapter(private val activity: KouActivity) :
    BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_temp_kou) {
    override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {
        val view = helper.getView<RoundedImageView>(R.id.iv_img)
        helper.getView<View>(R.id.all).layoutParams.width = (MainToken.width / 4.1).toInt()
        view.layoutParams.width = (MainToken.width / 4.1).toInt()
        // Height keeps a 72:120 ratio: for width 1080, each card is 263 wide and 439 tall.
        view.layoutParams.height = (MainToken.width / 4.1 * 120 / 72).toInt()
        ImgLoader.displayTemp(mContext, item.thumb_img, helper.getView(R.id.iv_img))
        if(activity.currTemp != null){
            helper.setSelected(R.id.selRel, activity.currTemp!!.id == item.id)
        }
        helper.setText(com.zendeza.editvideo.R.id.tv_title, item.tmp_title)
            .setText(R.id.tv_scissors, CodeUtils.setNum(item.play_num))
        helper.setOnClickListener(R.id.all) {
            activity.currTemp = item
            notifyDataSetChanged()
            activity.setTempView(item)
        }
    }
}
