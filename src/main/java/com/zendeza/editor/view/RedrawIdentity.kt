/*
 * A singleton identity function that returns its argument unchanged, usable as trans.
 */
package com.zendeza.editor.view

internal object RedrawIdentity : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return p1
    }
}
