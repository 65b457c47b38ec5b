/*
 * Collects one media file's local path, upload URL, cutout and face-cutout URLs, review result and
 * restored-photo URL, with every string defaulting to empty.
 */
package com.zendeza.editor.bean

import android.graphics.Bitmap
import java.io.Serializable

class UpFileData : Serializable {
     /**
      * Stays null until a bitmap is assigned.
      */
     var bitmap: Bitmap? = null
     var sel: Boolean = false

     /*上传服务器地址*/
     var file_url: String = ""

     /*媒体本地存放绝对地址*/
     var path: String = ""

     //抠图救星相关数据
     var koutu_cut_img_url: String = ""/*抠图地址*/
     var koutu_share_img_url: String = ""/*抠图背景地址*/

     var koulian_cut_img_url: String = ""/*抠脸地址*/
     var koulian_share_img_url: String = ""/*抠脸背景地址*/

     //图片审核结果 0：通过
     var state: Int = 0
     var msg: String = ""
     var key: String = ""

     var convert_photo: String = ""/*修复后地址*/
}
