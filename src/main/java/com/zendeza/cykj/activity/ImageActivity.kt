/*
 * Shows a list of bitmaps with one item_edit_image row per bitmap. The list comes from the shared
 * MainToken.mBitS.
 */
package com.zendeza.cykj.activity

import android.graphics.Bitmap
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.zendeza.cykj.R
import com.zendeza.editor.MainToken
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ImageActivity : AppCompatActivity() {
    companion object {
        var mList = arrayListOf<Bitmap>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        var recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.adapter = object :
            BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.item_edit_image, MainToken.mBitS) {
            override fun convert(helper: BaseViewHolder, item: Bitmap, position: Int) {
                helper.setImageBitmap(R.id.img, item)
            }
        }
    }
}
