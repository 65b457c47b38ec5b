/*
 * Wraps a user response as read-only code, UserData payload and message.
 */
package com.zendeza.editor.bean

data class UserBean(
    val code: Int,
    val data: UserData,
    val msg: String
    )
