/*
 * Wraps a response code, a message and a list of TypeData categories.
 */
package com.zendeza.editor.bean

data class TypeBean(
    var code: Int,
    var data: List<TypeData>,
    var msg: String
)
