package com.zendeza.editor.bean

/**
 * Reply whose data is a plain string, the AI task id.
 */
data class StrBean(
    val code: Int,
    val data: String,
    val msg: String
)
