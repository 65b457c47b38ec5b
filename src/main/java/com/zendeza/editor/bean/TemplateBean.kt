/*
 * Bundles an integer code, one TemplateBean2 object and a message string.
 */
package com.zendeza.editor.bean

data class TemplateBean(
    val code: Int,
    val `data`: TemplateBean2,
    val msg: String
)
