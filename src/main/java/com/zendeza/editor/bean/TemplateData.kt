package com.zendeza.editor.bean

import java.io.Serializable

/**
 * tmpDetail and every added field must stay Serializable, or serializing this object fails.
 */
open class TemplateData : Serializable {
    val tmp_title: String = ""//模板名称
    val template_title: String = ""//列表title
        get() = field ?: ""
    val music_title: String = ""//音乐名称
    val id: String = ""//	模板id
    val thumb_img: String = ""//	缩略图
    val share_title: String = ""//分享标题
    val share_img: String = ""//分享封面图
    val tmp_type: String = ""//	模板类型 1编辑模版,2固 定模板
    val path: String = ""// 模版预览地址
    val share_url: String = ""//分享链接
    val share_app_url: String = ""
    val share_thumb: String = ""
    val share_main_title: String = ""
    val share_vice_title: String = ""
    val version_number: String = ""//模板版本号
    var template_id: String = ""//	模板id
    var music_id: Int = 0//	音乐id
    var play_num: Int = 0//播放次数
    var likes_total: Int = 0//	总点赞数
    var likes_action: Boolean = false//是否点赞 true是 false否
    var is_likes: Boolean = false//是否点赞 服务器接口返回
    var isPlay: Boolean = false//是否正在播放
    var isNoLogin: Boolean = false//是否换一换 永远不登陆

    var tmpDetail: TmpDetailData? = null//音效，视频，形状属性等。。

    /**
     * White is used only when the field is null; the default empty string is returned as is.
     */
    var title_color: String = ""
        get() = field ?: "#ffffff"//模块中title颜色

}
