/*
 * An observable delegate that, after each change, rebuilds the RangeView's paints and invalidates
 * it, which redraws without requesting layout.
 */
package com.zendeza.editor.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class UpdatePaintsObservable(default: Any?, private val view: RangeView) :
    ObservableProperty<Any?>(default) {
    override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        view.initPaints()
        view.invalidate()
    }
}
