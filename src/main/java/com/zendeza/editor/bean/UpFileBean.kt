/*
 * Wraps a response code, a message and a list of UpFileData entries.
 */
package com.zendeza.editor.bean

data class UpFileBean(
    var code: Int,
    var data:  ArrayList<UpFileData> ,
    var msg: String
)
