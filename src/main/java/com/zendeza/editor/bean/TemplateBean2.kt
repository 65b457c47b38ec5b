/*
 * Holds a paged template response: code, total, page size, upload counts and two TemplateData
 * lists.
 */
package com.zendeza.editor.bean

data class TemplateBean2(
    val code: Int,
    val id: String,
    val templates_details: String,
    val total: Int,
    val pageSize: Int,
    val upload_number: Int = 0,//	上传次数
    val upload_type: Int = 0
) {
    /**
     * The getter returns a new empty list if the backing field is null; `data` below behaves the
     * same.
     */
    var list = ArrayList<TemplateData>()
        get() = field ?: ArrayList<TemplateData>()
    var data = ArrayList<TemplateData>()
        get() = field ?: ArrayList<TemplateData>()
}
