/*
 * Bundles an integer code, one SuccessData object and a message string.
 */
package com.zendeza.editor.bean

data class SuccessBean(
    val code: Int,
    val `data`: SuccessData,
    val msg: String
)
