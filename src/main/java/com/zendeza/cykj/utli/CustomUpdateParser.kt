package com.zendeza.cykj.utli

import com.google.gson.Gson
import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.proxy.IUpdateParser
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.UpVerBean

/**
 * Reads the /api/common/upgrade_info reply (UpVerBean) for XUpdate the same way AboutActivity does:
 * there is an update when the server's tag is above the stored versionCode, is_force "1" forces it
 * and "0" lets the user ignore it. versionCode must parse as an Int.
 */
class CustomUpdateParser : IUpdateParser {
    override fun parseJson(json: String): UpdateEntity {
        val upVerData = Gson().fromJson(json, UpVerBean::class.java).data
        return UpdateEntity()
            .setHasUpdate(upVerData.tag > MainToken.versionCode!!.toInt())
            .setIsIgnorable(upVerData.is_force == "0")
            .setForce(upVerData.is_force == "1")
            .setVersionCode(upVerData.tag)
            .setVersionName(upVerData.version)
            .setUpdateContent(upVerData.description)
            .setDownloadUrl(upVerData.path)
            .setSize(upVerData.file_size.toLong())
            .setMd5(upVerData.file_md5)
    }
}
