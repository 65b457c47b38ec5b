package com.zendeza.editor.bean

/**
 * Reply of the md5 check for a single template zip.
 */
data class UpMdBean(
    val data: DataDTO
) {
    data class DataDTO(val md5: String)
}
