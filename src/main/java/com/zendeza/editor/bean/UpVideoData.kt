/*
 * Holds version-style fields plus Id and Path, with four share fields declared in the class body
 * rather than the constructor.
 */
package com.zendeza.editor.bean

import java.io.Serializable

data class UpVideoData(
    var tag: Int,
    var version: String,
    var description:String,/*描述文本*/
    var file_size: String,
    var file_md5:String,
    var is_force: String, /*是否强制*/
    var Id: String,
    var Path: String,
    var phone: Boolean,
    var is_set_pwd: Boolean,
    var wechat: Boolean
):Serializable {
    /**
     * Body properties default to empty and are left out of the generated equals, hashCode, copy
     * and toString.
     */
    var share_app_url: String = ""
    var share_thumb: String = ""
    var share_main_title: String = ""
    var share_vice_title: String = ""
}
