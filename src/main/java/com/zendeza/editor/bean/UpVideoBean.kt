/*
 * Pairs a response code and message with a non-null UpVideoData payload.
 */
package com.zendeza.editor.bean

data class UpVideoBean(
    var code: Int,
    var msg: String,
    var data: UpVideoData
)
