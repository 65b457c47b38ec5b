/*
 * Collects feedback made of a required description, an optional phone number and up to five
 * images, then submits them through CPresenter.feedBack. listImg backs the three-column grid: an
 * empty string is the "add" tile that opens the base class's picker, and every other entry is an
 * image file path with a delete button. showImg replaces the list with the picker's result and
 * puts the add tile back in front while fewer than five images are chosen. On confirm, the
 * non-empty paths go out as Files, and the screen closes when the reply code is 0. The picker
 * limit is set to five in onCreate and set back to one in onDestroy.
 */
package com.zendeza.cykj.activity.user

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.ImgLoader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.toast.ToastUtils
import com.lzy.imagepicker.bean.ImageItem
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.android.synthetic.main.activity_idea.*

import java.io.File

class IdeaActivity : IMBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_idea)
        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .color(Color.WHITE)
            .light(true)
            .apply()
        // Sets the picker's limit to five, matching the counter's "/5".
        initImagePicker(5)
        tvTitle.text = "意见反馈"
        ivBack.setOnClickListener { finish() }
        recycler.layoutManager = GridLayoutManager(this, 3)
        // Seeds the grid with only the add tile.
        listImg.add("")
        adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_img, listImg) {
            override fun convert(helper: BaseViewHolder, item: String, position: Int) {
                // An empty string marks the add tile, which hides its delete button and opens the
                // picker instead.
                if (item.isEmpty()) {
                    helper.getView<View>(com.zendeza.editor.R.id.iv_del).visibility = View.GONE
                    helper.setImageResource(R.id.iv, R.mipmap.media_edit_bg_add)
                    helper.setOnClickListener(R.id.iv) {
                        openImageSelect()
                    }
                } else {
                    helper.getView<View>(com.zendeza.editor.R.id.iv_del).visibility = View.VISIBLE
                    ImgLoader.display(mContext, item, helper.getImageView(R.id.iv))

                    helper.setOnClickListener(com.zendeza.editor.R.id.iv_del) {
                        // After a removal, the add tile is restored at the front if it is missing,
                        // as when five images had been picked. The counter subtracts one for the
                        // tile: deleting one of five images leaves four paths plus the tile, which
                        // shows 4/5.
                        remove(position)
                        if (!listImg.contains("")) {
                            addData(0, "")
                        }
                        tv_num.text = "添加图片(${listImg.size - 1}/5)"
                    }
                }
            }
        }
        recycler.adapter = adapter
        cPresenter = CPresenter(this)
        et_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Selection only changes the button's look; the click handler still rejects an
                // empty description on its own.
                confirm_btn.isSelected = et_text.text.isNotEmpty()
            }

        })
        confirm_btn.setOnClickListener {
            val content = et_text.text.toString()
            val phone = et_phone.text.toString()
            if (content.isEmpty()) {
                ToastUtils.show("请输入问题描述")
                return@setOnClickListener
            }
            val list = ArrayList<File>()
            // Skips the add tile so that only real image paths are uploaded.
            for (s in listImg) if (s.isNotEmpty()) list.add(File(s))
            cPresenter?.feedBack(list, content, phone, object : BaseView<BaseBean> {
                override fun result(bean: BaseBean) {
                    ToastUtils.show(bean.msg)
                    // The server message is shown whatever the result, but only code 0 closes the
                    // screen; error is ignored.
                    if (bean.code == 0) finish()
                }

                override fun error() {
                }

            })
        }
    }

    var listImg = ArrayList<String>()
    lateinit var adapter: BaseQuickAdapter<String, BaseViewHolder>
    override fun showImg(images: ArrayList<ImageItem>) {
        super.showImg(images)
        // Cancelling or picking nothing leaves the current images untouched.
        if (images.size == 0) return
        listImg.clear()
        for (it in images) listImg.add(it.path)
        // The count is taken before the tile is added. For example, picking 3 images shows 3/5 and
        // then inserts the tile at index 0, giving four entries; picking 5 adds no tile.
        tv_num.text = "添加图片(${listImg.size}/5)"

        if (listImg.size < 5) listImg.add(0, "")
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Sets the shared picker limit back to one before the base class tears down.
        initImagePicker(1)
        super.onDestroy()
    }
}
