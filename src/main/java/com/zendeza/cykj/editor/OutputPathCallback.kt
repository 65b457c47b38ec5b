/*
 * Stores the path delivered by a clipping step in the shared outputPath holder, then passes that
 * same value to the activity's onCompleted2.
 */
package com.zendeza.cykj.editor

import android.webkit.ValueCallback

import kotlin.jvm.internal.Ref

internal class OutputPathCallback(private val outputPath: Ref.ObjectRef<String>, private val activity: PerviewJianActivity) : ValueCallback<String> {
    override fun onReceiveValue(p0: String) {
        outputPath.element = p0
        activity.onCompleted2(outputPath.element)
    }
}
