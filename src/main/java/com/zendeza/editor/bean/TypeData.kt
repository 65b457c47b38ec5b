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
    var url: String = ""//示例图片
    var status: String = ""//平台 android all
    var tool_code: String = ""
    var tool_name: String = ""
    var tool_thumb: String = ""
    var version_number: String = ""
    var android_ad_id: String = ""
}
