/*
 * Keeps one private SharedPreferences file behind a process-wide singleton. The singleton is built
 * lazily from the application context, so it holds no Activity. Each put writes at once with
 * commit() and returns the same instance, so writes can be chained. Each get passes the caller's
 * default through when the key is absent.
 */
package com.zendeza.editor.utlis

import android.content.Context
import android.content.SharedPreferences

class SpUtils private constructor(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("czy", Context.MODE_PRIVATE)

    companion object {
        private var instance: SpUtils? = null

        // Synchronized so that two threads calling here first at the same time create only one
        // instance; later calls return the cached instance whatever context they pass.
        @Synchronized
        fun getInstance(context: Context): SpUtils {
            if (instance == null) {
                instance = SpUtils(context.applicationContext)
            }
            return instance!!
        }
    }

    fun putInt(key: String, value: Int): SpUtils {
        // commit() blocks until the write is stored, unlike apply(), and its success result is
        // discarded; every put below writes the same way.
        sp.edit().putInt(key, value).commit()
        return this
    }

    fun getInt(key: String, dValue: Int): Int {
        return sp.getInt(key, dValue)
    }

    fun putLong(key: String, value: Long): SpUtils {
        sp.edit().putLong(key, value).commit()
        return this
    }

    fun getLong(key: String, dValue: Long?): Long {
        // The default is unwrapped with !!, so callers must pass a non-null value.
        return sp.getLong(key, dValue!!)
    }

    fun putFloat(key: String, value: Float): SpUtils {
        sp.edit().putFloat(key, value).commit()
        return this
    }

    fun getFloat(key: String, dValue: Float?): Float? {
        return sp.getFloat(key, dValue!!)
    }

    fun putBoolean(key: String, value: Boolean): SpUtils {
        sp.edit().putBoolean(key, value).commit()
        return this
    }

    fun getBoolean(key: String, dValue: Boolean): Boolean? {
        return sp.getBoolean(key, dValue)
    }

    fun putString(key: String, value: String): SpUtils {
        sp.edit().putString(key, value).commit()
        return this
    }

    fun getString(key: String, dValue: String): String? {
        return sp.getString(key, dValue)
    }

    fun remove(key: String) {
        // Checking presence first means removing an absent key opens no editor and writes nothing.
        if (isExist(key)) {
            val edit = sp.edit()
            edit.remove(key)
            edit.commit()
        }
    }

    fun isExist(key: String): Boolean {
        return sp.contains(key)
    }
}
