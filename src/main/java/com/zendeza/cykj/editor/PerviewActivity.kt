/*
 * Previews a template video built from the user's chosen pictures and lets the user replace, crop
 * or reshoot each picture. The activity receives a TempData template and, optionally, a draft
 * record. It plays the template's background video through a renderer that draws the bitmaps held
 * in MainToken.mBitS over it. The renderer's progress callback moves the highlight in a horizontal
 * strip with one item per matter. A replaced picture is uploaded for checking, stored per matter,
 * filtered if needed and pushed into the matching drawer layers. From here the result can go to
 * ExportActivity, be re-encoded for EidtVideoActivity, or be saved as a draft.
 */
package com.zendeza.cykj.editor

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.db.Animals
import com.zendeza.cykj.dialog.DraftsDialog
import com.zendeza.cykj.eventbus.DraftsEvent
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.activity.ImageCropwActivity
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.UpFileBean
import com.zendeza.editor.bean.UpFileData
import com.zendeza.editor.dialog.DownloadDialog
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.eventbus.UserPageEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.popou.ExportPopup
import com.zendeza.editor.popou.PerviewPopup
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.GPUImageUtil
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.utlis.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.media.MediaPlayerWrapper
import com.example.cj.videoeditor.media.VideoInfo
import com.example.cj.videoeditor.mediacodec.OnVideoCutFinishListener
import com.example.cj.videoeditor.mediacodec.VideoClipperAudio
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.utils.ExportUtils
import com.example.cj.videoeditor.vap.AnimConfig
import com.example.cj.videoeditor.widget.VideoPreviewView
import com.hjq.toast.ToastUtils
import com.lzy.imagepicker.ImagePicker
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.math.BigDecimal
import java.util.EnumSet

import kotlinx.android.synthetic.main.activity_perview1.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own player callback and as the handler for the per-item popup's photo, change, crop,
 * sound and more actions.
 */
class PerviewActivity : IMBaseActivity(), MediaPlayerWrapper.IMediaCallback, PerviewPopup.OnClickListener {
    companion object {
        /**
         * Intent extra key for the TempData; it reuses the class name as the key string.
         */
        private val POSITION = "PerviewActivity"
        /**
         * The template is passed as a Serializable extra and the optional draft as a JSON string
         * under "animals". FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context.
         */
        fun openMain(context: Context, tempDet: TempData, animals: Animals?) {
            val intent = Intent(context, PerviewActivity::class.java)
            intent.putExtra(POSITION, tempDet as Serializable)
            if (animals != null) {
                intent.putExtra("animals", GsonManager.getInstance().toJson(animals))
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Request code for the single-image gallery picker opened in change(); results come back
     * through onActivityResult.
     */
    private val REQUEST_DYNAMIC = 21
    var exportPopup: ExportPopup? = null
    /**
     * The working template; matter entries here are kept in step with the adapter's items when an
     * image is replaced, and the whole object is serialized into drafts.
     */
    var tmpConfig = TempData()
    var adapter: BaseQuickAdapter<TempData.Matter, BaseViewHolder>? = null
    var file2: File?=null
    var bgVideo: String = ""
    /**
     * Non-null only when opened from a draft; showDialog() then updates this record instead of
     * inserting a new one.
     */
    var animals: Animals? = null
    var perviewPopup: PerviewPopup? = null
    var layoutManager: LinearLayoutManager? = null
    var sss = ""
    /**
     * Index of the strip item the view last scrolled for, so playback scrolls the list only when
     * the highlighted item changes.
     */
    var curPos = 0
    /**
     * True when a draft record was passed in; it selects the update path in showDialog().
     */
    var isDrafts = false
    /**
     * Set only while the finger is moving on the seek bar; it stops renderer progress from
     * fighting the user's drag and makes progress changes seek the video.
     */
    var isSeekDown = false
    private var downloadDialog: DownloadDialog? = null
    /**
     * Renderer used for on-screen preview; its drawers list holds the texture layers that
     * upDataTextures() refreshes.
     */
    var mDrawer: MainRenderer? = null

    /**
     * Index of the matter the popup actions act on; it is set when an already selected strip item
     * is pressed.
     */
    var mPosition = 0

    /**
     * Fake progress value for the upload dialog, advanced by proThread.
     */
    var mProgress = 0

    /**
     * Badge drawables cycled by matter tag in the strip items.
     */
    var tagImgs = ArrayList<Int>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perview1)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000")) //设置状态栏颜色
            .fitWindow(true)
            .light(false)
            .apply()
        // The activity must be started through openMain; without the extra the cast throws.
        tmpConfig = intent.getSerializableExtra(POSITION) as TempData
        // The JSON string is itself Serializable, so this non-null check detects the draft extra
        // that openMain stored as a string.
        if (intent.getSerializableExtra("animals") != null) {
            isDrafts = true
            val stringExtra = intent.getStringExtra("animals")
            animals = GsonManager.getInstance().convert(stringExtra, Animals::class.java)
        }
        L.e("模版参数", GsonManager.getInstance().toJson(tmpConfig))
        cPresenter = CPresenter(this)
        // Both popup choices export immediately; they differ only in the isWater flag handed to
        // the export renderer.
        exportPopup = ExportPopup(this, object : ExportPopup.OnClickListener {

            override fun has() {
                exportPopup?.dismiss()
                isWater = true
                export()
            }

            override fun no() {
                exportPopup?.dismiss()
                isWater = false
                export()

            }
        })
        // Sets the hidden image view to a fixed 720 by 1280 size after layout; changeImage()
        // snapshots this view to produce full-frame pictures.
        mu_img.post {
            mu_img.layoutParams.width = 720
            mu_img.layoutParams.height = 1280
        }
        EventBus.getDefault().register(this)
        downloadDialog = DownloadDialog(this)
        iv_back.setOnClickListener {
            finish()
        }
        perviewPopup = PerviewPopup(this, this)
        perviewPopup!!.setPopupGravity(Gravity.TOP or Gravity.CENTER)
        // The template's files live under the app-specific "template" directory, one folder per
        // template name, with the background video as db.mp4.
        file2 = getExternalFilesDir("template")
        bgVideo = "$file2/" + tmpConfig.tmpDetail.name + "/db.mp4"

        rel_area.post {

            // Fits the player to the area minus 50 px and keeps a 720:1280 ratio; for example, an
            // area 1010 px high gives 960 px height and 960*720/1280 = 540 px width.
            videoView.layoutParams.height = rel_area.height - 50
            videoView.layoutParams.width = videoView.layoutParams.height * 720 / 1280

            rel_area.visibility = View.VISIBLE
            videoView.requestLayout()
            L.e("rel_area ", "post == " + rel_area.measuredHeight)
        }


        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        review_res.layoutManager = layoutManager


        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        ll_edit.setOnClickListener {
            openEdit()
        }
        // The export button always exports with isWater set to true; the button is disabled only
        // while export() runs synchronously.
        tv_export.setOnClickListener {
            videoView.pause()
            isWater = true
            tv_export.isClickable = false
            export()
            tv_export.isClickable = true
        }


        tagImgs.add(R.drawable.tag0)
        tagImgs.add(R.drawable.tag1)
        tagImgs.add(R.drawable.tag2)
        tagImgs.add(R.drawable.tag3)
        tagImgs.add(R.drawable.tag4)
        tagImgs.add(R.drawable.tag5)

        // The play button's selected state mirrors playback; player callbacks and pauses elsewhere
        // also set it.
        isPlay.setOnClickListener {
            isPlay.isSelected = !isPlay.isSelected
            if (isPlay.isSelected) {
                videoView.start()
            } else {
                videoView.pause()
            }
        }
        // Wires the strip, the player and the seek bar; it runs once, after the views and the
        // template are ready.
        save()

    }

    /**
     * Binds the matter list to the strip, starts the background video with the bitmap renderer,
     * and links renderer progress and the seek bar to each other.
     */
    fun save() {
        adapter = getAdapter2()
        review_res.adapter = adapter
        // The first matter starts highlighted; an empty matter list would throw here.
        tmpConfig.matter[0].isSel = true
        adapter!!.addAll(tmpConfig.matter)


        // The seek bar range and end label are set only when the player reports the duration, in
        // milliseconds.
        videoView.setViewInterface(object : VideoPreviewView.VideoViewInterface {
            override fun onDuration(time: Long) {

                videoSeek.max = videoView.videoDuration

                time_end.text = getTime(videoView.videoDuration)


                L.e("播放地址", "videoView.setViewInterface == " + videoView.videoDuration)
            }
        })
        var list = ArrayList<String?>()
        L.e("播放地址", "bgVideo " + bgVideo)
        list.add(bgVideo)
        videoView.setVideoPath(list)
        videoView.setIMediaCallback(this)
        // Builds the preview renderer from the template, the background path and the shared
        // bitmaps; the final true is the same flag that export() passes as isWater.
        mDrawer = ExportUtils.getVideoDrawer(tmpConfig, bgVideo, MainToken.mBitS, true)
        // Called with the playback position; it highlights the last matter whose time_start is not
        // after that position.
        mDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(progress: Long) {
                if (!isSeekDown) {
                    videoSeek.post { videoSeek.progress = (progress).toInt() }

                    // For example, with start times 0, 2000 and 4000 and progress 2500, p ends at
                    // 1; if every start is after the progress, p stays -1 and every item is left
                    // unselected without a refresh.
                    var p = -1
                    for (i in adapter!!.data.indices) {
                        val matter = adapter!!.data[i]
                        if (progress >= matter.time_start) {
                            p = i
                        }
                        matter.isSel = false
                    }
                    if (p == -1) {
                        return
                    }
                    adapter!!.data[p].isSel = true

                    // UI changes are posted because this listener may run off the main thread.
                    review_res.post {
                        adapter!!.notifyDataSetChanged()

                        if (curPos != p) {

                            curPos = p
                            // Scrolls one item past the highlighted one so the next item is
                            // visible, except at the last item.
                            review_res.scrollToPosition(if (p < adapter!!.data.size - 1) p + 1 else p)

                        }
                    }
                }


            }
        })

        videoView.setmDrawer(mDrawer)
        videoSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                time_curr.text = getTime(progress)

                startPoint = progress * 10

                // Only a drag seeks; progress set by the renderer's listener does not, because
                // isSeekDown is false then.
                if (isSeekDown) {
                    if (videoView.isPlaying) {
                        videoView.pause()
                        isPlay.isSelected = false
                    }
                    videoView!!.seekTo(progress, MediaPlayer.SEEK_PREVIOUS_SYNC)
                    videoView.pause()
                    isPlay.isSelected = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // Returning false lets the SeekBar still handle the touch; a press pauses playback before
        // any drag.
        videoSeek.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent): Boolean {
                if (p1.action == MotionEvent.ACTION_DOWN) {
                    videoView.pause()
                    isPlay.isSelected = false
                }
                // ACTION_DOWN and ACTION_UP both clear the flag, so seeking happens only on move
                // events.
                isSeekDown = p1.action == MotionEvent.ACTION_MOVE
                return false
            }

        })
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPageEvent(messageEvent: UserPageEvent) {

        // Event types 0 and 1 close this screen; other types are ignored.
        if (messageEvent.type == 1 || messageEvent.type == 0) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Playback is stopped whenever the screen leaves the foreground, and is not resumed in
     * onResume().
     */
    override fun onPause() {
        super.onPause()
        isPlay.isSelected = false
        videoView.pause()
    }

    /**
     * Unregisters from EventBus before the player is torn down, so no event handler runs against a
     * destroyed player.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        videoView.onDestroy()
        super.onDestroy()
    }


    /**
     * Builds the strip adapter; each item shows the current bitmap for its position from
     * MainToken.mBitS, so that array must be at least as long as the matter list.
     */
    private fun getAdapter2(): BaseQuickAdapter<TempData.Matter, BaseViewHolder> {
        return object : BaseQuickAdapter<TempData.Matter, BaseViewHolder>(R.layout.item_perview_res) {

            @SuppressLint("NewApi")
            override fun convert(helper: BaseViewHolder, item: TempData.Matter, position: Int) {
                helper.setImageBitmap(com.zendeza.editor.R.id.iv_show, MainToken.mBitS[position])

                val iv_bg = helper.getImageView(com.zendeza.editor.R.id.iv_bg)
                val tvTime = helper.getTextView(R.id.tvTime)
                val tv_1 = helper.getTextView(R.id.tv_1)

                val all_rel = helper.getView<RelativeLayout>(R.id.all_rel)
                all_rel.layoutParams.width = StringUtils.dip2px(mContext, 60f)
                all_rel.layoutParams.height = StringUtils.dip2px(mContext, 60f)
                // Badge is picked by tag modulo the six drawables; tag 7 gives 7 % 6 = 1, so tag1.
                helper.setImageResource(R.id.iv_tag, tagImgs.get(item.tag % tagImgs.size))
                // Turns a millisecond span into seconds with one decimal: 2350 ms becomes 2.35,
                // then 2.4 with HALF_UP.
                val bd = BigDecimal.valueOf((item.time_end - item.time_start).toDouble()).movePointLeft(3)
                val decimal = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()

                if (item.isSel) {
                    iv_bg.setImageResource(R.drawable.bg_per2)
                    tv_1.visibility = View.GONE
                    tvTime.text = "点击\n编辑"
                    tvTime.textSize = 14f
                    tvTime.setTypeface(Typeface.DEFAULT)
                } else {

                    tvTime.textSize = 16f
                    tvTime.setTypeface(Typeface.DEFAULT_BOLD)
                    iv_bg.setImageResource(R.drawable.bg_per1)
                    tvTime.text = decimal.toString()
                    tv_1.visibility = View.VISIBLE

                }


                // Pressing an item pauses, seeks near its start and selects it; pressing an item
                // that is already selected also records its position and opens the edit popup.
                helper.itemView.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {

                        videoView.pause()
                        isPlay.isSelected = false
                        // Seeks 50 ms past the matter's start time.
                        startPoint = item.time_start.toInt() + 50
                        videoView.seekTo(startPoint, MediaPlayer.SEEK_CLOSEST);
                        videoView.seekTo(startPoint, MediaPlayer.SEEK_CLOSEST);

                        // isSel is checked before the loop below clears it, so the popup opens
                        // only on a second press of the same item.
                        if (item.isSel) {
                            mPosition = position
                            perviewPopup!!.showPopupWindow(helper.getView(R.id.all))
                        }


                        // Only one item stays selected; the full refresh redraws every item's
                        // selected or unselected look.
                        data.forEach {
                            it.isSel = false
                        }

                        item.isSel = true

                        notifyDataSetChanged()
                    }

                    //防止事件穿透
                    true
                }


            }
        }

    }


    override fun onVideoStart() {
        isPlay.isSelected = true

    }

    override fun onVideoPrepare() {

    }

    override fun onVideoChanged(info: VideoInfo) {

    }

    override fun onVideoPause() {
        isPlay.isSelected = false
    }

    /**
     * Loops playback: on completion it resets startPoint and restarts from the beginning.
     */
    override fun onCompletion(p0: MediaPlayer?) {
        L.e("onCompletion", "startPoint " + startPoint)
        startPoint = 0
        videoView.seekTo(0, MediaPlayer.SEEK_CLOSEST)
        videoView.start()
    }

    /**
     * Last seek target in milliseconds, written by item presses and the seek bar.
     */
    var startPoint = 0

    /**
     * Formats milliseconds as mm:ss, truncating partial seconds; 75500 becomes 75 s, which gives
     * "01:15".
     */
    fun getTime(item: Int): String {
        var time = item / 1000
        val minute = time / 60
        val second = time % 60
        return (if (minute <= 9) "0$minute" else "$minute") + ":" + if (second <= 9) "0$second" else "$second"
    }


    private var resumed = false


    /**
     * A picker result carries the chosen file under the "path" extra; a missing extra or path is
     * caught and ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_DYNAMIC && resultCode == Activity.RESULT_OK) {
            try {
                var stringExtra = data!!.getStringExtra("path")!!
                changeImage(stringExtra)
            } catch (e: Exception) {

            }

        }
        // Request 1001 is the camera capture started in photo() and onRequestPermissionsResult();
        // the taken file is added to the gallery and then used like a picked picture.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1001 -> {//拍照
                    //发送广播通知图片增加了
                    ImagePicker.galleryAddPic(this, ImagePicker.getInstance().takeImageFile)
                    val path = ImagePicker.getInstance().takeImageFile.absolutePath
                    ToastUtils.show("图片已保存到相册，$path")
                    changeImage(path)

                }
            }
        }

    }

    /**
     * The matter whose image was just replaced; it is cleared when an upload starts.
     */
    var selMatter: TempData.Matter? = null

    /**
     * Uploads the picture for checking while showing a progress dialog, and on success hands the
     * first returned item to done().
     */
    fun changeImage2(path: String) {
        mProgress = 0
        downloadDialog = DownloadDialog(this)
        downloadDialog!!.show()
        selMatter = null
        downloadDialog!!.setMessage("图像检测中...")
        downloadDialog!!.setProgressBar(0)
        downloadDialog!!.setOnDismissListener {
            proThread = null
        }


        // Progress climbs by one every 200 ms and stops at 98 or when the dialog closes, so it
        // caps after about 19.6 s; dismissing also clears proThread.
        try {
            proThread = Thread {
                while (mProgress != 98 && downloadDialog!!.isShowing) {
                    try {
                        mProgress++
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    downloadDialog?.setProgressBar(mProgress)
                }
            }
            proThread!!.start()
        } catch (e: Exception) {

        }

        var list = ArrayList<File>()
        var file = File(path)
        list.add(file)
        // The byte-progress lambda is empty; the dialog shows only the timed fake progress.
        cPresenter!!.upDataTempFile(
            list, tmpConfig.tmpDetail.template_id,
            { bytesRead, contentLength, done ->

            }, object : BaseView<UpFileBean> {


            override fun error() {
                downloadDialog!!.dismiss()
            }

            override fun result(bean: UpFileBean) {
                if (bean.code == 0) {
                    // A null first item, or any item with an empty koutu_share_img_url, dismisses
                    // the dialog and asks for another picture; a non-zero code shows the server's
                    // message.
                    if (bean.data[0] == null) {
                        downloadDialog!!.dismiss()
                        EToastUtils.show("图片不合格，请重新选择")
                    } else {
                        for (i in 0 until bean.data.size) {
                            if (bean.data[i].koutu_share_img_url.length == 0) {
                                downloadDialog!!.dismiss()
                                EToastUtils.show("未检测到人像，请重新选择")
                                return
                            }
                        }

                        // The message changes but the dialog stays open; selectPics() dismisses it
                        // after the textures are updated.
                        downloadDialog!!.setMessage("合成效果中...")
                        done(bean.data[0], file)
                    }

                } else {
                    downloadDialog!!.dismiss()
                    EToastUtils.show(bean.msg)
                }
            }

        })
    }

    /**
     * In full-image templates, the picture is first drawn into mu_img and that view is snapshot to
     * a file in the template folder; the snapshot is uploaded instead of the original.
     */
    fun changeImage(path: String) {
        if (tmpConfig.isFull) {//全图
            var file = File(path)

            ImgLoader.displayFileToBitmap(this, file) { value ->
                mu_img.setImageBitmap(value)
                // The snapshot keeps the picked file's name inside this template's folder.
                var path2 = getExternalFilesDir("template/" + tmpConfig.tmpDetail.name)!!.path + "/" + file.name
                L.e("上传文件进度", "path2 = " + path2)
                CodeUtils.saveBitmaptoFile(CodeUtils.viewSaveToBitmap(mu_img), path2)
                changeImage2(path2)
            }
            return
        } else changeImage2(path)


    }

    /**
     * Applies an accepted upload to the matter at mPosition, using either the downloaded cutout or
     * the local file, then refreshes its textures.
     */
    private fun done(upFileData: UpFileData, file: File) {
        var img = upFileData.file_url
        // The upload data is stored on the template when the first matter is replaced, and for the
        // named template on any position.
        if (mPosition == 0) {
            tmpConfig.imgData = upFileData
        }
        if (tmpConfig.tmpDetail.name == "20993_SuMiaoHua") {
            tmpConfig.imgData = upFileData
        }

        // For cutout templates, the cutout image is downloaded into the template folder under a
        // timestamp name that keeps the URL's extension, for example ".png".
        if (tmpConfig.isKoutu) {
            var koutu_cut_img_url = upFileData.koutu_cut_img_url
            var lastIndexOf = koutu_cut_img_url.substring(koutu_cut_img_url.lastIndexOf("."))
            L.e("文件后缀名:", lastIndexOf + "")
            var path = "$file2/" + tmpConfig.tmpDetail.name + "/"
            // The download completes asynchronously; mPosition is read when it finishes, so it
            // must not change in between.
            EasyHttp.downLoad(koutu_cut_img_url).savePath(path).saveName((System.currentTimeMillis().toString() + lastIndexOf)).execute(object :
                DownloadProgressCallBack<String>() {
                override fun onComplete(disPath: String) {
                    L.e("文件保存路径", disPath)
                    tmpConfig.matter[mPosition].img = disPath
                    var matter = adapter!!.data[mPosition]
                    matter.img = disPath

                    selMatter = matter

                    runOnUiThread {
                        selectPics(matter)
                    }
                }

                override fun update(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

                override fun onStart() {
                }

                override fun onError(e: ApiException) {
                    //请求失败
                    L.e("文件保存路径 onError ", e.message)
                    downloadDialog?.dismiss()
                    EToastUtils.show("图片下载失败，请重试")
                }

            })
        } else {
            // Without cutout, the uploaded local file is used as the matter's image in both the
            // adapter and tmpConfig.
            var matter = adapter!!.data[mPosition]
            matter.img = file.path
            tmpConfig.matter[mPosition].img = file.path
            selMatter = matter
            runOnUiThread {
                selectPics(matter)
            }
        }
    }

    /**
     * Takes a photo with request code 1001; when camera permission is missing it asks for it
     * first, and onRequestPermissionsResult starts the camera if it is granted.
     */
    override fun photo() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (checkPermission(Manifest.permission.CAMERA)) {
                ImagePicker.getInstance().takePicture(this, 1001)
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_PERMISSION_STORAGE
                )
            }
        } else {
            ImagePicker.getInstance().takePicture(this, 1001)
        }
        perviewPopup!!.dismiss()
    }

    /**
     * Opens a single-selection JPEG/PNG picker with camera capture through the app's file
     * provider; the result returns under REQUEST_DYNAMIC.
     */
    override fun change() {
        Matisse.from(this)
            .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG), false)
            .showSingleMediaType(true)
            .maxSelectable(1)
            .countable(true)
            .capture(true)
            .captureStrategy(CaptureStrategy(true, "com.zendeza.cykj.fileProvider", "test"))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .autoHideToolbarOnSingleTap(true)
            .theme(R.style.Matisse_Dracula)
            .forResult(REQUEST_DYNAMIC)
        perviewPopup!!.dismiss()
    }

    /**
     * Background thread that animates the upload dialog; it is cleared when that dialog is
     * dismissed.
     */
    var proThread: Thread? = null
    /**
     * Decodes the matter's image and writes it into every slot whose matter shares the same tag,
     * so several positions can show one picture.
     */
    private fun selectPics(matter: TempData.Matter) {
        var bitmap = BitmapFactory.decodeFile(matter.img)
        // Full-image templates keep the decoded bitmap as is; the others scale it to the matter's
        // w and h, passing the cutout flag along.
        if (tmpConfig.isFull) {


        } else bitmap = CodeUtils.zoomBitmap(bitmap, matter.w, matter.h, tmpConfig.isKoutu)
        // Each matching slot gets the sketch filter, the feather alpha or the plain bitmap, chosen
        // by the flags of that slot's matter.
        for (i in 0 until adapter!!.data.size) {
            if (adapter!!.data[i].tag == matter.tag) {
                adapter!!.data[i].img = matter.img
                if (tmpConfig.matter[i].skentch) {
                    MainToken.mBitS[i] = GPUImageUtil.getGpuImage(
                        bitmap,
                        this, GPUImageUtil.FilterEnum.Sketch
                    )
                } else if (tmpConfig.matter[i].feather) {
                    MainToken.mBitS[i] = CodeUtils.getTransAlphaBitmap(bitmap)
                } else {
                    MainToken.mBitS[i] = bitmap!!
                }
                // mPosition is swapped to i only around upDataTextures(); that works because
                // selectPics runs on the UI thread, where runOnUiThread executes at once and reads
                // the swapped value.
                val pos = mPosition
                mPosition = i
                upDataTextures()
                mPosition = pos
            }
        }

        // After all slots are updated, the strip is refreshed, the dialog is closed and playback
        // resumes.
        runOnUiThread {
            adapter?.notifyDataSetChanged()
            downloadDialog?.dismiss()
            videoView.start()
        }
    }

    /**
     * Sends the current matter's image to the crop screen through static fields; the cropped
     * bitmap replaces slot mPosition with the same filter choice as selectPics() and refreshes its
     * textures.
     */
    override fun crop() {
        var matter = tmpConfig.matter[mPosition]
        ImageCropwActivity.mBitmap = BitmapFactory.decodeFile(matter.img)
        // The listener reads mPosition when the crop returns, not when it was opened.
        ImageCropwActivity.listener = object : OnItemListener<Bitmap> {
            override fun onClick(bitMap: Bitmap) {

                if (tmpConfig.matter[mPosition].skentch) {
                    MainToken.mBitS[mPosition] = GPUImageUtil.getGpuImage(
                        bitMap,
                        this@PerviewActivity, GPUImageUtil.FilterEnum.Sketch
                    )
                } else if (tmpConfig.matter[mPosition].feather) {
                    MainToken.mBitS[mPosition] = CodeUtils.getTransAlphaBitmap(bitMap)
                } else {
                    MainToken.mBitS[mPosition] = bitMap
                }

                upDataTextures()

            }
        }
        perviewPopup!!.dismiss()
        ImageCropwActivity.openMain(this, matter.w, matter.h)
    }

    /**
     * Pushes bitmap mPosition into the drawer layer or layers that render it; the mapping from
     * matter to drawer index depends on the template.
     */
    fun upDataTextures() {
        runOnUiThread {
            // 倒序模版的绘制层与素材顺序相反
            if (tmpConfig.isFlashback) {
                // Reversed order: with 5 drawers, matter 1 goes to drawer 5 - 1 - 1 = 3.
                mDrawer!!.drawers[mDrawer!!.drawers.size - 1 - mPosition].upDataTextures(
                    MainToken.mBitS[mPosition],
                    mPosition
                )

            } else if (tmpConfig.tmpDetail.name == "bufushiguang") {
                // This template has two layers per matter: matter 2 updates drawers 4 and 5.
                mDrawer!!.drawers[mPosition * 2].upDataTextures(MainToken.mBitS[mPosition], mPosition)
                mDrawer!!.drawers[mPosition * 2 + 1].upDataTextures(MainToken.mBitS[mPosition], mPosition)

            } else if (tmpConfig.tmpDetail.name == "donggankadian") {
                // The same two-layers-per-matter mapping as the previous branch.
                mDrawer!!.drawers[mPosition * 2].upDataTextures(MainToken.mBitS[mPosition], mPosition)
                mDrawer!!.drawers[mPosition * 2 + 1].upDataTextures(MainToken.mBitS[mPosition], mPosition)

            } else if (tmpConfig.tmpDetail.name == "qixi") {
                // Here drawer 0 holds no matter, so matter i is drawn by drawer i + 1.
                mDrawer!!.drawers[mPosition + 1].upDataTextures(MainToken.mBitS[mPosition], mPosition)
            } else {
                // Default: drawer index equals matter index.
                mDrawer!!.drawers[mPosition].upDataTextures(MainToken.mBitS[mPosition], mPosition)
            }
        }

    }

    override fun sound() {
        EToastUtils.show("开发中")
    }

    var config: AnimConfig? = null

    override fun more() {
        EToastUtils.show("开发中")
    }

    var isWater = true

    var bgPath: String = ""

    /**
     * Hands the export inputs to ExportActivity through static fields, then starts it; a new
     * renderer is built so the isWater choice applies only to the export.
     */
    fun export() {
        isPlay.isSelected = false
        ExportActivity.mPath = bgVideo
        ExportActivity.native_path = bgVideo
        ExportActivity.bgPath = bgPath
        ExportActivity.config = config
        ExportActivity.isDel = false
        // isWater is the final argument here, while the preview renderer was built with true.
        ExportActivity.videoDrawer = ExportUtils.getVideoDrawer(tmpConfig, bgVideo, MainToken.mBitS, isWater)
        ExportActivity.videoDuration = videoView.videoDuration.toLong()
        ExportActivity.tmpConfig = tmpConfig
        startActivity(Intent(this, ExportActivity::class.java))
    }

    /**
     * Encodes the current composition into a new MP4 in the movies directory and opens the editor
     * on it when encoding finishes; the dialog stays up until then.
     */
    private fun openEdit() {
        videoView.pause()
        isPlay.isSelected = false
        if (zIpDialog == null) {
            zIpDialog = ZIpDialog(this, "素材整理中...")
        }
        zIpDialog!!.show()
        val audio = VideoClipperAudio(bgVideo)
        // A separate renderer with the flag set to false is used for this encode; its progress
        // listener is empty.
        val videoDrawer = ExportUtils.getVideoDrawer(tmpConfig, bgVideo, MainToken.mBitS, false)
        audio.setVideoDrawer(videoDrawer)
        audio.setAnimConfig(config)

        val duration = videoView.videoDuration.toLong()
        videoDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(progress: Long) {
            }
        })
        audio.setInputVideoPath(bgVideo)

        // Output names take the form <millis>_zfm.mp4, so repeated edits do not overwrite each
        // other.
        val outputPath = Constants.getPath(
            Environment.DIRECTORY_MOVIES,
            System.currentTimeMillis().toString() + "_zfm" + ".mp4"
        )

        audio.setOutputVideoPath(outputPath)

        // On finish, the editor opens with the new file and the dialog closes; onStop does
        // nothing.
        audio.setOnVideoCutFinishListener(object : OnVideoCutFinishListener {
            override fun onFinish() {
                EidtVideoActivity.openMain(this@PerviewActivity, outputPath, tmpConfig, null)
                zIpDialog!!.dismiss()
                L.e("zIpDialog", "关闭弹窗")
            }

            override fun onStop() {
            }
        })
        val startTimeMs = 0L
        // The player's duration in milliseconds is multiplied by 1000 before it is passed as the
        // clip end.
        val endTimeMs = duration * 1000
        try {
            audio.clipVideo(startTimeMs, endTimeMs)
        } catch (e: IOException) {
            e.printStackTrace()
            zIpDialog!!.dismiss()
        }
    }

    var zIpDialog: ZIpDialog? = null


    /**
     * Handles the camera permission asked for in photo(); a grant starts the capture right away
     * and a denial shows a message.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePicker.getInstance().takePicture(this, 1001)
            } else {
                EToastUtils.show(getString(R.string.ip_str_no_permission))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: FinishEvent) {


    }

    /**
     * From a draft, it updates the stored record with the current template JSON, broadcasts it and
     * closes. Otherwise it asks first and inserts a new draft only on "ok"; the screen closes
     * either way.
     */
    fun showDialog() {
        if (isDrafts) {

            animals!!.time = System.currentTimeMillis()
            animals!!.data = GsonManager.getInstance().toJson(tmpConfig)
            App.daoSession.animalsDao.update(animals)

            EventBus.getDefault().post(DraftsEvent(animals))
            ToastUtils.show("已自动更新到模版草稿箱")
            finish()
        } else {
            // A new draft stores type 0, the title, the background video path, the cover image,
            // the duration and the serialized template.
            DraftsDialog(this@PerviewActivity) {
                if (it.equals("ok")) {
                    var ani = Animals()
                    ani.type = 0
                    ani.time = System.currentTimeMillis()
                    ani.text = tmpConfig.tmp_title
                    ani.videoUrl = bgVideo
                    ani.imgUrl = tmpConfig.tmp_img
                    ani.duration = videoView.videoDuration
                    ani.data = GsonManager.getInstance().toJson(tmpConfig)

                    App.daoSession.animalsDao.insert(ani)

                    L.eJson2("模版数据", ani)
                }
                finish()
            }.show()
        }
    }
}
