/*
 * Opens a still image passed in the intent, loads pages of matting templates into a horizontal
 * list, and prepares the first template loaded for a live preview of that image inside it.
 * Preparation runs as a chain in which each step starts the next: the template JSON is opened, the
 * image is scaled per replaceable segment, the template zip is verified by MD5 or downloaded and
 * unpacked, missing effect zips and fonts are fetched, segments are turned into matters, and
 * save() builds the renderer, players and controls. tmpConfig, jianJson, chekMatter and the static
 * MainToken bitmap maps are the state those steps share. Export seeks to a template frame and asks
 * the preview to capture it. The capture returns as an OpenGLImageEvent, which is merged with the
 * sticker layer and handed to ExportJianActivity through its static fields.
 */
package com.zendeza.cykj.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.view.KeyEvent
import android.view.Surface
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.db.Animals
import com.zendeza.cykj.dialog.DraftsDialog
import com.zendeza.cykj.eventbus.DraftsEvent
import com.zendeza.cykj.utli.TempOpenUtil
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.bean.TmpDetailData
import com.zendeza.editor.bean.UpMdBean
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.eventbus.FinishEvent
import com.zendeza.editor.eventbus.OpenGLImageEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.BitmapCache
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FileSizeUtil
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.zendeza.editor.utlis.ZipFileUtil
import com.zendeza.editvideo.view.DragViewKou
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.jian.VapJianDrawer
import com.example.cj.videoeditor.jian.VideoDrawer2
import com.example.cj.videoeditor.media.MediaPlayerWrapper
import com.example.cj.videoeditor.media.VideoInfo
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.utils.ExportJianUtils
import com.example.cj.videoeditor.widget.VideoPreviewView2
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.hjq.toast.ToastUtils
import com.umeng.analytics.MobclickAgent
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog

import io.reactivex.disposables.Disposable

import java.io.File
import java.util.Collections

import kotlinx.android.synthetic.main.activity_kou.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements MediaPlayerWrapper.IMediaCallback so the preview view can report start, pause and
 * completion back here; those callbacks keep the play button state and the ExoPlayer overlays in
 * step with the main video.
 */
class KouActivity : IMBaseActivity(), MediaPlayerWrapper.IMediaCallback {
    /**
     * Folder for downloaded template zips; a zip here is reused only when its MD5 matches the one
     * the server reports.
     */
    lateinit var file2: File
    /**
     * Folder the template zips are unpacked into; readyMatisse resolves bare video file names
     * under "<file3>/<template name>/".
     */
    lateinit var file3: File
    var adapter: BaseQuickAdapter<TemplateData, BaseViewHolder>? = null
    /**
     * Path of the source image from the intent; it is decoded into mBitmapMain and also stored as
     * the img of every matter.
     */
    var pathImg = ""
    var mDrawer: MainRenderer? = null
    /**
     * The single draggable sticker holding the image; editing is switched off on it before export
     * and when the empty area is tapped.
     */
    var currDragView: DragViewKou? = null
    /**
     * Length of bgVideo in milliseconds, read from its metadata in save(); it is the seek bar
     * maximum and is stored in drafts and passed to export.
     */
    var videoDuration = 0
    /**
     * Position in milliseconds of the last finished seek; it is applied to every ExoPlayer so
     * overlays match the main video.
     */
    var startPoint = 0
    /**
     * True only while the seek bar touch reports action 2 (move); playback progress then stops
     * moving the thumb under the finger.
     */
    var isSeekDown = false
    var videoView: VideoPreviewView2? = null
    var paster_view: RelativeLayout? = null
    var mBitmap: Bitmap? = null
    /**
     * Holds only the most recently started effect download; earlier downloads in the same loop
     * overwrite it.
     */
    var disposable: Disposable? = null
    var mBitmapMain: Bitmap? = null
    /**
     * Id of the last template received, sent as the paging cursor; an empty value means the next
     * request is the first page.
     */
    var last_id = ""
    /**
     * The template that was opened; it is set once from the first page so that later pages do not
     * reopen a template.
     */
    var currTemp: TemplateData? = null
    lateinit var downloadDialog: ZIpDialog
    /**
     * Setup order matters: the presenter and dialog must exist before shuaxin() at the end, and
     * the image must be decoded before any template callback scales it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kou)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cPresenter = CPresenter(this)
        downloadDialog = ZIpDialog(this)
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000"))
                .fitWindow(true)
                .light(false)
                .apply()
        // Registers for FinishEvent and OpenGLImageEvent; onDestroy unregisters.
        EventBus.getDefault().register(this)
        // The "path" extra is required; a missing extra or an undecodable file throws here and on
        // the decode below.
        pathImg = intent!!.getStringExtra("path")!!
        MobclickAgent.onEventObject(this, "One-clickMatting", HashMap<String, Any?>().apply {
            this["name"] = "enter"
        })
        // MainToken.mBitMap is static and keyed by segment id, so bitmaps left by a previous
        // screen are dropped before this template fills it.
        MainToken.mBitMap.clear()
        mBitmapMain = BitmapFactory.decodeFile(pathImg)!!
        // Posted so the area has been measured; it is shrunk by 50 px and given a 720:1280 shape,
        // e.g. a measured height of 1330 gives 1280 x 720, and those sizes are stored for later
        // bitmap scaling.
        rel_area.post {
            rel_area.layoutParams.height = rel_area.height - 50
            rel_area.layoutParams.width = rel_area.layoutParams.height * 720 / 1280
            MainToken.paster_width = rel_area.layoutParams.width
            MainToken.paster_height = rel_area.layoutParams.height
            rel_area.requestLayout()
        }
        file2 = getExternalFilesDir("template_zip")!!
        file3 = getExternalFilesDir("template")!!
        adapter = getTempKou()
        review_res.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        review_res.adapter = adapter
        // Each load-more request asks for the next page using last_id, which dataView updates.
        adapter!!.setOnLoadMoreListener({
            shuaxin()
        }, review_res)
        shuaxin()
    }

    /**
     * Requests a page of templates for the "koutu_1204" theme, with results delivered to dataView;
     * on the first request the list is emptied first.
     */
    private fun shuaxin() {
        if (last_id == "") {
            adapter?.setNull()
        }
        cPresenter!!.getTemplatesTheme(last_id, "koutu_1204", dataView)
    }

    fun getTempKou(): BaseQuickAdapter<TemplateData, BaseViewHolder> {
        return TempKouAdapter(this@KouActivity)
    }

    /**
     * Pauses the preview and shows progress, then lets TempOpenUtil open the template; its
     * callback copies the template fields into tmpConfig, clears old matters, publishes tmpConfig
     * to Constants.tempData, converts it to jianJson and continues with upZipVideo.
     */
    fun setTempView(currTemp: TemplateData) {
        cPresenter!!.setTmpDetails(currTemp.tmpDetail!!.template_id)
        videoView?.pause()
        if (!downloadDialog.isShowing) {
            downloadDialog.show()
        }
        downloadDialog.setMessage("模版准备中...")
        TempOpenUtil.openJianying(this, currTemp) {
            tmpConfig.jianjson = it
            tmpConfig.tmpDetail = currTemp.tmpDetail
            tmpConfig.music_title = currTemp.music_title
            tmpConfig.music_id = currTemp.music_id
            tmpConfig.tmp_title = currTemp.tmp_title
            tmpConfig.tmp_img = currTemp.thumb_img
            // selVideo is true only when select_video equals 1.
            tmpConfig.selVideo = currTemp.tmpDetail!!.select_video == 1
            matters.clear()
            Constants.tempData = tmpConfig
            jianJson = Constants.toJianJson2(tmpConfig)
            L.e(" 模版JSON文件 onReceiveValue", " ")
            upZipVideo()
        }
    }

    /**
     * For every segment of a replaceable track, finds the video material with the same id and
     * stores the image scaled to that material's width and height in MainToken.mBitMap under the
     * segment id.
     */
    fun upZipVideo() {
        L.e(" 模版JSON文件 upZipVideo", " ")
        for (tracksDTO in jianJson.tracks) {
            if (tracksDTO.isReplace) {
                for (segmentsDTO: JianJson.TracksDTO.SegmentsDTO in tracksDTO.segments) {
                    for (videosDTO: JianJson.MaterialsDTO.VideosDTO in jianJson.materials.videos) {
                        if (videosDTO.id == segmentsDTO.materialId) {
                            val width = videosDTO.width
                            val height = videosDTO.height
                            // isFullImg chooses fullBitmapToPath2; otherwise zoomBitmap is given
                            // an immutable copy, so mBitmapMain is never the bitmap passed to it.
                            if (tmpConfig.isFullImg) {
                                MainToken.mBitMap[segmentsDTO.id] = CodeUtils.fullBitmapToPath2(mBitmapMain!!, width.toInt(), height.toInt())
                            } else {
                                MainToken.mBitMap[segmentsDTO.id] = CodeUtils.zoomBitmap(mBitmapMain!!.copy(mBitmapMain!!.config, false), width.toInt(), height.toInt(), true)
                            }
                        }
                    }
                }
            }
        }
        L.e(" 模版JSON文件 KouActivityeeee", " ")
        L.e("KouActivityeeee", "strs== downMatter " + tmpConfig.tmpDetail.name)
        val file = File("$file2/${tmpConfig.tmpDetail.name}.zip")
        downloadDialog.setMessage("模版校验中...")
        // The MD5 of the local zip is taken before asking the server; the cached zip is unpacked
        // only if the file exists and both hashes match, otherwise it is downloaded again.
        var fileMD5 = FileSizeUtil.getFileMD5(file.path)
        cPresenter!!.getMd5(tmpConfig.tmpDetail.materials_url!!, object : BaseView<UpMdBean> {
            override fun result(bean: UpMdBean) {
                if (fileMD5 == bean.data.md5 && file.exists()) {
                    ZipFileUtil.upZipFile(file, "$file3/")
                    downEffect()
                } else {
                    downloadDialog.setMessage("模版下载中...")
                    downMatter(tmpConfig.tmpDetail!!)
                }
            }

            // A failed check ends the chain here: the dialog closes and no download is tried.
            override fun error() {
                downloadDialog.dismiss()
                ToastUtils.show("模版校验失败")
            }
        })
    }

    /**
     * Downloads the template zip into file2 as "<name>.zip", unpacks it into file3 and continues
     * with downEffect; an error closes the dialog and ends the chain.
     */
    fun downMatter(templateData: TmpDetailData) {
        L.e("KouActivity", "strs== downMatter")
        L.e("KouActivity", "file2== $file2")
        L.e("KouActivity", "templateData== " + templateData.name + ".zip")
        EasyHttp.downLoad(templateData.materials_url)
                .savePath("/$file2/")
                .saveName(templateData.name + ".zip")
                .execute(object : DownloadProgressCallBack<String>() {
            override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {}
            public override fun onStart() {}
            override fun onComplete(path: String) {
                L.e("文件保存路径", path)
                L.e("KouActivity", "文件保存路径== $path")
                ZipFileUtil.upZipFile(File(path), "$file3/")
                downEffect()
            }

            override fun onError(e: ApiException) {
                HttpLog.i("======" + Thread.currentThread().name)
                L.e("文件保存路径 onError ", e.message)
                downloadDialog.dismiss()
                ToastUtils.show(e.message)
            }
        })
    }

    /**
     * Gathers effects, transitions, stickers, video effects and masks, and for each one not yet
     * seen checks for a cached zip in effect_zip; cached zips are listed for unpacking, the rest
     * are queued for download.
     */
    fun downEffect() {
        var count = 0
        L.e("KouActivity", "解压Effect== ")
        val file = getExternalFilesDir("effect_zip")
        val abPath = file!!.path
        val list: MutableList<HashMap<String, String>> = ArrayList()
        val effectList: MutableList<JianJson.MaterialsDTO.EffectsDTO> = ArrayList()
        val effectSucList: ArrayList<String> = ArrayList()
        val effectNames: MutableList<String> = ArrayList()
        for (effectsDTO in jianJson.materials.effects) {
            // effectNames is shared across all five kinds, so a path already handled under any
            // earlier kind is skipped everywhere after.
            if (effectNames.contains(effectsDTO.path)) continue
            val path = "$abPath/${effectsDTO.effectId}.zip"
            effectNames.add(effectsDTO.path)
            if (!FileUtli.existFile(path)) {
                effectList.add(effectsDTO)
            } else {
                effectSucList.add(path)
            }
        }
        val transList: MutableList<JianJson.TransitionsDTO> = ArrayList()
        for (SDTO in jianJson.materials.transitions) {
            if (effectNames.contains(SDTO.path)) continue
            effectNames.add(SDTO.path)
            val path = "$abPath/${SDTO.effectId}.zip"
            if (!FileUtli.existFile(path)) {
                transList.add(SDTO)
            } else {
                effectSucList.add(path)
            }
        }
        val stickerList: MutableList<JianJson.MaterialsDTO.StickersDTO> = ArrayList()
        for (stickersDTO in jianJson.materials.stickers) {
            if (effectNames.contains(stickersDTO.path)) continue
            effectNames.add(stickersDTO.path)
            // Stickers and masks are cached under their resourceId, while the other kinds use
            // effectId.
            val path = "$abPath/${stickersDTO.resourceId}.zip"
            L.e("解压Effect", "StickersDTO == $path")
            if (!FileUtli.existFile(path)) {
                stickerList.add(stickersDTO)
            } else {
                effectSucList.add(path)
            }
        }
        val videoEffectList: MutableList<JianJson.MaterialsDTO.VideoEffectsDTO> = ArrayList()
        for (videoEffectsDTO in jianJson.materials.videoEffects) {
            if (effectNames.contains(videoEffectsDTO.path)) continue
            effectNames.add(videoEffectsDTO.path)
            val path = "$abPath/${videoEffectsDTO.effectId}.zip"
            if (!FileUtli.existFile(path)) {
                videoEffectList.add(videoEffectsDTO)
            } else {
                effectSucList.add(path)
            }
        }
        val MasksList: MutableList<JianJson.MaterialsDTO.MasksDTO> = ArrayList()
        for (masksDTO in jianJson.materials.masks) {
            if (effectNames.contains(masksDTO.path)) continue
            effectNames.add(masksDTO.path)
            val path = "$abPath/${masksDTO.resourceId}.zip"
            if (!FileUtli.existFile(path)) {
                MasksList.add(masksDTO)
            } else {
                effectSucList.add(path)
            }
        }
        // The five queues are flattened into path/effectId maps so one download loop can handle
        // all kinds; for stickers and masks the effectId key carries the resourceId.
        for (effectsDTO in effectList) {
            val p: HashMap<String, String> = HashMap()
            p["path"] = effectsDTO.path
            p["effectId"] = effectsDTO.effectId
            list.add(p)
        }
        for (transitionsDTO in transList) {
            val p: HashMap<String, String> = HashMap()
            p["path"] = transitionsDTO.path
            p["effectId"] = transitionsDTO.effectId
            list.add(p)
        }
        for (transitionsDTO in stickerList) {
            val p: HashMap<String, String> = HashMap()
            p["path"] = transitionsDTO.path
            p["effectId"] = transitionsDTO.resourceId
            list.add(p)
        }
        for (transitionsDTO in videoEffectList) {
            val p: HashMap<String, String> = HashMap()
            p["path"] = transitionsDTO.path
            p["effectId"] = transitionsDTO.effectId
            list.add(p)
        }
        for (transitionsDTO in MasksList) {
            val p: HashMap<String, String> = HashMap()
            p["path"] = transitionsDTO.path
            p["effectId"] = transitionsDTO.resourceId
            list.add(p)
        }
        var l: MutableList<String> = ArrayList<String>()
        // count is the number of downloads still expected; each finished path goes into l, and
        // once l holds count paths the cached and downloaded zips are unpacked together.
        count = list.size
        L.e("解压Effect", "downEffect2 == ${list.size}")

        for (pp in list) {
            if (pp["path"]!!.startsWith("http")) {
                disposable = EasyHttp.downLoad(pp["path"]!!.trim())
                        .savePath("/$abPath/")
                        .saveName(pp["effectId"] + ".zip")
                        .execute(object : DownloadProgressCallBack<String>() {
                    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {}
                    public override fun onStart() {}
                    override fun onComplete(path: String) {
                        l.add(path)
                        if (l.size == count) {
                            effectSucList.addAll(l)
                            upZipEffectFile(effectSucList)
                        }
                    }

                    override fun onError(e: ApiException) {
                        L.e("解压Effect", "onError == ${e.message}")
                        downloadDialog.dismiss()
                        ToastUtils.show(e.message)
                    }
                })
            } else {
                // Entries whose path does not start with "http" are not downloaded and reduce the
                // expected count, e.g. with three entries of which one is local, unpacking starts
                // when the second download completes.
                count--
                if (l.size == count) {
                    effectSucList.addAll(l)
                    upZipEffectFile(effectSucList)
                }
            }
        }
        // When every zip was already cached, no download callback will fire, so unpacking starts
        // here.
        if (list.size == 0) {
            upZipEffectFile(effectSucList)
        }
    }

    /**
     * Unpacks each effect zip into the effect folder and, after the last one, starts downFotn on a
     * new thread; with an empty list, downFotn runs directly on the caller's thread.
     */
    fun upZipEffectFile(list: ArrayList<String>) {
        L.e("KouActivity", "upZipEffectFile " + list.size)
        val file = getExternalFilesDir("effect")
        if (list.size == 0) {
            downFotn()
        }
        for (i in list.indices) {
            // The first failed unzip closes the dialog, shows the file name and returns, so fonts
            // and the preview are never prepared.
            try {
                ZipFileUtil.upZipFile(File(list[i]), "$file/")
            } catch (e: Exception) {
                downloadDialog.dismiss()
                L.e("解压失败", "list == ${list.size}")
                L.e("解压失败", "$e ; ${list[i]}")
                ToastUtils.show("解压失败：${list[i]}")
                return
            }
            if (list.size == i + 1) {
                Thread { downFotn()}.start()
            }
        }
    }


    /**
     * Text materials whose font file is not yet on disk; the list is a field and keeps its entries
     * across calls to downFotn.
     */
    var fontPaths: ArrayList<JianJson.MaterialsDTO.TextsDTO> = ArrayList()
    /**
     * Works out each text's font file extension, queues texts whose "<fontName>.<extension>" is
     * missing from the font folder, and either continues straight to readyMatisse or starts one
     * download per queued font.
     */
    fun downFotn() {
        val file = getExternalFilesDir("font")!!
        for (textsDTO in jianJson.materials.texts) {
            if (textsDTO.fontPath.isNotEmpty()) {
                var fontPath = textsDTO.fontPath
                // keep only the part after the last dot (the font file extension)
                while (fontPath.indexOf(".") != -1) {
                    // For example, "fonts/a.ttf" becomes "ttf" after one pass and the loop ends.
                    fontPath = fontPath.substring(fontPath.indexOf(".") + 1, fontPath.length)
                    L.e("KouActivity", "strs== $fontPath")
                }
                textsDTO.fontCategoryName = fontPath
                if (!File(file.path + "/" + textsDTO.fontName + "." + textsDTO.fontCategoryName).exists()) {
                    fontPaths.add(textsDTO)
                }
            }
        }
        // No missing fonts means readyMatisse runs on whatever thread called this, which is a
        // background thread when called from upZipEffectFile.
        if (fontPaths.size == 0) {
            readyMatisse()
        } else {
            val l: ArrayList<String> = ArrayList<String>()
            for (ppp in fontPaths) {
                L.e("KouActivity", "strs== ${ppp.fontPath}")
                // Every font download shares the list l and this activity through
                // DownFontCallback, which handles their completion.
                EasyHttp.downLoad(ppp.fontPath)
                        .savePath("/$file/")
                        .saveName(ppp.fontName + "." + ppp.fontCategoryName)
                        .execute(DownFontCallback(l,this))
            }
        }

    }


    var chekMatter: ArrayList<JianJson.TracksDTO.SegmentsDTO> = ArrayList<JianJson.TracksDTO.SegmentsDTO>()
    /**
     * Path of the main-track video; readyMatisse resets it and save() uses it for the preview, its
     * duration, drafts and export.
     */
    var bgVideo = "/storage/emulated/0/DCIM/video.mp4"
    /**
     * One ExoPlayer per overlay drawer surface; they are paused, seeked, replayed and released
     * together with the main preview.
     */
    private var mMediaPlayers: ArrayList<ExoPlayer> = ArrayList()

    /**
     * Turns the replaceable segments into matters: fixes video paths, picks the main-track video,
     * sorts and tags the segments, then builds one TempData.Matter per segment and hands over to
     * save() on the UI thread.
     */
    fun readyMatisse() {

        chekMatter.clear()
        jianJson.name = tmpConfig.tmpDetail.name
        val fileName = jianJson.name
        val newPath = "$file3/$fileName"
        bgVideo = ""
        for (videosDTO in jianJson.materials.videos) {
            // Strips a "<newPath>/" prefix, then adds it back to names without a slash, so
            // "clip.mp4" and "<newPath>/clip.mp4" both end as "<newPath>/clip.mp4" while other
            // paths containing "/" stay as given.
            videosDTO.path = videosDTO.path.replace("$newPath/", "")
            if (!videosDTO.path.contains("/")) {
                videosDTO.path = "$newPath/${videosDTO.path}"
            }
            // If several videos are marked main track, the last one in the list wins.
            if (videosDTO.isMain_tracks) {
                bgVideo = videosDTO.path
            }
        }
        L.e("KouActivityeeee ", "bgVideo == $bgVideo")

        L.e("onActivityResult", "handleText == 11")

        // Segments are taken from tmpConfig.jianJson, marked with their track's replace flag and
        // type, and given the materialName of the matching video as their path.
        for (tracksDTO in tmpConfig.jianJson.tracks) {
            if (tracksDTO.isReplace) {
                for (segmentsDTO in tracksDTO.segments) {
                    segmentsDTO.isReplace = tracksDTO.isReplace
                    segmentsDTO.type = tracksDTO.type
                    for (videosDTO: JianJson.MaterialsDTO.VideosDTO in tmpConfig.jianJson.materials.videos) {
                        if (videosDTO.id == segmentsDTO.materialId) {
                            segmentsDTO.path = videosDTO.materialName
                        }
                    }
                    chekMatter.add(segmentsDTO)
                }
            }
        }

        // Ordered with SegmentStartComparator before indexes are given out, so tag numbers follow
        // that order.
        Collections.sort(chekMatter, SegmentStartComparator())

        L.e("onActivityResult", "handleText == 22")
        tmpConfig.jianJson.chekMatter = chekMatter

        chekMatter = tmpConfig.jianJson.chekMatter
        // Each segment first gets its position as tag, and same-id segments in jianJson's tracks
        // are given the same tag.
        for (i in chekMatter.indices) {
            chekMatter[i].tag = i
        }
        for (tracksDTO in jianJson.tracks) {
            if (tracksDTO.isReplace) {
                for (segmentsDTO in tracksDTO.segments) {
                    for (dto in chekMatter) {
                        if (segmentsDTO.id == dto.id) {
                            segmentsDTO.tag = dto.tag
                        }
                    }
                }
            }
        }
        jianJson.chekMatter = chekMatter

        // Final tags: with config.ai every segment gets 0; without config.same they are numbered
        // 0, 1, 2 in order; with same, a segment whose tag is -1 takes the next number and passes
        // it to every segment with the same path, and other segments keep their tag.
        var i0 = 0
        for (s in chekMatter) {
            val pp = TempData.Matter()
            pp.path = s.path
            if (jianJson.config.ai) {
                pp.tag = 0
                s.tag = 0
            } else {
                if (!jianJson.config.same) {
                    pp.tag = i0
                    s.tag = i0
                    i0++
                } else {
                    if (s.tag != null && s.tag == -1) {
                        pp.tag = i0
                        s.tag = i0
                        for (video in chekMatter) {
                            if (s.path == video.path) {
                                video.tag = i0
                            }
                        }
                        i0++
                    } else {
                        pp.tag = s.tag!!
                    }
                }
            }
            pp.segments_id = s.id
            // Both times are divided by 1000, e.g. start 2,000,000 and duration 3,000,000 give
            // time_start 2000 and time_end 5000.
            pp.time_start = (s.targetTimerange.start.toInt() / 1000L)
            pp.time_end = s.targetTimerange.duration / 1000 + pp.time_start
            pp.img = pathImg
            pp.w = s.matter.width.toInt()
            pp.h = s.matter.height.toInt()
            matters.add(pp)
        }
        tmpConfig.matter = matters
        downloadDialog.dismiss()
        // readyMatisse can run on a background thread, and save() touches views, so it is posted
        // to the UI thread.
        runOnUiThread {
            save()
        }
    }


    /**
     * Template state filled in setTempView and readyMatisse; it is serialized into drafts and
     * passed to export.
     */
    var tmpConfig: TempData = TempData()//模版实体
    var jianJson: JianJson = JianJson()
    var matters: ArrayList<TempData.Matter> = ArrayList<TempData.Matter>()

    /**
     * Pauses all playback and asks whether to keep a draft; "ok" stores an Animals row, serialized
     * from tmpConfig on a worker thread, posts a DraftsEvent and then finishes, while any other
     * answer just finishes.
     */
    fun showDialog() {
        videoView?.pause()
        for (player in mMediaPlayers) {
            player.pause()
        }
        DraftsDialog(this) {
            if (it == "ok") {
                MobclickAgent.onEventObject(this@KouActivity, "One-clickMatting", HashMap<String, Any?>().apply {
                    this["name"] = "save"
                })
                downloadDialog.show()
                downloadDialog.setMessage("模版保存中...")
                Thread {
                    val animals = Animals()
                    animals.type = 0
                    animals.time = System.currentTimeMillis()
                    animals.text = tmpConfig.tmp_title
                    animals.videoUrl = bgVideo
                    animals.imgUrl = tmpConfig.tmp_img
                    animals.duration = videoDuration
                    animals.data = GsonManager.getInstance().toJson(tmpConfig)
                    App.daoSession!!.animalsDao.insert(animals)
                    EventBus.getDefault().post(DraftsEvent(0, animals))
                    runOnUiThread {
                        downloadDialog.dismiss()
                        finish()
                    }
                }.start()
            } else {
                finish()
            }
        }.show()
    }

    /**
     * Builds the preview once the template is ready: button handlers, the renderer with one
     * ExoPlayer per overlay drawer, the duration and seek bar, a fresh preview view and the image
     * sticker.
     */
    fun save() {
        iv_back.setOnClickListener {
            finish()
        }
        tv_export.setOnClickListener {
            currDragView?.setEvent(false)
            videoView?.pause()
            for (player in mMediaPlayers) {
                player.pause()
            }
            // Export seeks to the template's frame index times 40 ms, e.g. frame 25 gives 1000 ms.
            var frames = tmpConfig.tmpDetail.frame!!.toInt() * 40
            videoView?.seekTo(frames, 2)
            downloadDialog.show()
            downloadDialog.setMessage("视频处理中..")
            // Waits 800 ms for the seek to settle before asking the preview to capture a frame;
            // the capture comes back through onOpenGLImageEvent.
            Thread {
                Thread.sleep(800)
                videoView!!.isTakePicture = true
                MobclickAgent.onEventObject(this@KouActivity, "One-clickMatting", HashMap<String, Any?>().apply {
                    this["name"] = "complete"
                })
            }.start()
        }
        isPlay.setOnClickListener {
            isSeekDown = false
            isPlay.isSelected = !isPlay.isSelected
            if (isPlay.isSelected) {
                videoView?.start()
                for (player in mMediaPlayers) {
                    player.play()
                }
            } else {
                videoView?.pause()
                for (player in mMediaPlayers) {
                    player.pause()
                }
            }
        }
        // isKou is set before getVideoDrawer reads jianJson.
        jianJson.isKou = true
        mDrawer = ExportJianUtils.getVideoDrawer(this@KouActivity, jianJson, MainToken.mBitMap, tmpConfig.isWater, false)
        // Only VideoDrawer2 and VapJianDrawer get a player; each one plays its material path into
        // a Surface made from the drawer's SurfaceTexture.
        mDrawer!!.drawers.forEach { drawer ->
            if (drawer is VideoDrawer2) {
                drawer.getSurfaceTexture {
                    initPlayer2(drawer.mMatter.path, Surface(it))
                }
            }
            if (drawer is VapJianDrawer) {
                drawer.getSurfaceTexture {
                    L.e("顶部视频", "updateTexture == $it")
                    initPlayer2(drawer.mMatter.path, Surface(it))
                }
            }
        }
        L.e("播放地址", "bgVideo $bgVideo")
        // Renderer progress moves the seek bar and time label only while playing and not while the
        // thumb is being dragged.
        mDrawer!!.setProListener(object : OnItemListener<Long> {
            override fun onClick(item: Long) {
                if (!isSeekDown) {
                    videoSeek.post {
                        if (videoView!!.isPlaying) {
                            videoSeek.progress = item.toInt()
                            time_curr.text = getTime(item.toInt())
                        }
                    }
                }
            }

        })
        L.e("KouActivityeeee", "播放地址==  $bgVideo")
        // The duration is read in milliseconds from bgVideo's metadata, so bgVideo must point to a
        // readable video here.
        val retr = MediaMetadataRetriever()
        retr.setDataSource(bgVideo)
        videoDuration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
        retr.release()
        Constants.videoTime = videoDuration.toLong()
        videoSeek.max = videoDuration
        time_end.text = getTime(videoDuration)

        val list: MutableList<String> = ArrayList()
        list.add(bgVideo)
        // Any earlier preview, overlay players and sticker layer are torn down first, so a
        // repeated call does not leave old players decoding.
        rel_area.removeAllViews()
        videoView?.pause()
        videoView?.release()
        for (player in mMediaPlayers) {
            player.release()
        }
        mMediaPlayers.clear()
        videoView = VideoPreviewView2(this)
        rel_area.addView(videoView)
        paster_view = RelativeLayout(this)
        rel_area.addView(paster_view)
        // The sticker bitmap is paster_width wide and material width * paster_height /
        // paster_width high, e.g. a 720-wide material in a 720 x 1280 area gives 720 x 1280.
        mBitmap = CodeUtils.fullBitmapToPath2(mBitmapMain, MainToken.paster_width, (chekMatter[0].matter.width * MainToken.paster_height / MainToken.paster_width).toInt())

        addStickerView(mBitmap!!)
        videoView!!.setVideoPath(list)
        videoView!!.setIMediaCallback(this)
        videoView?.setmDrawer(mDrawer)
        videoSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                L.e("滑块动作: ", "onStartTrackingTouch == ${seekBar.progress}")
            }

            // After a drag the main video and every overlay player seek to the new position and
            // are left paused.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                L.e("滑块动作: ", "onStopTrackingTouch == ${seekBar.progress}")
                time_curr.text = getTime(seekBar.progress)
                startPoint = seekBar.progress
                if (videoView!!.isPlaying) {
                    videoView?.pause()
                    for (player in mMediaPlayers) {
                        player.pause()
                    }
                    isPlay.isSelected = false
                }
                videoView?.seekTo(seekBar.progress, 2)
                for (player in mMediaPlayers) {
                    player.seekTo(startPoint.toLong())
                }
                videoView?.pause()
                for (player in mMediaPlayers) {
                    player.pause()
                }
                isPlay.isSelected = false
            }
        })
        // Action 0 (down) pauses everything, isSeekDown tracks action 2 (move), and returning
        // false lets the SeekBar still handle the touch.
        videoSeek.setOnTouchListener { v, event ->
            L.e("滑块动作: ", "event == ${event.action}")
            if (event.action == 0) {
                videoView?.pause()
                for (player in mMediaPlayers) {
                    player.pause()
                }
                isPlay.isSelected = false
            }
            isSeekDown = event.action == 2
            false
        }
    }

    /**
     * Formats milliseconds as mm:ss, e.g. 65000 gives "01:05"; minutes above 99 print with more
     * digits.
     */
    fun getTime(item: Int): String {
        var item = item / 1000
        val m: Int = item / 60
        item %= 60
        val os = if (m <= 9) "0$m:" else "$m:"
        return if (item <= 9) "${os}0$item" else "$os$item"
    }
    /**
     * Back closes the screen at once, without the draft dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Turns off editing on the previous sticker, adds a new DragViewKou showing the bitmap and
     * sized to it after layout, and binds it to the first sorted segment; a tap on the empty layer
     * turns editing off again.
     */
    fun addStickerView(bitmap: Bitmap) {
        L.e("添贴纸", "addStickerView == ")
        currDragView?.setEvent(false)
        val dragView = DragViewKou(this, 1)
        dragView.setImageBitmap(bitmap)
        dragView.setEvent(false)
        dragView.clickCall = StickerClickCall(dragView, this)
        dragView.post {
            dragView.contentImage!!.layoutParams.width = bitmap.width
            dragView.contentImage!!.layoutParams.height = bitmap.height
            dragView.setSegment(chekMatter[0])
        }
        paster_view?.setOnClickListener {
            currDragView?.setEvent(false)
        }
        isPlay.isSelected=true
        paster_view?.addView(dragView)
        currDragView = dragView
    }

    /**
     * Players are built on the UI thread and loop forever; adding them to mMediaPlayers lets every
     * play, pause, seek and release reach them.
     */
    private fun initPlayer2(path: String, sf: Surface) {
        runOnUiThread {
            val player = ExoPlayer.Builder(this).build()
            player.setVideoSurface(sf)
            player.setMediaItem(MediaItem.fromUri(path))
            player.repeatMode = Player.REPEAT_MODE_ALL
            player.prepare()
            player.play()
            mMediaPlayers.add(player)
        }
    }


    override fun onVideoPrepare() {}
    override fun onVideoStart() {
        isPlay.isSelected = true
    }

    override fun onVideoChanged(info: VideoInfo?) {}
    override fun onVideoPause() {
        isPlay.isSelected = false
    }

    /**
     * When the main video ends, it and every overlay player restart from 0, so the preview loops.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        startPoint = 0
        isSeekDown = false
        isPlay.isSelected = true
        videoView!!.seekTo(0, 2)
        for (player in mMediaPlayers) {
            player.seekTo(0)
            player.play()
        }
    }

    /**
     * FinishEvent type 2 closes this screen; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FinishEvent) {
        if (event.type == 2) {
            finish()
        }
    }


    /**
     * Receives the captured frame; when the sticker layer has children, its snapshot is merged
     * onto the frame before export, and tv_export is blocked only for the time export() takes to
     * run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOpenGLImageEvent(event: OpenGLImageEvent) {
        downloadDialog.dismiss()
        if (paster_view!!.childCount > 0) {
            val paster_bitmap = CodeUtils.viewSaveToBitmap(paster_view)
            paster_view!!.requestLayout()
            event.bitmap = CodeUtils.bitADD(event.bitmap, paster_bitmap)
        }
        ExportJianActivity.imgBitmap = event.bitmap
        tv_export.isClickable=false
        export(event.bitmap)
        tv_export.isClickable=true
    }

    /**
     * ExportJianActivity reads its input from static fields, so they are all set before it is
     * started; bgVideo serves as both mPath and native_path.
     */
    fun export(bitmap: Bitmap) {
        staticText()
        isPlay.isSelected = false
        ExportJianActivity.mPath = bgVideo
        ExportJianActivity.native_path = bgVideo
        ExportJianActivity.bgPath = ""
        ExportJianActivity.isDel = false
        ExportJianActivity.isWater = tmpConfig.isWater
        ExportJianActivity.imgBitmap = bitmap
        ExportJianActivity.showBits = MainToken.mBitMap
        ExportJianActivity.videoDuration = this.videoDuration.toLong()
        ExportJianActivity.tmpConfig = tmpConfig
        startActivity(Intent(this, ExportJianActivity::class.java))
    }

    /**
     * Stores a snapshot of the sticker layer in MainToken.mBitMapText under the first sorted
     * segment, after clearing earlier snapshots.
     */
    fun staticText() { /**静态文字处理**/
        MainToken.mBitMapText.clear()
        val bitmap = CodeUtils.viewSaveToBitmap(paster_view)
        MainToken.mBitMapText[chekMatter[0]] = bitmap
        L.e("exportexport", "bitmap.width==" + bitmap.width + "  bitmap.height==" + bitmap.height + "  ")
    }


    override fun onPause() {
        super.onPause()
        isPlay.isSelected = false
        videoView?.pause()
        for (player in mMediaPlayers) {
            player.pause()
        }
    }

    /**
     * Unregisters from EventBus and releases the preview, all overlay players and the bitmap
     * cache.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        videoView?.onDestroy()
        for (player in mMediaPlayers) {
            player.release()
        }
        mMediaPlayers.clear()
        BitmapCache.getInstance().clearCache()
        super.onDestroy()
    }

    /**
     * A successful page with items moves the last_id cursor, opens the first template only if none
     * is open yet, and appends the items; a non-zero code or an empty list ends paging, and an
     * error only ends the current load with a toast.
     */
    var dataView: BaseView<TemplateBean> = object : BaseView<TemplateBean> {
        override fun result(bean: TemplateBean) {
            if (bean.code == 0 && bean.data.list.size > 0) {
                last_id = bean.data.list.last().id
                if (currTemp == null) {
                    currTemp = bean.data.list.first()
                    setTempView(currTemp!!)
                }
                adapter!!.addAll(bean.data.list)
                adapter?.loadMoreComplete()
                if (bean.data.list.size == 0) {
                    adapter?.loadMoreEnd()
                }
            } else {
                adapter?.loadMoreEnd()
            }
        }

        override fun error() {
            adapter?.loadMoreComplete()
            ToastUtils.show("模版加载失败")
        }
    }
}
