/*
 * After a text save, scans TextDoUtil.lineBits2 for entries whose key materialId matches the id of
 * the text at activity.textPos. Each match is redrawn through textDrawer3 on the UI thread. The
 * received string is not used.
 */
package com.zendeza.cykj.editor

import android.webkit.ValueCallback
import android.widget.EditText

import com.zendeza.cykj.R
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.TextDoUtil

internal class SaveTextCallback(private val activity: PerviewJianActivity) : ValueCallback<String> {
    override fun onReceiveValue(p0: String) {
        val list = TextDoUtil.lineBits2
        for (entry in list.entries) {
            if (activity.jianJson.materials.texts[activity.textPos].id == entry.key!!.materialId) {
                activity.runOnUiThread {
                    L.e("花字44444", "textDrawer3 222==" + activity.findViewById<EditText>(R.id.et_search).text + " ")
                    activity.textDrawer3(entry.key, entry.value)
                }
            }
        }
    }
}
