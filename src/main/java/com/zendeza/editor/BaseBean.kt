package com.zendeza.editor

/**
 * The envelope every server reply shares. code 0 means success; msg is the text to show otherwise.
 */
class BaseBean {
    var code: Int = 0
    var msg: String = ""
}
