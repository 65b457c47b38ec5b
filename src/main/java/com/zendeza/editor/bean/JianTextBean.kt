package com.zendeza.editor.bean

/**
 * The JSON held in a text material's content; text is the plain text.
 */
data class JianTextBean(val text: String)
