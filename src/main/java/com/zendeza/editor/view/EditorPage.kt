/*
 * Enumerates thirteen editing states, one of which is NONE.
 */
package com.zendeza.editor.view

/**
 * Description: 编辑状态
 */
enum class EditorPage {
    NONE,
    FILTER,
    AUDIO_MIX,
    OVERLAY,
    SUBTITLE,
    MV,
    SOUND,
    FILTER_EFFECT,
    TIME,
    TRANSITION,
    PAINT,
    COVER,
    FONT;
}
