/*
 * Pairs a response code and message with a non-null UpVerData payload.
 */
package com.zendeza.editor.bean

data class UpVerBean (
    var code: Int,
    var msg: String,
    var data: UpVerData
    )
