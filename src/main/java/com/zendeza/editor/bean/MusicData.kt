/*
 * Mutable, Serializable record for one track, holding ids, titles, file paths, selection flags and
 * a length in music_second that the end getter reads.
 */
package com.zendeza.editor.bean

import java.io.Serializable

class MusicData : Serializable {
    var id:Int = 0
    var file_name:String = ""
    var isShow:Boolean = false
    var sel:Boolean = false
    var file_singer:String = ""
    var topic_title:String = ""
    var stat:Int = 0
    var img:Int = 0
    var path:String = ""
    var type:String = ""
    var music_second:Int = 0
    // Falls back to the full track length when no end has been set
    var end:Int = 0
        get() {
            // For example, with music_second 180, a stored end of 0 reads as 180 and a stored end
            // of 45 reads as 45.
            return if(field == 0) music_second else field
        }
    var music_path:String = ""
    var photo_path:String = ""
    var native_path:String = ""

    constructor()
    /**
     * The title argument fills file_name, while topic_title keeps its empty default.
     */
    constructor(topic_title: String, img: Int){
        this.img = img
        this.file_name = topic_title
    }
}
