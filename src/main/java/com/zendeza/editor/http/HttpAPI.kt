/*
 * Holds the app's server addresses as strings in a single object. Most of them are HOST plus a
 * path, concatenated once when HttpAPI is first accessed. Several end in a query key or a slash,
 * so the caller appends a value to finish the address. The upload paths are relative and carry no
 * host. Share and the two terms addresses are vars, and ShareUrl reads Share on every call to
 * build a share link.
 */
package com.zendeza.editor.http

object HttpAPI {
    /**
     * Fixed absolute address that does not depend on HOST, and a val, unlike Share, so it cannot
     * be reassigned.
     */
    val QQSHARE:String = "https://img2.baidu.com/it/u=2904958415,436524760&fm=26&fmt=auto"
    // The server the app talks to: the setting "cykj.api.host" (a JVM/system property) or the given host.
    val HOST:String          = System.getProperty("cykj.api.host", "http://api.example")
    /**
     * A var, so the share base can be replaced at runtime; ShareUrl reads it on each call, so a
     * new value applies to links built afterwards.
     */
    var Share :String        = "http://share.example"
    /**
     * Computed once during object initialization, so setting the host property after HttpAPI has
     * been touched does not change this or any other HOST-based string.
     */
    val user_update      :String     = HOST + "/api/user/update"
    val user_total       :String     = HOST + "/api/user/total"

    /**
     * 软件更新
     */
    val upgrade_info      :String     = HOST + "/api/common/upgrade_info"
    /**
     * 注销登录
     */
    val logout            :String    = HOST + "/api/user/logout"
    /**
     * 导入字体
     */
    val get_type_face     :String     = HOST + "/api/music/get_type_face"
    val get_music_type    :String     = HOST + "/api/music/get_music_type"
    val get_sticker_type  :String     = HOST + "/api/music/get_sticker_type"
    val set_sticker_num   :String     = HOST + "/api/music/set_sticker_num"
    val get_music_list    :String     = HOST + "/api/music/get_music_list"
    val get_sticker_list  :String     = HOST + "/api/music/get_sticker_list"

    /**
     * 获取验证码
     */
    val CODE              :String     = HOST + "/api/code"
    val modify_phone_code :String     = HOST + "/api/modify_phone_code"
    val reset_pwd_code    :String     = HOST + "/api/reset_pwd_code"
    val LOGIN             :String     = HOST + "/api/login"
    val report_log        :String     = HOST + "/api/report_log"
    val login_pwd         :String     = HOST + "/api/login_pwd"
    /**
     * Ends in an open query key, so the token is appended directly; a token abc gives HOST +
     * /api/login_pns?token=abc.
     */
    val login_pns         :String     = HOST + "/api/login_pns?token="
    val login_wechat_bind :String     = HOST + "/api/login_wechat_bind"
    val reset_pwd         :String     = HOST + "/api/reset_pwd"
    val personal_works_list             :String     = HOST + "/api/user/personal_works_list"
    val login_test                      :String     = HOST + "/api/login_test"
    val user_info                      :String     = HOST + "/api/user/info"
    val set_pwd                      :String     = HOST + "/api/user/set_pwd"

    val getTmp                      :String     = HOST + "/api/templates/get_templates_list"
    val search_templates_list       :String     = HOST + "/api/templates/search_templates_list"

    //分享模板详情
    val share_templates_details     :String     = HOST + "/templates/share_templates_details"

    //发现模板列表
    val get_find_tmp            :String     = HOST + "/api/templates/get_find_tmp"
    //主题列表(含各主题的模板), 主题下的模板分页
    val get_theme_list          :String     = HOST + "/api/templates/get_theme_list"
    val get_theme_tmp           :String     = HOST + "/api/templates/get_theme_tmp"
    //模板使用次数, 模板详情查看次数
    val set_tmp_click           :String     = HOST + "/api/templates/set_tmp_click?template_id="
    val set_tmp_details         :String     = HOST + "/api/templates/set_tmp_details?template_id="

    //首页工具列表, 工具点击统计, 工具示例图(back 换背景 / wedding 婚纱照), 工具页保存按钮统计
    val get_tool          :String     = HOST + "/api/tool/get_tool"
    /**
     * Both need a value appended after the equals sign, a tool code here and a photo type below.
     */
    val tool_click        :String     = HOST + "/api/tool/tool_click?tool_code="
    val get_tool_photos   :String     = HOST + "/api/tool/get_tool_photos?type="
    val clear_button      :String     = HOST + "/api/tool/clear_button"
    //广告位(轮播)
    val advertising       :String     = HOST + "/api/common/advertising?type="
    //意见反馈
    val feedback          :String     = HOST + "/api/feedback"

    //文件校验
    val get_md5           :String     = HOST + "/api/common/get_md5"
    val get_file_md5      :String     = HOST + "/api/common/get_file_md5"
    //AI 出图: 任务接口名由模版给出 (api_url), 任务状态
    val ai_task           :String     = HOST + "/api/ai/"
    /**
     * Fixed path for task state, whereas ai_task stops at its trailing slash so a task name can be
     * added after it.
     */
    val ai_task_info      :String     = HOST + "/api/ai/task_info"

    //上传图片
    val getPhotoInfo :String     = "/api/upload/upload_photo"
    val upload_video :String     = "/api/upload/upload_video"
    val upload_video_file :String     = "/api/upload/upload_video_file"
    //图片审核, 抠图, 老照片修复
    val appraisal    :String     = "/api/upload/appraisal"
    val upload_koutu :String     = "/api/upload/upload_koutu"
    val upload_repair :String     = "/api/upload/upload_repair"

    val TemplatesDetails                      :String     = HOST + "/api/templates/get_templates_details"
    val getTmpType                      :String     = HOST + "/api/templates/get_templates_type"
    /**
     * Stops at code=, so the authorization code is appended to form the full login address.
     */
    val login_wechat                      :String     = HOST + "/api/login_wechat?code="

    /**
     * Each of these three expects an id appended after the final equals sign; judge_like uses the
     * key id rather than templateId.
     */
    val add_likes                      :String     = HOST + "/api/user/add_likes?templateId="
    val cancel_likes                      :String     = HOST + "/api/user/cancel_likes?templateId="
    val judge_like                      :String     = HOST + "/api/user/judge_like?id="
    val likes_list                      :String     = HOST + "/api/user/likes_list"
    val get_topic                       :String     = HOST + "/api/topic/get_topic"
    val get_topic_tmp                      :String     =  HOST + "/api/topic/get_topic_tmp"
    val logoff                             :String     = HOST + "/api/user/logoff"

    val delete_works             :String     = HOST + "/api/user/delete_personal_works"
    val bind_account_list         :String     = HOST + "/api/user/bind_account_list"
    val bind_account         :String     = HOST + "/api/user/bind_account"
    val phone_and_code           :String      = HOST + "/api/user/phone_and_code"
    val is_set_pwd               :String        = HOST + "/api/user/is_set_pwd"
    val validate_old_phone       :String         = HOST + "/api/user/validate_old_phone"
    val modify_phone       :String                 = HOST + "/api/user/modify_phone"
    val modify_pwd         :String                    = HOST + "/api/user/modify_pwd"
    val cancel_bind         :String                    = HOST + "/api/user/account_cancel_binding"


    /**
     * Absolute addresses not built from HOST, declared var so they can be replaced at runtime.
     */
    var YINSI :String    = "http://oss.example/terms/privacyClause"
    var YONGHU :String  = "http://oss.example/terms/userAgreement"

    fun ShareUrl(id:String,type:Int):String{
        return Share + "?id=$id&type=$type"
    }

}
