package com.zendeza.editor.bean

/**
 * Reply of the md5 check: one entry per url asked for.
 */
data class FileBean(
    val code: Int,
    val data: List<DataDTO>
) {
    data class DataDTO(val url: String, val md5: String)
}
