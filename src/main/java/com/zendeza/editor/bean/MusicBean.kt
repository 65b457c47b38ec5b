/*
 * Bundles an integer code, a mutable list of MusicData items and a message string.
 */
package com.zendeza.editor.bean

import java.util.ArrayList

data class MusicBean(
    val code: Int,
    val data: ArrayList<MusicData>,
    val msg: String
)
