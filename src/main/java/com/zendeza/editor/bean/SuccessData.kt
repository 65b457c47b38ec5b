/*
 * Profile values plus an integer sex; id sits in the body, so equals, hashCode and copy ignore it.
 */
package com.zendeza.editor.bean

data class SuccessData(val avatar: String, val token: String, val openid: String, val city: String, val name: String, val phone: String, val is_like: String, val sex: Int, val signature: String, val Path: String) {
    var id = ""
}
