/*
 * Exports a template video, then uploads it. onCreate reads the companion fields, which the caller
 * sets before launch, sizes the preview and calls expor3. expor3 builds a renderer and composes
 * the video at mPath into a new file under DCIM/Camera on a worker thread, with progress shown
 * from 0 to 80. onCompleted may trim that file with FFmpeg, and onCompleted2 then grabs a cover
 * frame and calls upData, which fills 80 to 100 and opens the player. Once isFinshi is set by back
 * or the back icon, every later callback drops its result.
 */
package com.zendeza.cykj.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.compound.VideoPlay2Activity
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.dialog.ExportMsgDialog
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.UpVideoBean
import com.zendeza.editor.dialog.TipDialog
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.eventbus.DeleteWorkerEvent
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FFmpegUtil
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.SquareBarView
import com.zendeza.editvideo.CApp
import com.daasuu.mp4compose.FillMode
import com.daasuu.mp4compose.FillModeCustomItem
import com.daasuu.mp4compose.composer.Mp4Composer
import com.example.cj.videoeditor.drawer.VideoDrawer
import com.example.cj.videoeditor.jian.VapJianDrawer
import com.example.cj.videoeditor.jian.VideoDrawer2
import com.example.cj.videoeditor.media.VideoDecoder
import com.example.cj.videoeditor.media.VideoExtractor
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.utils.ExportJianUtils
import com.hjq.toast.ToastUtils
import com.umeng.analytics.MobclickAgent
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhouyou.http.body.ProgressResponseCallBack

import io.reactivex.disposables.Disposable

import java.io.File

import org.greenrobot.eventbus.EventBus

class ExportJianActivity : IMBaseActivity() {
    /**
     * Shown when composing or cover extraction fails. Its "ok" answer reruns the whole export
     * through expor3, and "no" finishes the screen.
     */
    var exportMsgDialog: ExportMsgDialog? = null
    /**
     * Target of the composer. When FFmpeg trimming runs, this is replaced by the trimmed file's
     * path, and whatever it holds at that point is scanned, used for the cover and uploaded.
     */
    var outputPath: String = ""
    /**
     * Written only by the FFmpeg trimming step in onCompleted.
     */
    var outputPath2: String = ""

    var mp4Composer: Mp4Composer? = null
    var bitmap: Bitmap? = null


    var jianJson: JianJson = JianJson()
    /**
     * One decoder per embedded video layer, added when its drawer hands over a SurfaceTexture.
     * They are advanced together from the composer's setDeCodeTime callback.
     */
    var mVideoDecoders: ArrayList<VideoDecoder> = ArrayList()
    var mVideoPath: String = ""
    /**
     * Upload handle. It is non-null only once upData has started, and the back paths use that to
     * dispose it and finish at once.
     */
    var disposable: Disposable? = null
    var imgFile: File? = null
    /**
     * Set by back or the back icon and reset only in onCreate, so it stays set for the rest of the
     * run.
     */
    var isFinshi = false
    /**
     * Written on the composer's threads and read by the back icon's click handler on the UI
     * thread.
     */
    @Volatile var isComposed = false
    var zipFileUtil: ZIpDialog? = null
    companion object{
        /**
         * Optional preview image. When it is null, onCreate loads the first matter's img through
         * Glide instead.
         */
        var imgBitmap :Bitmap? = null
        /**
         * When true, a plain VideoDrawer is used without layer decoders, and the source file at
         * mPath is deleted after a successful compose.
         */
        var isDel = false
        var videoDrawer :MainRenderer? = null
        /**
         * Passed as an Int, together with MainToken.renderDelay, to the FFmpeg clip step.
         */
        var videoDuration = 0L
        /**
         * Source video fed to Mp4Composer; the composed output is written elsewhere.
         */
        var mPath: String = ""
        var isWater = true
        var native_path: String = ""
        /**
         * Compressed cover image file written by saveImage and uploaded alongside the video.
         */
        var bgPath = ""
        /**
         * Output frame size, also used as the custom fill rectangle.
         */
        var mWidth = 720
        var mHeight = 1280
        /**
         * Template being exported. Its tmpDetail is dereferenced with !! and must be set.
         */
        var tmpConfig: TempData = TempData()
        var showBits = HashMap<String ,Bitmap>()
    }

    /**
     * Drops the shared renderer so the static field does not keep it after this screen is gone.
     * The decoders are freed; the list is left as it is, since the composer may still walk it.
     */
    override fun onDestroy() {
        videoDrawer = null
        mVideoDecoders.forEach { it.release() }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_export1)
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000")).fitWindow(true).light(false).apply()
        isFinshi = false
        exportMsgDialog = ExportMsgDialog(this@ExportJianActivity, ValueCallback { value ->
            if (value == "ok"){
                expor3()
            }
            if (value == "no") {
                finish()
            }
        })
        cPresenter = CPresenter(this)
        val zfPlay = getExternalFilesDir("template")
        jianJson = Constants.toJianJson(tmpConfig)
        val sPath = "$zfPlay/${tmpConfig.tmpDetail!!.name}"

        // setPro raises this alpha to pro/100, so the faint background becomes fully opaque at
        // 100%.
        findViewById<ImageView>(R.id.imgBg).alpha = 0.1f
        if (imgBitmap != null) {
            bitmap = imgBitmap
            findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width = (MainToken.width * 0.6).toInt()
            // Width is 0.6 of MainToken.width and height keeps the bitmap's aspect, capped at 1.2
            // widths. With a width of 1000, a 1080x1920 bitmap gives 600x1066, while a 1080x2400
            // one would give 1333 and is capped to 1200.
            findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height = ((MainToken.width * 0.6) * bitmap!!.height / bitmap!!.width).toInt() .let { if (it > (MainToken.width * 1.2)){ (MainToken.width * 1.2).toInt() }else {it}}
            findViewById<SquareBarView>(R.id.squareBarView).setmWidth(findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width)
            findViewById<SquareBarView>(R.id.squareBarView).setmHeigh(findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height)
            findViewById<ImageView>(R.id.imgBg).setImageBitmap(bitmap)
        }else{
            // Requires matter[0] to be a TempData.Matter, or the cast throws. The layout is
            // applied on the UI thread once the bitmap arrives.
            Glide.with(this).asBitmap().load((tmpConfig.matter[0] as TempData.Matter).img).apply(RequestOptions().centerCrop()).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    bitmap = resource
                    this@ExportJianActivity.runOnUiThread {
                        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width = (MainToken.width * 0.6).toInt()
                        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height = ((MainToken.width * 0.6) * bitmap!!.height / bitmap!!.width).toInt() .let { if (it > (MainToken.width * 1.2)){ (MainToken.width * 1.2).toInt() }else {it}}

                        findViewById<SquareBarView>(R.id.squareBarView).setmWidth(findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width)
                        findViewById<SquareBarView>(R.id.squareBarView).setmHeigh(findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height)
                        findViewById<ImageView>(R.id.imgBg).setImageBitmap(bitmap)
                    }
                }
            })
        }

        findViewById<ImageView>(R.id.wechat).setOnClickListener {
        }
        findViewById<ImageView>(R.id.friend).setOnClickListener {
        }
        findViewById<LinearLayout>(R.id.ll_share).setOnClickListener {
        }

        // Falls back to the source path when no other path was supplied.
        if (native_path.isEmpty()) {
            native_path = mPath
        }
        zipFileUtil = ZIpDialog(this@ExportJianActivity, "\u6b63\u5728\u5173\u95ed...")
        // isFinshi tells the compose and upload callbacks to discard their results. The screen
        // finishes here once composing has ended or an upload exists. Before that, onCompleted
        // sees the flag and finishes.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            isFinshi = true
            zipFileUtil?.show()
            mp4Composer?.durationUs(0)
            if (disposable != null) {
                disposable!!.dispose()
                finish()
            } else if (isComposed) {
                finish()
            }
        }

        expor3()
    }

    override fun finish() {
        zipFileUtil?.dismiss()
        super.finish()
    }

    var curTime = 0L
    /**
     * Starts one compose run. It is both the first export and the retry target of exportMsgDialog.
     */
    fun expor3(){
        isComposed = false
        // A retry gets new decoders from its new drawers, so those of the failed run are freed.
        mVideoDecoders.forEach { it.release() }
        mVideoDecoders.clear()
        // Each name takes its own currentTimeMillis call, so the two timestamps can differ.
        outputPath = Constants.getPath2("DCIM/Camera/","${System.currentTimeMillis()}_zfm.mp4")!!
        outputPath2 = Constants.getPath2("DCIM/Camera/","${System.currentTimeMillis()}_zfmsp.mp4")!!
        // For a template export, each VapJianDrawer or VideoDrawer2 gets its own extractor on its
        // matter path. Its decoder exists only once the drawer's SurfaceTexture callback fires, so
        // mVideoDecoders fills from those callbacks rather than inside this loop.
        if (!isDel){
            Thread.sleep(100)
            videoDrawer = ExportJianUtils.getVideoDrawer(this, jianJson,MainToken.mBitMap,tmpConfig.isWater,true)
            for (drawer in videoDrawer!!.drawers){
                if (drawer is VapJianDrawer){
                    var videoExtractor: VideoExtractor? = null
                    videoExtractor = VideoExtractor(drawer.mMatter.path)
                    drawer.getSurfaceTexture {
                        val videoDecoder1 = VideoDecoder(videoExtractor!!, Surface(it))
                        videoDecoder1.initVideo()
                        mVideoDecoders.add(videoDecoder1)
                    }
                }
                if (drawer is VideoDrawer2){
                    var videoExtractor: VideoExtractor? = null
                    videoExtractor = VideoExtractor(drawer.mMatter.path)
                    drawer.getSurfaceTexture {
                        val videoDecoder1 = VideoDecoder(videoExtractor, Surface(it))
                        videoDecoder1.initVideo()
                        mVideoDecoders.add(videoDecoder1)
                    }
                }
            }
        }else{
            videoDrawer = this.getVideoDrawer()
        }

        // Only logs whether the source exists; composing proceeds either way.
        val file = File(mPath)
        if (file.exists()){
            L.e("\u6587\u4ef6 \u5b58\u5728","")
        }


        // Mp4Composer is built off the UI thread, and its listener callbacks also arrive off it,
        // which is why view updates go through runOnUiThread.
        Thread{
            Thread.sleep(100)
            mp4Composer = Mp4Composer(mPath, outputPath)
                .size(mWidth,mHeight)
                .setVideoDrawer(videoDrawer)
                .fillMode(FillMode.CUSTOM)
                .setDeCodeTime {
                    // keep the embedded video decoders in step with the composer's frame time
                    for (iDecoder in mVideoDecoders) {
                        iDecoder.makeTime(it)
                    }
                }
                .customFillMode(FillModeCustomItem(1f, 0f, 0f, 0f, mWidth.toFloat(), mHeight.toFloat()))
                .listener(object : Mp4Composer.Listener {
                    override fun onProgress(progress: Double) {
                        runOnUiThread {
                            // Composing fills the first 80 points, so a progress of 0.5 shows 40%.
                            setPro((progress.toFloat() * 80))
                        }
                    }

                    override fun onCurrentWrittenVideoTime(timeUs: Long) {
                    }

                    // isComposed is set before the isFinshi check, so the back icon can finish
                    // even if it is pressed during the steps that follow.
                    override fun onCompleted() {
                        isComposed = true
                        // The user already left, so the composed file is deleted instead of being
                        // kept in the gallery.
                        if (isFinshi) {
                            FileUtli.deleteFile(File(outputPath))
                            finish()
                            return
                        }
                        if (isDel) {
                            FileUtli.deleteFile(File(mPath))
                        }
                        runOnUiThread {
                            setPro((80).toFloat())
                            findViewById<TextView>(R.id.tv_title).text = "\u5bfc\u51fa\u6210\u529f\u6b63\u5728\u4e0a\u4f20..."
                            findViewById<TextView>(R.id.tv_txt).text = "\u89c6\u9891\u5df2\u4fdd\u5b58\u5728\u4f60\u7684\u76f8\u518c\u4e2d\uff0c\u6b63\u5728\u4e0a\u4f20\u5230\u6211\u7684\u4f5c\u54c1"
                            if (!isFinshi) {
                                // With no render delay the composed file is used as it is.
                                // Otherwise FFmpeg clips outputPath into outputPath2 using
                                // renderDelay and videoDuration, and the callback's path replaces
                                // outputPath before continuing.
                                if (MainToken.renderDelay == 0L){
                                    onCompleted2()
                                }else{
                                    FFmpegUtil.doClipUseGl1(MainToken.renderDelay.toInt(), videoDuration.toInt(), outputPath, outputPath2,ValueCallback {
                                        if (isFinshi) return@ValueCallback
                                        outputPath =it
                                        onCompleted2()
                                    })
                                }
                            }
                        }
                    }

                    override fun onCanceled() {
                        L.e("Mp4Composer", "onCanceled\uff1a")
                    }

                    // Marking isComposed lets the back icon finish. The dialog offers a full rerun
                    // through expor3.
                    override fun onFailed(exception: Exception) {
                        L.e("Mp4Composer", "\u5408\u6210\u5931\u8d25\uff1a$exception")
                        isComposed = true
                        runOnUiThread {
                            exportMsgDialog?.show()
                        }
                    }
                })
                .start()
        }.start()

    }
    /**
     * Cover extraction comes first, because upData is started from saveImage's success callback.
     * Both the broadcast and scanFile register the output so it shows in the gallery.
     */
    fun onCompleted2(){
        saveImage()
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+outputPath)))
        MediaScannerConnection.scanFile(this, arrayOf(outputPath), null, null)
    }
    /**
     * pro runs from 0 to 100, and the text truncates it, so 83.7 shows "83%". It must run on the
     * UI thread.
     */
    fun setPro(pro:Float){
        findViewById<TextView>(R.id.tvProgress).text = "${pro.toInt()}%"
        findViewById<SquareBarView>(R.id.squareBarView).setProgressNum(pro)
        findViewById<ImageView>(R.id.imgBg).alpha = pro/100
    }
    /**
     * Logs an analytics event with the template title and id, then uploads the video at outputPath
     * with the cover at bgPath. Calling it again starts a fresh upload and replaces disposable.
     */
    fun upData(){
        L.e("upDataupData","bgPath== "+bgPath)
        imgFile = File(bgPath)
        val map = HashMap<String,Any?>()
        map.put("name",tmpConfig.tmp_title)
        map.put("template",tmpConfig.tmpDetail!!.template_id)
        MobclickAgent.onEventObject(App.application, "template_export", map)

        disposable = cPresenter!!.upDataView2(File(outputPath),tmpConfig.tmpDetail.template_id,imgFile!!,tmpConfig.music_id,object : ProgressResponseCallBack{
            override fun onResponseProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                this@ExportJianActivity.runOnUiThread{
                    // the upload fills the last 20% of the progress bar
                    this@ExportJianActivity.setPro(((bytesWritten * 20).toFloat()/contentLength).toInt()+80f)
                }
            }
        },object : BaseView<UpVideoBean>{
            // If the user already left, a successful upload is still announced through
            // DeleteWorkerEvent with its Id, and nothing else is done.
            override fun result(bean: UpVideoBean) {
                if (isFinshi){
                    if (bean.code == 0){
                        EventBus.getDefault().post(DeleteWorkerEvent(bean.data.Id))
                    }
                    return
                }
                ToastUtils.show(bean.msg)
                // On success the player is opened with the local file, the server Id and the cover
                // before this screen finishes. FinishEvent(1) is posted first.
                if (bean.code == 0){
                    setPro(100f)
                    findViewById<TextView>(R.id.tvProgress).visibility = View.GONE
                    mVideoPath = bean.data.Path
                    CApp.getProxy().getProxyUrl(mVideoPath)
                    EventBus.getDefault().post(FinishEvent(1))
                    runOnUiThread {
                        VideoPlay2Activity.start(this@ExportJianActivity
                            ,outputPath,bean.data.Id,bgPath
                            ,tmpConfig.tmp_title,tmpConfig.music_title,
                            0,true)
                        finish()
                    }
                }else{
                    // A non-zero code is reported with the file size, the template id and the
                    // response as JSON; the screen stays open.
                    val map = HashMap<String,String>()
                    map.put("key","\u4f5c\u54c1\u4e0a\u4f20\u5931\u8d25")
                    map.put("value","\u6587\u4ef6\u5927\u5c0f\uff1a"+File(outputPath).length()+"\uff1b\u6a21\u7248\uff1a"+(tmpConfig.tmpDetail.template_id)+"\uff1bdata:"+ GsonManager.getInstance().toJson(bean))
                    cPresenter?.report_log(map)
                    ToastUtils.show(bean.msg)
                }
            }

            // A transport failure is logged and then offers a retry, which calls upData again, or
            // a cancel, which posts FinishEvent(1) and finishes.
            override fun error() {
                if (isFinshi) return
                val map = HashMap<String,String>()
                map.put("key","\u4f5c\u54c1\u4e0a\u4f20\u5931\u8d25")
                map.put("value","\u6587\u4ef6\u5927\u5c0f\uff1a"+File(outputPath).length()+"\uff1b\u6a21\u7248\uff1a"+(tmpConfig.tmpDetail.template_id)+"\uff1bdata:ddddd")
                cPresenter?.report_log(map)
                runOnUiThread {
                    val tipDialog = TipDialog(this@ExportJianActivity)
                    tipDialog.show()
                    tipDialog.setContext("\u4f5c\u54c1\u4e0a\u4f20\u5931\u8d25")
                    tipDialog.setGoClick("\u91cd\u65b0\u4e0a\u4f20", View.OnClickListener {
                        tipDialog.dismiss()
                        upData()
                    })
                    tipDialog.setColseClick("\u53d6\u6d88", View.OnClickListener {
                        tipDialog.dismiss()
                        EventBus.getDefault().post(FinishEvent(1))
                        finish()
                    })
                }
            }

        })
    }
    /**
     * Picks the cover time as frame*40 ms, using 40 ms when that is zero, and passes microseconds
     * to frameOf. A frame of 3 gives 120 ms, or 120000 µs. tmpDetail.frame must be non-null.
     */
    fun saveImage(){
        var frame = (tmpConfig.tmpDetail.frame!!.toInt()*40L)
        if (frame == 0L){
            frame = 40
        }
        val options = RequestOptions.frameOf(frame*1000).diskCacheStrategy(DiskCacheStrategy.ALL)
        Glide.with(this).asBitmap().apply(
            options
        )
            .load(File(outputPath))
            .override(270,555)
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    if (isFinshi) return
                    bgPath = FileUtli.compressBmpToFile(resource)
                    upData()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // A cover failure reuses the export dialog, so its "ok" recomposes the video
                    // from scratch.
                    if (!isFinshi) exportMsgDialog?.show()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Plain renderer used when isDel is set; no layer decoders are attached to it.
     */
    fun getVideoDrawer(): MainRenderer {
        return VideoDrawer(this.resources)
    }

    /**
     * Consumes the back key, so it never reaches the default handling. Back is handled like the
     * back icon, but it always finishes.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            zipFileUtil?.show()
            isFinshi = true
            if (disposable != null) {
                disposable!!.dispose()
                finish()
            }else{
                finish()
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }

    /**
     * Always false for this screen.
     */
    fun isSupportSwipeBack() = false
}
