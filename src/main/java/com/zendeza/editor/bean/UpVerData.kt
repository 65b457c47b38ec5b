/*
 * Holds version details, with size, MD5 and the force flag kept as strings, plus three account
 * booleans; Serializable.
 */
package com.zendeza.editor.bean

import java.io.Serializable

data class UpVerData (
      var tag: Int,
      var version: String,
      var description:String,/*描述文本*/
      var path: String,/*下载地址*/
      var file_size: String,
      var file_md5:String,
      var is_force: String, /*是否强制*/
      var phone: Boolean,
      var is_set_pwd: Boolean,
      var wechat: Boolean
    ):Serializable
