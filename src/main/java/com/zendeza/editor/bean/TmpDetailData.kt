package com.zendeza.editor.bean

import java.io.Serializable

data class TmpDetailData(
    var video_path: String,//视频路径path背景音乐
    var template_id: String,//模板id
    var form_data: String,//模板编辑页数据
    var music: String,//音效路径
    var name: String,//模板名称
    var upload_number: Int = 0,//	上传次数
    var upload_type: Int = 0//是否付费  0：否，1 ：是
) : Serializable {
    /**
     * A null materials_url2 reads as "", so both null and empty fall back to this field; a
     * non-empty materials_url2 hides it.
     */
    var materials_url: String? = null//素材路径
        get() = if (materials_url2 == "") field else materials_url2 // materials_url2 takes precedence when set
    var materials_url2: String? = null//素材密钥
        get() = field ?: ""
    var frame: String? = null//播放帧数 1帧 2帧
        get() = field ?: "1"
    var materials_json: String = ""//新历史记录要用的素材解析数据
    var page_first: String? = null//基础页面数据
        get() = field ?: ""
    var page_second: String? = null//开心页面数据
        get() = field ?: ""
    var check_face: Int = 0//人脸检测 0：检测
    var water: Int = 0//水印 1：加水印
    var select_photo: Int = 0
    var select_video: Int = 0//可选视频 1：是
}
