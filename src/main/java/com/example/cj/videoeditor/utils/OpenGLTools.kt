package com.example.cj.videoeditor.utils

import com.example.cj.videoeditor.GLAlication

object OpenGLTools {

    /**
     * The whole asset as UTF-8 text, for shaders and Lua scripts. Throws when the asset is
     * missing.
     */
    fun loadFromAssetsFile(path: String): String {
        return GLAlication.getContext().assets.open(path).use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }
}
