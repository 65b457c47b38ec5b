/*
 * Previews a video through a render pipeline and lets the user add a looping music track, text
 * overlays and image stickers before handing the result to ExportActivity. onCreate fits the
 * preview to a 720:1280 frame and waits for the player's duration callback, which builds the
 * thumbnail strip and then calls initView to wire every control. Overlays live as DragView
 * children of paster_view; at export, textDrawer flattens them into one bitmap drawer and
 * getVideoDrawer attaches that drawer to a fresh renderer. A chosen track is downloaded when
 * needed, written to an .aac file and cut through FFmpegUtil, then played by a separate
 * MediaPlayer that follows the video's play, pause and seek events. Shared fields such as
 * currDragView, item, selMusic and mVolume carry state between these callback chains.
 */
package com.zendeza.cykj.editor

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
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.ValueCallback

import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager

import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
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

import java.io.IOException
import java.util.EnumSet

import kotlinx.android.synthetic.main.activity_eidt_video2.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the thumbnail bar's seek listener, as the PlayerListener that gives the bar the current
 * time and duration, and as the media callback for videoView's start and pause events.
 */
class EidtTestActivity : IMBaseActivity(), ThumbLineBar.OnBarSeekListener, PlayerListener, MediaPlayerWrapper.IMediaCallback {
    /**
     * Replaced in onCreate by the "path" extra; this default is kept only when that extra is
     * missing or empty.
     */
    var bgVideo = "/storage/emulated/0/DCIM/Camera/555.mp4"
    /**
     * Holds exactly one MediaItem for the background video; it is cleared and refilled each time
     * the duration callback runs.
     */
    var mMedias = ArrayList<MediaItem>()
    /**
     * Music volume as a percentage; it is divided by 100f before reaching MediaPlayer, so 60
     * becomes a gain of 0.6f on both channels.
     */
    var mVolume = 100
    /**
     * Plays the chosen track apart from the video; palyMusic stops and releases any previous
     * player before making a new one, and onDestroy releases it.
     */
    var mediaPlayer: MediaPlayer? = null
    var animatable: Animatable? = null
    /**
     * Full display height in pixels, used in onKeyboardShow to work out how tall the soft keyboard
     * is.
     */
    var height = 0
    /**
     * Request code for the Matisse image picker, matched in onActivityResult.
     */
    private val REQUEST_DYNAMIC = 21
    /**
     * Request code for MusicActivity, matched in onActivityResult.
     */
    var SElMUSIC = 444

    /**
     * Path handed to ExportActivity: the export button sets it to bgVideo, or to the selected
     * track's native_path when music is chosen.
     */
    var native_path: String = ""
    /**
     * Track that is currently playing; null means no music, which turns off volume changes and
     * music seeking.
     */
    var selMusic: MusicData? = null
    /**
     * Treated as milliseconds: divided by 100 for thumbnail count, by 1000 for seconds, and
     * multiplied by 1000 for the clipper.
     */
    var videoDuration = 0
    /**
     * Created in initView; both panels apply their choice to currDragView, so one must be set
     * before a color or font is picked.
     */
    lateinit var colorLayout: ColorLayout
    lateinit var fontLayout: FontLayout

    /**
     * Template taken from the intent; export and the export button dereference it with !!, so it
     * must be present before exporting.
     */
    var tmpConfig: TempData? = null
    /**
     * Renderer driving the preview; every getVideoDrawer call replaces it with a new instance.
     */
    var mDrawer: MainRenderer? = null
    /**
     * Set by textDrawer() to the flattened overlay bitmap, or cleared when there are no overlays.
     */
    var textDrawer: BitmapSDrawer? = null
    var stickerDrawer: BitmapSDrawer? = null

    //是否已有水印
    var isWater = false
    /**
     * Overlay being edited now; text changes, color and font go to it, and several handlers use !!
     * on it.
     */
    var currDragView: DragView? = null
    /**
     * Gates that let a tap on an existing text or sticker overlay start editing only while the
     * matching tab is active; each tab switch resets both.
     */
    var isTextClickCall = false
    var isImageClickCall = false
    /**
     * Track being prepared; downMatter, succeed and subNeed all read this field, so a new choice
     * made mid-pipeline changes what the later steps use.
     */
    var item = MusicData()
    /**
     * Created on the first download and reused afterwards.
     */
    var downloadDialog: ZIpDialog? = null
    var musicLayout: MusicLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eidt_video2)
        // Paints the status bar black and makes the content reserve room below it.
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000")) //修改状态栏颜色
            .fitWindow(true) //设置控件预留状态栏空间
            .light(false)
            .apply()
        height = resources.displayMetrics.heightPixels

        // getStringExtra gives null when the extra is absent, and toString turns that into the
        // text "null", which the check below catches.
        bgVideo = intent.getStringExtra("path").toString()
        tmpConfig = intent.getSerializableExtra("tmpConfig") as TempData?
        if (bgVideo == "null" || bgVideo.isEmpty()) {
            bgVideo = "/storage/emulated/0/DCIM/Camera/555.mp4"
        }
        // Reads the system status bar height; App.statusbar keeps its old value if the resource is
        // not found, and onKeyboardShow subtracts it.
        val resourceId = applicationContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            App.statusbar = applicationContext.resources.getDimensionPixelSize(resourceId)
        }
        // Posted so rel_area has been measured; the width keeps a 720:1280 ratio, e.g. a height of
        // 1600 gives 720*1600/1280 = 900, and paster_view copies that size so overlays line up
        // with the frame.
        rel_area.post {
            videoView.layoutParams.height = rel_area.height
            videoView.layoutParams.width = 720 * videoView.layoutParams.height / 1280
            rel_area.layoutParams.width = 720 * videoView.layoutParams.height / 1280
            paster_view.layoutParams.height = videoView.layoutParams.height
            paster_view.layoutParams.width = videoView.layoutParams.width
            videoView.requestLayout()
            paster_view.requestLayout()
        }
        val list: ArrayList<String> = ArrayList()
        list.add(bgVideo)
        L.e("播放地址", "bgVideo $bgVideo")
        // Built before any overlay exists, so textDrawer and stickerDrawer are null here and the
        // preview starts with no extra drawers.
        mDrawer = getVideoDrawer(true)
        videoView.setIMediaCallback(this)


        videoView.setmDrawer(mDrawer)
        // Shows the renderer's raw progress value as text.
        mDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
                video_time.text = item.toString()
            }
        })
        // Runs when videoView reports the duration; it sets up the thumbnail bar and only then
        // wires the controls through initView.
        videoView.setViewInterface { duration ->
            videoDuration = duration.toInt()
            L.e("播放地址", "duration $videoDuration")
            mThumbLineBar.post {
                // Thumbnails are 25dp wide with a 1280/720 height, e.g. 75px wide at density 3
                // gives 75*1280/720 = 133px tall; one thumbnail per 100 ms, so a 15000 ms video
                // gives 150.
                val thumWidth: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25F, resources.displayMetrics).toInt()
                val thumbPoint = Point(thumWidth, thumWidth * 1280 / 720)
                val thumbnailCount: Int = videoDuration / 100
                val config: ThumbLineConfig = ThumbLineConfig.Builder().screenWidth(mThumbLineBar.getMeasuredWidth())
                    .thumbPoint(thumbPoint)
                    .thumbnailCount(thumbnailCount)
                    .build()
                mMedias.clear()
                val item = MediaItem(bgVideo, "", videoView.getMeasuredWidth(), videoView.getMeasuredHeight())
                item.setDuration(videoDuration)
                mMedias.add(item)
                mThumbLineBar.setup(mMedias, config, this@EidtTestActivity, this@EidtTestActivity)
            }
            initView()
        }
        // Prepared only now: prepare reports the duration at once, to the listener set above.
        videoView.setVideoPath(list)
    }


    fun initView() {
        // Wires every control; it registers with EventBus, and onDestroy unregisters.
        iv_back.setOnClickListener { finish() }
        neirong.isChecked = true
        EventBus.getDefault().register(this)
        // Both popup choices record the watermark flag and then call export.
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
        // Pauses, hides overlay handles and flattens overlays into textDrawer before the popup, so
        // export builds its renderer with the current overlays.
        tv_export.setOnClickListener {
            videoView.pause()
            closeTextDisplay()
            textDrawer()
            native_path = bgVideo
            if (selMusic != null) {
                native_path = selMusic!!.native_path


                // With music chosen, the track's id and name are written into tmpConfig, which
                // export passes on.
                tmpConfig!!.music_id = selMusic!!.id
                tmpConfig!!.music_title = selMusic!!.file_name
            }
            exportPopup!!.showPopupWindow()
        }
        colorLayout = ColorLayout(this)
        fontLayout = FontLayout(this)
        // Applies the picked color to the current overlay's text view.
        colorLayout.setCallback({
            var cont = currDragView!!.content
            cont!!.setCurrentColor(it)
        })
        // The font id goes into the view's tag so clickCall can restore the choice later; id 0
        // means Typeface.DEFAULT, any other id loads the file at native_url.
        fontLayout.setCallback({
            L.eJson2("文字字体== ", it)
            val cont = currDragView!!.content
            cont!!.tag = it.id
            if (it.getId() == 0) {
                cont!!.setTypeface(Typeface.DEFAULT)
            } else {
                cont!!.setTypeface(Typeface.createFromFile((it.native_url)))
            }
        })
        // Clears the bottom panel; the content tab focuses the input and shows the keyboard, while
        // the font and color tabs show their panel in the same space and hide the keyboard.
        text_layout.setOnCheckedChangeListener { group, checkedId ->
            ll_area_bm.removeAllViews()
            if (checkedId == neirong.id) {
                et_text.isFocusable = true
                et_text.isFocusableInTouchMode = true
                et_text.requestFocus()
                val inputManager = inputManager
                inputManager?.showSoftInput(et_text, 0)
            } else if (checkedId == ziti.id) {
                ll_area_bm.addView(fontLayout)
                val inputManager = inputManager
                inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            } else if (checkedId == yanse.id) {
                ll_area_bm.addView(colorLayout)
                val inputManager = inputManager
                inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            }
        }
        // Copies each edit into the current overlay; when the input is empty the overlay shows the
        // placeholder text instead.
        et_text.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    val sequence = et_text.text.toString()
                    currDragView?.content?.setText(sequence)
                } else {
                    currDragView?.content?.setText("编辑文字")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }


        })
        // Empty input is refused with a toast; otherwise the editor closes, the final text is set
        // and playback resumes.
        wancheng.setOnClickListener {
            val sequence = et_text.text.toString()
            if (sequence.isEmpty()) {
                ToastUtils.show("请输入编辑文字")
                return@setOnClickListener
            }
            closeText()
            val inputManager = inputManager
            inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            currDragView!!.content!!.setText(sequence)
            videoView?.start()
        }
        // Marks the first tab selected and gives the grid one column per tab, so all tabs sit in
        // one row.
        tabs[0].sel = true
        recycler_tab.setLayoutManager(GridLayoutManager(this, tabs.size))

        //监听app焦点到软键盘焦点的改变
        KeyboardStateObserver.getKeyboardStateObserver(this).setKeyboardVisibilityListener(object : KeyboardStateObserver.OnKeyboardVisibilityListener {
            // Keyboard height is the display height minus the visible frame height, less the
            // status bar on screens without a notch; e.g. 2340 - 1400 - 80 = 860. ll_area_bm takes
            // that height so the font and color panels fill the keyboard's space.
            override fun onKeyboardShow() {
                neirong.isChecked = true
                var rect: Rect = Rect()
                //获取当前界面可视部分
                window.decorView.getWindowVisibleDisplayFrame(rect)
                //获取屏幕的高度
                val screenHeight = rect.height()
                //此处就是用来获取键盘高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
                var num = height - screenHeight
                if (!NotchInScreen.hasNotchInScreen(this@EidtTestActivity)) {
                    num -= (App.statusbar)
                }
                L.e("键盘", "键盘弹出num == $num")
                L.e("键盘", "App.statusbar == ${App.statusbar}")
                ll_area_bm.layoutParams.height = num
                ll_area_bm.requestLayout()
            }

            // Closes the editor only from the content tab, so hiding the keyboard to show the font
            // or color panel keeps the editor open.
            override fun onKeyboardHide() {
                if (neirong.isChecked) {
                    closeText()
                }
            }
        })
        // Closes the editor and keyboard.
        iv_keyboard.setOnClickListener {
            closeText()
            val inputManager = inputManager
            inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
        // A tap on the outer layout also closes the editor and keyboard.
        lll_all.setOnClickListener {
            closeText()
            val inputManager = inputManager
            inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
        // Choosing a text style opens the input and adds a new text overlay.
        val textLayout = TextLayout(this)
        textLayout.setCallback {
            //显示编辑输入框
            showKeyword()
            addTextView(it)
        }
        // Special entries are matched by file_name: 音乐库 opens MusicActivity with the video length
        // in seconds, 音量调节 shows the volume popup, 无配乐 stops the music and clears selMusic; any
        // other entry is a track to fetch.
        musicLayout = MusicLayout(this, 0, "")
        musicLayout!!.setCallback {
            videoView.pause()
            if (it.file_name == "音乐库") {
                val intent = Intent(this, MusicActivity::class.java)
                intent.putExtra("time", (videoDuration / 1000))
                startActivityForResult(intent, SElMUSIC)
            } else if (it.file_name == "音量调节") {
                if (volumePopup == null) {
                    // The popup is made once; a new volume applies at once only while music plays,
                    // otherwise it waits in mVolume for the next palyMusic.
                    volumePopup = VolumePopup(this, {
                        mVolume = it
                        if (selMusic != null) {
                            mediaPlayer?.setVolume(it / 100f, it / 100f)
                        }
                    })
                }
                volumePopup?.showPopupWindow()
            } else if (it.file_name == "无配乐") {
                videoView.closeVolume()
                mediaPlayer?.stop()
                selMusic = null

            } else {
                item = it
                downMatter()
            }
        }
        val stickerLayout = StickerLayout(this)
        // A null value opens the picker for one JPEG or PNG, with camera capture through the app's
        // file provider; the result comes back to onActivityResult. Any other value is loaded as a
        // bitmap and added as a sticker.
        stickerLayout.setCallback {
            L.e("添贴纸", "showList == $it")
            if (it == null) {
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
            } else {
                ImgLoader.displayBitmap(this, it, object : ValueCallback<Bitmap> {
                    override fun onReceiveValue(value: Bitmap) {
                        //添加贴纸
                        addStickerView(value)
                    }
                })

            }
        }
        // Starts with the music panel, which matches the first tab being selected.
        ll_area.removeAllViews()
        ll_area.addView(musicLayout)
        // Tapping the overlay area outside any overlay hides all handles and closes the editor.
        paster_view.setOnClickListener {
            //隐藏所有
            closeTextDisplay()
            closeText()
        }
        // A tab switch clears the panel, hides overlay handles and resets both click gates; only
        // the text and sticker tabs turn their gate back on, and names with no panel leave the
        // area empty.
        recycler_tab.adapter = getAdapter(tabs, {
            ll_area.removeAllViews()
            closeTextDisplay()
            isTextClickCall = false
            isImageClickCall = false
            when (it) {
                "音乐" -> {
                    ll_area.addView(musicLayout)
                }
                "背景" -> {
                }
                "文字" -> {
                    isTextClickCall = true
                    ll_area.addView(textLayout)
                }
                "贴纸" -> {
                    isImageClickCall = true
                    ll_area.addView(stickerLayout)
                }

                "动效" -> {
                }

                "封面" -> {
                }
            }
        })
        // The selected state means playing; the thumbnail bar, video, music and any animation are
        // started or paused together.
        isPlay.setOnClickListener {
            isPlay.isSelected = !isPlay.isSelected
            if (isPlay.isSelected) {
                if (animatable != null) {
                    animatable!!.start()
                }
                mThumbLineBar.start()
                videoView.start()
                mediaPlayer?.start()
            } else {
                if (animatable != null) {
                    animatable!!.stop()
                }
                mThumbLineBar.pause()
                videoView.pause()
                mediaPlayer?.pause()
            }
        }
    }

    var exportPopup: ExportPopup? = null

    var volumePopup: VolumePopup? = null
    fun palyMusic(value: MusicData) {

        // Each track in the list is deselected, and only a matching file_name is reselected and
        // scrolled to.
        selMusic = value
        // If the track is not already in the list, notInList stays true and the track is inserted at
        // index 3. That insertion requires the list to hold at least 3 items.
        var notInList = true
        musicLayout?.adapter?.data?.indices?.forEach {
            musicLayout?.adapter?.data!![it].sel = false
            if (musicLayout?.adapter?.data!![it].file_name == value.file_name) {
                musicLayout?.adapter?.data!![it].sel = true
                musicLayout?.reverse!!.smoothScrollToPosition(it)
                notInList = false
            }
        }
        if (notInList) {
            value.sel = true
            musicLayout?.adapter?.addData(3, value)
        }
        musicLayout?.adapter?.notifyDataSetChanged()
        // The video restarts from zero so the track and the picture begin together.
        videoView.closeVolume()
        videoView.seekTo(0, 2)
        L.eJson2("MusicData 22== ", value)
        mediaPlayer?.stop()
        mediaPlayer?.release()
        // A fresh looping player is made for each track at the current mVolume; when preparation
        // ends, music, video and thumbnail bar start together.
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setVolume(mVolume / 100f, mVolume / 100f)
        mediaPlayer?.isLooping = true
        mediaPlayer?.setDataSource(value.native_path)
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener { mp ->
            mp.start()
            videoView.start()
            mThumbLineBar.start()
        }
    }

    /**
     * Tab names are what getAdapter passes to the callback in initView, so they must match the
     * cases there.
     */
    var tabs = arrayListOf(
        TabData("音乐", R.drawable.sel_edit_music),
        TabData("贴纸", R.drawable.sel_edit_sticker),
        TabData("文字", R.drawable.sel_edit_subtitle)
    )


    override fun onPause() {
        super.onPause()
        // Pauses the preview when the screen leaves the foreground.
        if (videoView != null) {
            videoView!!.pause()
        }
    }

    override fun onDestroy() {
        // Stops the bar, releases the music player, unregisters from EventBus and tears down the
        // video view before the base class.
        mThumbLineBar.pause()
        mediaPlayer?.release()
        mediaPlayer = null
        EventBus.getDefault().unregister(this)
        videoView.onDestroy()
        super.onDestroy()
    }

    /**
     * FinishEvent type 1 pauses the music and closes the screen; every other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FinishEvent) {
        when (event.type) {
            1 -> {
                mediaPlayer?.pause()
                finish()
            }
            else -> {
            }
        }
    }

    fun getVideoDrawer(one: Boolean): MainRenderer {
        // Makes a new VideoDrawer each call and attaches whichever of the text and sticker drawers
        // exist, so calling textDrawer() first decides which overlays are drawn.
        mDrawer = VideoDrawer(resources)
        if (textDrawer != null) {
            mDrawer!!.addIDrawer(textDrawer!!)
        }
        if (stickerDrawer != null) {
            mDrawer!!.addIDrawer(stickerDrawer!!)
        }
        return mDrawer!!
    }

    fun getAdapter(list: ArrayList<TabData>, callback: ValueCallback<String>): BaseQuickAdapter<TabData, BaseViewHolder> {
        // Single-selection tabs: tapping the selected tab does nothing; otherwise all tabs are
        // cleared, the tapped one is marked, the list redraws and its name goes to the callback.
        return object : BaseQuickAdapter<TabData, BaseViewHolder>(R.layout.item_edit_tab, list) {
            override fun convert(helper: BaseViewHolder, item: TabData, position: Int) {
                helper.setImageResource(R.id.iv_top, item.img)
                    .setText(com.zendeza.editor.R.id.tv_name, item.name)
                    .setSelected(R.id.iv_top, item.sel)
                    .setOnClickListener(R.id.all) {
                        if (!item.sel) {
                            for (mTab in getData()) {
                                mTab.sel = false
                            }
                            item.sel = true
                            notifyDataSetChanged()
                            callback.onReceiveValue(item.name)
                        }
                    }
            }
        }
    }

    override fun onThumbLineBarSeek(progress: Long) {
        // The music offset wraps within the cut length in milliseconds: stat 10 and end 40 give
        // 30000, so progress 45000 seeks the track to 15000. Playback then stays paused until
        // resumed.
        videoView.seekTo(progress.toInt(), 2)
        if (selMusic != null) {
            val videoStart = 1000 * selMusic!!.stat
            val videoEnd = 1000 * selMusic!!.end
            val remainingText = progress % (videoEnd - videoStart)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer?.seekTo(remainingText, MediaPlayer.SEEK_CLOSEST_SYNC)
            } else {
                mediaPlayer?.seekTo(remainingText.toInt())
            }
        }
        videoView.pause()
        isPlay.isSelected = false
    }
    override fun onThumbLineBarSeekFinish(progress: Long) {
        // When the drag ends, bar, video and music all stay paused.
        mThumbLineBar.pause()
        videoView.pause()
        mediaPlayer?.pause()
        isPlay.isSelected = false
    }

    /**
     * Read by the thumbnail bar to follow the current play position.
     */
    override val currentDuration: Long get() {
        return videoView.getCurVideoTime().toLong()
    }

    override val duration: Long get() {
        return videoView.getVideoDuration().toLong()
    }

    override fun updateDuration(p0: Long) {
        try {
            // Keeps the play button in step with the video; any exception from the query is
            // dropped.
            isPlay.isSelected = videoView.isPlaying()
        } catch (e: Exception) {

        }
    }

    override fun onCompletion(mp: MediaPlayer?) {

    }

    override fun onVideoStart() {
        // Music starts and stops with the video; the button update is posted to the view's queue.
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

    override fun onVideoChanged(info: VideoInfo?) {
    }


    /**
     * 显示编辑输入框
     */
    fun showKeyword() {
        // Playback pauses while text is edited.
        videoView?.pause()
        ll_bm.setVisibility(View.VISIBLE)
        et_text.setFocusable(true)
        et_text.setFocusableInTouchMode(true)
        et_text.requestFocus()
        val inputManager = inputManager
        inputManager?.showSoftInput(et_text, 0)
    }

    var currText = ""
    var currColor = Color.WHITE
    var currFont = Typeface.DEFAULT
    fun addTextView(position: Int) {

        // Turns off the previous overlay's handles and resets the color and font panels to white
        // and the default font before making a type 0 text overlay.
        currDragView?.isEvent = false
        colorLayout.setCurrColor(Color.WHITE)
        fontLayout.setCurrTypeface(0)
        // type 0: text view
        val dragView = DragView(this, 0)
        isTextClickCall = true
        dragView.deleteCall = object : ValueCallback<Int> {
            override fun onReceiveValue(value: Int) {
                paster_view.removeView(dragView)
            }
        }
        // A tap reopens editing only while the text tab gate is on, and loads the overlay's text,
        // cursor at the end, color, and font id from its tag, or 0 when untagged.
        dragView.clickCall = object : ValueCallback<Int> {
            override fun onReceiveValue(value: Int) {
                if (!isTextClickCall) {
                    return
                }
                currDragView = dragView
                showKeyword()
                et_text.setText(dragView.content!!.text.toString())
                et_text.setSelection(dragView.content!!.text!!.length)
                colorLayout.setCurrColor(dragView.content!!.currentTextColor)
                var tags = 0
                if (dragView.content!!.tag != null) {
                    tags = dragView.content!!.tag as Int
                }
                fontLayout.setCurrTypeface(tags)
                closeTextDisplay()
                dragView.isEvent = true

            }
        }
        paster_view.addView(dragView)
        currDragView = dragView
        // Clearing the input fires the text watcher, which sets the new overlay to the placeholder
        // text.
        et_text.setText("")
    }

    fun addStickerView(it: Bitmap) {
        // Makes a type 1 overlay showing the bitmap; it becomes currDragView at once.
        currDragView?.isEvent = false
        // type 1: sticker view
        val dragView = DragView(this, 1)
        dragView.contentImage!!.setImageBitmap(it)
        isImageClickCall = true
        dragView.deleteCall = object : ValueCallback<Int> {
            override fun onReceiveValue(value: Int) {
                paster_view.removeView(dragView)
            }
        }
        // Taps on a text overlay need the text gate and reopen the input; taps on a sticker need
        // the image gate; either way other handles hide and this overlay becomes current.
        dragView.clickCall = object : ValueCallback<Int> {
            override fun onReceiveValue(value: Int) {
                if (dragView.type == 0) {
                    if (!isTextClickCall) {
                        return
                    }
                    showKeyword()
                    et_text.setText(dragView.content!!.text.toString())
                } else {
                    if (!isImageClickCall) {
                        return
                    }
                }
                closeTextDisplay()
                dragView.isEvent = true
                currDragView = dragView
            }
        }
        paster_view.addView(dragView)
        currDragView = dragView
    }

    /**
     * 隐藏编辑输入框
     */
    fun closeText() {
        // Acts only while the input bar shows: it collapses the panel, hides the bar and keyboard,
        // and removes a text overlay whose input is empty, clearing currDragView.
        if (ll_bm.getVisibility() == View.VISIBLE) {
            val layoutParams = ll_area_bm.layoutParams
            layoutParams.height = 0
            ll_area_bm.requestLayout()
            ll_bm.setVisibility(View.GONE)
            val inputManager = inputManager
            inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            if (currDragView != null) {
                if (currDragView!!.type == 0) {
                    val edit = et_text.text
                    if (edit.isEmpty()) {
                        paster_view.removeView(currDragView)
                        currDragView = null
                    }
                }
            }
        }
    }

    /**
     * 关闭所有的显示
     */

    fun closeTextDisplay() {
        // Every child of paster_view is cast to DragView, so only DragView children may be added
        // there.
        for (it in paster_view.children) {
            (it as DragView).isEvent = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results are handled: a music result is played, and a picker result is
        // compressed into a bitmap, added as a sticker and playback resumed, with any failure
        // ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SElMUSIC) {
                val item = data!!.getSerializableExtra("data") as MusicData
                palyMusic(item)
            }
            if (requestCode == REQUEST_DYNAMIC) {
                try {
                    val esss = FileUtli.compressBmpToBitmap(data!!.getStringExtra("path"))
                    addStickerView(esss)
                    videoView?.start()
                } catch (e: Exception) {
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    companion object {
        private const val POSITION: String = "EidtVideoActivity"
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
         */
        fun openMain(context: Context, path: String, tmpConfig: TempData) {
            val intent = Intent(context, EidtTestActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("tmpConfig", tmpConfig)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    fun export() {
        // Hands data to ExportActivity through its static fields, including a renderer built at
        // this moment, so textDrawer() should run first to include the overlays.
        videoView.closeVolume()
        videoView.pause()
        ExportActivity.mPath = bgVideo
        ExportActivity.native_path = native_path
        ExportActivity.isDel = true
        ExportActivity.videoDrawer = getVideoDrawer(false)
        ExportActivity.videoDuration = videoView.getVideoDuration().toLong()
        ExportActivity.tmpConfig = tmpConfig!!
        startActivity(Intent(this, ExportActivity::class.java))
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    fun daochu() {
        // Clips the whole video through a fresh renderer to a new file named by the current time
        // in milliseconds under video/clip/; the dialog closes on finish or on IOException.
        val dialog = ZIpDialog(this)
        val videoDrawer = getVideoDrawer(false)
        dialog.show()
        var videoFilter: VideoClipperAudio? = VideoClipperAudio(bgVideo, bgVideo)
        videoFilter!!.setVideoDrawer(videoDrawer)
        videoDrawer.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
            }
        })
        videoFilter!!.inputVideoPath = (bgVideo)
        val outPon = Constants.getPath2("video/clip/", System.currentTimeMillis().toString() + "_zfm.mp4")!!
        L.e("outputPath", outPon)
        videoFilter!!.outputVideoPath = (outPon)
        videoFilter!!.setOnVideoCutFinishListener(object : OnVideoCutFinishListener {
            override fun onFinish() {
                dialog.dismiss()
            }

            override fun onStop() {
            }
        })
        try {
            Log.e("hero", "-----PreviewActivity---clipVideo")
            // The end is videoDuration times 1000, e.g. 15000 becomes 15000000.
            videoFilter!!.clipVideo(0, (videoDuration * 1000).toLong())
        } catch (throwable: IOException) {
            throwable.printStackTrace()
            dialog.dismiss()
        }
    }

    /**
     * Flattens every overlay in paster_view into a single bitmap. The bitmap covers the full
     * 720x1280 frame from 0 to videoDuration. When paster_view has no children, textDrawer is
     * cleared.
     */
    fun textDrawer() {
        // Flattens paster_view only when it has children.
        if (paster_view.childCount != 0) {
            val bitmap = CodeUtils.viewSaveToBitmap(paster_view)
            paster_view.requestLayout()
            val matter = TempData.Matter()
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

    fun downMatter() {
        // The file name is the text after the last slash, and the .aac name uses the part before
        // the first dot, e.g. song.mp3 gives song.aac.
        val name = item.music_path.substring(item.music_path.lastIndexOf("/") + 1)
        val split = name.split(".")

        val outPath = Constants.getPath(Environment.DIRECTORY_MUSIC, split[0] + ".aac")
        var inPath = Constants.getPath(Environment.DIRECTORY_MUSIC, "")
        val inPathSource = Constants.getPath(Environment.DIRECTORY_MUSIC, name)
        L.e("sssssss", "name == $name")
        // An existing .aac is used directly, an existing source file is converted, and anything
        // else is downloaded to the music folder and converted on completion.
        if (FileSizeUtil.fileIsExists(outPath)) {
            succeed(outPath)
        } else if (FileSizeUtil.fileIsExists(inPathSource)) {
            FFmpegUtil.audioMp3toAAC(inPathSource, outPath, object : ValueCallback<String> {
                override fun onReceiveValue(value: String) {
                    succeed(value)

                }
            })
        } else {
            if (downloadDialog == null) {
                downloadDialog = ZIpDialog(this, "素材整理中...")
            }
            EasyHttp.downLoad(item.music_path)
                .savePath(inPath + "/")
                .saveName(name)
                .execute(object : DownloadProgressCallBack<String>() {
                    override fun onStart() {
                        downloadDialog!!.show()
                    }

                    override fun onError(e: ApiException) {
                        HttpLog.i("======" + Thread.currentThread().name)
                        L.e("文件保存路径 onError ", e.message)
                        ToastUtils.show(e.message)
                        downloadDialog?.dismiss()
                    }

                    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                        val progress = 98 * bytesRead / contentLength
                    }

                    override fun onComplete(path: String) {
                        FFmpegUtil.audioMp3toAAC(path, outPath, object : ValueCallback<String> {
                            override fun onReceiveValue(value: String) {
                                succeed(value)
                                downloadDialog?.dismiss()
                            }
                        })
                    }


                })
        }
    }

    fun succeed(outMp3: String) {

        // stat and end are in seconds; a track kept whole from 0 to music_second skips the cut,
        // otherwise the range goes to aac1.aac, which each new cut overwrites.
        if (item.stat == 0 && item.end == item.music_second) {
            subNeed(outMp3)
        } else {
            val outPutServerMp3 = Constants.getPath(Environment.DIRECTORY_MUSIC, "aac1.aac")
            FFmpegUtil.subAudioSAE(outMp3, outPutServerMp3, item.stat, item.end, object : ValueCallback<String> {
                override fun onReceiveValue(value: String) {
                    subNeed(value)
                }
            })
        }
    }


    fun subNeed(outMp3: String) {
        // Passes the cut length and the video length in seconds, e.g. 30 and 15 for a 15000 ms
        // video; the result goes to the shared aac.aac file, becomes item.native_path and is
        // played.
        val outPath = Constants.getPath(Environment.DIRECTORY_MUSIC, "aac.aac")
        FFmpegUtil.subAudio(outMp3, outPath, item.end - item.stat, (videoDuration / 1000), object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                L.e("输出文件 == ", "decodeOve == $value")
                val intent = Intent()
                item.native_path = value
                palyMusic(item)
            }
        })


    }
}
