package com.zendeza.editor.bean

/**
 * A video-edit draft, stored as JSON: the template config, the pasters laid over the video and
 * the chosen music.
 */
class EditVideoData {
    var tmpConfig: TempData? = null
    var paster: ArrayList<Paster> = ArrayList()
    var selMusic: MusicData? = null

    /**
     * Type 0 is a text; otherwise an image whose path is held in text.
     */
    class Paster {
        var type: Int = 0
        var text: String = ""
        var color: Int = 0
        var size: Float = 0f
        var font: String = ""
        var position: Position = Position()
    }

    class Position {
        var x: Float = 0f
        var y: Float = 0f
        var leftMargin: Int = 0
        var rightMargin: Int = 0
        var topMargin: Int = 0
        var bottomMargin: Int = 0
    }
}
