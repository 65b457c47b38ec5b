/*
 * Helpers for delegated properties: convertable builds a ConvertableVar from lambdas, and safeLet
 * runs a block only when both arguments are non-null.
 */
package com.zendeza.editor.view

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> convertable(
    initialValue: T,
    f: ((value: T) -> T) = { it },
    onChange: ((property: KProperty<*>, oldValue: T, newValue: T) -> Unit)
): ReadWriteProperty<Any?, T> =
    object : ConvertableVar<T>(initialValue) {
        override fun onChange(property: KProperty<*>, oldValue: T, newValue: T) {
            onChange.invoke(property, oldValue, newValue)
        }

        // With the default f, the value is stored unchanged.
        override fun convertValue(value: T): T {
            return f.invoke(value)
        }
    }

inline fun <T1 : Any, T2 : Any, R> safeLet(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? {
    // If either argument is null the block is skipped; the block may also return null itself.
    return if (p1 != null && p2 != null) block(p1, p2) else null
}
