package com.zendeza.editor

/**
 * The code and msg every reply carries; CPresenter reads it first to catch an expired session
 * (codes between 40000 and 50000).
 */
data class BaseBean(
    val code: Int,
    val msg: String
)
