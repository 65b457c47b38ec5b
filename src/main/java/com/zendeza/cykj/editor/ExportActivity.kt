/*
 * Exports an edited video to the camera folder, takes a cover frame from it and uploads both,
 * showing one progress figure for the whole job. onCreate sizes the progress area and starts
 * export(). The clipper's finish listener calls saveImage(), whose bitmap callback calls upData().
 * Export fills 0 to 80 percent and the upload fills 80 to 100. Inputs come from companion fields,
 * and isFinshi, set by either back action, tells each later callback to stop, clean up and finish.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.compound.VideoPlay2Activity
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.dialog.ExportMsgDialog
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.UpVideoBean
import com.zendeza.editor.dialog.TipDialog
import com.zendeza.editor.eventbus.DeleteWorkerEvent
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.view.SquareBarView
import com.zendeza.editvideo.CApp
import com.example.cj.videoeditor.mediacodec.OnVideoCutFinishListener
import com.example.cj.videoeditor.mediacodec.VideoClipperAudio
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.vap.AnimConfig
import com.squareup.picasso.Picasso
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.internal.utils.SingleMediaScanner
import com.zhouyou.http.body.ProgressResponseCallBack
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import org.greenrobot.eventbus.EventBus

class ExportActivity : IMBaseActivity() {

    /**
     * Created anew on each export() call, so a retry gets a fresh clipper; the back handlers
     * assume export() has already assigned it.
     */
    lateinit var clipper: VideoClipperAudio
    /**
     * Last timestamp reported by the renderer's progress listener.
     */
    var curTime: Long = 0

    override fun onDestroy() {
        // Clears the shared renderer so the companion field does not keep it past this screen.
        videoDrawer = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export1)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000"))
            .fitWindow(true)
            .light(false)
            .apply()

        isFinshi = false
        cPresenter = CPresenter(this)

        // The area is half the screen width with a 5:4 shape, for example width 1080 gives 540 by
        // 432.
        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width = (MainToken.width * .5).toInt()
        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height = (MainToken.width * .5 * 400 / 500).toInt()
        findViewById<SquareBarView>(R.id.squareBarView).setmWidth(findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width)
        findViewById<SquareBarView>(R.id.squareBarView).setmHeigh(findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height)

        // The background starts nearly transparent; setPro raises its alpha as progress grows.
        runOnUiThread {
            findViewById<ImageView>(R.id.imgBg).alpha = 0.1f
            Picasso.get().load(tmpConfig.imgData.koutu_share_img_url).into(findViewById<ImageView>(R.id.imgBg))
        }

        findViewById<ImageView>(R.id.wechat).setOnClickListener {
        }
        findViewById<ImageView>(R.id.friend).setOnClickListener {
        }
        findViewById<LinearLayout>(R.id.ll_share).setOnClickListener {
        }

        // With no separate second source, the clipper reads mPath for both of its inputs.
        if (native_path.isEmpty()) {
            native_path = mPath
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Later export and cover callbacks see this flag, delete or ignore their results and
            // finish.
            isFinshi = true

            clipper.stop(0)
            // disposable is set only once upData has started, so before then this handler does not
            // finish; the export and cover callbacks finish when they see isFinshi.
            disposable?.let {
                it.dispose()
                finish()
            }
        }
        export()
    }

    /**
     * Shared inputs read by export, upData and saveImage. bgPath is overwritten with the
     * compressed cover file before each upload.
     */
    companion object {
        /**
         * When true, the source video at mPath is deleted after a successful export.
         */
        var isDel = false
        var videoDrawer: MainRenderer? = null
        var mPath: String = ""
        var native_path: String = ""
        var videoDuration: Long = 0
        var config: AnimConfig? = null
        var bgPath = ""
        var tmpConfig: TempData = TempData()
        var showBits: ArrayList<Bitmap> = ArrayList()
    }

    var isFinshi: Boolean = false
    var isOne: Boolean = false
    fun export() {

        clipper = VideoClipperAudio(mPath, native_path)
        clipper.setVideoDrawer(videoDrawer)
        clipper.setAnimConfig(config)
        videoDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
                curTime = item
                // Export fills the first 80% of the progress, the upload the remaining 20%
                val pro = item * 80 / videoDuration
                runOnUiThread { setPro(pro.toFloat()) }
            }
        })
        clipper.setInputVideoPath(mPath)
        // A millisecond timestamp keeps each export, including retries, in its own file.
        outputPath = Constants.getPath2("DCIM/Camera/", System.currentTimeMillis().toString() + "_zfm.mp4")!!
        L.e("outputPath", outputPath)
        clipper.setOutputVideoPath(outputPath)

        clipper.setOnVideoCutFinishListener(object : OnVideoCutFinishListener {
            override fun onFinish() {
                // The user left during export, so the partial output is removed rather than
                // uploaded.
                if (isFinshi) {
                    FileUtli.deleteFile(File(outputPath))
                    finish()

                    return
                }
                if (isDel){
                    FileUtli.deleteFile(File(mPath))
                }

                runOnUiThread {
                    setPro(80f)
                    findViewById<TextView>(R.id.tv_title).text = "导出成功正在上传..."
                    findViewById<TextView>(R.id.tv_txt).text = "视频已保存在你的相册中，正在上传到我的作品"
                    // Checked again because the flag can change between the listener and this
                    // UI-thread block.
                    if (!isFinshi){
                        saveImage()

                        // Makes the saved file show up in the gallery; this runs alongside the
                        // cover and upload work.
                        SingleMediaScanner(this@ExportActivity, outputPath) {
                            L.e(
                                "导出成功正在上传",
                                "保存 本地完成"
                            )
                        }
                    } else {
                        finish()
                    }
                }
            }

            override fun onStop() {
                offerExportRetry()
            }
        })
        try {
            Log.e("hero", "-----PreviewActivity---clipVideo")
            // The end bound is videoDuration times 1000, so it is passed in a unit 1000 times
            // finer than videoDuration.
            clipper.clipVideo(0, videoDuration * 1000)
        } catch (e: IOException) {
            e.printStackTrace()
            offerExportRetry()
        }

    }

    var outputPath: String = ""
    var imgFile: File? = null
    var disposable: Disposable? = null


    /**
     * One value drives the percent text, the bar and the background alpha, which reaches full
     * opacity at 100.
     */
    fun setPro(pro: Float) {
        findViewById<TextView>(R.id.tvProgress).text = "${pro.toInt()}%"
        findViewById<SquareBarView>(R.id.squareBarView).setProgressNum(pro)
        findViewById<ImageView>(R.id.imgBg).alpha = pro / 100
    }

    var mVideoPath = ""

    /** A failed clip offers the retry that the other export screens give: "ok" exports again, "no" leaves. */
    private fun offerExportRetry() {
        runOnUiThread {
            ExportMsgDialog(this, ValueCallback { if (it == "ok") export() else finish() }).show()
        }
    }

    /** The upload failed: "重新上传" runs retry, "取消" runs cancel. */
    private fun showUploadFailed(retry: () -> Unit, cancel: () -> Unit) {
        val errorDialog = TipDialog(this)
        errorDialog.show()
        errorDialog.setContext("作品上传失败")
        errorDialog.setGoClick("重新上传") {
            errorDialog.dismiss()
            retry()
        }
        errorDialog.setColseClick("取消") {
            errorDialog.dismiss()
            cancel()
        }
    }

    fun upData() {
        // Keeps the cover file so the retry from showUploadFailed sends the same image again.
        imgFile = File(bgPath)
        disposable = cPresenter!!.upDataView2(
            File(outputPath), tmpConfig.tmpDetail.template_id,
            imgFile!!, tmpConfig.music_id,
            object : ProgressResponseCallBack {
                override fun onResponseProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                    runOnUiThread {
                        // Maps upload bytes into 80 to 100, for example 512 of 1024 bytes gives
                        // 10, shown as 90 percent.
                        setPro(((bytesWritten * 20).toFloat() / contentLength).toInt() + 80f)
                    }
                }
            },
            object : BaseView<UpVideoBean> {
                override fun result(bean: UpVideoBean) {
                    // The upload finished after the user left. A successful work is then announced
                    // for deletion, so it does not stay among the user's works.
                    if (isFinshi) {
                        if(bean.code==0)
                            EventBus.getDefault().post(DeleteWorkerEvent(bean.data.Id))
                        return
                    }
                    EToastUtils.show(bean.msg)
                    if (bean.code == 0) {
                        setPro(100f)
                        // Hides the percent text once the job is complete.
                        findViewById<TextView>(R.id.tvProgress).visibility = View.GONE

                        mVideoPath = bean.data.Path
                        // The returned server path is handed to the app's proxy before the player
                        // opens.
                        CApp.getProxy().getProxyUrl(mVideoPath)

                        EventBus.getDefault().post(FinishEvent(1))

                        runOnUiThread {
                            // The player gets the local output file, not the uploaded path,
                            // together with the new work's id and the template's share image and
                            // titles.
                            VideoPlay2Activity.start(
                                this@ExportActivity,
                                outputPath,
                                bean.data.Id, tmpConfig.imgData.koutu_share_img_url,
                                tmpConfig.tmp_title,
                                tmpConfig.music_title, 0,true
                            )

                            finish()
                        }
                    } else {
                        // A failure code is reported with the file size, template id and full
                        // response, so it can be traced later; the user only sees the message.
                        val map = HashMap<String, String>()
                        map["key"] = "作品上传失败"
                        map["value"] =
                            "文件大小：" + File(outputPath).length() + "；" +
                                    "模版：" + tmpConfig.tmpDetail.template_id + "；" +
                                    "data:" + GsonManager.getInstance().toJson(bean)
                        cPresenter?.report_log(map)

                        EToastUtils.show(bean.msg)
                    }
                }

                // Transport errors, unlike failure codes, offer a retry that repeats the whole
                // upload with the same files.
                override fun error() {
                    if (isFinshi) return
                    runOnUiThread {
                        showUploadFailed({ upData() }) {
                            // Cancelling posts the same finish event as a success before leaving.
                            EventBus.getDefault().post(FinishEvent(1))
                            finish()
                        }
                    }
                }

            })
    }

    fun saveImage() {
        // Glide's frameOf takes microseconds, so the template frame is multiplied by 40 and then
        // by 1000, for example frame 50 gives 2,000,000, which is two seconds into the video.
        val options = RequestOptions
            .frameOf(tmpConfig.tmpDetail.frame!!.toInt() * 40L * 1000)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
        // Only the cover is decoded from the exported file; the upload itself always sends the
        // full video.
        Glide.with(this).asBitmap().apply(options).load(File(outputPath))
            .override(720, 1280)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    if (isFinshi) {
                        finish()
                        return
                    }
                    // Retrying repeats only the frame grab and does not redo the export.
                    showUploadFailed({ saveImage() }) { finish() }
                }
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    if (isFinshi) {
                        finish()
                        return
                    }
                    // The compressed file replaces bgPath, which upData reads for the cover.
                    val file = FileUtli.compressBmpToFile(resource)
                    bgPath = file
                    upData()
                }
            })
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        L.e("VideoClipper", "onKeyDown ==" + keyCode)
        L.e("VideoClipper", "onKeyDown ==" + (keyCode == KeyEvent.KEYCODE_BACK))
        // Same steps as the on-screen back button, so leaving behaves the same way from either
        // control.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isFinshi = true
            clipper.stop(0);

            disposable?.let {
                it.dispose()
                finish()
            }
        }
        // The back key is consumed, so the system back handling never runs for it and leaving
        // happens only through the branch above.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }
}
