/*
 * Renders an edited video to a new file under DCIM/Camera with VideoClipperAudio, grabs one frame
 * as a cover image, and uploads both, showing progress from 0 to 80 while rendering and from 80 to
 * 100 while uploading. Inputs come from the companion's static fields, which must be filled before
 * launch. onCreate calls export directly when isDel is true, otherwise export2 first, which always
 * ends by calling export. A finished render leads to saveImage, then upData, then
 * VideoPlay2Activity. The isFinshi flag, set when the user backs out, makes each later callback
 * discard its work and finish.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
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
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.view.SquareBarView
import com.zendeza.editvideo.CApp
import com.example.cj.videoeditor.drawer.BitmapSDrawer
import com.example.cj.videoeditor.drawer.VideoDrawer
import com.example.cj.videoeditor.mediacodec.OnVideoCutFinishListener
import com.example.cj.videoeditor.mediacodec.VideoClipperAudio
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.utils.ExportOneUtils
import com.example.cj.videoeditor.vap.AnimConfig
import com.hjq.toast.ToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.internal.utils.SingleMediaScanner
import com.zhouyou.http.body.ProgressResponseCallBack

import io.reactivex.disposables.Disposable

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.EventBus

class Export2Activity : IMBaseActivity() {
    /**
     * 输出路径
     */
    var outputPath = ""
        get() {
            return field
        }

    /**
     * Set to true when the user leaves through the back button or back key; the render, cover and
     * upload callbacks check it to drop their results instead of going on.
     */
    var isFinshi = false
    var isOne = false
    var exportMsgDialog: ExportMsgDialog? = null
    /**
     * Last value passed to the drawer's progress listener.
     */
    var curTime: Long = 0
    var mVideoPath: String = ""
    /**
     * Handle of the running upload; it is null until upData runs, so before then going back only
     * stops rendering and leaves finishing to the finish listener.
     */
    var disposable: Disposable? = null
    /**
     * RGB_565 uses two bytes per pixel, half of ARGB_8888, for the background image decoded below.
     */
    val mOptions: BitmapFactory.Options = BitmapFactory.Options()
    var imgFile: File? = null
    /**
     * Assigned only in export, so the back handlers check isInitialized; export2 uses its own
     * local clipper.
     */
    lateinit var clipper: VideoClipperAudio

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export1)

        val operator = UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000"))
        operator.fitWindow(true)
            .light(false)
            .apply()
        isFinshi = false
        cPresenter = CPresenter(this)
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565
        // The dialog reports "ok" to run the whole export again or "no" to close the screen.
        exportMsgDialog = ExportMsgDialog(this, ValueCallback<String> { o ->
            if (o == ("ok")) {
                export()
            }
            if (o == ("no")) {
                finish()
            }
        })
        // The preview area is half the screen width with a 9:16 shape, e.g. width 1080 gives 540
        // by 960.
        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width =
            (MainToken.width * 0.5).toInt()
        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height =
            (MainToken.width * 0.5 * 16 / 9).toInt()
        // The progress bar view is given the same size as the preview area.
        findViewById<SquareBarView>(R.id.squareBarView).setmWidth(
            findViewById<RelativeLayout>(
                R.id.rel_area
            ).layoutParams.width
        )
        findViewById<SquareBarView>(R.id.squareBarView).setmHeigh(
            findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height
        )
        runOnUiThread {
            findViewById<ImageView>(R.id.imgBg).alpha = 0.1f
            // Assumes tmpConfig.matter has at least one entry; its image starts nearly
            // transparent, and setPro raises the alpha as progress grows.
            val bitmap = BitmapFactory.decodeFile(
                tmpConfig.matter[0].img, mOptions
            )
            findViewById<ImageView>(R.id.imgBg).setImageBitmap(
                CodeUtils.bitFull(
                    bitmap,
                    "#ff000000"
                )
            )
        }
        findViewById<ImageView>(R.id.wechat).setOnClickListener {

        }
        findViewById<ImageView>(R.id.friend).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.ll_share).setOnClickListener {
        }
        // When no separate native path is given, the source video path is used for it as well.
        if (native_path == "") {
            native_path = mPath
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            isFinshi = true
            if (::clipper.isInitialized) clipper.stop(0)
            disposable?.apply {
                dispose()
                finish()
            }
        }
        if (isDel) {
            export()
        } else {
            export2()
        }
    }

    override fun onDestroy() {
        // videoDrawer is static, so it is cleared here to avoid keeping the renderer after the
        // screen closes.
        videoDrawer = null
        super.onDestroy()
    }


    fun export() {
        // A retry from the dialog runs export again, so the file from the earlier attempt, or the
        // one export2 wrote, is deleted first.
        if (outputPath.isNotEmpty()) {
            val file = File(outputPath)
            file.delete()
        }

        clipper = VideoClipperAudio(mPath, native_path)
        // With isDel the drawer is built fresh by getVideoDrawer; otherwise ExportOneUtils builds
        // it from the template, the preview bitmaps and the watermark flag.
        if (isDel) {
            videoDrawer = getVideoDrawer()
        } else {
            videoDrawer = ExportOneUtils.getVideoDrawer(
                false,
                tmpConfig,
                mPath,
                showBits,
                isWater
            )
        }
        clipper.setVideoDrawer(videoDrawer)
        videoDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
                L.e("proListener", "proListener $item")
                curTime = item
                // Maps render progress to the range 0 to 80 with integer arithmetic, e.g. item
                // 5000 with videoDuration 10000 gives 40; a videoDuration of zero makes this
                // division throw.
                val pr: Long = item * 80 / videoDuration
                runOnUiThread {
                    setPro(pr.toFloat())
                }
            }
        })
        clipper.setInputVideoPath(mPath)

        // The name is the current time in milliseconds plus "_zfm.mp4", so each attempt writes a
        // new file; the !! throws if getPath2 gives back null.
        outputPath =
            Constants.getPath2(Environment.DIRECTORY_DCIM + "/Camera/", System.currentTimeMillis().toString() + "_zfm.mp4")!!
        L.e("outputPath", outputPath)
        clipper.setOutputVideoPath(outputPath)
        clipper.setOnVideoCutFinishListener(object : OnVideoCutFinishListener {
            override fun onFinish() {
                // The user has left, so the finished file is deleted rather than uploaded.
                if (isFinshi) {
                    FileUtli.deleteFile(File(outputPath))
                    finish()
                    return
                }
                // With isDel the source video is removed once the render has succeeded.
                if (isDel) {
                    FileUtli.deleteFile(File(mPath))
                }
                runOnUiThread {
                    setPro(80f)
                    findViewById<TextView>(R.id.tv_title).text = ("导出成功正在上传...")
                    findViewById<TextView>(R.id.tv_txt).text = ("视频已保存在你的相册中，正在上传到我的作品")
                    if (!isFinshi) {
                        saveImage()
                        // The media scan makes the new file appear in the gallery; the cover and
                        // upload start from saveImage at the same time.
                        SingleMediaScanner(this@Export2Activity, outputPath) {
                            L.e("导出成功正在上传", "保存 本地完成")
                        }
                    } else {
                        finish()
                    }
                }
            }

            // A stopped render offers the dialog, whose "ok" restarts export from the start.
            override fun onStop() {
                runOnUiThread {
                    exportMsgDialog?.show()
                }
            }
        })
        try {
            Log.e("hero", "-----PreviewActivity---clipVideo")
            // Passes 0 to videoDuration * 1000 - 1,000,000, e.g. videoDuration 10000 gives
            // 9,000,000, so the output ends 1,000,000 units short of the full length.
            clipper.clipVideo(0, videoDuration * 1000 - 1000*1000)

        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("hero", "-----PreviewActivity---e")
            runOnUiThread {
                exportMsgDialog?.show()
            }
        }
    }

    fun export2() {
        // Runs a short render with the drawer already stored in videoDrawer, then moves on to
        // export whether it finishes, stops or throws; export deletes the file written here before
        // making its own.
        val clipper2 = VideoClipperAudio(mPath, native_path)

        clipper2.setVideoDrawer(videoDrawer)

        clipper2.setInputVideoPath(mPath)

        outputPath =
            Constants.getPath2(Environment.DIRECTORY_DCIM + "/Camera/", System.currentTimeMillis().toString() + "_zfm.mp4")!!
        L.e("outputPath", outputPath)
        clipper2.setOutputVideoPath(outputPath)
        clipper2.setOnVideoCutFinishListener(object : OnVideoCutFinishListener {
            override fun onFinish() {
                export()
            }

            override fun onStop() {
                export()
            }
        })
        try {
            Log.e("hero", "-----PreviewActivity---clipVideo")
            // Only the span from 0 to 100000 is rendered in this first pass.
            clipper2.clipVideo(0, 100000)

        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("hero", "-----PreviewActivity---e")
            export()
        }
    }

    /**
     * Shows the value as a whole percent, moves the bar, and sets the background alpha to pro /
     * 100, e.g. 80 gives 0.8.
     */
    fun setPro(pro: Float) {
        findViewById<TextView>(R.id.tvProgress).text = pro.toInt().toString() + "%"
        findViewById<SquareBarView>(R.id.squareBarView).setProgressNum(pro)
        findViewById<ImageView>(R.id.imgBg).alpha = pro / 100
    }

    /**
     * Uploads the rendered video and the cover at bgPath with the template and music ids; upload
     * progress maps to 80 plus 20 times the share of bytes sent, e.g. half sent gives 90.
     */
    fun upData() {
        imgFile = File(bgPath)
        disposable = cPresenter!!.upDataView3(File(outputPath), tmpConfig.id, imgFile!!, tmpConfig.music_id, object: ProgressResponseCallBack {
            override fun onResponseProgress(
                bytesWritten: Long,
                contentLength: Long,
                done: Boolean
            ) {
                runOnUiThread {
                    setPro(((bytesWritten * 20).toFloat() / contentLength).toInt() + 80f)
                }
            }
        },object : BaseView<UpVideoBean> {
            override fun result(bean: UpVideoBean) {
                // The user left during the upload, so a successful result only posts the new
                // work's id in a DeleteWorkerEvent.
                if (isFinshi) {
                    if (bean.code == 0) {
                        EventBus.getDefault().post(DeleteWorkerEvent(bean.data.Id))
                    }
                    return
                }
                ToastUtils.show(bean.msg)
                if (bean.code == 0) {
                    setPro(100f)
                    findViewById<TextView>(R.id.tvProgress).visibility = View.GONE
                    mVideoPath = bean.data.Path
                    // Asks the app's proxy for a URL for the uploaded video path; the value
                    // returned is not kept.
                    CApp.getProxy().getProxyUrl(mVideoPath)
                    EventBus.getDefault().post(FinishEvent(1))
                    runOnUiThread {
                        VideoPlay2Activity.start(this@Export2Activity, outputPath, bean.data.Id, bgPath,tmpConfig.template_name, tmpConfig.music_title, 0, true)
                        finish()
                    }
                } else {
                    // A non-zero code is reported to the server log with the file size, the
                    // template id and the whole response as JSON.
                    val map: HashMap<String, String> = HashMap()
                    map["key"] = "作品上传失败"
                    map["value"] =
                        ("文件大小：" + File(outputPath).length()) + "；模版：" + tmpConfig.tmpDetail.template_id + "；" + "data:" + GsonManager.getInstance().toJson(
                            bean
                        )
                    cPresenter?.report_log(map)
                    ToastUtils.show(bean.msg)
                }
            }

            // Unless the user has left, a dialog offers to run upData again or to cancel, which
            // posts FinishEvent and closes the screen.
            override fun error() {
                if (isFinshi) {
                    return
                }
                runOnUiThread {
                    val tipDialog = TipDialog(this@Export2Activity)
                    tipDialog.show()
                    tipDialog.setContext("作品上传失败")
                    tipDialog.setGoClick("重新上传") {
                        tipDialog.dismiss()
                        upData()
                    }
                    tipDialog.setColseClick("取消") {
                        tipDialog.dismiss()
                        EventBus.getDefault().post(FinishEvent(1))
                        finish()
                    }
                }
            }
        })

    }

    /**
     * Static state that the caller fills before starting this screen; it outlives each instance
     * and is shared by all of them.
     */
    companion object {

        /**
         * Chooses between rendering directly with a fresh drawer and deleting the source
         * afterwards, or doing the short export2 pass first.
         */
        var isDel = false
        /*mainRenderer*/
        var videoDrawer: MainRenderer? = null

        /**
         * When set, getVideoDrawer adds it to the drawer it builds.
         */
        var textDrawer: BitmapSDrawer? = null

        var config: AnimConfig? = null

        /*保存源视频文件的总时间*/
        var videoDuration: Long = 0
        var mPath = ""
        var isWater = true

        /**
         * 导出需要的传递
         */
        var native_path = ""
        var bgPath: String = ""
        var tmpConfig: TempData = TempData()
        /**
         * Bitmaps passed to ExportOneUtils when isDel is false.
         */
        var showBits = ArrayList<Bitmap>()
    }

    /**
     * Takes the frame at 40,000 microseconds of the rendered file, scaled to 270 by 555, writes it
     * to a file with FileUtli.compressBmpToFile, stores that path in bgPath and starts upData.
     */
    fun saveImage() {
        Glide.with(this)
            .asBitmap()
            .apply(
                RequestOptions.frameOf(1000 * 40L).diskCacheStrategy(
                    DiskCacheStrategy.ALL
                )
            )
            .load(File(outputPath))
            .override(270, 555)
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    if (isFinshi) {
                        finish()
                        return
                    }
                    bgPath = FileUtli.compressBmpToFile(resource)
                    upData()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // Unless the user has left, a failed frame load shows the dialog, whose "ok"
                    // runs export again.
                    if (isFinshi) finish() else exportMsgDialog?.show()
                }

                // The bitmap is only handed to compressBmpToFile and not kept, so there is nothing
                // to release here.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        L.e("VideoClipper", "onKeyDown ==$keyCode")
        L.e("VideoClipper", "onKeyDown ==" + (keyCode == KeyEvent.KEYCODE_BACK))
        // Back stops the render and sets isFinshi; the screen closes here only once an upload has
        // started, otherwise the render's finish listener closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (::clipper.isInitialized) clipper.stop(0)
            isFinshi = true
            disposable?.apply {
                dispose()
                finish()
            }
        }
        // Consumes the back key, so the system back handling never runs for it.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }

    /**
     * 创建视频绘制器，存在文字绘制器时一并加入
     */
    fun getVideoDrawer(): MainRenderer {

        // Used by export only when isDel is true.
        val videoDrawer = VideoDrawer(resources)
        textDrawer?.apply {
            videoDrawer.addIDrawer(this)
        }
        return videoDrawer
    }
}
