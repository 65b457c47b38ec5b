package com.zendeza.editor.bean

/**
 * A float uniform named by a Lua script; handle is its location once the program is linked, -1
 * until then.
 */
class GLParam(val name: String) {
    var handle: Int = -1
}
