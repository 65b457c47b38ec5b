/*
 * Immutable record of name and content text plus id, type and img numbers; equality compares all
 * five.
 */
package com.zendeza.editor.bean

data class MsgData(val name:String,val content:String,val id:Int,val type:Int,val img:Int)
