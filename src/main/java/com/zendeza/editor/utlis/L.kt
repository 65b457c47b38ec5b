package com.zendeza.editor.utlis

import android.util.Log
import com.zendeza.cykj.BuildConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logcat wrapper. Nothing is written unless LOG_ENABLE is true, which follows the build type.
 * The same flag is sent to the server as "is_dev".
 */
object L {
    val LOG_ENABLE: Boolean = BuildConfig.DEBUG

    fun e(tag: String, msg: String?) {
        if (LOG_ENABLE) Log.e(tag, msg.toString())
    }

    fun d(tag: String, msg: String?) {
        if (LOG_ENABLE) Log.d(tag, msg.toString())
    }

    fun i(tag: String, msg: String?) {
        if (LOG_ENABLE) Log.i(tag, msg.toString())
    }

    /**
     * Logs a JSON text indented. Text that is not a JSON object or array is logged as it is.
     */
    fun eJson(tag: String, json: String?) {
        if (!LOG_ENABLE) return
        val text = json.toString().trim()
        val out = try {
            when {
                text.startsWith("{") -> JSONObject(text).toString(4)
                text.startsWith("[") -> JSONArray(text).toString(4)
                else -> text
            }
        } catch (e: Exception) {
            text
        }
        Log.e(tag, out)
    }

    /**
     * Logs any object as its Gson JSON.
     */
    fun eJson2(tag: String, any: Any?) {
        if (LOG_ENABLE) Log.e(tag, GsonManager.getInstance().toJson(any))
    }
}
