/*
 * Handles the server's file-info result for a downloaded template zip. When the code is 0 and any
 * returned entry's md5 differs from the local one, the zip is deleted and the material is
 * downloaded again. Otherwise the zip is extracted into the activity's file3 directory. An
 * extraction result of 1 starts a fresh download, and any other result moves on to downloading
 * effects. Extraction exceptions and error() close the download dialog.
 */
package com.zendeza.cykj.editor

import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.FileBean
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.ZipFileUtil

import java.io.File

import kotlin.jvm.internal.Ref

class UpZipVideoCallback(private val md5: String,
                         private val zipFile: Ref.ObjectRef<File>,
                         private val activity: KouActivity
) : BaseView<FileBean> {
    override fun result(bean: FileBean) {
        if (bean.code == 0) {
            var intState = 0
            // intState records that a re-download has already started, so extraction is skipped
            // after the break.
            for (dataDTO in bean.data) {
                if (md5 != dataDTO.md5) {
                    //文件需要更新
                    zipFile.element.delete()
                    activity.downMatter(activity.tmpConfig.tmpDetail)
                    intState = 1
                    break
                }
            }
            if (intState == 0) {
                //判断文件是否可以解压
                try {
                    val resZip = ZipFileUtil.upZipFile(
                        zipFile.element,
                        activity.file3.toString() + "/"
                    )
                    L.e("整合失败", "res == $resZip")
                    if (resZip == 1) {
                        //重新下载
                        activity.downMatter(activity.tmpConfig.tmpDetail)
                    } else {
                        activity.downEffect()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity.downloadDialog.dismiss()
                }
            }
        } else {
            //判断文件是否可以解压
            try {
                // A non-zero code skips the md5 check and extracts the local zip as it is.
                val resZip =
                    ZipFileUtil.upZipFile(zipFile.element, activity.file3.toString() + "/")
                L.e("整合失败", "res222 == $resZip")
                if (resZip == 1) {
                    //重新下载
                    activity.downMatter(activity.tmpConfig.tmpDetail)
                } else {
                    activity.downEffect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity.downloadDialog.dismiss()
            }
        }
    }

    override fun error() {
        activity.downloadDialog.dismiss()
    }
}
