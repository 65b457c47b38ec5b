package com.zendeza.editor.bean

import java.io.Serializable

/**
 * Status code around the list of themes, each with its templates.
 */
data class ThemeData(
    val code: Int,
    val data: List<ThemeDataDTO>
) {
    /**
     * Passed to the theme screen as a Serializable extra, so tmp_list must stay Serializable.
     */
    class ThemeDataDTO : Serializable {
        var themeName: String = ""//主题名称
        var themeShort: String = ""//主题标识
        var theme_desc: String = ""//描述
        var theme_thumb: String = ""//封面
        var tmp_list: ArrayList<TemplateData> = ArrayList()
    }
}
