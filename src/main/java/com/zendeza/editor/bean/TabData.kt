/*
 * Name and image pair; sel sits in the body, so equality and copy ignore it.
 */
package com.zendeza.editor.bean

data class TabData(var name:String,var img:Int) {
    var sel:Boolean = false
}
