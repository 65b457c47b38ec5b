package com.zendeza.cykj.utli

import android.app.Activity
import com.hjq.toast.ToastUtils
import com.zendeza.cykj.db.Animals
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.utlis.L
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.SimpleCallBack
import com.zhouyou.http.exception.ApiException

/**
 * Opening a JSON ("jian") template: its timeline JSON, and the draft it is reopened from.
 */
object TempOpenUtil {
    /**
     * The draft being reopened, or null for a new work.
     */
    var animals: Animals? = null

    /**
     * Fetches the template's timeline JSON (tmpDetail.materials_json) and hands its text to done.
     */
    fun openJianying(activity: Activity, temp: TemplateData, done: (String) -> Unit) {
        EasyHttp.get(temp.tmpDetail!!.materials_json)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e("TempOpenUtil", "openJianying onError =$e")
                    ToastUtils.show("模版加载失败，请重试")
                }

                override fun onSuccess(response: String) {
                    if (!activity.isFinishing) done(response)
                }
            })
    }
}
