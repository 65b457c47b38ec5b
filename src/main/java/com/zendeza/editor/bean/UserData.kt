/*
 * Serializable user profile whose nine constructor fields drive equals and copy, while id and
 * three nullable totals are set later and ignored there.
 */
package com.zendeza.editor.bean

import java.io.Serializable

/***
 *个人资料的基础数据
 * avatar：用户头像
 * token：用户令牌
 * city：用户城市
 */

data class UserData(
    val avatar: String,
    val token: String,
    val openid: String,
    val city: String,
    val name: String,
    val phone: String,
    val sex: Int,
    val signature: String,
    val Path:String
) :Serializable {
    var id = ""
    var likes_total: Int? = null
    var share_total: Int? = null
    var works_total: Int? = null
}
