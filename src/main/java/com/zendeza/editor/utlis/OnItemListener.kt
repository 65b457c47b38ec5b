/*
 * Callback interface that hands the clicked item of type T to its listener.
 */
package com.zendeza.editor.utlis

interface OnItemListener<T> {
    fun onClick(item:T)
}
