/*
 * Opens the image picker activity and routes its result back through showImg, which subclasses can
 * override; the base version only logs the chosen images as JSON. onActivityResult acts only when
 * data is non-null and the request code equals IMAGE_PICKER, then reads the picked list from the
 * result extra.
 */
package com.zendeza.cykj.fragment

import android.content.Intent
import androidx.fragment.app.Fragment
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity

open class BaseFragment : Fragment(){
    var cPresenter: CPresenter? = null
    var IMAGE_PICKER = 1111


    fun openImageSelect(){
        startActivityForResult(Intent(context, ImageGridActivity::class.java), IMAGE_PICKER)
    }


    open  fun showImg(images: ArrayList<ImageItem>){
        L.e("选择图片返回","images "+GsonManager.getInstance().toJson(images)+" ")
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (null != data) {
            if (requestCode == IMAGE_PICKER ){
                val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>
                showImg(images)
            }
        }
    }
}
