/*
 * Previews a template's background video through a MainRenderer that draws the material bitmaps
 * held in MainToken.mBitS, and lets the user replace the image of one material. openMain passes
 * the TempData in the Intent; onCreate builds the views and save() connects the player, the seek
 * bar and a horizontal list of materials whose selection follows playback. Tapping the already
 * selected material opens PerviewPopup, and mPosition records which material is being replaced. A
 * picked or captured image goes through changeImage, changeImage2 (upload and check), done
 * (optional cut-out download) and selectPics, which refreshes the renderer textures. Export and
 * edit each build a fresh drawer from the same bitmaps and pass it to another screen.
 */
package com.zendeza.cykj.editor

import android.Manifest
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
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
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
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.utlis.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.media.MediaPlayerWrapper
import com.example.cj.videoeditor.media.VideoInfo
import com.example.cj.videoeditor.mediacodec.OnVideoCutFinishListener
import com.example.cj.videoeditor.mediacodec.VideoClipperAudio
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.utils.ExportUtils
import com.example.cj.videoeditor.vap.AnimConfig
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

class Perview2Activity : IMBaseActivity(), MediaPlayerWrapper.IMediaCallback, PerviewPopup.OnClickListener {
    var exportPopup: ExportPopup? = null
    /**
     * Replaced in onCreate by the TempData sent through openMain; its matter list and the adapter
     * data hold the same items at the same indices.
     */
    var tmpConfig = TempData()
    var adapter: BaseQuickAdapter<TempData.Matter, BaseViewHolder>? = null
    var file2: File? = null
    var bgVideo = ""
    var perviewPopup: PerviewPopup? = null
    var layoutManager: LinearLayoutManager? = null
    var sss = ""
    /**
     * Index of the material last highlighted by playback, so the list scrolls only when that index
     * changes.
     */
    var curPos = 0
    var config: AnimConfig? = null
    var mDrawer: MainRenderer? = null
    /**
     * True only while the seek bar sees ACTION_MOVE; it switches between user seeking and
     * renderer-driven progress.
     */
    var isSeekDown = false
    var startPoint: Int = 0
    var mProgress = 0
    var proThread: Thread? = null
    var selMatter: TempData.Matter? = null
    /**
     * Index of the material the popup actions act on; upDataTextures reads it to choose which
     * drawer gets a new texture.
     */
    var mPosition = 0
    /**
     * Passed as the last argument of ExportUtils.getVideoDrawer in export(); tv_export and
     * exportPopup.has() set it true, exportPopup.no() sets it false.
     */
    var isWater = true
    var zIpDialog: ZIpDialog? = null
    private val REQUEST_DYNAMIC = 21
    private var downloadDialog: DownloadDialog? = null
    private var resumed = false


    companion object {
        private const val POSITION = "PerviewActivity"
        fun openMain(context: Context, tempDet: TempData) {
            val intent = Intent(context, Perview2Activity::class.java)
            intent.putExtra(POSITION, tempDet as Serializable?)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }


    /**
     * Drawable ids for the list badge, chosen by a material's tag modulo the list size.
     */
    var tagImgs = ArrayList<Int>();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perview1)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000"))//设置状态栏颜色，默认透明
            .fitWindow(true)//解决状态栏和布局重叠问题
            .light(false)
            .apply()//构建
        // The cast throws if the activity was started without the extra that openMain puts in.
        tmpConfig = intent.getSerializableExtra(POSITION) as TempData
        cPresenter = CPresenter(this)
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

        // mu_img is fixed at 720x1280 so that changeImage can render a full-frame image into it
        // and save it at that size.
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
        perviewPopup!!.setPopupGravity(Gravity.CENTER or Gravity.TOP)
        file2 = this.getExternalFilesDir("template")
        // Background video location, e.g. <external files>/template/<template name>/db.mp4.
        bgVideo = file2.toString() + "/" + tmpConfig.tmpDetail.name + "/db.mp4"
        // The video view fills the area height minus 50 px at a 720:1280 ratio; an area 1330 px
        // high gives 1280 x 720.
        rel_area.post {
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

        tv_export.setOnClickListener {
            isWater = true
            export()
        }

        tagImgs.add(R.drawable.tag0)
        tagImgs.add(R.drawable.tag1)
        tagImgs.add(R.drawable.tag2)
        tagImgs.add(R.drawable.tag3)
        tagImgs.add(R.drawable.tag4)
        tagImgs.add(R.drawable.tag5)




        // The toggle's selected state mirrors playback; the media callbacks below also set it when
        // playback starts or pauses.
        isPlay.setOnClickListener {
            isPlay.isSelected = !isPlay.isSelected
            if (isPlay.isSelected) {
                videoView.start()
            } else {
                videoView.pause()
            }
        }
        // Must run after the views and tagImgs are ready, since the adapter and player setup use
        // both.
        save()
    }

    /**
     * Fills the material list, loads the background video and builds the preview renderer.
     * tmpConfig.matter must hold at least one item, or the first-item selection throws.
     */
    fun save() {
        adapter = getAdapter2()
        review_res.adapter = adapter
        tmpConfig.matter[0].isSel = true
        adapter!!.addAll(tmpConfig.matter)

        val list = ArrayList<String>()
        L.e("播放地址", "bgVideo " + bgVideo)
        list.add(bgVideo)
        videoView.setVideoPath(list)
        videoView.setIMediaCallback(this)
        // The seek bar max is the video duration, so progress values share the renderer's time
        // unit used below.
        videoSeek.max = videoView.videoDuration
        time_end.text = getTime(videoView.videoDuration)
        // The preview drawer takes its textures from MainToken.mBitS; changes to those bitmaps
        // reach it only through upDataTextures.
        mDrawer = ExportUtils.getVideoDrawer(tmpConfig, bgVideo, MainToken.mBitS, true)

        mDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
                // Renderer progress is ignored while the user drags, so it does not pull the thumb
                // or selection away from the finger.
                if (!isSeekDown) {
                    videoSeek.post {
                        videoSeek.progress = item.toInt()
                    }
                    // Selects the highest index whose time_start is at or before the current time;
                    // with starts 0, 3000 and 6000 and time 4500, num becomes 1.
                    var num = -1
                    for (nextInt in adapter!!.data.indices) {
                        val matter = adapter!!.data[nextInt]
                        if (item >= matter.time_start) {
                            num = nextInt
                        }
                        matter.isSel = false
                    }
                    // Before the first time_start every item is cleared, and the return skips the
                    // list refresh.
                    if (num == -1) {
                        return
                    }
                    adapter!!.data[num].isSel = true
                    review_res.post {
                        adapter!!.notifyDataSetChanged()
                        if (curPos != num) {
                            curPos = num
                            // Scrolls one past the highlighted item so the next material stays
                            // visible, except at the last item.
                            review_res.scrollToPosition(if (curPos < adapter!!.data.size - 1) curPos + 1 else curPos)
                        }
                    }

                }
            }

        })
        videoView.setmDrawer(mDrawer!!)

        videoSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                time_curr.text=getTime(progress)
                startPoint = progress * 10
                // Only a drag seeks the player; progress set by the renderer callback only updates
                // the time label.
                if (isSeekDown) {
                    if (videoView.isPlaying) {
                        videoView.pause()
                        isPlay.isSelected = false
                    }
                    videoView.seekTo(progress, 0)
                    videoView.pause()
                    isPlay.isSelected = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        videoSeek.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    videoView.pause()
                    isPlay.isSelected = false
                }
                // ACTION_DOWN pauses playback but leaves isSeekDown false, so a plain tap on the
                // bar does not seek.
                isSeekDown = event.action == MotionEvent.ACTION_MOVE
                // Returning false lets the SeekBar handle the touch itself.
                return false
            }

        })
    }

    /**
     * Closes this screen when a UserPageEvent of type 0 or 1 arrives on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onUserPageEvent(event: UserPageEvent) {
        if (event.type == 1 || event.type == 0) {
            finish()
        }
    }


    override fun onResume() {
        super.onResume()
    }

    /**
     * Leaving the screen pauses playback and resets the play toggle to match.
     */
    override fun onPause() {
        super.onPause()
        isPlay.isSelected = false
        videoView.pause()
    }

    override fun onDestroy() {
        // Balances the register call in onCreate.
        EventBus.getDefault().unregister(this)
        videoView.onDestroy()
        super.onDestroy()
    }

    /**
     * Builds the material list adapter; each row shows the current bitmap from MainToken.mBitS at
     * the same position.
     */
    private fun getAdapter2(): BaseQuickAdapter<TempData.Matter, BaseViewHolder> {
        return object : BaseQuickAdapter<TempData.Matter, BaseViewHolder>(R.layout.item_perview_res) {
            override fun convert(helper: BaseViewHolder, item: TempData.Matter, position: Int) {
                helper.setImageBitmap(com.zendeza.editor.R.id.iv_show, MainToken.mBitS[position])

                var image: ImageView = helper.getImageView(com.zendeza.editor.R.id.iv_bg)
                var time: TextView = helper.getTextView(R.id.tvTime)
                var tv_1: TextView = helper.getTextView(R.id.tv_1)
                var all_rel: RelativeLayout = helper.getView(R.id.all_rel)
                all_rel.layoutParams.width = StringUtils.dip2px(mContext, 60f)
                all_rel.layoutParams.height = StringUtils.dip2px(mContext, 60f)




                // Tags beyond the badge count wrap around: with six badges, tag 7 uses index 1.
                var tg: Int = item.tag % tagImgs.size
                var drawable: Int = tagImgs.get(tg);
                helper.setImageResource(R.id.iv_tag, drawable);


                // Converts the material's span to seconds with one decimal, half up: 2450 becomes
                // 2.45 and then 2.5.
                val big = BigDecimal.valueOf((item.time_end - item.time_start).toDouble()).movePointLeft(3).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
                // The selected row shows the edit prompt instead of its duration.
                if (item.isSel) {
                    image.setImageResource(R.drawable.bg_per2)
                    tv_1.visibility = View.GONE
                    time.text = "点击\n编辑"
                    time.textSize = 14f
                    time.setTypeface(Typeface.DEFAULT)
                } else {
                    time.textSize = 16f
                    time.setTypeface(Typeface.DEFAULT_BOLD)
                    image.setImageResource(R.drawable.bg_per1)
                    time.text = big.toString()
                    tv_1.visibility = View.VISIBLE
                }
                // A touch down seeks the preview 50 past the material's start time and pauses
                // there.
                helper.itemView.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        videoView.pause()
                        isPlay.isSelected = false
                        startPoint = item.time_start.toInt() + 50
                        videoView.seekTo(startPoint, MediaPlayer.SEEK_CLOSEST)
                        videoView.seekTo(startPoint, MediaPlayer.SEEK_CLOSEST)
                        // Only a second tap on an already selected row opens the popup; the first
                        // tap just selects it.
                        if (item.isSel) {
                            mPosition = position
                            perviewPopup!!.showPopupWindow(helper.getView(R.id.all))
                        }
                        for (matter in data) {
                            matter.isSel = false
                        }
                        item.isSel = true
                        notifyDataSetChanged()
                    }

                    // Returning true consumes every touch on the row.
                    true
                }
            }

        }
    }

    override fun onVideoPrepare() {}
    override fun onVideoChanged(videoInfo: VideoInfo?) {}
    override fun onVideoStart() {
        isPlay.isSelected = true
    }

    override fun onVideoPause() {
        isPlay.isSelected = false
    }

    /**
     * When playback completes it loops from the start.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        L.e("onCompletion", "startPoint " + startPoint)
        startPoint = 0
        videoView.seekTo(0, 3)
        videoView.start()
    }

    /**
     * Formats a time in milliseconds as mm:ss; 75000 gives 01:15, and minutes above 99 print in
     * full.
     */
    fun getTime(item: Int): String {
        var current = item / 1000
        val min: Int = current / 60
        val sec: Int = current % 60
        return "" + (if (min <= 9) "0$min" else min) + ":" + if (sec <= 9) "0$sec" else sec
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the picker opened in change(); a missing intent or path throws and is caught,
        // leaving the image unchanged.
        if (requestCode == REQUEST_DYNAMIC && resultCode == Activity.RESULT_OK) {
            try {
                val stringExtra = data!!.getStringExtra("path")
                changeImage(stringExtra!!)
            } catch (e: Exception) {
            }
        }

        //拍照的回调
        if (resultCode == RESULT_OK && requestCode == 1001) {
            //系统相机已经返回，将返回的图片加入到图库中
            ImagePicker.galleryAddPic(this, ImagePicker.getInstance().takeImageFile)
            // Camera result from photo() or the permission callback; the saved file is then used
            // as the new image.
            val takeImagePath: String = ImagePicker.getInstance().takeImageFile!!.absolutePath
            ToastUtils.show("图片已保存到相册，$takeImagePath")
            changeImage(takeImagePath)
        }
    }

    /**
     * Uploads the chosen image for checking while the dialog shows a simulated progress bar. On
     * success the first returned entry goes to done(); every returned entry must have a non-empty
     * koutu_share_img_url or the whole change is rejected.
     */
    fun changeImage2(path: String) {
        mProgress = 0
        downloadDialog  = DownloadDialog(this)
        downloadDialog!!.show()
        // Cleared so a stale material from an earlier change is not reused.
        selMatter = null
        downloadDialog!!.setMessage("图像检测中...")
        downloadDialog!!.setProgressBar(0)
        downloadDialog!!.setOnDismissListener {
            proThread = null
        }
        try {
            // The progress counter goes up by one every 200 ms and stops at 98, about 19.6 s in,
            // or as soon as the dialog closes.
            proThread = Thread {
                while (mProgress != 98) {
                    if (downloadDialog!!.isShowing) {
                        try {
                            mProgress++
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        downloadDialog?.setProgressBar(mProgress)
                    } else {
                        break
                    }
                }
            }
            proThread!!.start()
        } catch (e: Exception) {
        }
        val list = ArrayList<File>()
        val file = File(path)
        list.add(file)
        // The upload is tied to the template id; the progress lambda does nothing.
        cPresenter!!.upDataTempFile(list, tmpConfig.tmpDetail.template_id, { progress, contentLength, isDone -> }, object : BaseView<UpFileBean> {
            override fun error() {
                downloadDialog!!.dismiss()
            }

            override fun result(bean: UpFileBean) {
                // A non-zero code closes the dialog and shows the server message.
                if (bean.code == 0) {
                    if (bean.data[0] == null) {
                        downloadDialog!!.dismiss()
                        EToastUtils.show("图片不合格，请重新选择")
                    } else {
                        for (i in bean.data.indices) {
                            if (bean.data[i].koutu_share_img_url.isNotEmpty()) {
                            } else {
                                downloadDialog!!.dismiss()
                                EToastUtils.show("未检测到人像，请重新选择")
                                return
                            }
                        }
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
     * For full-frame templates the image is first drawn into mu_img and saved as a 720x1280 file
     * under the template folder with the original file name, and that file is uploaded; otherwise
     * the original file is uploaded.
     */
    fun changeImage(path: String) {
        var path2 = path
        if (tmpConfig.isFull) {
            val file:File = File(path);
            ImgLoader.displayFileToBitmap(this, file, ValueCallback { t ->
                mu_img.setImageBitmap(t);

                    path2 = getExternalFilesDir("template/" + tmpConfig.tmpDetail.name)!!.path + "/" + file.name

                    L.e("上传文件进度","path2 = "+path2)
                    CodeUtils.saveBitmaptoFile(CodeUtils.viewSaveToBitmap(mu_img),path2)

                // Runs inside the load callback, so the upload starts only after the rendered file
                // is written.
                changeImage2(path2)
            })

        } else {
            changeImage2(path)
        }

    }

    //抠图模板先下载抠图结果，否则直接使用所选图片
    private fun done(upFileData: UpFileData, file: File) {
        // Records the upload result on the template for the first material, and for one named
        // template whatever the material.
        val path: String = upFileData.file_url
        if (mPosition == 0) {
            tmpConfig.imgData = upFileData
        }
        if (tmpConfig.tmpDetail.name == "20993_SuMiaoHua") {
            tmpConfig.imgData = upFileData
        }
        // Cut-out templates download koutu_cut_img_url into the template folder under a timestamp
        // name that keeps the URL's extension, e.g. 1700000000000.png, and use that file as the
        // material image.
        if (tmpConfig.isKoutu) {
            val path2: String = upFileData.koutu_cut_img_url
            val imagrFormat = path2.substring(path2.lastIndexOf("."))
            L.e("文件后缀名:", "" + imagrFormat)
            EasyHttp.downLoad(path2)
                    .savePath(file2.toString() + "/" + tmpConfig.tmpDetail.name + "/")
                    .saveName("" + System.currentTimeMillis() + imagrFormat)
                    .execute(object : DownloadProgressCallBack<String>() {
                        override fun onStart() {

                        }

                        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {}
                        override fun onComplete(path: String) {
                            L.e("文件保存路径", path)
                            val matter = adapter!!.data[mPosition]
                            // The adapter item is the same object as tmpConfig.matter[mPosition],
                            // so crop() later reads this path.
                            matter.img = path
                            selMatter = matter
                            runOnUiThread {
                                selectPics(matter)
                            }
                        }

                        // A failed download closes the dialog and keeps the old image.
                        override fun onError(e: ApiException) {
                            L.e("文件保存路径 onError ", e.message)
                            downloadDialog?.dismiss()
                            EToastUtils.show("图片下载失败，请重试")
                        }
                    })
        } else {
            // Without cut-out the uploaded local file itself becomes the material image.
            val matter = adapter!!.data[mPosition]
            matter.img = file.path
            selMatter = matter
            runOnUiThread {
                selectPics(matter)
            }
        }
    }

    override fun photo() {
        // From SDK 17 up the camera needs the CAMERA permission first; otherwise the request
        // result reopens the camera.
        if (Build.VERSION.SDK_INT > 16) {
            if (checkPermission(Manifest.permission.CAMERA)) {
                ImagePicker.getInstance().takePicture(this, 1001)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_STORAGE)
            }
        } else {
            ImagePicker.getInstance().takePicture(this, 1001)
        }


        perviewPopup!!.dismiss()
    }

    /**
     * Opens a single-image JPEG/PNG picker with capture enabled; its result arrives in
     * onActivityResult under REQUEST_DYNAMIC.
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
     * Decodes the new image and stores it for every material that shares the changed material's
     * tag. Full-frame images are used as decoded; others are scaled to the material's w and h.
     */
    private fun selectPics(matter: TempData.Matter): Unit {
        var bitmap: Bitmap?
        if (tmpConfig.isFull) {
            bitmap = BitmapFactory.decodeFile(matter.img)
        } else {
            bitmap = CodeUtils.zoomBitmap(BitmapFactory.decodeFile(matter.img), matter.w, matter.h, tmpConfig.isKoutu)
        }


        adapter!!.apply {
            for (i in data.indices) {
                if (data[i].tag==matter.tag) {
                    data[i].img = matter.img
                    // Each sharing material keeps its own effect: sketch filter, feathered alpha,
                    // or the plain bitmap.
                    if (tmpConfig.matter[i].skentch) {
                        MainToken.mBitS[i] = GPUImageUtil.getGpuImage(bitmap, this@Perview2Activity, GPUImageUtil.FilterEnum.Sketch)
                    } else if (tmpConfig.matter[i].feather) {
                        MainToken.mBitS[i] = CodeUtils.getTransAlphaBitmap(bitmap)
                    } else {
                        MainToken.mBitS[i] = bitmap!!
                    }
                    // mPosition is swapped to i only for the texture update. This works because
                    // selectPics runs on the UI thread, where runOnUiThread runs its block at once
                    // rather than posting it.
                    val oldPosition = this@Perview2Activity.mPosition
                    this@Perview2Activity.mPosition = i
                    upDataTextures()
                    this@Perview2Activity.mPosition = oldPosition
                }
            }

            // Refreshes the rows, closes the progress dialog and resumes the preview.
            runOnUiThread {
                adapter?.notifyDataSetChanged()
                downloadDialog?.dismiss()
                videoView.start()
            }
        }
    }

    /**
     * Hands the material's current file and a result callback to the crop screen through its
     * static fields. The cropped bitmap gets the same effect as in selectPics but only for the
     * mPosition slot, not for others with the same tag.
     */
    override fun crop() {
        val matter = tmpConfig.matter[mPosition]
        ImageCropwActivity.mBitmap = BitmapFactory.decodeFile(matter.img)
        ImageCropwActivity.listener = object : OnItemListener<Bitmap> {
            override fun onClick(bitMap: Bitmap) {
                if (tmpConfig.matter[mPosition].skentch) {
                    MainToken.mBitS[mPosition] = GPUImageUtil.getGpuImage(bitMap, this@Perview2Activity, GPUImageUtil.FilterEnum.Sketch)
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
     * Maps the material index in mPosition to its drawer and uploads the bitmap as its texture.
     * With ten drawers, material 2 uses drawer 7 for flashback templates, drawers 4 and 5 for the
     * two-drawer templates, drawer 3 for "qixi", and drawer 2 otherwise.
     */
    fun upDataTextures() {
        runOnUiThread {
            if (tmpConfig.isFlashback) {
                val drawer1 = mDrawer!!.getDrawers()[mDrawer!!.getDrawers().size - 1 - mPosition] as IDrawer
                drawer1.upDataTextures(MainToken.mBitS[mPosition], mPosition)
            } else if (tmpConfig.tmpDetail.name == "bufushiguang") {
                val drawer1 = mDrawer!!.getDrawers()[mPosition * 2] as IDrawer
                drawer1.upDataTextures(MainToken.mBitS[mPosition], mPosition)
                val drawer2 = mDrawer!!.getDrawers()[mPosition * 2 + 1] as IDrawer
                drawer2.upDataTextures(MainToken.mBitS[mPosition], mPosition)
            } else if (tmpConfig.tmpDetail.name == "donggankadian") {
                val drawer1 = mDrawer!!.getDrawers()[mPosition * 2] as IDrawer
                drawer1.upDataTextures(MainToken.mBitS[mPosition], mPosition)
                val drawer2 = mDrawer!!.getDrawers()[mPosition * 2 + 1] as IDrawer
                drawer2.upDataTextures(MainToken.mBitS[mPosition], mPosition)
            } else if (tmpConfig.tmpDetail.name == "qixi") {
                val drawer1 = mDrawer!!.getDrawers()[mPosition + 1] as IDrawer
                drawer1.upDataTextures(MainToken.mBitS[mPosition], mPosition)
            } else {
                val drawer1 = mDrawer!!.getDrawers()[mPosition] as IDrawer
                drawer1.upDataTextures(MainToken.mBitS[mPosition], mPosition)
            }
        }
    }

    override fun sound() {
        EToastUtils.show("开发中")
    }

    override fun more() {
        EToastUtils.show("开发中")
    }

    /**
     * Stops the preview and passes the video path, the template and a new drawer to ExportActivity
     * through its static fields before starting it.
     */
    fun export() {
        videoView.pause()
        isPlay.isSelected = false
        ExportActivity.mPath = bgVideo
        ExportActivity.native_path = bgVideo
        ExportActivity.config = config
        ExportActivity.isDel = false
        ExportActivity.videoDrawer = ExportUtils.getVideoDrawer(tmpConfig, bgVideo, MainToken.mBitS, isWater)
        ExportActivity.videoDuration = videoView.videoDuration.toLong()
        ExportActivity.tmpConfig = tmpConfig
        startActivity(Intent(this, ExportActivity::class.java))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FinishEvent) {
    }

    /**
     * Renders the preview with a drawer built with false as its last argument into a new MP4 in
     * the movies directory, then opens the video editor on it. The one ZIpDialog is created once
     * and reused.
     */
    private fun openEdit() {
        videoView.pause()
        isPlay.isSelected = false
        if (zIpDialog == null) {
            zIpDialog = ZIpDialog(this, "素材整理中...")
        }
        zIpDialog!!.show()
        val inputVideo = bgVideo
        val audio = VideoClipperAudio(inputVideo)
        val videoDrawer = ExportUtils.getVideoDrawer(tmpConfig, inputVideo, MainToken.mBitS, false)
        audio.setVideoDrawer(videoDrawer)
        audio.animConfig = config
        val videoDuration: Long = videoView.videoDuration.toLong()

        // Progress callbacks from this drawer are ignored.
        videoDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
            }

        })

        audio.inputVideoPath = inputVideo
        val fileName = "" + System.currentTimeMillis() + "_zfm.mp4"
        val outputVideo = Constants.getPath(Environment.DIRECTORY_MOVIES, fileName)
        audio.outputVideoPath = outputVideo
        audio.setOnVideoCutFinishListener(object : OnVideoCutFinishListener {
            // The editor opens before the dialog closes; onStop finishes this screen instead.
            override fun onFinish() {
                EidtVideoActivity.openMain(this@Perview2Activity, outputVideo, tmpConfig, null)
                zIpDialog!!.dismiss()
                L.e("zIpDialog", "关闭弹窗")
            }

            override fun onStop() {
                finish()
            }

        })
        val start = 0L
        // The whole video is clipped, with the duration multiplied by 1000; 15000 becomes
        // 15,000,000.
        val duration = videoDuration * 1000
        try {
            audio.clipVideo(start, duration)
        } catch (e: IOException) {
            e.printStackTrace()
            zIpDialog!!.dismiss()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This uses the same request code that photo() uses for the camera permission, so a grant
        // opens the camera right away.
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePicker.getInstance().takePicture(this, 1001)
            } else {
                EToastUtils.show(getString(R.string.ip_str_no_permission))
            }
        }
    }
}
