/*
 * Bundles an integer code, a mutable list of TypeData entries and a message string.
 */
package com.zendeza.editor.bean

import java.util.ArrayList

data class MsgBean(
    val code: Int,
    val data: ArrayList<TypeData>,
    val msg: String
)
