/*
 * Callback passed to CPresenter calls here: result gets the response bean, and error takes no
 * data.
 */
package com.zendeza.editor

interface BaseView<T> {
    fun result(bean: T)
    fun error()

}
