/*
 * When a MusicBean result arrives with code 0, preloads the photo_path image of every entry into
 * Glide's cache; errors are ignored.
 */
package com.zendeza.cykj.editor

import com.bumptech.glide.Glide
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.MusicBean

internal class MusicResultCallback(private val activity: PerviewJianActivity) : BaseView<MusicBean> {
    override fun result(bean: MusicBean) {
        if (bean.code == 0) {
            for (datum in bean.data) {
                Glide.with(activity).load(datum.photo_path).preload()
            }
        }
    }

    override fun error() {}
}
