/*
 * After each change, this rebuilds the RangeView's paints and requests layout, so the view is
 * measured and laid out again.
 */
package com.zendeza.editor.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class UpdateViewObservable(default: Any?, private val view: RangeView) :
    ObservableProperty<Any?>(default) {

    override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        view.initPaints()
        view.requestLayout()
    }
}
