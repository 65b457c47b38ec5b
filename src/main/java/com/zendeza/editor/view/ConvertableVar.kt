/*
 * A property delegate that runs each assigned value through convertValue, stores the result and
 * then calls onChange. Both hooks default to doing nothing for subclasses to override.
 */
package com.zendeza.editor.view

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class ConvertableVar<T>(default: T) : ReadWriteProperty<Any?, T> {

    private var value: T = default

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val oldValue = this.value
        this.value = convertValue(value)
        // onChange receives the value as assigned, before conversion, not the stored result.
        onChange(property, oldValue, value)
    }

    protected open fun onChange(property: KProperty<*>, oldValue: T, newValue: T) {}

    protected open fun convertValue(value: T): T {
        return value
    }
}
