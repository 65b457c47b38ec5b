package com.zendeza.editor.bean

/**
 * State of an AI image task, polled until status is "succeeded" or "failed".
 */
data class AIProBean(
    val code: Int,
    val data: DataDTO
) {
    data class DataDTO(
        val taskId: String,
        val status: String,//waiting running succeeded failed
        val images: String,//结果图片地址
        val lastQueueRemaining: Int,//排队人数
        val progress: Double//0..1
    )
}
