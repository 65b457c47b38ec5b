/*
 * Converts each clicked value to a Long and passes it to an empty handler.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.utlis.OnItemListener

class DaochuItemListener: OnItemListener<Any?> {
    override fun onClick(o: Any?) {
        onClick((o as Number).toLong())
    }

    fun onClick(item: Long) {
    }
}
