package com.zendeza.editor.bean

import java.io.Serializable

/**
 * Serializable, so every field added here must also be serializable.
 */
class TypeData : Serializable {
    var type_name: String = ""//类别名称
    var id: String = ""//栏目id
    var topic_title: String = ""//标题
    var topic_desc: String = ""//描述
    var topic_image: String = ""//栏目封面
    var label: String = ""//栏目类别
    var value: String = ""//栏目id
}
