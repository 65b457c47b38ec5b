package com.zendeza.editor.bean

/**
 * 单个模板
 */
data class TemplateBean3(
    val code: Int,
    val data: TemplateData,
    val msg: String
)
