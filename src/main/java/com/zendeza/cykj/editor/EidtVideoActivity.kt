/*
 * Hosts a video editor screen. It plays a background video through videoView with a MainRenderer,
 * and builds a thumbnail timeline once the player reports the duration; initView runs only after
 * that. The user can lay text and sticker overlays (DragView children of paster_view) over the
 * video, and can pick background music. The music is downloaded, converted to AAC, trimmed and
 * played by a separate looping MediaPlayer that follows the video's play, pause and seek. Export
 * flattens all overlays into one bitmap drawer and passes state to ExportActivity through its
 * companion fields. Drafts arrive as an Animals record in JSON and are written back in showDialog.
 */
package com.zendeza.cykj.editor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.media.MediaPlayer
import android.media.MediaPlayer.OnPreparedListener
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback

import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager

import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.db.Animals
import com.zendeza.cykj.dialog.DraftsDialog
import com.zendeza.cykj.eventbus.DraftsEvent
import com.zendeza.editor.bean.EditVideoData
import com.zendeza.editor.bean.FontBean
import com.zendeza.editor.bean.MediaItem
import com.zendeza.editor.bean.MusicData
import com.zendeza.editor.bean.TabData
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.popou.ExportPopup
import com.zendeza.editor.popou.VolumePopup
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FFmpegUtil
import com.zendeza.editor.utlis.FileSizeUtil
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.KeyboardStateObserver
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.utlis.PlayerListener
import com.zendeza.editor.view.NotchInScreen
import com.zendeza.editor.view.ThumbLineBar
import com.zendeza.editor.view.ThumbLineConfig
import com.zendeza.editvideo.activity.MusicActivity
import com.zendeza.editvideo.layout.MusicLayout
import com.zendeza.editvideo.layout.StickerLayout
import com.zendeza.editvideo.layout.TextLayout
import com.zendeza.editvideo.view.ColorLayout
import com.zendeza.editvideo.view.DragView
import com.zendeza.editvideo.view.FontLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.drawer.BitmapSDrawer
import com.example.cj.videoeditor.drawer.VideoDrawer
import com.example.cj.videoeditor.media.MediaPlayerWrapper
import com.example.cj.videoeditor.media.VideoInfo
import com.example.cj.videoeditor.mediacodec.OnVideoCutFinishListener
import com.example.cj.videoeditor.mediacodec.VideoClipperAudio
import com.example.cj.videoeditor.renderer.MainRenderer
import com.hjq.toast.ToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog

import kotlinx.android.synthetic.main.activity_eidt_video.*

import java.io.IOException
import java.util.ArrayList
import java.util.EnumSet

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the timeline's seek listener and player source (ThumbLineBar.OnBarSeekListener,
 * PlayerListener) and as the video player's callback (MediaPlayerWrapper.IMediaCallback), so it
 * keeps the timeline, the video and the music player in step.
 */
class EidtVideoActivity : IMBaseActivity(), ThumbLineBar.OnBarSeekListener, PlayerListener,
    MediaPlayerWrapper.IMediaCallback {


    /**
     * Replaced in onCreate by the "path" extra; every playback, thumbnail and export path reads
     * this field.
     */
    var bgVideo = "/storage/emulated/0/DCIM/Camera/555.mp4"
    /**
     * Created on the first pick of the volume entry in the music list and reused after that.
     */
    var volumePopup: VolumePopup? = null
    /**
     * Holds the renderer last built by getVideoDrawer; each call to it replaces this field.
     */
    var mDrawer: MainRenderer? = null
    /**
     * Single-item media list for the thumbnail bar; it is cleared and refilled on each duration
     * callback so the video is never listed twice.
     */
    var mMedias: ArrayList<MediaItem> = ArrayList()
    companion object {
        private const val POSITION = "EidtVideoActivity"
        // Starts the editor. The video path is always put, tmpConfig only as a Serializable extra,
        // and animals only as a Gson JSON string. FLAG_ACTIVITY_NEW_TASK allows a non-Activity
        // context as the caller.
        fun openMain(
            context: Context,
            path: String,
            tmpConfig: TempData?,
            animals: Animals?,
        ) {
            val intent = Intent(context, EidtVideoActivity::class.java)
            intent.putExtra("path", path)
            if (null != tmpConfig) {
                intent?.putExtra("tmpConfig", tmpConfig)
            }
            if (null != animals) {
                // Stored as a String; a String extra is Serializable, so the getSerializableExtra
                // check in onCreate sees it and turns on draft mode.
                intent?.putExtra("animals", GsonManager.getInstance().toJson(animals))
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Full screen height in pixels; onKeyboardShow subtracts the visible frame height from it to
     * get the keyboard height.
     */
    var height = 0
    /**
     * Volume in the 0..1 range; it is reapplied to the video each time the music list reports a
     * pick.
     */
    var mVolume: Float = 1f

    /**
     * Template config. Its music_id decides whether a picked track counts as the template's own
     * music, and export passes it on with !!, so it must not be null by then.
     */
    var tmpConfig: TempData? = null


    /**
     * Draft payload. Restored from animals.data in onCreate, and its paster list is rebuilt from
     * the live overlays in showDialog.
     */
    var editData: EditVideoData = EditVideoData()

    var animals: Animals? = null

    /**
     * Request code for the image picker that supplies sticker images; handled in onActivityResult.
     */
    private val REQUEST_DYNAMIC = 21

    /**
     * Request code for MusicActivity; the result is played directly through palyMusic.
     */
    var SElMUSIC: Int = 444
    /**
     * Video length in milliseconds, zero until setViewInterface reports it. It is divided by 100
     * for the thumbnail count and by 1000 for whole seconds.
     */
    var videoDuration = 0

    var musicLayout: MusicLayout? = null

    var exportPopup: ExportPopup? = null

    var isWater = false
    /**
     * Audio file handed to export: the video itself, the chosen music, or the silent track, set in
     * that rising order of priority by the export button.
     */
    var native_path: String = ""

    var animatable: Animatable? = null

    var sss: String =
        "{\"flashback\":false,\"full\":false,\"halfFull\":false,\"imgData\":{\"file_url\":\"http://files.example/3b5706a6c9e29db2/2207/04/62c29b6410b40_893087-0.jpg\",\"koulian_cut_img_url\":\"\",\"koulian_share_img_url\":\"\",\"koutu_cut_img_url\":\"http://files.example/3b5706a6c9e29db2/2207/04/1656920934_xqx3zrounz.png\",\"koutu_share_img_url\":\"http://files.example/3b5706a6c9e29db2/2207/04/1656920934_xqx3zrounz.jpg\",\"path\":\"\",\"sel\":false},\"img_time\":1000,\"isAlpha\":true,\"isKoutu\":false,\"materials_url\":\"\",\"matter\":[{\"feather\":false,\"h\":787,\"img\":\"/storage/emulated/0/Pictures/图片大全/1655427501580.jpg\",\"isSkentch\":false,\"sel\":true,\"tag\":0,\"time_end\":10000,\"time_start\":10,\"w\":720,\"x\":0,\"y\":356}],\"music_id\":16,\"music_title\":\"火火中国风\",\"template_id\":\"\",\"tmpDetail\":{\"form_data\":\"{\\\"ps\\\": {\\\"share\\\": 1, \\\"video\\\": 0}, \\\"para\\\": {\\\"bgimg\\\": \\\"http://assets.example/app_img_bg/202206/30/PvFoBuTfF8.jpg\\\", \\\"bgimginfo\\\": \\\"140|30|200\\\", \\\"bgimginfos\\\": [\\\"user\\\", \\\"0|0|500|https://img.alicdn.com/imgextra/i1/2200870091957/O1CN01B33KnZ1QKLo6jYl5W_!!2200870091957.png\\\"]}}\",\"frame\":\"52\",\"materials_json\":\"http://assets.example/materials_json/21069_QingManZhongQiu/config.json\",\"materials_url\":\"http://assets.example/materials/21069_QingManZhongQiu.zip\",\"materials_url2\":\"http://assets.example/materials2/21069_QingManZhongQiu.zip\",\"music\":\"https://res.wx.qq.com/voice/getvoice?mediaid\\u003dMzU5NzQwNTI0MF8xMDAwMDEyNTA\\u003d\",\"name\":\"21069_QingManZhongQiu\",\"page_first\":\"需要替换1张含头像图片\",\"page_second\":\"选择或拍摄1张含人像图片\",\"template_id\":\"YzDyDyM9\",\"upload_number\":0,\"upload_type\":0,\"video_path\":\"http://assets.example/video/zhongqiubgm.mp4\"},\"tmp_img\":\"https://img.alicdn.com/imgextra/i1/2200870091957/O1CN01aJxwED1QKLoC9QWbx_!!2200870091957.jpg\",\"tmp_title\":\"月满中秋\",\"type\":\"image\"}"

    /**
     * The names are matched literally in the tab callback's when block, so renaming one means
     * changing that branch too.
     */
    var tabs: ArrayList<TabData> = arrayListOf(
        TabData("音乐", R.drawable.sel_edit_music),
        TabData("贴纸", R.drawable.sel_edit_sticker),
        TabData("文字", R.drawable.sel_edit_subtitle)
    )

    var currText: String = ""
    var currColor: Int = -1
    var currFont: Typeface? = Typeface.DEFAULT

    /**
     * Reads the extras, restores draft overlays, sizes the preview to 720:1280, builds the
     * renderer and starts preparing the video. All UI wiring waits in the duration callback.
     */
    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eidt_video)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000"))
            .fitWindow(true)
            .light(false)
            .apply()
        height = resources.displayMetrics.heightPixels

        // Replaces the default path with the caller's path extra.
        bgVideo = intent.getStringExtra("path").toString()
        // Falls back to an empty TempData so later tmpConfig!! calls hold when the caller passed
        // none.
        tmpConfig = intent.getSerializableExtra("tmpConfig") as TempData? ?: TempData()
        // isDrafts makes showDialog update this record instead of asking to save a new one.
        if (null != intent.getSerializableExtra("animals")) {
            isDrafts = true
            animals =
                GsonManager.getInstance().convert(intent.getStringExtra("animals"), Animals::class.java)
            editData = GsonManager.getInstance().convert(
                animals!!.data,
                EditVideoData::class.java
            )
            // The template config saved inside the draft wins over any config passed in the
            // intent.
            tmpConfig = editData.tmpConfig
            L.eJson2("dddddd editData ", editData)
            // Each saved paster becomes a DragView again. Type 0 is text; any other type is an
            // image whose text field holds the image path stored by addStickerView.
            for (paster in editData.paster) {

                val dragView = DragView(this, paster.type)

                // Removing the view from paster_view is all deletion needs, since textDrawer and
                // showDialog both read that view's children.
                dragView.deleteCall = ValueCallback {
                    paster_view.removeView(dragView)
                }
                // Restores the last drag offsets so the next drag continues from the saved place.
                dragView.mLastX = paster.position.x
                dragView.mLastY = paster.position.y

                if (paster.type == 0) {

                    val content = dragView.content!!
                    content.setText(paster.text)
                    content.setCurrentColor(paster.color)
                    // Writes the saved frame edges from showDialog back onto the content view.
                    content.left = paster.position.leftMargin
                    content.right = paster.position.rightMargin
                    content.top = paster.position.topMargin
                    content.bottom = paster.position.bottomMargin
                    // Same behaviour as the click handler in addTextView: it only reacts while the
                    // text tab is active, then loads this overlay into the editor panel.
                    dragView.clickCall = ValueCallback {
                        if (!isTextClickCall) return@ValueCallback
                        currDragView = dragView
                        showKeyword()
                        // Filling the editor fires the TextWatcher, which writes the same text
                        // back to this overlay as currDragView.
                        et_text.setText(dragView.content!!.text.toString())

                        et_text.setSelection(dragView.content!!.text!!.length)
                        colorLayout!!.setCurrColor(dragView.content!!.currentTextColor)
                        var i = 0
                        if (dragView.content!!.tag != null) {
                            // the tag holds the chosen font as JSON
                            i = GsonManager.getInstance().convert(
                                dragView.content!!.tag.toString(),
                                FontBean.FontList::class.java
                            ).id
                        }
                        // Font index 0 means the default typeface when the overlay has no font
                        // tag.
                        fontLayout?.setCurrTypeface(i)
                        closeTextDisplay()
                        // Clears the edit state on every overlay and then marks only this one, so
                        // one overlay is active at a time.
                        dragView.isEvent = true
                    }

                } else {

                    val contentImage = dragView.contentImage!!
                    contentImage.left = paster.position.leftMargin
                    contentImage.right = paster.position.rightMargin
                    contentImage.top = paster.position.topMargin
                    contentImage.bottom = paster.position.bottomMargin
                    // paster.text holds the image path here; the bitmap is loaded and shown when
                    // ready.
                    ImgLoader.displayBitmap(
                        this,
                        paster.text,
                        ValueCallback<Bitmap> { contentImage.setImageBitmap(it) }
                    )
                    dragView.clickCall = ValueCallback {
                        // Gated by isImageClickCall, which only the sticker tab and addStickerView
                        // set.
                        if (!isImageClickCall) return@ValueCallback
                        currDragView = dragView
                        closeTextDisplay()
                        dragView.isEvent = true
                    }

                }
                paster_view.addView(dragView)


            }


        }


        // Looks up the platform's status bar height dimen; when it is not found, App.statusbar
        // keeps its old value.
        val resourceId =
            applicationContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            App.statusbar = applicationContext.resources.getDimensionPixelSize(resourceId)
        }


        // Posted so rel_area has been measured. Width is height * 720 / 1280; for example, a
        // height of 1600 gives 900. The overlay layer gets the same size as the video, so overlay
        // coordinates line up with the video frame when it is flattened.
        rel_area.post {
            videoView.layoutParams.height = rel_area.height
            videoView.layoutParams.width = videoView.layoutParams.height * 720 / 1280
            rel_area.layoutParams.width = videoView.layoutParams.height * 720 / 1280



            paster_view.layoutParams.height = videoView.layoutParams.height
            paster_view.layoutParams.width = videoView.layoutParams.width

            videoView.requestLayout()
            paster_view.requestLayout()
        }

        val list = ArrayList<String>()

        list.add(bgVideo)
        L.e("播放地址", "bgVideo ${bgVideo}")

        // On a fresh start textDrawer is still null, so this builds a plain VideoDrawer with no
        // overlay drawers.
        mDrawer = getVideoDrawer(true)
        videoView.setIMediaCallback(this)
        videoView.setmDrawer(mDrawer)
        // The renderer reports playback progress, and that moves the timeline cursor along with
        // the video.
        mDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
                mThumbLineBar.seekTo(item, false)
            }
        })

        // Receives the prepared video's duration. The thumbnail bar and initView both depend on
        // it, so they run here.
        videoView.setViewInterface { duration ->

            videoDuration = duration.toInt()


            L.e("播放地址", "duration ${videoDuration}")
            mThumbLineBar.post {
                // 25 dp wide thumbnails, height scaled by 1280/720; at density 3 that is 75 px by
                // 133 px.
                val thumbSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 25F,
                    this.resources.displayMetrics
                ).toInt()
                val thumbPoint = Point(thumbSize, 1280 * thumbSize / 720)

                // One thumbnail per 100 ms, capped at 50: 3,200 ms gives 32 and 12,000 ms gives
                // 50. Anything under 100 ms gives 0.
                val count: Int = videoDuration / 100
                val thumbnailCount = if (count > 50) 50 else count

                val config = ThumbLineConfig.Builder()
                    .screenWidth(mThumbLineBar.measuredWidth)
                    .thumbPoint(thumbPoint)
                    .thumbnailCount(thumbnailCount)
                    .build()

                mMedias.clear()
                val bgMedia = MediaItem(
                    bgVideo, "",
                    videoView.measuredWidth,
                    videoView.measuredHeight
                )
                bgMedia.duration = videoDuration
                mMedias.add(bgMedia)

                mThumbLineBar.setup(
                    mMedias,
                    config,
                    this@EidtVideoActivity,
                    this@EidtVideoActivity
                )

            }

            // initView needs videoDuration (for example, MusicActivity receives it in seconds), so
            // it is called only after the duration arrives.
            initView()
        }
        // Prepared only now: prepare reports the duration at once, to the listener set above.
        videoView.setVideoPath(list)
    }


    /**
     * Music currently playing in mediaPlayer. Null means the video's own audio or silence; export
     * reads its native_path when set.
     */
    var selMusic: MusicData? = null


    var stickerLayout: StickerLayout? = null

    /**
     * Separate player for the background music. palyMusic creates it; it is released on deselect,
     * on the no-music pick and in onDestroy.
     */
    var mediaPlayer: MediaPlayer? = null


    var stickerDrawer: BitmapSDrawer? = null
    /**
     * Bitmap drawer of all flattened overlays, rebuilt by textDrawer() just before export and
     * picked up by getVideoDrawer.
     */
    var textDrawer: BitmapSDrawer? = null
    /**
     * Overlay being edited. Color, font and text callbacks write into it with !!, so they need one
     * to be set.
     */
    var currDragView: DragView? = null
    var colorLayout: ColorLayout? = null
    var fontLayout: FontLayout? = null
    /**
     * Created once and reused across music downloads.
     */
    var downloadDialog: ZIpDialog? = null

    var isDrafts = false

    /**
     * Both flags gate the overlay click handlers so only overlays of the active tab react; every
     * tab switch clears both.
     */
    var isImageClickCall = false
    var isTextClickCall = false

    @SuppressLint("SetTextI18n")
    fun initView() {
        iv_back.setOnClickListener { finish() }
        // Starts the text panel on the content sub-tab, which shows the keyboard.
        neirong.isChecked = true
        // Registration for FinishEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this)
        // Both popup choices export; they differ only in the isWater value set first.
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

        // Order matters: pause, clear the overlay edit markers so they are not drawn, then flatten
        // overlays into textDrawer. Only then does export build the renderer that picks textDrawer
        // up.
        tv_export.setOnClickListener {
            videoView.pause()

            closeTextDisplay()
            textDrawer()

            native_path = bgVideo
            // A chosen track replaces the video audio and is recorded in the template config.
            if (selMusic != null) {
                native_path = selMusic!!.native_path

                tmpConfig!!.music_id = selMusic!!.id
                tmpConfig!!.music_title = selMusic!!.file_name
            }

            // isSilent is non-empty only after the no-music pick has finished writing the silent
            // track, and it then overrides any music. Music id 0 and an empty title mark "no
            // music".
            if (isSilent.length > 0) {
                native_path = isSilent

                tmpConfig!!.music_id = 0
                tmpConfig!!.music_title = ""
            }
            isWater = true
            export()

        }



        // One ColorLayout serves every text overlay; its callback recolors whichever overlay is
        // currDragView.
        colorLayout = ColorLayout(this)
        colorLayout!!.setCallback(ValueCallback {
            currDragView!!.content!!.setCurrentColor(it)
        })
        // Each sub-tab clears the bottom area first. Content shows the keyboard. Font creates
        // FontLayout on first use and hides the keyboard. Color shows the shared colorLayout and
        // hides the keyboard.
        text_layout.setOnCheckedChangeListener { group, checkedId ->
            ll_area_bm.removeAllViews()
            if (checkedId == neirong.id) {

                et_text.isFocusable = true
                et_text.isFocusableInTouchMode = true
                et_text.requestFocus()
                inputManager?.showSoftInput(et_text, 0)
            } else if (checkedId == ziti.id) {

                if (fontLayout == null) {
                    fontLayout = FontLayout(this)
                    fontLayout!!.setCallback(ValueCallback {
                        L.eJson2("文字字体== ", it)
                        // The chosen font is kept as a JSON tag so click handlers and showDialog
                        // can read its id back.
                        currDragView!!.content!!.tag = GsonManager.getInstance().toJson(it)
                        // Id 0 is the default typeface; other ids load the font file at
                        // native_url.
                        if (it.id == 0) {
                            currDragView!!.content!!.typeface = Typeface.DEFAULT
                        } else {
                            currDragView!!.content!!.typeface = Typeface.createFromFile(it.native_url)

                        }
                    })
                }
                ll_area_bm.addView(fontLayout)

                val imm: InputMethodManager = inputManager!!
                imm.hideSoftInputFromWindow(
                    this.window.decorView.windowToken,
                    0
                )

            } else if (checkedId == yanse.id) {


                ll_area_bm.addView(colorLayout)
                val imm: InputMethodManager = inputManager!!
                imm.hideSoftInputFromWindow(
                    this.window.decorView.windowToken,
                    0
                )
            }
        }



        // Mirrors the editor into currDragView as the user types. An empty editor shows the
        // placeholder on the overlay while the editor itself stays empty, which lets closeText
        // remove an overlay that was never filled.
        et_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {

                   val text = et_text.text.toString()
                    currDragView?.content?.text = text
                } else {
                    currDragView?.content?.text = "编辑文字"
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }


        })

        // Refuses empty text, closes the panel, writes the final text into the overlay and resumes
        // the video.
        wancheng.setOnClickListener(View.OnClickListener {
            val text = et_text.text.toString()
            if (text.isEmpty()) {
                ToastUtils.show("请输入编辑文字")
                return@OnClickListener
            }
            closeText()
            val imm: InputMethodManager = inputManager!!
            imm.hideSoftInputFromWindow(
                this.window.decorView.windowToken,
                0
            )
            currDragView!!.content!!.text = text
            videoView.start()
        })

        // Marks the music tab selected, matching the musicLayout that ll_area shows at start.
        tabs[0].sel = true

        // One grid column per tab puts all tabs in a single row.
        recycler_tab.layoutManager = GridLayoutManager(this, tabs.size)


        // On show, the bottom panel is sized to the keyboard height so the font and color panels
        // fill the same space. For example, 2340 - 1500 = 840, minus a status bar of 80 on a
        // screen without a notch gives 760.
        KeyboardStateObserver.getKeyboardStateObserver(this)
            .setKeyboardVisibilityListener(object : KeyboardStateObserver.OnKeyboardVisibilityListener {
                override fun onKeyboardShow() {
                    neirong.isChecked = true

                    val r = Rect()
                    window.decorView.getWindowVisibleDisplayFrame(r)
                    val visibleHeight = r.height()
                    var num: Int = 0
                    num = height - visibleHeight
                    if (!NotchInScreen.hasNotchInScreen(this@EidtVideoActivity)) {
                        num -= App.statusbar.toInt()
                    }
                    L.e("键盘", "键盘弹出num == ${num}")

                    L.e("键盘", "App.statusbar == ${App.statusbar}")

                    ll_area_bm.layoutParams.height = num
                    ll_area_bm.requestLayout()
                }

                // Closes the panel only from the content sub-tab; the font and color sub-tabs hide
                // the keyboard on purpose and keep the panel open.
                override fun onKeyboardHide() {

                    if (neirong.isChecked) {

                        closeText()
                    }
                }

            })



        // Keyboard button and tap on the outer area both close the text panel and hide the
        // keyboard.
        iv_keyboard.setOnClickListener {
            closeText()
            val imm: InputMethodManager = inputManager!!
            imm.hideSoftInputFromWindow(
                this.window.decorView.windowToken,
                0
            )
        }

        lll_all.setOnClickListener {
            closeText()
            val imm: InputMethodManager = inputManager!!
            imm.hideSoftInputFromWindow(
                this.window.decorView.windowToken,
                0
            )
        }




        // A pick in the text list opens the keyboard, then adds a new empty text overlay.
        val textLayout = TextLayout(this)
        textLayout.setCallback(ValueCallback {

            showKeyword()
            addTextView(it)
        })

        // The template's music id lets MusicLayout mark the template track.
        var musciId = 0
        if (null != tmpConfig) {
            musciId = tmpConfig!!.music_id
            L.eJson2("tmpConfig == ", tmpConfig)
        }
        L.e("键盘", "music_id == ${musciId}")



        musicLayout = MusicLayout(this, musciId, "")
        // Dispatches on the entry's file_name: library opens MusicActivity, volume opens the
        // popup, no-music silences, and any other entry runs the download and trim chain.
        musicLayout!!.setCallback(ValueCallback {

            // Runs on every pick: restores the volume and clears the silent track, so a later pick
            // is not exported as silence.
            videoView.setVolume(mVolume)
            isSilent = ""
            if (it.file_name == "音乐库") {
                videoView.pause()
                val intent = Intent(this, MusicActivity::class.java)
                // Video length in whole seconds; 15,500 ms becomes 15.
                intent.putExtra("time", videoDuration / 1000)
                startActivityForResult(intent, SElMUSIC)
            } else if (it.file_name == "音量调节") {
                if (volumePopup == null) {
                    volumePopup = VolumePopup(this) {
                        // The slider value is scaled by 1/100 here: a slider value of 50 gives
                        // mVolume 0.5, the player volume.
                        mVolume = it / 100f
                        val sss = mVolume
                        if (selMusic != null) {
                            Log.e("播放器", "mediaPlayer==${sss}")
                            mediaPlayer?.setVolume(mVolume, mVolume)
                        } else {
                            videoView.setVolume(mVolume)
                        }
                    }
                }
                volumePopup?.showPopupWindow()

            } else if (it.file_name == "无配乐") {
                // Mutes the video, tears down the music player and writes a silent AAC for export.
                videoView.closeVolume()
                selMusic = null
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
                saveSilent()
            } else {
                // item is shared by downMatter, succeed and subNeed, which read its times and path
                // in turn.
                item = it
                downMatter()
            }
        })




        ll_area.removeAllViews()
        ll_area.addView(musicLayout)


        // Tapping empty overlay space clears the active overlay and closes the text panel.
        paster_view.setOnClickListener {
            closeTextDisplay()
            closeText()
        }
        recycler_tab.adapter = getAdapter(tabs, ValueCallback {
            ll_area.removeAllViews()
            closeTextDisplay()
            isTextClickCall = false
            isImageClickCall = false
            when (it) {
                "背景" -> {

                }
                "音乐" -> {
                    ll_area.addView(musicLayout)

                }
                "贴纸" -> {
                    isImageClickCall = true
                    if (stickerLayout == null) {
                        stickerLayout = StickerLayout(this)
                    }
                    // The callback is set again on each visit. A null value means pick an image
                    // from the gallery; otherwise the value is loaded as a bitmap and added as a
                    // sticker.
                    stickerLayout!!.setCallback(ValueCallback {
                        L.e("添贴纸", "showList == ${it}")
                        if (it == null) {
                            Matisse.from(this@EidtVideoActivity)
                                .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG), false)
                                .showSingleMediaType(true)
                                .maxSelectable(1)
                                .countable(true)
                                .capture(true)
                                .captureStrategy(
                                    CaptureStrategy(true, "com.zendeza.cykj.fileProvider", "test")
                                )
                                .restrictOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                )
                                .autoHideToolbarOnSingleTap(true)
                                .theme(R.style.Matisse_Dracula)
                                .forResult(REQUEST_DYNAMIC)
                        } else {
                            ImgLoader.displayBitmap(this, it, ValueCallback<Bitmap> { bitmap ->
                                addStickerView(bitmap, it)
                            })
                        }
                    })
                    ll_area.addView(stickerLayout)
                }
                "文字" -> {
                    isTextClickCall = true
                    ll_area.addView(textLayout)
                }
                "动效" -> {

                }
                "封面" -> {

                }

            }
        })

        // The play button drives the animation, the timeline, the video and the music together so
        // they stay in step.
        isPlay.setOnClickListener(View.OnClickListener {
            isPlay.isSelected = !isPlay.isSelected
            if (isPlay.isSelected) {
                animatable?.start()
                mThumbLineBar.start()
                videoView.start()
                mediaPlayer?.start()
            } else {
                animatable?.stop()
                mThumbLineBar.pause()
                videoView.pause()
                mediaPlayer?.pause()

            }
        })

    }

    /**
     * Handles a music pick. The template's own track means "use the video's audio": the player is
     * torn down, the row is marked and the video is restored to full volume. Any other track is
     * marked or inserted in the list, the video is muted and rewound, and a new looping player
     * starts once prepared.
     */
    fun palyMusic(value: MusicData) {
        L.e("MusicData value.id== ", "${value.id}")
        L.e("MusicData tmpConfig!!.music_id== ", "${tmpConfig!!.music_id}")
        if (value.id == tmpConfig!!.music_id) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            selMusic = null
            mediaPlayer = null
            L.e("MusicData 22== ", "停止播放")

            if (musicLayout != null && musicLayout!!.adapter != null && musicLayout!!.adapter!!.data != null) {
                for (i in musicLayout!!.adapter!!.getData().indices) {
                    musicLayout!!.adapter!!.getData()[i].sel = false
                    if (musicLayout!!.adapter!!.getData()[i].file_name == value.file_name) {
                        musicLayout!!.adapter!!.getData()[i].sel = true
                        musicLayout!!.reverse.smoothScrollToPosition(i)
                    }

                }
            }

            videoView.setVolume(1f)

            return
        }
        // From here on the track counts as selected, so export and seek use it.
        selMusic = value

        var isSmooth = true
        if (musicLayout?.adapter != null && musicLayout!!.adapter!!.data != null) {
            for (i in musicLayout!!.adapter!!.getData().indices) {
                musicLayout!!.adapter!!.getData()[i].sel = false
                if (musicLayout!!.adapter!!.getData()[i].file_name == value.file_name) {
                    musicLayout!!.adapter!!.getData()[i].sel = true
                    musicLayout!!.reverse.smoothScrollToPosition(i)
                    isSmooth = false
                }
            }
        }


        // A track not in the list yet is inserted at index 2 and selected, but not while the
        // silent track is set.
        if (isSmooth && isSilent.length == 0) {
            value.sel = true
            musicLayout?.adapter?.addData(2, value)
        }

        musicLayout?.adapter?.notifyDataSetChanged()



        // The video is muted and rewound so the music and video start together from zero.
        videoView.closeVolume()
        videoView.seekTo(0, 2)
        L.eJson2("MusicData 22== ", value)



        // Releases the previous player before replacing it, so only one music player exists at a
        // time.
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
        }
        mediaPlayer = MediaPlayer().apply {
            // Looping lets a short track cover a longer video.
            isLooping = true
        }
        mediaPlayer?.setDataSource(value.native_path)
        mediaPlayer?.prepareAsync()

        mediaPlayer?.setOnPreparedListener(object : OnPreparedListener {
            // Music, video and timeline start together once the track is ready.
            override fun onPrepared(mp: MediaPlayer) {
                mp.start()
                videoView.start()
                mThumbLineBar.start()
            }

        })

    }

    /**
     * Single-choice tab adapter: a click clears sel on every tab, marks the clicked one, redraws
     * and reports the tab's name.
     */
    fun getAdapter(
        list: ArrayList<TabData>,
        callback: ValueCallback<String>
    ): BaseQuickAdapter<TabData, BaseViewHolder> {


        return object : BaseQuickAdapter<TabData, BaseViewHolder>(R.layout.item_edit_tab, list) {
            override fun convert(helper: BaseViewHolder, item: TabData) {
                helper.setText(R.id.tv_tab, item.name)
                helper.setImageResource(R.id.iv_tab, item.img)
                helper.itemView.isSelected = item.sel
                helper.itemView.setOnClickListener {
                    for (tab in list) {
                        tab.sel = false
                    }
                    item.sel = true
                    notifyDataSetChanged()
                    callback.onReceiveValue(item.name)
                }
            }
        }


    }


    /**
     * Acts only while the panel is visible. It collapses the panel, hides the keyboard and drops
     * the current text overlay if the editor is empty, so an added but unfilled text never stays.
     */
    fun closeText() {
        if (ll_bm.visibility == View.VISIBLE) {
            val lp: ViewGroup.LayoutParams = ll_area_bm.layoutParams
            lp.height = 0
            ll_area_bm.requestLayout()
            ll_bm.visibility = View.GONE
            val imm: InputMethodManager = inputManager!!

            imm.hideSoftInputFromWindow(
                this.window.decorView.windowToken,
                0
            )

            if (currDragView != null) {
                if (currDragView!!.type == 0) {
                    val text = et_text.text
                    if (text.isEmpty()) {
                        paster_view.removeView(currDragView)
                        currDragView = null
                    }
                }
            }



        }
    }

    /**
     * Seeks the video to the timeline position, and the music too when one is selected. API 26 and
     * up seek to the closest sync point. Afterwards playback is paused and the button shows
     * stopped.
     */
    override fun onThumbLineBarSeek(duration: Long) {

        videoView.seekTo(duration.toInt(), 2)
        if (selMusic != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer?.seekTo(duration, MediaPlayer.SEEK_CLOSEST_SYNC)
            } else {
                mediaPlayer?.seekTo(duration.toInt())
            }
        }
        videoView.pause()
        isPlay.isSelected = false
    }

    /**
     * When the drag ends, timeline, video and music are all left paused.
     */
    override fun onThumbLineBarSeekFinish(duration: Long) {

        mThumbLineBar.pause()
        videoView.pause()
        mediaPlayer?.pause()
        isPlay.isSelected = false
    }

    /**
     * Gives the timeline the video's current playback time.
     */
    override val currentDuration: Long get() {
        return videoView.curVideoTime.toLong()
    }

    override val duration: Long get() {

        return videoDuration.toLong()
    }

    /**
     * Keeps the play button in step with the player; any exception while reading the state is
     * swallowed.
     */
    override fun updateDuration(duration: Long) {
        try {
            isPlay.isSelected = videoView.isPlaying
        } catch (e: Exception) {

        }
    }

    /**
     * 导出操作
     */
    fun export() {

        // Hands state to ExportActivity through its companion fields instead of intent extras, so
        // all of them are set before startActivity. getVideoDrawer(false) builds a new renderer
        // that includes textDrawer and also replaces mDrawer.
        videoView.closeVolume()
        videoView.pause()
        ExportActivity.mPath = bgVideo
        ExportActivity.native_path = native_path
        ExportActivity.isDel = true
        val videoDrawer = getVideoDrawer(false)
        ExportActivity.videoDrawer = videoDrawer


        // Export takes the duration from the player rather than from videoDuration.
        ExportActivity.videoDuration = videoView.videoDuration.toLong()
        ExportActivity.tmpConfig = tmpConfig!!
        startActivity(Intent(this, ExportActivity::class.java))



    }

    /**
     * Re-encodes the whole video through a renderer with the current overlay drawers into a
     * timestamped file under video/clip/, showing a dialog until the finish callback or an
     * IOException.
     */
    fun daochu() {
        val dialog = ZIpDialog(this)
        val videoDrawer = getVideoDrawer(false)
        dialog.show()
        val audio = VideoClipperAudio(bgVideo, bgVideo)
        audio.setVideoDrawer(videoDrawer)
        videoDrawer.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
            }
        })
        audio.setInputVideoPath(bgVideo)
        val outputPath = Constants.getPath2("video/clip/", "${System.currentTimeMillis()}_zfm.mp4")!!
        L.e("outputPath", outputPath)
        audio.setOutputVideoPath(outputPath)
        audio.setOnVideoCutFinishListener(object : OnVideoCutFinishListener {
            override fun onFinish() {
                dialog.dismiss()
            }
        })
        try {
            Log.e("hero", "-----PreviewActivity---clipVideo")
            // The end is videoDuration times 1000, so 12,000 becomes 12,000,000.
            audio.clipVideo(0L, (videoDuration * 1000).toLong())
        } catch (e: IOException) {
            e.printStackTrace()
            dialog.dismiss()
        }
    }


    /**
     * Music follows the video's start and pause callbacks; the button state change is posted to
     * the view.
     */
    override fun onVideoStart() {
        mediaPlayer?.start()
        isPlay?.post {
            isPlay?.isSelected = true
        }
    }

    override fun onVideoPause() {
        mediaPlayer?.pause()
        isPlay?.post {
            isPlay?.isSelected = false
        }
    }

    override fun onVideoPrepare() {

    }

    override fun onCompletion(mp: MediaPlayer?) {

    }

    override fun onVideoChanged(info: VideoInfo?) {


    }

    /**
     * Leaving the screen pauses the timeline, the video and the music.
     */
    override fun onPause() {
        super.onPause()
        mThumbLineBar.pause()
        videoView?.pause()
        mediaPlayer?.pause()
    }


    /**
     * Releases the music player and the EventBus registration before the video view is destroyed.
     */
    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        EventBus.getDefault().unregister(this)
        videoView.onDestroy()

        super.onDestroy()
    }


    /**
     * A FinishEvent of type 1 pauses the music and closes the editor; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: FinishEvent) {
        if (messageEvent.type == 1) {
            mediaPlayer?.pause()

            finish()
        }
    }

    @SuppressLint("Recycle", "UseCompatLoadingForDrawables")
    fun downMatter() {

        // Picking the template's own track restores video audio with no download. Otherwise the
        // file names come from the URL: ".../abc.mp3" gives fullName "abc.mp3" and the AAC
        // "abc.aac".
        if (item.id == tmpConfig!!.music_id) {
            videoView.setVolume(1f)
            selMusic = null
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            return
        }



        val fullName =
            item.music_path.substring(item.music_path.lastIndexOf("/") + 1)
        // nameParts[0] is the text before the first dot: "a.b.mp3" gives "a".
        val nameParts = fullName.split(".")

        val fileAAC = Constants.getPath(
            Environment.DIRECTORY_MUSIC,
            nameParts[0] + ".aac"
        )


        val quPath = Constants.getPath(
            Environment.DIRECTORY_MUSIC,
            ""
        )
        val name = Constants.getPath(
            Environment.DIRECTORY_MUSIC,
            fullName
        )
        L.e("sssssss", "name == $fullName")
        // Cache order: an existing AAC is used as is, a downloaded raw file is converted, and only
        // when neither exists is the track downloaded.
        if (FileSizeUtil.fileIsExists(fileAAC)) {
            succeed(fileAAC)

        } else {
            if (FileSizeUtil.fileIsExists(name)) {
                FFmpegUtil.audioMp3toAAC(name, fileAAC, ValueCallback {
                    succeed(it)
                })
            } else {
                if (downloadDialog == null) {

                    downloadDialog = ZIpDialog(this, "素材整理中...")
                }
                val callBack: DownloadProgressCallBack<String> =
                    object : DownloadProgressCallBack<String>() {
                        override fun onStart() {
                            downloadDialog!!.show()
                        }

                        override fun update(
                            bytesRead: Long,
                            contentLength: Long,
                            done: Boolean
                        ) {
                            val cu: Long = bytesRead * 98 / contentLength
                        }

                        // The downloaded file is converted to the AAC name computed above; the
                        // dialog closes only after conversion has finished.
                        override fun onComplete(path: String) {
                            FFmpegUtil.audioMp3toAAC(path, fileAAC, object : ValueCallback<String> {
                                override fun onReceiveValue(value: String?) {

                                    succeed(value!!)
                                    downloadDialog?.dismiss()
                                }
                            })


                        }

                        // On a failed download the user sees the error text and the current audio
                        // is left unchanged.
                        override fun onError(e: ApiException) {
                            HttpLog.i("======" + Thread.currentThread().name)
                            L.e("文件保存路径 onError ", e.message)
                            ToastUtils.show(e.message)
                            downloadDialog?.dismiss()
                        }
                    }
                EasyHttp.downLoad(item.music_path)
                    .savePath("$quPath/")
                    .saveName(fullName)
                    .execute(callBack)
            }
        }


    }

    /**
     * Music being prepared. The music list callback sets it, and saveSilent also writes its path
     * into it.
     */
    var item = MusicData()

    /**
     * Skips trimming when the whole track is wanted: stat 0 and end equal to music_second.
     * Otherwise only stat..end is cut, for example 5 to 20, before subNeed.
     */
    fun succeed(path: String) {

        if (item.stat == 0 && item.end == item.music_second) {
            // 原始 不需要截取
            subNeed(path)
            return
        }

        // A fixed file name means each trim overwrites the one before.
        val fileAAC = Constants.getPath(
            Environment.DIRECTORY_MUSIC,
            "aac1.aac"
        )

        FFmpegUtil.subAudioSAE(path, fileAAC, item.stat, item.end, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {

                subNeed(value!!)
            }
        })


    }

    /**
     * Passes the clip length (end - stat) and the video length in seconds to subAudio. The result
     * becomes the track's native_path, and palyMusic starts it.
     */
    fun subNeed(value: String) {
        val fileAAC = Constants.getPath(
            Environment.DIRECTORY_MUSIC,
            "aac.aac"
        )
        FFmpegUtil.subAudio(
            value,
            fileAAC,
            item.end - item.stat,
            videoDuration / 1000,
            ValueCallback {
                L.e("输出文件 == ", "decodeOve == ${it}")
                val intent = Intent()
                item.native_path = it
                palyMusic(item)
            })
    }

    /**
     * Path of the silent AAC; empty means none. Every pick in the music list clears it.
     */
    var isSilent = ""
    fun saveSilent() {
        val fileAAC = Constants.getPath(
            Environment.DIRECTORY_MUSIC,
            "aac3.aac"
        )
        FFmpegUtil.saveSilentAudio(fileAAC,
            object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    isSilent = value!!
                    L.e("输出文件 == ", "decodeOve == ${value}")
                    item.native_path = value
                }
            })
    }

    /**
     * Always builds a new VideoDrawer, stores it in mDrawer and adds the text and sticker drawers
     * that exist at that moment.
     */
    fun getVideoDrawer(one: Boolean): MainRenderer {
        mDrawer = VideoDrawer(resources)


        if (textDrawer != null) {
            mDrawer!!.addIDrawer(textDrawer!!)
        }

        if (stickerDrawer != null) {
            mDrawer!!.addIDrawer(stickerDrawer!!)
        }

        return mDrawer!!

    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

    /**
     * Pauses the video, shows the text panel, focuses the editor and asks for the keyboard.
     */
    fun showKeyword() {
        videoView.pause()
        ll_bm.visibility = View.VISIBLE
        et_text.isFocusable = true
        et_text.isFocusableInTouchMode = true
        et_text.requestFocus()
        inputManager?.showSoftInput(et_text, 0)
    }

    /**
     * Ends the edit state of the previous overlay, resets color to white and font to index 0, then
     * adds a text overlay that becomes currDragView. Clearing the editor afterwards makes the
     * TextWatcher show the placeholder on the new overlay.
     */
    fun addTextView(position: Int) {
        if (currDragView != null) {
            currDragView!!.isEvent = false
        }

        colorLayout?.setCurrColor(Color.WHITE)
        fontLayout?.setCurrTypeface(0)
        val dragView = DragView(this, 0)
        isTextClickCall = true
        dragView.deleteCall = ValueCallback {
            paster_view.removeView(dragView)
        }
        dragView.clickCall = ValueCallback {


            if (!isTextClickCall) return@ValueCallback
            currDragView = dragView

            showKeyword()
            et_text.setText(dragView.content!!.text.toString())

            et_text.setSelection(dragView.content!!.text!!.length)

            if (colorLayout != null) {
                colorLayout?.setCurrColor(dragView.content!!.currentTextColor)
            }

            var i = 0
            if (dragView.content!!.tag != null) {
                i =
                    GsonManager.getInstance().convert(
                        dragView.content!!.tag.toString(),
                        FontBean.FontList::class.java
                    ).id
            }

            if (fontLayout != null) {
                fontLayout?.setCurrTypeface(i)
            }
            closeTextDisplay()
            dragView.isEvent = true
        }
        paster_view.addView(dragView)

        currDragView = dragView

        et_text.setText("")

    }

    /**
     * The image path is kept in the tag; showDialog saves it as paster.text and onCreate reloads
     * the image from it.
     */
    fun addStickerView(bitmap: Bitmap, path: String) {
        if (currDragView != null) {
            currDragView!!.isEvent = false
        }
        val dragView = DragView(this, 1)

        dragView.contentImage!!.setImageBitmap(bitmap)
        dragView.contentImage!!.tag = path
        isImageClickCall = true
        dragView.deleteCall = ValueCallback {
            paster_view.removeView(dragView)

        }
        dragView.clickCall = ValueCallback {
            if (!isImageClickCall) return@ValueCallback
            currDragView = dragView
            closeTextDisplay()
            dragView.isEvent = true
        }
        paster_view.addView(dragView)

        currDragView = dragView

    }

    /**
     * Casts every child to DragView, so paster_view must only ever hold DragViews.
     */
    fun closeTextDisplay() {
        for (view: View in paster_view.children) {
            (view as DragView).isEvent = false
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {


            if (requestCode == SElMUSIC) {
                // MusicActivity returns a MusicData under "data", which plays without the download
                // and trim chain.
                val item = data!!.getSerializableExtra("data") as MusicData

                palyMusic(item)

            }
            if (requestCode == REQUEST_DYNAMIC) {
                try {


                    // The picker result path is compressed to a bitmap and added as a sticker; any
                    // exception here is ignored.
                    val item = data!!.getStringExtra("path")
                    if (null != item) {
                        val bitmap = FileUtli.compressBmpToBitmap(item)
                        addStickerView(bitmap, item)
                    }

                    videoView?.start()
                } catch (ss: Exception) {

                }

            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }


        }
    }

    /**
     * Flattens the current overlays into textDrawer so the next getVideoDrawer call draws them
     * into the video.
     */
    fun textDrawer() {


        if (paster_view.childCount != 0) {
            // All pasters are flattened into one bitmap that covers the whole video time range and
            // is placed at 0,0 at 720x1280. If there are no pasters, textDrawer is cleared.
            val bitmap: Bitmap = CodeUtils.viewSaveToBitmap(paster_view)
            paster_view.requestLayout()
            val matter: TempData.Matter = TempData.Matter()
            matter.time_start = 0
            matter.time_end = videoDuration.toLong()
            matter.w = 720
            matter.h = 1280
            matter.x = 0
            matter.y = 0

            textDrawer = BitmapSDrawer(matter, bitmap)
        } else {
            textDrawer = null
        }

    }

    /**
     * Saves the overlays into editData.paster. A draft updates its existing record, posts
     * DraftsEvent and closes. Otherwise DraftsDialog asks; "ok" inserts a new record, and any
     * answer closes the editor.
     */
    fun showDialog() {


        var posttions: ArrayList<EditVideoData.Paster> = ArrayList()
        for (view: View in paster_view.children) {
            val matter = EditVideoData.Paster()


            // Text overlays store text, color, size, font tag and frame; images store width in
            // size and the path in text, with the same frame fields.
            if ((view as DragView).type == 0) {


                val text = view.content!!.text.toString()
                L.e("添加的文字", "text== $text")

                matter.text = text
                matter.color = view.content!!.currentTextColor
                matter.size = view.content!!.textSize
                matter.font = view.content!!.tag.toString()

                val p = EditVideoData.Position()

                p.topMargin = view.content!!.top
                p.bottomMargin = view.content!!.bottom
                p.leftMargin = view.content!!.left
                p.rightMargin = view.content!!.right
                p.x = view.mLastX
                p.y = view.mLastY
                matter.position = p
            } else {
                matter.size = view.contentImage!!.measuredWidth.toFloat()
                matter.text = view.contentImage!!.tag.toString()

                val p = EditVideoData.Position()
                p.topMargin = view.contentImage!!.top
                p.bottomMargin = view.contentImage!!.bottom
                p.leftMargin = view.contentImage!!.left
                p.rightMargin = view.contentImage!!.right
                p.x = view.mLastX
                p.y = view.mLastY
                matter.position = p

            }

            val content = view.content
            posttions.add(matter)
        }
        editData.paster = posttions


        if (isDrafts) {
            animals!!.time = System.currentTimeMillis()
            animals!!.data = GsonManager.getInstance().toJson(editData)
            // Updates the stored record in place, and DraftsEvent tells listeners which record
            // changed.
            App.daoSession.animalsDao.update(animals)
            EventBus.getDefault().post(DraftsEvent(animals))
            ToastUtils.show("已自动更新到模版草稿箱")

            finish()

            return
        }



        DraftsDialog(this@EidtVideoActivity, ValueCallback {
            if (it == "ok") {


                // Music and template config are stored only on this new-draft path.
                editData.selMusic = selMusic
                editData.tmpConfig = tmpConfig

                val item = Animals()

                item.type = 1
                item.time = System.currentTimeMillis()
                item.text = tmpConfig!!.tmp_title
                item.videoUrl = bgVideo
                item.imgUrl = tmpConfig!!.tmp_img
                // The new record keeps the video path, title, cover image and the player's
                // duration next to the JSON payload.
                item.duration = videoView.videoDuration

                item.data = GsonManager.getInstance().toJson(editData)
                App.daoSession.animalsDao.insert(item)

                L.eJson2("模版数据", item)

            }
            finish()
        }).show()
    }
}
