/*
 * Previews a template video and lets the user swap its replaceable pictures or clips, edit its
 * texts, export it, or render it for further editing. The main-track video plays in
 * VideoPreviewView2 through a MainRenderer built from JianJson, ExoPlayers feed the extra video
 * layers' surfaces, and DragView overlays in paster_view carry the text bitmaps. A replacement
 * flows from changeImage through changeImage2, the CPresenter checks and done to selectPics, which
 * stores bitmaps in MainToken for upDataTextures to push into the drawers. Data enters and leaves
 * through static holders (Constants, TempOpenUtil, MainToken, ExportJianActivity), so openMain
 * must fill Constants.tempData before this activity starts.
 */
package com.zendeza.cykj.editor

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.db.Animals
import com.zendeza.cykj.dialog.DraftsDialog
import com.zendeza.cykj.dialog.ExportMsgDialog
import com.zendeza.cykj.eventbus.DraftsEvent
import com.zendeza.cykj.utli.TempOpenUtil
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.activity.ImageCropwActivity
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.StrBean
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.UpFileBean
import com.zendeza.editor.bean.UpFileData
import com.zendeza.editor.dialog.DownloadDialog
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.eventbus.OpenGLImageEvent
import com.zendeza.editor.eventbus.UserPageEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.popou.CameraPopup
import com.zendeza.editor.popou.ExportImgPopup
import com.zendeza.editor.popou.ExportPopup
import com.zendeza.editor.popou.PerviewPopup
import com.zendeza.editor.utlis.BitmapCache
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.GPUImageUtil
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.KeyboardStateObserver
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.utlis.TextDoUtil
import com.zendeza.editor.utlis.UriUtils
import com.zendeza.editvideo.view.DragView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daasuu.mp4compose.FillMode
import com.daasuu.mp4compose.FillModeCustomItem
import com.daasuu.mp4compose.composer.Mp4Composer
import com.example.cj.videoeditor.activity.VideoCropw3Activity
import com.example.cj.videoeditor.jian.EffectDrawer
import com.example.cj.videoeditor.jian.VapJianDrawer
import com.example.cj.videoeditor.jian.VideoDrawer2
import com.example.cj.videoeditor.media.MediaPlayerWrapper
import com.example.cj.videoeditor.media.VideoDecoder
import com.example.cj.videoeditor.media.VideoExtractor
import com.example.cj.videoeditor.media.VideoInfo
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.utils.ExportJianUtils
import com.example.cj.videoeditor.vap.AnimConfig
import com.example.cj.videoeditor.widget.VideoPreviewView2
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.hjq.toast.ToastUtils
import com.lorritix.samples.renderer.FrameBufferDrawer
import com.lzy.imagepicker.ImagePicker
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException

import java.io.File
import java.util.EnumSet
import java.util.Random
import kotlin.jvm.internal.Ref

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PerviewJianActivity : IMBaseActivity(), MediaPlayerWrapper.IMediaCallback, PerviewPopup.OnClickListener {

    /**
     * Template loaded from Constants.tempData in onCreate. Its matter list backs the slot adapter,
     * runs parallel to chekMatter by index, and is serialized whole when a draft is saved.
     */
    var tmpConfig: TempData =TempData()
    var topVideo: String = ""
    /**
     * Starts as a fixed default and is replaced in onCreate by the path of the main-track video.
     * Duration, preview, export and the edit render all read it.
     */
    var bgVideo: String = "/storage/emulated/0/DCIM/video.mp4"
    var sss : String =""
    /**
     * Built from tmpConfig in onCreate. Its tracks and materials drive both renderers and the text
     * list.
     */
    var jianJson: JianJson = JianJson()
    /**
     * Replaceable segments taken from tmpConfig.jianJson. onCreate tags entry i with i, and
     * mPosition indexes it in step with tmpConfig.matter and the adapter data.
     */
    var chekMatter: ArrayList<JianJson.TracksDTO.SegmentsDTO> = ArrayList()
    /**
     * Path of the picture currently being checked by changeImage2. In the AI or edge branch of
     * done, slot 0 is set back to this original path while slot 1 gets the cut-out.
     */
    var path2: String = ""
    var exportPopup: ExportPopup? = null
    /**
     * Shared by changeVideo and changeImage, which both call it from worker threads.
     */
    var retriever: MediaMetadataRetriever = MediaMetadataRetriever()
    var bits: List<Bitmap> = ArrayList()
    var isTips: Boolean = true
    /**
     * Index of the slot being replaced. It indexes tmpConfig.matter, chekMatter and the adapter
     * data alike, and selectPics and upDataTextures read it to find the current slot's effect.
     */
    var mPosition = 0
    /**
     * Slot last highlighted by the progress listener, so review_res scrolls only when the
     * highlight moves.
     */
    var curPos = 0
    /**
     * True when openMain passed a draft. showDialog then updates that draft instead of asking
     * whether to save.
     */
    var isDrafts = false
    var perviewPopup: PerviewPopup? = null
    var cameraPopup: CameraPopup? = null
    /**
     * Duration metadata of the last video picked in changeImage. changeVideo parses it with
     * toLong, so it must be set before changeVideo runs.
     */
    var durationStr: String = ""
    /**
     * Watermark flag handed to ExportJianActivity. The ExportPopup buttons set it, and
     * onOpenGLImageEvent sets it to true before exporting.
     */
    var isWater: Boolean = true
    var layoutManager: LinearLayoutManager? = null
    /**
     * Millisecond position last released on the seek bar. The ExoPlayers seek to it, and
     * onCompletion resets it to 0.
     */
    var startPoint = 0
    /**
     * True only while the latest seek-bar touch event was a move. While it is true, the renderer's
     * progress callback leaves the seek bar, the time label and the slot highlight alone.
     */
    var isSeekDown = false
    var downloadDialog: DownloadDialog? = null;
    var config: AnimConfig? = null;
    /**
     * Main video length in milliseconds from metadata. It is also the seek bar's max, so seek-bar
     * progress is in milliseconds.
     */
    var videoDuration = 0
    /**
     * Size of the main-track video, read from JianJson in onCreate and passed to the export
     * screen.
     */
    var V_WIDTH = 0
    var V_HEIGHT = 0
    /**
     * Decides how onOpenGLImageEvent uses the captured frame: 0 exports it as video, 1 saves it as
     * a PNG in the gallery.
     */
    var needvideo = 0
    var bgPath: String = ""
    /**
     * Counter for changeImage's progress thread, which stops at 98 or once the dialog is no longer
     * showing.
     */
    var mProgress = 0
    /**
     * Index into jianJson.materials.texts of the text being edited. A tap in the text list sets
     * it, and the confirm button reads it.
     */
    var textPos = 0
    /**
     * ExoPlayers that feed the secondary video drawers. Every play, pause and seek of the preview
     * is mirrored on each of them, and onDestroy releases them.
     */
    var mMediaPlayers: ArrayList<ExoPlayer> = ArrayList()

    var adapterText: BaseQuickAdapter<JianJson.MaterialsDTO.TextsDTO, BaseViewHolder>? = null
    var proThread: Thread? = null
    var adapter: BaseQuickAdapter<TempData.Matter, BaseViewHolder>? = null
    var animals: Animals? = null
    /**
     * Request code for the Matisse picker. Its result carries "path" and "type" extras that
     * onActivityResult hands to changeImage.
     */
    private val REQUEST_DYNAMIC = 21
    var file2: File? = null
    var popupImg: ExportImgPopup? = null
    /**
     * Preview renderer built in save(). upDataTextures and upDataTextures2 push new textures into
     * its drawers and beforeDrawers.
     */
    var mDrawer: MainRenderer? = null
    /**
     * Request code for the system video capture started from the camera popup.
     */
    val REQUEST_VIDEO_CAPTURE = 25
    var exportMsgDialog: ExportMsgDialog? = null
    var zIpDialog: ZIpDialog? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perview_jian)
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000"))
            .fitWindow(true)
            .light(false)
            .apply()
        // Clears the shared text snapshot, which chuliText fills again from paster_view.
        MainToken.textBitMap= null
        // openMain must have stored the template. A null value throws on !!, and the activity
        // finishes before any view is set up.
        try {
            tmpConfig = Constants.tempData!!
        }catch (e:Exception){
            finish()
            return
        }
        jianJson = Constants.toJianJson(tmpConfig)
        // A draft passed through openMain marks this as a draft session for showDialog.
        if(TempOpenUtil.animals!=null){
            isDrafts = true
            animals = TempOpenUtil.animals
        }
        cPresenter = CPresenter(this)
        // Both export choices dismiss the popup, set the watermark flag, then call export.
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
        // Registers for OpenGLImageEvent, UserPageEvent and FinishEvent. onDestroy unregisters.
        EventBus.getDefault().register(this);
        downloadDialog = DownloadDialog(this);
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(View.OnClickListener { showDialog() })
        perviewPopup = PerviewPopup(this, this)
        perviewPopup!!.setPopupGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        // Template files live under file2/<template name>; done also saves downloaded cut-outs
        // there.
        file2 = getExternalFilesDir("template")
        val s = file2.toString() + "/" +tmpConfig.tmpDetail!!.name
        jianJson.name = tmpConfig.tmpDetail.name
        // Normalizes each video path: strips the template folder prefix, then re-prefixes any bare
        // name. For example, "clip.mp4" becomes "<file2>/<name>/clip.mp4", while a path elsewhere
        // keeps its slash and is left unchanged.
        for (videosDTO in jianJson.materials.videos) {
            videosDTO.path = videosDTO.path.replace(s + "/","")
            if (!videosDTO.path.contains("/")){
                videosDTO.path = s + "/" + videosDTO.path
            }
            // The main-track video becomes bgVideo and sets the export width and height. If
            // several are flagged, the last one wins.
            if (videosDTO.isMain_tracks) {
                bgVideo = videosDTO.path
                V_WIDTH = videosDTO.width.toInt()
                V_HEIGHT = videosDTO.height.toInt()
            }
        }
        L.e("rel_area ", "bgVideo == " + bgVideo)
        chekMatter = tmpConfig.jianJson.chekMatter;
        // Each replaceable segment is tagged with its own index so that track segments can be
        // linked back to their slot.
        for (index in chekMatter.indices){
           chekMatter[index].tag = index
        }
        // Copies the slot tag onto every segment in a replaceable track whose id matches a
        // chekMatter entry. Segments with no match keep their own tag.
        for (trackList in jianJson.tracks) {
            if (trackList.isReplace) {
                for (segment in trackList.segments) {
                    for (chkSegments in chekMatter) {
                        if (segment.id.equals(chkSegments.id)) {
                            segment.tag = chkSegments.tag
                        }
                    }
                }
            }
        }
        jianJson.chekMatter = chekMatter

        // Runs after layout so rel_area has a height. videoView gets that height minus 50 px and a
        // 720:1280 width; a 1330 px area gives 1280×720. paster_view is sized the same, so overlay
        // coordinates match the video, and MainToken publishes that size.
        findViewById<RelativeLayout>(R.id.rel_area).post(Runnable {
            findViewById<VideoPreviewView2>(R.id.videoView).layoutParams.height =
                findViewById<RelativeLayout>(R.id.rel_area).height - 50
            findViewById<VideoPreviewView2>(R.id.videoView).layoutParams.width =
                findViewById<VideoPreviewView2>(R.id.videoView).layoutParams.height * 720 / 1280
            findViewById<RelativeLayout>(R.id.rel_area).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.paster_view).layoutParams.height =
                findViewById<VideoPreviewView2>(R.id.videoView).layoutParams.height
            findViewById<FrameLayout>(R.id.paster_view).layoutParams.width =
                findViewById<VideoPreviewView2>(R.id.videoView).layoutParams.width
            MainToken.paster_width = findViewById<VideoPreviewView2>(R.id.videoView).layoutParams.width
            MainToken.paster_height = findViewById<VideoPreviewView2>(R.id.videoView).layoutParams.height
            findViewById<VideoPreviewView2>(R.id.videoView).requestLayout()
            findViewById<FrameLayout>(R.id.paster_view).requestLayout()
        })

        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.review_res).layoutManager = layoutManager
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        // Drops overlay focus, snapshots the text overlays into MainToken.textBitMap, then starts
        // the edit render. chekTip runs its block at once, so both steps finish before clickable
        // is set back to true.
        findViewById<LinearLayout>(R.id.ll_edit).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_edit).isClickable = false
            closeTextDisplay()
            chekTip {
                chuliText()
                openEdit()
            }
            findViewById<LinearLayout>(R.id.ll_edit).isClickable = true
        }
        popupImg = ExportImgPopup(this, object : ExportImgPopup.OnClickListener {
            // Video export: needvideo 0, then after 800 ms the preview is asked to capture a
            // frame. onOpenGLImageEvent dismisses this dialog and starts the export.
            override fun btn_video() {
                needvideo = 0
                downloadDialog?.show()
                downloadDialog?.setMessage("视频处理中..")
                downloadDialog?.showProgress(true);
                Thread{
                    Thread.sleep(800)
                    findViewById<VideoPreviewView2>(R.id.videoView).isTakePicture = true
                }.start()
            }

            // Image export: needvideo 1, and the bar rises by 5 every 100 ms. The frame is
            // requested at 50 (about 0.5 s) and the loop ends at 100 (about 1 s). Because 100 is a
            // multiple of 5, the equality test does end the loop.
            override fun btn_img() {
                needvideo = 1
                downloadDialog?.show()
                downloadDialog?.setMessage("图片处理中..")
                var progress = 0;
                Thread{
                    while (progress != 100) {
                        Thread.sleep(100);
                        progress += 5;
                        downloadDialog?.setProgressBar(progress);
                        L.e("downloadDialog", "progress== " + progress)
                        if(progress == 50){
                            findViewById<VideoPreviewView2>(R.id.videoView).isTakePicture = true
                        }
                    }
                }.start()
            }
        })
        // Pauses the preview and every player, then seeks to tmpDetail.frame × 40 ms (frame 50
        // gives 2000 ms) so that the captured frame comes from that point.
        findViewById<TextView>(R.id.tv_export).setOnClickListener {
            findViewById<VideoPreviewView2>(R.id.videoView).pause()
            closeTextDisplay()
            for (mMediaPlayer in mMediaPlayers) {
                mMediaPlayer.pause();
            }
            val i: Int = tmpConfig.tmpDetail.frame!!.toInt() * 40
            findViewById<VideoPreviewView2>(R.id.videoView).seekTo(i, 2);
            // Only templates with select_photo 1 offer the image-or-video choice. All others go
            // straight to the video capture path.
            if (tmpConfig.tmpDetail.select_photo == 1) {
                popupImg?.showPopupWindow()
            } else {
                needvideo = 0
                downloadDialog?.show()
                downloadDialog?.setMessage("视频处理中..")
                downloadDialog?.showProgress(true);
                Thread{
                    Thread.sleep(800)
                    findViewById<VideoPreviewView2>(R.id.videoView).isTakePicture = true
                }.start()
            }

        }
        // Flips the play button and starts or pauses the preview together with every ExoPlayer.
        // isSeekDown is cleared so progress updates reach the seek bar again.
        findViewById<ImageView>(R.id.isPlay).setOnClickListener(View.OnClickListener {
            isSeekDown = false
            findViewById<ImageView>(R.id.isPlay).isSelected = !findViewById<ImageView>(R.id.isPlay).isSelected
            if (findViewById<ImageView>(R.id.isPlay).isSelected) {
                findViewById<VideoPreviewView2>(R.id.videoView).start()
                for (mMediaPlayer in mMediaPlayers) {
                    mMediaPlayer.play();
                }
            } else {
                findViewById<VideoPreviewView2>(R.id.videoView).pause()
                for (mMediaPlayer in mMediaPlayers) {
                    mMediaPlayer.pause();
                }
            }
        })

        // save builds the renderer and the slot list first. mBitMapText is then emptied so
        // saveText can refill it through textDrawer3.
        save()

        MainToken.mBitMapText.clear()
        saveText()
    }

    /**
     * Snapshots every overlay in paster_view into MainToken.textBitMap. With no overlays, the
     * previous value stays, which is null right after onCreate.
     */
    private fun chuliText() {
        if (findViewById<FrameLayout>(R.id.paster_view).childCount != 0) {
            val bitmap = CodeUtils.viewSaveToBitmap(findViewById<FrameLayout>(R.id.paster_view))
            findViewById<FrameLayout>(R.id.paster_view).requestLayout()
            val matter = TempData.Matter()
            matter.time_start = 0
            matter.time_end =  videoDuration.toLong()
            matter.w =  720
            matter.h =  1280
            matter.x =  0
            matter.y =  0
            MainToken.textBitMap = bitmap
        }
    }

    var fileFont: File? = null
    /**
     * Places the text overlays, keeps the input bar above the keyboard, and wires the text list
     * and its confirm button.
     */
    fun saveText() {
        fileFont = getExternalFilesDir("font")
        // The worker thread only posts each TextDoUtil.lineBits2 entry to the UI thread, because
        // textDrawer3 creates and changes views.
        Thread(Runnable {
            for (entry in TextDoUtil.lineBits2) {
                runOnUiThread(Runnable {
                    textDrawer3(
                        entry.key,
                        entry.value
                    )
                })
            }
        }).start()
        KeyboardStateObserver.getKeyboardStateObserver(this@PerviewJianActivity)
            .setKeyboardVisibilityListener(object : KeyboardStateObserver.OnKeyboardVisibilityListener{
                // Sets the spacer under the input bar to the covered height: MainToken.height
                // minus the visible frame, plus the navigation bar. Bars under 100 px get 10 px
                // more; for example, 2400 − 1500 + 80 + 10 = 990.
                override fun onKeyboardShow() {
                   var rect: Rect =  Rect()
                    window.decorView.getWindowVisibleDisplayFrame(rect)
                    val height = rect.height()
                    val h2 = MainToken.height - height + App.navigation_bar_height + 10;
                    val h3 = MainToken.height - height + App.navigation_bar_height;
                    if (App.navigation_bar_height < 100) {
                        findViewById<View>(R.id.wHeight).getLayoutParams().height = h2;
                    } else {
                        findViewById<View>(R.id.wHeight).getLayoutParams().height = h3;
                    }
                    findViewById<View>(R.id.wHeight).requestLayout()
                }

                // Closing the keyboard also hides the input bar.
                override fun onKeyboardHide() {
                    findViewById<LinearLayoutCompat>(R.id.ll_search).visibility =
                        View.GONE
                }
            })
        adapterText = getAdapterText2()
        findViewById<RecyclerView>(R.id.review_text).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.review_text).setAdapter(adapterText)
        findViewById<FrameLayout>(R.id.paster_view).setOnClickListener(View.OnClickListener {
            closeTextDisplay()
        })
        // A row's position equals its index in jianJson.materials.texts, which textPos relies on.
        adapterText!!.setNewData(jianJson.materials.texts)
        // Rejects empty input, stores the new content on texts[textPos], refreshes the list, then
        // redraws the overlay bitmap through TextDoUtil.textDrawer2, whose result goes to
        // SaveTextCallback.
        findViewById<ImageView>(R.id.btn_ok).setOnClickListener(View.OnClickListener {
            if (findViewById<EditText>(R.id.et_search).text.toString().length == 0) {
                ToastUtils.show("请输入需要显示的内容")
                return@OnClickListener
            }
            findViewById<LinearLayoutCompat>(R.id.ll_search).visibility =
                View.GONE
            hideInputManager()
            // Vertical texts get a newline after every character except the last, so "abc" becomes
            // "a\nb\nc". A single character is stored as is.
            if (jianJson.materials.texts[textPos].isVertical) {
                var s: String = findViewById<EditText>(R.id.et_search).text.toString()
                if (s.length == 1) {
                    jianJson.materials.texts[textPos].newContent = s
                } else {
                    var bits: String = "";
                    for (i in 0..s.length - 2) {
                        bits = bits + s[i] + "\n"
                    }
                    bits = bits + s[s.length - 1]
                    jianJson.materials.texts[textPos].newContent = bits
                }
            } else {
                jianJson.materials.texts[textPos].newContent = findViewById<EditText>(R.id.et_search).text.toString()
            }
            adapterText?.notifyDataSetChanged()
            L.e("花字44444", "newContent 222==" + findViewById<EditText>(R.id.et_search).text + " ")
            TextDoUtil.textDrawer2(
                findViewById<RelativeLayout>(R.id.rel_text), jianJson.materials.texts[textPos],
                SaveTextCallback(this)
            )
        })
    }


    /**
     * If an overlay tagged with this segment already exists, it swaps in the new bitmap and makes
     * that overlay the only active one. Otherwise it creates a DragView, records the bitmap in
     * MainToken.mBitMapText and tags the view with the segment, which staticText and currText
     * depend on.
     */
    fun textDrawer3(segments: JianJson.TracksDTO.SegmentsDTO, lineBit: Bitmap) {
        val textsDTO = segments.textsDTO
        val viewGroup = findViewById<FrameLayout>(R.id.paster_view)


        val childCount = viewGroup.childCount
        for (i in 0 until childCount) {
            val childAt = viewGroup.getChildAt(i)
            if (childAt.tag == segments) {
                val dragView = childAt as DragView
                dragView.setImageBitmap(lineBit)
                closeTextDisplay()
                dragView.isEvent = true
                return
            }
        }
        L.e("shadowAlpha", "textDrawer3 ==" + textsDTO.id + " ")
        val dragView2 = DragView(this, 1)
        dragView2.setCancelable(false)
        MainToken.mBitMapText.put(segments, lineBit)
        val contentImage = dragView2.contentImage
        contentImage!!.setImageBitmap(lineBit)
        dragView2.isEvent = false
        dragView2.clickCall = (
            TextDrawerCallback(
                segments,
                this,
                dragView2
            )
        )
        dragView2.tag = segments
        findViewById<FrameLayout>(R.id.paster_view).addView(dragView2)
        // setSegment is posted so that it runs after the new view has been added and laid out.
        dragView2.post(Runnable { dragView2.setSegment(segments) })
        // The container is shown only once it holds one overlay per text, so all texts appear
        // together.
        if (findViewById<FrameLayout>(R.id.paster_view).childCount ==
            jianJson.materials.texts.size
        ) {
            findViewById<FrameLayout>(R.id.paster_view).visibility = View.VISIBLE
        }
    }

    /**
     * Forwards the playback time from the renderer to every overlay's textDo on the UI thread.
     * Every child of paster_view is assumed to be a DragView.
     */
    fun currText(time: Long) {
        if (findViewById<FrameLayout>(R.id.paster_view) == null) {
            return
        }
        findViewById<FrameLayout>(R.id.paster_view).post(Runnable {
            if (findViewById<FrameLayout>(
                    R.id.paster_view
                ).childCount == 0) {
                return@Runnable
            }
            val childCount: Int = findViewById<FrameLayout>(R.id.paster_view).childCount
            for (i in 0 until childCount) {
                (findViewById<FrameLayout>(R.id.paster_view).getChildAt(i) as DragView).textDo(
                    time
                )
            }
        })
    }

    /**
     * Builds the preview renderer with a final flag of false, whereas openEdit passes true for its
     * render. Each VideoDrawer2 or VapJianDrawer gets an ExoPlayer once its surface texture is
     * ready.
     */
    fun save() {
        val videoDrawer: MainRenderer = ExportJianUtils.getVideoDrawer(
            this,
            jianJson,
            MainToken.mBitMap,
            tmpConfig.isWater, false
        )
        mDrawer = videoDrawer
        for (iDrawer in videoDrawer.drawers) {
            if (iDrawer is VideoDrawer2) {
                iDrawer.getSurfaceTexture { st ->
                    initPlayer2(iDrawer.mMatter.path, Surface(st))}
            }
            if (iDrawer is VapJianDrawer) {
                iDrawer.getSurfaceTexture { st ->
                    initPlayer2(iDrawer.mMatter.path, Surface(st))
                }
            }
        }
        // Receives the playback time in ms. Unless the user is dragging, it syncs the seek bar and
        // label while playing and highlights the last slot whose time_start ≤ time; with starts 0,
        // 3000 and 6000, a time of 4500 selects slot 1. Before the first start, every flag is
        // cleared and the list is not refreshed.
        videoDrawer.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
                currText(item)
                if (!isSeekDown) {
                    findViewById<SeekBar>(R.id.videoSeek).post(Runnable {
                        if (findViewById<VideoPreviewView2>(R.id.videoView).isPlaying) {
                            run {
                                findViewById<SeekBar>(R.id.videoSeek).setProgress(item.toInt())
                                findViewById<TextView>(R.id.time_curr).text = getTime(item.toInt())
                            }
                        }
                    })
                    var indices: Int = -1
                    var i = 0
                    while (i < adapter!!.data.size) {
                        val matter: TempData.Matter = adapter!!.getData()[i]
                        if (item >= matter!!.time_start) {
                            indices = i
                        }
                        matter.isSel = false
                        i++
                    }
                    if (indices == -1) {
                        return
                    }
                    adapter!!.getData()[indices].isSel = true
                    runOnUiThread(Runnable {
                        adapter!!.notifyDataSetChanged()
                        // Scrolls only when the highlight changes, aiming one item past it so that
                        // the next slot shows. With 5 items, slot 2 scrolls to 3, and the last
                        // slot stays at 4.
                        if (curPos != indices) {
                            curPos = indices
                            indices = if (indices >= adapter!!.data.size - 1) indices else indices + 1
                            findViewById<RecyclerView>(R.id.review_res).scrollToPosition(indices)
                        }
                    })
                }
            }
        })
        adapter = getAdapter2()
        findViewById<RecyclerView>(R.id.review_res).adapter = adapter
        findViewById<LinearLayout>(R.id.ll_video).isSelected = true
        // With slots, the first is preselected and the video tab is active. With none, the video
        // tab and list are hidden and the text list opens instead.
        if (tmpConfig.matter.size != 0) {
            tmpConfig.matter[0].isSel = true
            adapter!!.addAll(tmpConfig.matter)
        } else {
            findViewById<LinearLayout>(R.id.ll_video).visibility = View.GONE
            findViewById<RecyclerView>(R.id.review_res).visibility = View.GONE
            findViewById<RecyclerView>(R.id.review_text).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_video).isSelected = false
            findViewById<LinearLayout>(R.id.ll_text).isSelected = true
        }
        // The text tab is shown only for templates with isInText.
        if (tmpConfig.isInText) {
            findViewById<LinearLayout>(R.id.ll_text).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_text).visibility = View.GONE
        }
        // The two tabs switch between the slot list and the text list and drop overlay focus.
        findViewById<LinearLayout>(R.id.ll_text).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_video).isSelected = false
            findViewById<LinearLayout>(R.id.ll_text).isSelected = true
            closeTextDisplay()
            findViewById<RecyclerView>(R.id.review_res).visibility = View.GONE
            findViewById<RecyclerView>(R.id.review_text).visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.ll_video).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_video).isSelected = true
            findViewById<LinearLayout>(R.id.ll_text).isSelected = false
            closeTextDisplay()
            findViewById<RecyclerView>(R.id.review_res).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.review_text).visibility = View.GONE
        }
        // The main video's duration in ms comes from metadata. The !! throws if the file reports
        // none.
        val retrieverTime = MediaMetadataRetriever()
        retrieverTime.setDataSource(bgVideo)
        videoDuration = retrieverTime.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            .toInt()
        retrieverTime.release()
        // 视频总时长，毫秒
        Constants.videoTime = videoDuration.toLong()
        findViewById<SeekBar>(R.id.videoSeek).max = videoDuration
        findViewById<TextView>(R.id.time_end).text = getTime(videoDuration)
        val paths = ArrayList<String>()
        L.e("播放地址","bgVideo "+bgVideo)
        paths.add(bgVideo)
        // The preview plays only bgVideo, and mDrawer renders the template layers over it.
        findViewById<VideoPreviewView2>(R.id.videoView).setVideoPath(paths)
        findViewById<VideoPreviewView2>(R.id.videoView).setIMediaCallback(this)
        findViewById<ImageView>(R.id.remake).visibility = View.GONE

        findViewById<VideoPreviewView2>(R.id.videoView).setmDrawer(mDrawer);

        findViewById<SeekBar>(R.id.videoSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                L.e("滑块动作: ", "onStartTrackingTouch == " + seekBar.progress)
            }

            // On release: updates the label, stores startPoint, and seeks the preview and every
            // player to the same ms. Everything is left paused with the play button off, whether
            // or not it was playing before.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                L.e("滑块动作: ", "onStopTrackingTouch == " + seekBar.progress)
                findViewById<TextView>(R.id.time_curr).text = getTime(seekBar.progress)
                startPoint = seekBar.progress
                if (findViewById<VideoPreviewView2>(R.id.videoView).isPlaying) {
                    findViewById<VideoPreviewView2>(R.id.videoView).pause()
                    for (mMediaPlayer in mMediaPlayers) {
                        mMediaPlayer.pause();
                    }
                    findViewById<ImageView>(R.id.isPlay).setSelected(false)
                }

                findViewById<VideoPreviewView2>(R.id.videoView).seekTo(seekBar.progress, 2);
                for (mMediaPlayer in mMediaPlayers) {
                    mMediaPlayer.seekTo(startPoint.toLong())
                }
                findViewById<VideoPreviewView2>(R.id.videoView).pause()
                for (mMediaPlayer in mMediaPlayers) {
                    mMediaPlayer.pause();
                }

                findViewById<ImageView>(R.id.isPlay).setSelected(false)
            }
        })

        findViewById<SeekBar>(R.id.videoSeek).setOnTouchListener(object : View.OnTouchListener{
            // A press pauses everything at once. isSeekDown is true only for move events, and
            // returning false lets the seek bar still handle the touch.
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                L.e("滑块动作: ", "event == "+event.action)
                if(event.action == MotionEvent.ACTION_DOWN){
                    findViewById<VideoPreviewView2>(R.id.videoView).pause()
                    for (mMediaPlayer in mMediaPlayers) {
                        mMediaPlayer.pause();
                    }
                    findViewById<ImageView>(R.id.isPlay).setSelected(false)
                }
                isSeekDown = event.action == MotionEvent.ACTION_MOVE
                return false
            }
        })
    }

    /**
     * Hides the soft keyboard that the text list opens for et_search.
     */
    fun hideInputManager() {
        inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * Turns off touch handling on every overlay. Callers run it before activating a single
     * overlay.
     */
    fun closeTextDisplay() {
        for (i in 0 until findViewById<FrameLayout>(R.id.paster_view).childCount) {
            (findViewById<FrameLayout>(R.id.paster_view).getChildAt(i) as DragView).isEvent = (
                false
            )
        }
    }

    /**
     * Receives the captured preview frame, refreshes the text snapshot and draws paster_view over
     * the frame with bitADD. With needvideo 0, the frame goes to ExportJianActivity.imgBitmap and
     * export runs. Otherwise it is saved as a timestamped PNG under DCIM/Camera, and the media
     * scanner is told twice, by broadcast and by scanFile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOpenGLImageEvent(event: OpenGLImageEvent) {
        popupImg?.dismiss()
        downloadDialog?.dismiss()
        chuliText()
        if (findViewById<FrameLayout>(R.id.paster_view).childCount > 0) {
            val bitmap = CodeUtils.viewSaveToBitmap(findViewById<FrameLayout>(R.id.paster_view))
            findViewById<FrameLayout>(R.id.paster_view).requestLayout()
            event.bitmap = CodeUtils.bitADD(event.bitmap, bitmap)
        }
        if (needvideo == 0) {
            ExportJianActivity.imgBitmap = event.bitmap
            isWater = true
            findViewById<TextView>(R.id.tv_export).isClickable = false
            // The export button stays disabled until export has been called.
            chekTip {
                export()
                findViewById<TextView>(R.id.tv_export).isClickable = true
            }
        } else {
            if (event.bitmap == null) {
                ToastUtils.show("图片生成失败，请重试")
            } else {
                val filePath: String = Constants.getPath2(
                    "DCIM/Camera/",
                    System.currentTimeMillis()
                        .toString() + "_zfm.png"
                )
                CodeUtils.saveBitmaptoFile2(event.bitmap, filePath)
                sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$filePath")
                    )
                )
                val path: Array<String> = arrayOf<String>(filePath)
                MediaScannerConnection.scanFile(this, path, null, null)
                ToastUtils.show("保存成功: $filePath")
            }
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPageEvent(event: UserPageEvent) {
        if (event.type == 1 || event.type == 0) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Pauses the preview and every player when the screen leaves the foreground, so nothing plays
     * in the background.
     */
    override fun onPause() {
        super.onPause()
        findViewById<ImageView>(R.id.isPlay).setSelected(false)
        findViewById<VideoPreviewView2>(R.id.videoView).pause()
        for (mMediaPlayer in mMediaPlayers) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Unregisters from EventBus, tears down the preview, releases and forgets every ExoPlayer, and
     * empties BitmapCache.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this);
        findViewById<VideoPreviewView2>(R.id.videoView).onDestroy()
        for (mMediaPlayer in mMediaPlayers) {
            mMediaPlayer.release()
        }
        mMediaPlayers.clear()
        BitmapCache.getInstance().clearCache()
        super.onDestroy()
    }


    /**
     * Each row shows a text's content. A tap pauses the preview, opens the input bar prefilled and
     * shows the keyboard, then stores textPos and activates the overlay at the same child index.
     * Overlay order in paster_view is assumed to follow the texts order.
     */
    private fun getAdapterText2(): BaseQuickAdapter<JianJson.MaterialsDTO.TextsDTO, BaseViewHolder> {
        val adapter: BaseQuickAdapter<JianJson.MaterialsDTO.TextsDTO, BaseViewHolder> =
            object :
                BaseQuickAdapter<JianJson.MaterialsDTO.TextsDTO, BaseViewHolder>(R.layout.item_tm_text) {
                override fun convert(helper: BaseViewHolder, item: JianJson.MaterialsDTO.TextsDTO, pos: Int) {
                    helper.setText(com.zendeza.editvideo.R.id.tv_title, item.txtContent)
                        .setOnClickListener(R.id.all) { v: View? ->
                            findViewById<VideoPreviewView2>(R.id.videoView).pause()
                            findViewById<LinearLayoutCompat>(R.id.ll_search).visibility =
                                View.VISIBLE
                            findViewById<EditText>(R.id.et_search).setText(item.txtContent)
                            findViewById<EditText>(R.id.et_search).requestFocus()
                            val imm: InputMethodManager =
                                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showSoftInput(
                                findViewById<EditText>(
                                    R.id.et_search),
                                InputMethodManager.SHOW_IMPLICIT
                            )
                            textPos = pos
                            closeTextDisplay()
                            (findViewById<FrameLayout>(R.id.paster_view)
                                .getChildAt(pos) as DragView).isEvent = true
                        }
                }
            }
        return adapter
    }

    private fun getAdapter2(): BaseQuickAdapter<TempData.Matter, BaseViewHolder> {
        return PerviewJianAdapter(this)
    }

   override fun onVideoChanged(info: VideoInfo?) {
    }

    override fun onVideoPrepare() {
    }

    /**
     * These preview callbacks keep the play button in step with the player.
     */
    override fun onVideoStart() {
        findViewById<ImageView>(R.id.isPlay).setSelected(true)
    }

    override fun onVideoPause() {
        findViewById<ImageView>(R.id.isPlay).setSelected(false)
    }

    /**
     * Loops playback: resets the seek state, returns the preview to 0, and restarts every
     * ExoPlayer from 0.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        L.e("onCompletion", "startPoint "+startPoint)
        startPoint = 0
        isSeekDown = false
        findViewById<ImageView>(R.id.isPlay).setSelected(true)
        findViewById<VideoPreviewView2>(R.id.videoView).seekTo(0, 2);
        for (mMediaPlayer in mMediaPlayers) {
            mMediaPlayer.seekTo(0)
            mMediaPlayer.play();
        }
    }

    /**
     * Formats ms as zero-padded "mm:ss"; 75500 gives "01:15". Minutes are not capped, so 6,000,000
     * ms gives "100:00".
     */
    fun getTime(time: Int): String {
        val ts: Int = time / 1000
        val cm: Int
        val cs: Int

        cm = ts / 60
        cs = ts % 60


        var sCm: String = ""
        sCm = if (cm <= 9) {
            "0$cm"
        } else {
            "$cm"
        }
        var sCs: String = ""
        sCs = if (cs <= 9) {
            "0$cs"
        } else {
            "$cs"
        }
        return "$sCm:$sCs"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This request code is the one photo() uses for the camera permission. When granted, the
        // photo camera opens.
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePicker.getInstance().takePicture(this, ImagePicker.REQUEST_CODE_TAKE)
            } else {
                ToastUtils.show(getString(R.string.ip_str_no_permission))
            }
        }
    }

    /**
     * Three results feed changeImage: the picker passes its path and type, and a missing extra is
     * silently ignored. A camera photo is added to the gallery and passed with an empty type; a
     * captured video is resolved to a file path, scanned and passed as "video".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_DYNAMIC && resultCode == RESULT_OK) {
            try {
                var path: String = data!!.getStringExtra("path")!!
                var type: String = data!!.getStringExtra("type")!!
                changeImage(path, type)
            } catch (e: Exception) {
            }
        }

        if (resultCode === RESULT_OK && requestCode == ImagePicker.REQUEST_CODE_TAKE) {
            //发送广播通知图片增加了
            ImagePicker.galleryAddPic(this, ImagePicker.getInstance().getTakeImageFile());
            val path: String = ImagePicker.getInstance().getTakeImageFile().absolutePath
            ToastUtils.show("图片已保存到相册，$path")
            changeImage(path,"")
        }
        if (resultCode === RESULT_OK && requestCode == REQUEST_VIDEO_CAPTURE) {
            val videoUri = data!!.data!!
            val filePath = UriUtils.getFileAbsolutePath(this, videoUri)
            ToastUtils.show("视频已保存到相册，$filePath")
            //发送广播通知图片增加了
            sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    videoUri
                )
            )
            ToastUtils.show("图片已保存到相册，$filePath")
            changeImage(filePath!!,"video")
        }
    }

    /**
     * Pins fontScale to 1 so the system font size setting cannot change text sizes in this screen.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        if (resources != null && resources.configuration != null) {
            val configuration: Configuration = resources.configuration
            if (configuration.fontScale != 1.0f) {
                configuration.fontScale = 1.0f  //1.0f表示标准字体大小，大于1表示比标准大，小于1表示比标准小
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
        }
        return resources
    }


    /**
     * Checks the chosen picture in one of four modes: isAIPro, isAI or isIsedge, isCheckFace, or
     * plain appraisal. Every success ends in done(index, result, file), and every failure
     * dismisses the dialog, usually with a toast.
     */
    fun changeImage2(path: String) {
        path2 = path
        mProgress = 0
        // A dialog is created and shown only when none exists. Usually changeImage has already
        // shown one, which is reused here.
        if (downloadDialog == null) {
            downloadDialog = DownloadDialog(this)
            downloadDialog!!.show()
        }
        downloadDialog!!.setMessage("图像检测中...")
        downloadDialog!!.setProgressBar(0)
        // Dismissal drops the proThread reference. That thread also stops by itself once the
        // dialog is hidden.
        downloadDialog!!.setOnDismissListener(DialogInterface.OnDismissListener { dialog ->
            proThread = null
        })

        val imgFile: ArrayList<File> = ArrayList()
        val file = File(path2)
        imgFile.add(file)
        tmpConfig.matter[mPosition].img = path2

        // In AIPro mode, every slot sharing the current slot's tag gets the new picture and is
        // processed. Slots with a ref_url go through upDataAIProFile2 and then
        // Constants.getAIProImage. The rest go through appraisal, whose results are collected in
        // upFileDatas.
        if (tmpConfig.isAIPro) {
            val indexs: ArrayList<Int> = ArrayList()
            for (matter in tmpConfig.matter) {
                if (matter.tag == tmpConfig.matter[mPosition].tag) {
                    indexs.add(tmpConfig.matter.indexOf(matter))
                    matter.img = path2
                }
            }
            L.e("isAIProisAIPro ", "indexs " + indexs.size)
            val upFileDatas: ArrayList<UpFileData> = ArrayList()
            for(index in indexs){
                // chekMatter and tmpConfig.matter are indexed in parallel, so the slot index also
                // selects the segment's ref_url and api_url.
                if (chekMatter[index].ref_url.length >0) {
                    cPresenter!!.upDataAIProFile2(imgFile, tmpConfig.tmpDetail.template_id,
                        chekMatter[index].ref_url, chekMatter[index].api_url,
                        { bytesRead, contentLength, done -> },
                        object : BaseView<StrBean> {
                            override fun error() {
                                downloadDialog!!.dismiss()
                            }
                            override fun result(strBean: StrBean) {
                                if (strBean.code == 0) {
                                    downloadDialog!!.setMessage("图片合成中...")
                                    Constants.getAIProImage(
                                        cPresenter!!,
                                        downloadDialog!!,
                                        strBean.data,
                                        ChangeImage2ResultCallback(
                                            this@PerviewJianActivity, upFileDatas,  indexs, file)
                                    )
                                } else {
                                    downloadDialog!!.dismiss()
                                    ToastUtils.show(strBean.msg)
                                }
                            }
                        }
                    )
                } else {
                    cPresenter!!.appraisal(imgFile, object : BaseView<UpFileBean> {
                        override fun result(upFileBean: UpFileBean) {
                            if (upFileBean.code == 0) {
                                if (upFileBean.data[0].state != 0) {
                                    ToastUtils.show("图片" + upFileBean.data[0].msg + "，请重新选择")
                                    downloadDialog!!.dismiss()
                                } else {
                                    upFileDatas.add(upFileBean.data[0])
                                    // done runs only after every appraisal in the batch has
                                    // succeeded. Each result goes to the matter index at the same
                                    // position in indexs.
                                    if (upFileDatas.size == indexs.size) {
                                        for (fileData in upFileDatas) {
                                            done(indexs[upFileDatas.indexOf(fileData)], fileData, file)
                                        }
                                    }
                                }
                            } else {
                                downloadDialog!!.dismiss()
                                ToastUtils.show(upFileBean.msg)
                            }
                        }
                        override fun error() {
                            downloadDialog!!.dismiss()
                        }
                    })
                }
            }
        } else {
            // AI and edge uploads differ only in their flags: AI sends "yes", ai_depict and the
            // photo map, while edge sends "edge" with empty or null values. A null first item, or
            // any item with an empty share URL, rejects the picture; otherwise data[0] goes to
            // done for the current slot.
            if (tmpConfig.isAI || tmpConfig.isIsedge) {
                tmpConfig.matter[0].img = path2
                cPresenter!!.upDataTempFile(imgFile, tmpConfig.tmpDetail.template_id,
                    if (tmpConfig.isAI) {
                        "yes"
                    } else {
                        ""
                    },
                    if (tmpConfig.isAI) {
                        ""
                    } else {
                        "edge"
                    },
                    if (tmpConfig.isAI) {
                        tmpConfig.ai_depict
                    } else {
                        ""
                    },
                    if (tmpConfig.isAI) {
                        jianJson.config.photoMap
                    } else {
                        null
                    },
                    { bytesRead, contentLength, done -> },
                    object : BaseView<UpFileBean> {
                        override fun error() {
                            downloadDialog!!.dismiss()
                        }
                        override fun result(upFileBean: UpFileBean) {
                            if (upFileBean.code == 0) {
                                if (upFileBean.data[0] == null) {
                                    downloadDialog!!.dismiss()
                                    ToastUtils.show("图片不合格，请重新选择")
                                } else {
                                    for (i in upFileBean.data.indices) {
                                        if (upFileBean.data[i].koutu_share_img_url.length == 0) {
                                            downloadDialog!!.dismiss()
                                            ToastUtils.show("未检测到人像，请重新选择")
                                            return
                                        }
                                    }
                                    downloadDialog!!.setMessage("合成效果中...")
                                    done(
                                        mPosition,
                                        upFileBean.data[0],
                                        file
                                    )
                                }
                            } else {
                                downloadDialog!!.dismiss()
                                ToastUtils.show(upFileBean.msg)
                            }
                        }
                    })
            } else if (tmpConfig.isCheckFace) {
                // Face checking uploads with every optional flag empty and applies the same
                // rejection rules as the AI branch.
                cPresenter!!.upDataTempFile(imgFile, tmpConfig.tmpDetail.template_id, "", "", "", null,
                    { bytesRead, contentLength, done -> },
                    object : BaseView<UpFileBean> {
                        override fun error() {
                            downloadDialog!!.dismiss()
                        }
                        override fun result(upFileBean: UpFileBean) {
                            if (upFileBean.code == 0) {
                                if (upFileBean.data[0] == null) {
                                    downloadDialog!!.dismiss()
                                    ToastUtils.show("图片不合格，请重新选择")
                                } else {
                                    for (i in upFileBean.data.indices) {
                                        if (upFileBean.data[i].koutu_share_img_url.length == 0) {
                                            downloadDialog!!.dismiss()
                                            ToastUtils.show("未检测到人像，请重新选择")
                                            return
                                        }
                                    }
                                    downloadDialog!!.setMessage("合成效果中...")
                                    done(
                                        mPosition,
                                        upFileBean.data[0],
                                        file
                                    )
                                }
                            } else {
                                downloadDialog!!.dismiss()
                                ToastUtils.show(upFileBean.msg)
                            }
                        }
                    })
            } else {
                // Plain appraisal: a non-zero state rejects the picture with the server's message;
                // otherwise the local file goes to done.
                cPresenter!!.appraisal(imgFile, object : BaseView<UpFileBean> {
                        override fun result(upFileBean: UpFileBean) {
                            if (upFileBean.code == 0) {
                                if (upFileBean.data[0].state != 0) {
                                    ToastUtils.show("图片" + upFileBean.data[0].msg + "，请重新选择")
                                    downloadDialog!!.dismiss()
                                } else {
                                    downloadDialog!!.setMessage("合成效果中...")
                                    done(
                                        mPosition,
                                        upFileBean.data[0],
                                        file
                                    )
                                }
                            } else {
                                downloadDialog!!.dismiss()
                                ToastUtils.show(upFileBean.msg)
                            }
                        }

                        override fun error() {
                            downloadDialog!!.dismiss()
                        }
                    })
            }
        }
    }

    /**
     * Decodes the segment's video on a worker thread, caps the number of frames, and caches each
     * frame scaled to the slot size under key+index for the video drawers. The playback restart
     * happens only after the thumbnail for the dialog has loaded.
     */
    fun changeVideo(segment: JianJson.TracksDTO.SegmentsDTO) {
        val mBitmapParams = MediaMetadataRetriever.BitmapParams()
        mBitmapParams.preferredConfig = Bitmap.Config.RGB_565
        Thread(Runnable {
            val s = System.currentTimeMillis()
            retriever!!.setDataSource(segment.path)
            val widthString = retriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val heightString = retriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val rotation = retriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            L.e("播放地址", "widthString=$widthString heightString=$heightString rotation=$rotation ")
            val rotation2 = retriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
            var frameNum = if ((rotation2 != null)
            ) rotation2.toInt()
            else 0
            //视频时长
            val time2 = durationStr.toLong()
            //贴纸时长
            val time = segment.targetTimerange.duration / 1000
            // index is the number of 40 ms frames the sticker needs: a duration that gives 4000
            // after the division by 1000 yields 100.
            var index: Int = (time / 40).toInt()
            L.e("坐标计算", "index == $index")
            L.e("坐标计算", "framecount == $frameNum")
            L.e("坐标计算", "time2 == $time2  time == $time")
            //视频不满足一个循环，通过计算
            if (time2 < time) {
                if (frameNum != 0) {
                    frameNum -= 6
                } else {
                    frameNum = (time2 / 40).toInt() - 10
                }
            } else {
                //视频时长不小于贴纸时长时，帧数不超过贴纸所需帧数
                if (frameNum == 0 || frameNum >= index) {
                    frameNum = index
                }
            }
            //清空之前的数据
            for (i in 0..segment.framesIndex!!) {
                val key: String = segment.key + i
                BitmapCache.getInstance().removeBitmap(key)
            }
            segment.framesIndex = frameNum
            L.e("坐标计算", "index == " + segment.framesIndex)
            val frames: List<Bitmap> = retriever!!.getFramesAtIndex(0, frameNum, mBitmapParams)
            bits = frames
            // Frames are cached and playback resumes only while the dialog is still showing. Once
            // dismissed, the decoded frames stay only in bits.
            if (downloadDialog!!.isShowing) {
                for (i in bits.indices) {
                    val key: String = segment.key + i
                    val zoomFrames: Bitmap = CodeUtils.zoomFrames(
                        bits[i], segment.matter.width.toInt(), segment.matter.height.toInt()
                    )
                    BitmapCache.getInstance().putBitmap(key, zoomFrames)
                }
                // Loads a 150×150 center-cropped thumbnail for the dialog. On success, the UI
                // thread refreshes the list, closes the dialog and restarts playback through
                // upDataTextures2.
                Glide.with(this).asBitmap().load(segment.path).apply(
                    RequestOptions().override(150, 150).centerCrop()
                ).into(object : SimpleTarget<Bitmap>(150, 150) {
                    override fun onResourceReady(
                        bitmap: Bitmap,
                        glideAnimation: Transition<in Bitmap>?
                    ) {
                        downloadDialog!!.setBgUrl(bitmap)
                        downloadDialog!!.setUrl(segment.matter.path)
                        L.e("选择视频", " 视频解析用时 : " + (System.currentTimeMillis() - s))
                        runOnUiThread(Runnable {
                            isTips = true
                            adapter!!.notifyDataSetChanged()
                            downloadDialog!!.dismiss()
                            upDataTextures2()
                            isSeekDown = false
                            findViewById<ImageView>(R.id.isPlay).setSelected(true)
                            findViewById<VideoPreviewView2>(R.id.videoView).start()
                        })
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        L.e("itemsits", "item.getPath() ==2")
                    }
                })
            }
        }).start()
    }

    /**
     * Calls the callback synchronously with "go", so the caller's block has run before chekTip
     * returns.
     */
    fun chekTip(callback: ValueCallback<String>) {
        callback.onReceiveValue("go")
    }

    /**
     * Shows the check dialog with a simulated progress bar, then prepares the chosen file on a
     * worker thread. Videos are sampled and appraised, while pictures are linked into every
     * matching segment and passed on to changeImage2 or ImgLoader.
     */
    fun changeImage(path: String, type:String) {
        if (downloadDialog == null) {
            downloadDialog = DownloadDialog(this)
        }
        downloadDialog!!.show()
        downloadDialog!!.setProgressBar(0)
        downloadDialog!!.setMessage("图片检测中...")
        try {
            // Adds 1 every 800 ms in AIPro mode and every 300 ms otherwise, so reaching 98 takes
            // about 78 s or 29 s. The loop ends early as soon as the dialog is no longer showing.
            proThread = Thread(Runnable {
                while (mProgress != 98) {
                    if (!downloadDialog!!.isShowing) {
                        break
                    }
                    try {
                        mProgress += 1
                        if (tmpConfig.isAIPro) {
                            Thread.sleep(800)
                        } else {
                            Thread.sleep(300)
                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    downloadDialog?.setProgressBar(mProgress)
                }
            })
            proThread!!.start()
        } catch (e: Exception) {
        }
        val segment = chekMatter[mPosition]
        mProgress = 0
        L.e("坐标计算", " 图片解析用时 : " + type)
        Thread(Runnable {
            Thread.sleep(200)
            // Video sampling needs getFrameAtIndex, which exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if(type.startsWith("video")){
                    val s = System.currentTimeMillis()
                    retriever!!.setDataSource(path)
                    durationStr = retriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toString()
                    val rotation2 = retriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                    var frameNum = if ((rotation2 != null)
                    ) rotation2.toInt()
                    else 0
                    //视频时长
                    val time2 = durationStr.toLong()
                    //贴纸时长
                    val time = segment.targetTimerange.duration / 1000
                    // Four random frame indexes below index are sampled. With a shorter video,
                    // index becomes its frame count or estimate, and it is forced to at least 1
                    // because Random.nextInt needs a positive bound.
                    var index: Int = (time / 40).toInt()
                    //视频时长小于贴纸时长时，以视频帧数为上限
                    if ( time2 < time) {
                        //没有帧数时按时长估算
                        if (frameNum == 0) {
                            frameNum = (time2 / 40).toInt() - 10
                        }
                        index = frameNum
                    }
                    val bits = java.util.ArrayList<File>()
                    val s1 = java.util.ArrayList<Int>()
                    if (index < 1) index = 1
                    s1.add(Random().nextInt(index))
                    s1.add(Random().nextInt(index))
                    s1.add(Random().nextInt(index))
                    s1.add(Random().nextInt(index))
                    val mBitmapParams = MediaMetadataRetriever.BitmapParams()
                    mBitmapParams.preferredConfig = Bitmap.Config.RGB_565
                    val file1 = getExternalFilesDir("videotip")
                    for (s2 in s1) {
                        // Each sampled frame is saved at a third of its size as a timestamp-named
                        // PNG in "videotip". Frames the retriever cannot return are skipped, so
                        // fewer than four files may be sent.
                        val frameAtIndex = retriever!!.getFrameAtIndex(s2, mBitmapParams)
                        if (frameAtIndex != null) {
                            val bitmap = Bitmap.createScaledBitmap(
                                frameAtIndex, frameAtIndex.width / 3,
                                frameAtIndex.height / 3, false
                            )
                            val ss1 = file1!!.path + "/" + System.currentTimeMillis() + ".png"
                            CodeUtils.saveBitmaptoFile(bitmap, ss1)
                            bits.add(File(ss1))
                        }

                    }
                    L.e("raisalVideo", "appraisal path =1111")
                    cPresenter!!.appraisal(bits, ChangeImageUploadCallback(segment, this@PerviewJianActivity, path, s))
                }
            }

            // For pictures, the slot loses its mime type, and every segment sharing the slot's
            // materialId is pointed at the new file.
            if (!type.startsWith("video")) {
                segment.mimeType = ""
                tmpConfig.matter[mPosition].type = ""
                L.e("选择图片", " 图片解析用时 : $type")
                //非视频处理
                for (trackList in jianJson.tracks) {
                    for (chkSegments in trackList.segments) {
                        if (chkSegments.materialId.equals(segment.materialId)) {
                            chkSegments.mimeType = ""
                            L.e("视频", "视频==55 " + segment.path)
                            chkSegments.path = path
                        }
                    }
                }

                //检测图片
                if (tmpConfig.isFull) {
                    val imgFile = File(path)
                    ImgLoader.displayFileToBitmap(
                        this@PerviewJianActivity,
                        imgFile,
                        ChangeImageBitmapCallback(
                            this@PerviewJianActivity, path, imgFile
                        )
                    )
                } else {
                    runOnUiThread { changeImage2(path) }
                }
            }
        }).start()
    }

    /**
     * Applies a checked result to the slot given by the parameter, which shadows the field. Slot
     * 0's result is also kept as tmpConfig.imgData. The three branches either download a cut-out
     * or use the local file, and every one ends in selectPics.
     */
    fun done(mPosition: Int, upFileData: UpFileData, file: File) {
        if (mPosition == 0) {
            tmpConfig.imgData = upFileData
        }
        var s: String = "png"
        // AI or edge: the cut-out is saved under the template folder with its URL's extension.
        // Slot 0 gets the original picture and slot 1 the cut-out, so at least two slots must
        // exist.
        if (tmpConfig.isAI ||tmpConfig.isIsedge){
            try {
                s = upFileData.koutu_cut_img_url.substring(upFileData.koutu_cut_img_url.lastIndexOf("."))
            } catch (e: Exception) {
            }
            EasyHttp.downLoad(upFileData.koutu_cut_img_url)
                .savePath(file2.toString() + "/" + tmpConfig.tmpDetail.name+"/")
                .saveName(System.currentTimeMillis().toString()+ s)
                .execute(object : DownloadProgressCallBack<String>() {
                    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                    }

                    override fun onStart() {}
                    override fun onComplete(path: String) {
                        runOnUiThread {
                            adapter!!.data[0].img = path2
                            selectPics(adapter!!.data[0])
                            adapter!!.data[1].img = path
                            selectPics(adapter!!.data[1])
                        }
                    }

                    override fun onError(e: ApiException) {
                        downloadDialog?.dismiss()
                        ToastUtils.show("图片下载失败，请重试")
                    }

                })
        }else{
            // When no cut-out is involved, the local file becomes the slot image, is copied to
            // every slot with the same tag, and each of those slots is rendered by selectPics.
            if (!(tmpConfig.isAIPro && chekMatter[mPosition].ref_url.length > 0) && !tmpConfig.isKoutu){
                val data = adapter!!.data[mPosition]
                data.img = file.path
                tmpConfig.matter[mPosition].img = file.path!!
                tmpConfig.matter[mPosition].type = ""
                L.e("文件保存路径 " + mPosition + " ", file.path)
                adapter!!.notifyItemChanged(mPosition)
                var lo = ArrayList<TempData.Matter>()
                for (matter in tmpConfig.matter) {
                    if (data.tag == matter.tag) {
                        matter.img = data.img
                        lo.add(matter)
                    }
                }
                runOnUiThread(Runnable {
                    for(matter in lo){
                        selectPics(matter)
                    }
                })
            }else {
                L.e("文件保存路径 mPosition" + mPosition + " ", " ref_url " + chekMatter[mPosition].ref_url)
                L.e("文件保存路径 mPosition" + mPosition + " ", " koutu_cut_img_url " + upFileData.koutu_cut_img_url)
                val koutuCutImgUrl = upFileData.koutu_cut_img_url
                try {
                    s = koutuCutImgUrl.substring(koutuCutImgUrl.lastIndexOf("."))
                } catch (e: Exception) {
                    s = "png"
                }
                EasyHttp.downLoad(koutuCutImgUrl).savePath(file2.toString() + "/" + tmpConfig.tmpDetail.name+"/")
                    .saveName("" + System.currentTimeMillis() + s)
                    .execute(object : DownloadProgressCallBack<String?>() {
                        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                        }

                        override fun onStart() {}
                        // The downloaded cut-out replaces the slot image with type "png". Wardrobe
                        // slots also set resPath on same-tag slots, and the slot and its siblings
                        // are then rendered on the UI thread.
                        override fun onComplete(path: String?) {
                            adapter!!.data[mPosition].img = path!!
                            L.e("文件保存路径 " + mPosition + " $s", "path")
                            tmpConfig.matter[mPosition].img = path!!
                            tmpConfig.matter[mPosition].type = "png"
                            val data = adapter!!.data[mPosition]
                            adapter!!.notifyItemChanged(mPosition)
                            var lo = java.util.ArrayList<TempData.Matter>()
                            if (chekMatter[mPosition].wardrobe) {
                                for (matter in tmpConfig.matter) {
                                    if (data.tag == matter.tag) {
                                        matter.img = data.img
                                        matter.type = "png"
                                        matter.resPath = data.img
                                        lo.add(matter)
                                    }
                                }
                            } else {
                                for (matter in tmpConfig.matter) {
                                    if (data.tag == matter.tag) {
                                        matter.img = data.img
                                        lo.add(matter)
                                    }
                                }
                            }
                            runOnUiThread(Runnable {
                                selectPics(data)
                                for (matter in lo) {
                                    selectPics(matter)
                                }
                            })
                        }

                        override fun onError(e: ApiException) {
                            downloadDialog?.dismiss()
                            ToastUtils.show("图片下载失败，请重试")
                        }
                    })
            }

        }


    }


    /**
     * Decodes the slot image, at full size for isFull and otherwise scaled to the slot's w×h, and
     * stores it in MainToken.mBitMap under every adapter slot with the same segments_id. That
     * slot's sketch or feather flag selects a filter first. Every path ends in upDataTextures.
     */
    fun selectPics(matter: TempData.Matter?) {
        var bitmap: Bitmap?
        if(tmpConfig.isFull){
            bitmap = BitmapFactory.decodeFile(matter!!.img)
        }else{
            bitmap = CodeUtils.zoomBitmap(
                BitmapFactory.decodeFile(
                    matter!!.img
                ), matter!!.w, matter!!.h,tmpConfig.isKoutu
            )
        }
        L.e("luaContext444", "upDataTextures== segments_id " + matter.segments_id)
        for (i in adapter!!.data.indices) {
            L.e("luaContext444", "upDataTextures== adapter " + adapter!!.data[i].segments_id)
            if (adapter!!.data[i].segments_id == matter.segments_id) {
                adapter!!.data[i].img = matter.img
                if (tmpConfig.matter[i].skentch) {
                    MainToken.mBitMap[matter!!.segments_id] = GPUImageUtil.getGpuImage(
                        bitmap,
                        this@PerviewJianActivity,
                        GPUImageUtil.FilterEnum.Sketch
                    )
                } else if (tmpConfig.matter[i].feather) {
                    MainToken.mBitMap[matter!!.segments_id] =
                        CodeUtils.getTransAlphaBitmap(bitmap)!!
                } else {
                    MainToken.mBitMap[matter!!.segments_id] = bitmap!!
                }
                // If the current slot has a video effect, the bitmap is uploaded for edge
                // processing and the returned image is cached in MainToken.mBitMapEff by effect
                // id. Empty results and errors skip the cache but still refresh the textures.
                if (chekMatter[mPosition].videoEffects != null) {
                    val file = file2!!.path + "/" + System.currentTimeMillis() + ".png"
                    val list = ArrayList<File>()
                    CodeUtils.saveBitmaptoFile(bitmap, file)
                    list.add(File(file))
                    cPresenter!!.upDataTempFileEdge(list, tmpConfig.tmpDetail.template_id,
                        object : BaseView<UpFileBean> {
                            override fun result(upFileBean: UpFileBean) {
                                if (upFileBean.code == 0 && upFileBean.data.size > 0) {
                                    if (upFileBean.data[0].koutu_cut_img_url == "") {
                                        upDataTextures()
                                    } else {
                                        Glide.with(this@PerviewJianActivity).asBitmap().load(
                                            upFileBean.data[0].koutu_cut_img_url
                                        ).into(object : SimpleTarget<Bitmap>() {
                                            override fun onResourceReady(
                                                bitmap: Bitmap,
                                                glideAnimation: Transition<in Bitmap>?
                                            ) {
                                                MainToken.mBitMapEff[chekMatter[mPosition].videoEffects.id] = bitmap
                                                upDataTextures()
                                            }

                                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                                upDataTextures()
                                            }
                                        })
                                    }
                                } else {
                                    upDataTextures()
                                }
                            }

                            override fun error() {
                                upDataTextures()
                            }

                        })
                } else {
                    upDataTextures()
                }
            }
        }
    }

    /**
     * Opens a cropper for the current slot after copying over the segment's key and framesIndex.
     * Both croppers take their inputs through static fields, which are set before openMain.
     */
    override fun crop() {
        val item = tmpConfig.matter[mPosition]
        L.eJson2("选择图片", item)
        item.key = chekMatter[mPosition].key
        item.framesIndex = chekMatter[mPosition].framesIndex!!
        val type = item!!.type
        if (type.startsWith("video/")) {
            VideoCropw3Activity.mMatter = item
            VideoCropw3Activity.segment = chekMatter[mPosition]
            // After a video crop, the new frame count goes back to the segment, and the video
            // textures are reloaded.
            VideoCropw3Activity.listener = object : OnItemListener<TempData.Matter>{
                override fun onClick(matter: TempData.Matter) {
                    chekMatter[mPosition].framesIndex = matter.framesIndex
                    L.e("luaContext444", "matter.framesIndex " + matter.framesIndex)
                    L.e("luaContext444", "chekMatter[mPosition].framesIndex " + chekMatter[mPosition].framesIndex)
                    upDataTextures2()
                }
            }
            VideoCropw3Activity.openMain(this, item!!.w, item!!.h)
            perviewPopup?.dismiss()
        } else {
            ImageCropwActivity.mBitmap =
                BitmapFactory.decodeFile(item!!.img)
            ImageCropwActivity.listener = CropListener(item!!, this)
            perviewPopup?.dismiss()
            ImageCropwActivity.openMain(this, item!!.w, item!!.h)
        }
    }

    /**
     * On the UI thread, reloads video textures for every FrameBufferDrawer, in drawers or
     * beforeDrawers, whose matter id matches a "video/" segment. It then refreshes the list,
     * closes the dialog and resumes the preview and players.
     */
    fun upDataTextures2() {
        L.e("selectPics", "upDataTextures2 " )
        runOnUiThread {
            for (iDrawer in mDrawer!!.drawers) {
                if (iDrawer is FrameBufferDrawer) {
                    for (i in chekMatter.indices) {
                        if (iDrawer.mMatter.id == chekMatter[i].id) {
                            val mimeType = chekMatter[i].mimeType
                            if (mimeType.startsWith("video/")) {
                                iDrawer.upDataTexturesVideo(chekMatter[i])
                            }
                        }
                    }
                }
            }
            for (iDrawer in mDrawer!!.beforeDrawers) {
                if (iDrawer is FrameBufferDrawer) {
                    for (i in chekMatter.indices) {
                        if (iDrawer.mMatter.id == chekMatter[i].id) {
                            val mimeType = chekMatter[i].mimeType
                            if (mimeType.startsWith("video/")) {
                                iDrawer.upDataTexturesVideo(chekMatter[i])
                            }
                        }
                    }
                }
            }
            adapter?.notifyDataSetChanged()
            downloadDialog?.dismiss()
            isSeekDown = false
            findViewById<ImageView>(R.id.isPlay).setSelected(true)
            findViewById<VideoPreviewView2>(R.id.videoView).start()
            for (mMediaPlayer in mMediaPlayers) {
                mMediaPlayer.play()
            }
        }
    }

    /**
     * Pushes MainToken.mBitMap[id] with slot index i into each matching non-video
     * FrameBufferDrawer; the !! needs selectPics to have stored the bitmap. Effect drawers
     * matching the current slot's effect id get the cached effect bitmap when there is one.
     * Playback then resumes as in upDataTextures2.
     */
    fun upDataTextures() {
        L.e("selectPics", "upDataTextures " )
        runOnUiThread {
            for (iDrawer in mDrawer!!.drawers) {
                if (iDrawer is FrameBufferDrawer) {
                    for (i in chekMatter.indices) {
                        if (iDrawer.mMatter.id == chekMatter[i].id) {
                            val mimeType = chekMatter[i].mimeType
                            if (!mimeType.startsWith("video")) {
                                iDrawer.upDataTextures(MainToken.mBitMap[chekMatter[i].id]!!,i)
                            }
                        }
                    }
                }
                if (chekMatter[mPosition].videoEffects != null && iDrawer is EffectDrawer) {
                    val effectId = chekMatter[mPosition].videoEffects.id
                    if (iDrawer.mMatter.videoEffects.id.equals(effectId)) {
                        MainToken.mBitMapEff[effectId]?.let { iDrawer.upDataTextures(it, 0) }
                    }
                }
            }
            for (iDrawer in mDrawer!!.beforeDrawers) {
                if (iDrawer is FrameBufferDrawer) {
                    for (i in chekMatter.indices) {
                        if (iDrawer.mMatter.id == chekMatter[i].id) {
                            val mimeType = chekMatter[i].mimeType
                            if (!mimeType.startsWith("video")) {
                                iDrawer.upDataTextures(MainToken.mBitMap[chekMatter[i].id]!!,
                                    i
                                )
                            }
                        }
                    }
                }
                if (chekMatter[mPosition].videoEffects != null && iDrawer is EffectDrawer) {
                    val effectId = chekMatter[mPosition].videoEffects.id
                    if (iDrawer.mMatter.videoEffects.id.equals(effectId)) {
                        MainToken.mBitMapEff[effectId]?.let { iDrawer.upDataTextures(it, 0) }
                    }
                }
            }
            adapter?.notifyDataSetChanged()
            downloadDialog?.dismiss()
            isSeekDown = false
            findViewById<ImageView>(R.id.isPlay).setSelected(true)
            findViewById<VideoPreviewView2>(R.id.videoView).start()
            for (mMediaPlayer in mMediaPlayers) {
                mMediaPlayer.play()
            }
        }
    }

    /**
     * These two popup actions only show a toast.
     */
    override fun sound() {
        ToastUtils.show("开发中")
    }

    override fun more() {
        ToastUtils.show("开发中")
    }

    /**
     * Freezes the text overlays into bitmaps, then fills ExportJianActivity's static fields before
     * starting it, using the main video as both source paths. imgBitmap is set earlier by
     * onOpenGLImageEvent.
     */
    fun export() {
        staticText()
        findViewById<ImageView>(R.id.isPlay).setSelected(false)
        ExportJianActivity.mPath = bgVideo
        ExportJianActivity.native_path = bgVideo
        ExportJianActivity.bgPath = bgPath
        ExportJianActivity.isDel = false
        ExportJianActivity.mWidth = V_WIDTH
        ExportJianActivity.mHeight = V_HEIGHT
        ExportJianActivity.isWater = isWater
        ExportJianActivity.showBits = MainToken.mBitMap
        ExportJianActivity.videoDuration = videoDuration.toLong()
        ExportJianActivity.tmpConfig = tmpConfig
        startActivity(Intent(this, ExportJianActivity::class.java))
    }


    /**
     * Overlays without keyframes are rendered to a bitmap, passed through bitC3 and stored in
     * MainToken.mBitMapText under their segment. Keyframed overlays keep the bitmap from
     * textDrawer3, and each view's tag must be the segment that textDrawer3 set.
     */
    fun staticText() {
        val group: ViewGroup = findViewById<FrameLayout>(R.id.paster_view)
        val count: Int = group.childCount
        if (count > 0) {
            var i = 0
            while (i < count) {
                val childAt: View = group.getChildAt(i)
                val dragView2 :DragView = childAt as DragView
                val tag: JianJson.TracksDTO.SegmentsDTO = dragView2.getTag() as JianJson.TracksDTO.SegmentsDTO

                if(tag.commonKeyframes.size == 0){
                    val bitmap= CodeUtils.viewSaveToBitmap(childAt)
                    MainToken.mBitMapText[tag] = CodeUtils.bitC3(
                        bitmap,
                        tag
                    )
                    L.e(
                        "exportexport",
                        "bitmap.width==" + bitmap.getWidth().toString() + "  bitmap.height==" +bitmap.getHeight()
                            .toString() + "  "
                    )
                }
                ++i
            }
        }
    }


    /**
     * Shows a progress dialog, pauses all playback, freezes the texts, then renders the template
     * into an mp4 on a worker thread. ComposeListener receives the output paths in Ref.ObjectRef
     * holders.
     */
    private fun openEdit() {
        if (zIpDialog == null) {
            zIpDialog = ZIpDialog(this, "图片整理中...")
        }
        zIpDialog!!.show()
        if (exportMsgDialog == null) {
            // The dialog is built once: "ok" runs openEdit again and "no" closes the screen.
            exportMsgDialog = ExportMsgDialog(this, ValueCallback<String> { value ->
                if (value == "ok") {
                    openEdit()
                }
                if (value == "no") {
                    finish()
                }
            })
        }
        findViewById<VideoPreviewView2>(R.id.videoView).pause()
        findViewById<ImageView>(R.id.isPlay).setSelected(false)
        for (mMediaPlayer in mMediaPlayers) {
            mMediaPlayer.pause();
        }

        staticText()
        findViewById<LinearLayout>(R.id.ll_edit).isClickable = true
        Thread {
            cPresenter!!.getMusicHome(0, 1, tmpConfig.music_id, MusicResultCallback(
                this@PerviewJianActivity))
            val mVideoDecoders: java.util.ArrayList<VideoDecoder> = ArrayList()
            // A second renderer is built with its final flag set to true. Each secondary video
            // gets a VideoDecoder on its drawer surface instead of an ExoPlayer.
            val videoDrawer = ExportJianUtils.getVideoDrawer(
                this@PerviewJianActivity, jianJson,
                MainToken.mBitMap,
                tmpConfig.isWater, true
            )
            val outputVideoFile = Constants.getPath(
                Environment.DIRECTORY_MOVIES,
                "${System.currentTimeMillis()}_zfm.mp4"
            )
            val outputAudio = Constants.getPath(
                Environment.DIRECTORY_MOVIES,
                "${System.currentTimeMillis()}_zfmsp.mp4"
            )
            for (iDrawer in videoDrawer.drawers) {
                if (iDrawer is VideoDrawer2) {
                    val path = iDrawer.mMatter.path
                    val videoExtractor = VideoExtractor(path)
                    iDrawer.getSurfaceTexture { st ->
                        L.e("顶部视频", "VideoDrawer2 == $st");
                        val videoDecoder = VideoDecoder(videoExtractor, Surface(st))
                        videoDecoder.initVideo()
                        mVideoDecoders.add(videoDecoder);
                    }
                }
                if (iDrawer is VapJianDrawer) {
                    val path = iDrawer.mMatter.path;
                    val videoExtractor = VideoExtractor(path)
                    iDrawer.getSurfaceTexture { st ->
                        L.e("deCodedeCode", "videoDrawer initRender==22 ");
                        L.e("顶部视频", "VapJianDrawer == $st");
                        val videoDecoder = VideoDecoder(videoExtractor, Surface(st))
                        videoDecoder.initVideo()
                        mVideoDecoders.add(videoDecoder);
                    }
                }
            }
            // Composes bgVideo at 720×1280 with the renderer. For each composed time, every
            // decoder is advanced to that time so the secondary videos stay in step with the main
            // one.
            Mp4Composer(bgVideo, outputVideoFile).size(720, 1280).setVideoDrawer(videoDrawer)
                .fillMode(
                    FillMode.CUSTOM
                ).setDeCodeTime { time ->
                    for (i in mVideoDecoders) {
                        i.makeTime(time)
                    }
                }
                .customFillMode(FillModeCustomItem(1f, 0f, 0f, 0f, 720f, 1280f))
                .listener(
                    ComposeListener(
                        this@PerviewJianActivity, Ref.ObjectRef<String>().apply { element = outputVideoFile },
                        Ref.ObjectRef<String>().apply { element = outputAudio }
                    )
                )
                .start()
        }.start()
    }

    /**
     * 初始化播放器
     */
    private fun initPlayer2(path: String, sf: Surface) {
        // Runs on the UI thread, where the player is built, loops it on the drawer's surface and
        // starts it. Adding it to mMediaPlayers lets the play, pause, seek and release calls reach
        // it.
        runOnUiThread {
            val mMediaPlayer: ExoPlayer = ExoPlayer.Builder(this).build()
            mMediaPlayer.setVideoSurface(sf)
            val videoItem: MediaItem = MediaItem.fromUri(path)
            mMediaPlayer.setMediaItem(videoItem)
            mMediaPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            mMediaPlayer.prepare()
            mMediaPlayer.play()
            mMediaPlayers.add(mMediaPlayer)
        }

    }

    /**
     * Puts tmpConfig back into Constants.tempData, opens the editor with the rendered file and
     * closes the progress dialog, which openEdit must have created.
     */
    fun onCompleted2(outputPath: String) {

        this@PerviewJianActivity.runOnUiThread(Runnable {
            Constants.tempData = tmpConfig
            EidtVideoActivity.openMain(
                this@PerviewJianActivity,
                outputPath,
                tmpConfig,
                null
            )
            zIpDialog!!.dismiss()
        })
    }

    fun isSupportSwipeBack(): Boolean {
        return false
    }

    /**
     * A draft session updates the existing row's time and JSON, posts DraftsEvent(1) and closes
     * without asking. Otherwise the dialog's "ok" inserts a new type-0 row on a worker thread,
     * posts DraftsEvent(0) and closes. Any other answer closes without saving.
     */
    fun showDialog() {
        if (isDrafts) {
            animals!!.time = System.currentTimeMillis()
            animals!!.data = GsonManager.getInstance().toJson(tmpConfig)
            App.daoSession!!.getAnimalsDao().update(animals)
            EventBus.getDefault().post(DraftsEvent(1, animals))
            ToastUtils.show("已自动更新到模版草稿箱")
            finish()
            return
        }
        val draftsDialog = DraftsDialog(this, object : ValueCallback<String> {
            override fun onReceiveValue(w: String) {
                if (w == "ok") {
                    zIpDialog = ZIpDialog(this@PerviewJianActivity, "模版保存中...")
                    try {
                        zIpDialog!!.show()
                    } catch (e: Exception) {
                    }
                    Thread(Runnable {
                        val animals = Animals()
                        animals.type = 0
                        animals.time = System.currentTimeMillis()
                        animals.text = tmpConfig.tmp_title
                        animals.videoUrl = bgVideo
                        animals.imgUrl = tmpConfig.tmp_img
                        animals.duration =videoDuration
                        animals.data = GsonManager.getInstance().toJson(tmpConfig)
                        App.daoSession!!.getAnimalsDao().insert(animals)
                        EventBus.getDefault().post(DraftsEvent(0, animals))
                        runOnUiThread(Runnable { finish() })
                    }).start()
                } else {
                    finish()
                }
            }

        })
        draftsDialog.show()

    }

    /**
     * Back is consumed and routed through the save-draft prompt.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FinishEvent) {

    }

    /**
     * With camera permission, templates that allow video offer a choice: a photo through
     * ImagePicker, or the system video capture if any app handles it. Otherwise only a photo is
     * taken. Without permission, CAMERA is requested, and the result opens the photo camera.
     */
    override fun photo() {
        if (checkPermission(Manifest.permission.CAMERA)) {
            if (tmpConfig.isShowVideo) {
                if(cameraPopup == null){
                    cameraPopup =  CameraPopup(this, ValueCallback<String> { s ->
                        cameraPopup!!.dismiss()
                        if (s == "image") {
                            ImagePicker.getInstance().takePicture(this, ImagePicker.REQUEST_CODE_TAKE);
                        }
                        if (s == "video") {
                            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivityForResult(intent, REQUEST_VIDEO_CAPTURE)
                            }
                        }
                    })
                }
                cameraPopup!!.showPopupWindow()
            } else {
                ImagePicker.getInstance().takePicture(this, ImagePicker.REQUEST_CODE_TAKE);
            }

        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_PERMISSION_STORAGE
            )
        }
        perviewPopup?.dismiss()
    }

    /**
     * Opens a single-item picker limited to JPEG and PNG, with MP4 added when isShowVideo is set.
     * The result returns under REQUEST_DYNAMIC.
     */
    override fun change() {
        var mimeTypes =
            EnumSet.of(MimeType.JPEG, MimeType.PNG)
        if (tmpConfig.isShowVideo) {
            mimeTypes =
                EnumSet.of(MimeType.JPEG, MimeType.MP4, MimeType.PNG)
        }
        Matisse.from(this)
            .choose(mimeTypes, false)
            .showSingleMediaType(true)
            .maxSelectable(1)
            .countable(true)
            .capture(true)
            .captureStrategy(CaptureStrategy(true, "com.zendeza.cykj.fileProvider", "test"))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .autoHideToolbarOnSingleTap(true)
            .setShowVideo(tmpConfig.isShowVideo)
            .theme(R.style.Matisse_Dracula)
            .forResult(REQUEST_DYNAMIC)
        perviewPopup?.dismiss()
    }

    companion object {
        private const val POSITION = "PerviewActivity"
        /**
         * Stores the template and the optional draft in static holders that onCreate reads, then
         * starts the activity. NEW_TASK lets it start from a context that is not an activity.
         */
        fun openMain(
            context: Context, tempDet: TempData?,
            animals2: Animals?
        ) {
            Constants.tempData = tempDet
            TempOpenUtil.animals = animals2
            val intent = Intent(context, PerviewJianActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
