/*
 * Mutable holder of two strings, id and type, both starting empty.
 */
package com.zendeza.editor.bean

class PushData {
    var id:String = ""
    var type:String = ""
}
