/*
 * A ConvertableVar for RangeView properties. Each assignment passes through trans and then
 * invalidates the view.
 */
package com.zendeza.editor.view

import kotlin.reflect.KProperty

class RedrawConvertableVar(
    default: Any?,
    private val trans: (Any?) -> Any?,
    private val view: RangeView
) :
    ConvertableVar<Any?>(default) {
    override fun convertValue(value: Any?): Any? {
        return trans.invoke(value)
    }

    override fun onChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        // The view is invalidated on every assignment, even when the value is unchanged.
        view.invalidate()
    }
}
