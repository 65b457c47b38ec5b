/*
 * Holds app-wide configuration strings, storage directories and mutable state shared through one
 * Kotlin object, plus helpers that work on that state. toJianJson and toJianJson2 parse a
 * template's JSON into a JianJson, copy its config flags onto the TempData, attach each track
 * segment to its video material and video effect, turn material animations into extra effects, and
 * record mainTracksTime. handleAIPro goes through the matters one index at a time, uploading each
 * one that has a ref_url and relying on getAIProImage, which polls every five seconds on a
 * background thread, before it moves to the next index. It gathers results in upFileDatas and
 * passes them to its callback at the end, and it needs tempData set beforehand. handleAIProWedding
 * runs a single upload and poll, and the remaining helpers build file paths and debounce clicks
 * through lastTime.
 */
package com.zendeza.editor.utlis

import android.app.Dialog
import android.content.ContextWrapper
import android.os.Environment
import android.webkit.ValueCallback
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.AIProBean
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.StrBean
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.UpFileData
import com.zendeza.editor.dialog.DownloadDialog
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.http.CPresenter
import com.google.gson.Gson
import com.hjq.toast.ToastUtils
import java.io.File

/**
 * As a Kotlin object, every var below is a single process-wide value shared by all callers and
 * kept between calls.
 */
object Constants {

    /*
* 微信配置
* */
    val WX_ID: String = "YOUR_WX_APP_ID"
    val APPSECRET: String = ""
    val WX_XCXID: String = "YOUR_WX_MINI_PROGRAM_ID"

/*
 * 穿山甲广告ID
 * */
    val me_ad: String = "YOUR_ME_AD_ID"
    val home_ad: String = "YOUR_HOME_AD_ID"


    /*
* 腾讯QQ配置
* */
    var QQAPPID: String = "YOUR_QQ_APP_ID"

    var AUTH_SECRET: String = "YOUR_AUTH_SECRET"

    /**
     * Five distinct Int codes from 0 to 4; FRIEND takes 1, so the numeric order differs from the
     * declaration order.
     */
    val WX: Int = 0
    val QQ: Int = 2
    val KONGJ: Int = 3
    val WB: Int = 4
    val FRIEND: Int = 1


    // 音频目录
    var AUDIO_DIR: File = File(Environment.getExternalStorageDirectory(), "audio")

    // 图片文件根目录
    var IMAGE_DIR: File = File(Environment.getExternalStorageDirectory(), "image")

    /**
     * Like the audio and image directories, this is resolved once, when Constants is first
     * accessed, from the external storage root; nothing here creates the folder.
     */
    var VIDEO_DIR: File = File(Environment.getExternalStorageDirectory(), "DCIM")


    /*
    * 微博配置
    * */
    // 将应用的APP_KEY 放置于此
    val APP_KEY: String = "YOUR_WEIBO_APP_KEY"

    // 微博开放平台设置界面填写的回调页,与应用的回调页必须一致  REDIRECT_URL
    val REDIRECT_URL: String = "https://api.weibo.com/oauth2/default.html"

    // 新浪微博开放平台申请到的权限
    val SCOPE: String =
        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
                "follow_app_official_microblog," + "invitation_write"

    // 防抖动 当前时间
    var lastTime: Long = 0

    var videoTime: Long = 0L
    /**
     * Overwritten by both toJianJson variants from the first segment of every track flagged as
     * main, so with several main tracks the last one processed wins.
     */
    var mainTracksTime: Long = 0L // 主轨道第一段的结束时间

    var mTextureId: Int = -1

    /**
     * handleAIPro reads each matter's local path and the template_id from here with !!, so this
     * must be set before that call, and its matter list must line up by index with the matters
     * passed in.
     */
    var tempData: TempData? = null

    /**
     * Accumulator for handleAIPro: each processed matter appends one entry in matter order; these
     * functions never clear it, so entries from an earlier run stay in front unless a caller
     * empties it first.
     */
    var upFileDatas: ArrayList<UpFileData> = ArrayList()


    /**
     * Returns the cached tmpConfig.jianJson when present; otherwise it parses the raw jianjson
     * string, fills in derived fields, stores the result as the cache and returns it, so the
     * enrichment below runs once per TempData.
     */
    fun toJianJson(tmpConfig: TempData): JianJson {
        L.e("模板暂不能使用 openJianjson ", "toJianJson")

        if (tmpConfig.jianJson != null) {
            return tmpConfig.jianJson
        } else {
            // Parses the lowercase jianjson string field, which is distinct from the jianJson
            // object field used as the cache.
            val jianJson = Gson().fromJson(tmpConfig.jianjson, JianJson::class.java)
            L.e("newItem", " jianJson photo  " + jianJson.config.photo)
            jianJson.name = tmpConfig.tmpDetail.name

            // Copies template config flags onto the TempData so later steps can read them without
            // the parsed JSON.
            tmpConfig.isKoutu = jianJson.config.koutu // 标记是否抠图
            tmpConfig.fullImg = jianJson.config.fullImg
            tmpConfig.ai = jianJson.config.ai // 保存ai 出图
            tmpConfig.aiPro = jianJson.config.aiPro
            tmpConfig.ai_depict = jianJson.config.ai_depict
            MainToken.strength = MainToken.strength
            L.e("newItem", " jianJson isIsedge  " + jianJson.config.isedge)
            tmpConfig.isedge = jianJson.config.isedge // 边框
            // Both are derived from tmpDetail with opposite polarity: check_face 0 gives checkFace
            // true, while water must be exactly 1 for water to be true.
            tmpConfig.checkFace = tmpConfig.tmpDetail.check_face == 0
            tmpConfig.water = tmpConfig.tmpDetail.water == 1
            // Flattens every animation of every material into an effect entry; for example, a
            // material with two animations yields two entries that share the material's id.
            val effectsDTOS: MutableList<JianJson.MaterialsDTO.EffectsDTO> = ArrayList()
            val materialAnimations = jianJson.materials.materialAnimations
            for (materialAnimation in materialAnimations) {
                // Materials whose animations list is null contribute nothing.
                if (materialAnimation.animations != null) {
                    val id = materialAnimation.id
                    for (animation in materialAnimation.animations) {
                        val effectsDTO = JianJson.MaterialsDTO.EffectsDTO()
                        effectsDTO.effectId = animation.id
                        // id is the owning material's id and effectId is the animation's own id,
                        // so segments referring to the material can find all its animation
                        // effects.
                        effectsDTO.id = id
                        effectsDTO.name = animation.name
                        effectsDTO.categoryName = animation.categoryName
                        // The animation duration is stored in the effect's value field.
                        effectsDTO.value = animation.duration
                        effectsDTO.path = animation.path
                        effectsDTO.start = animation.start
                        effectsDTOS.add(effectsDTO)
                    }
                }
            }
            // Links each segment to its data by matching materialId by linear scan; if several
            // videos or effects share an id, the last match wins, and a segment with no match
            // keeps whatever it had.
            for (track in jianJson.tracks) {
                for (segment in track.segments) {
                    // Each segment inherits its parent track's type.
                    segment.type = track.type;
                    for (video in jianJson.materials.videos) {
                        if (segment.materialId == video.id) {
                            segment.matter = video;
                        }
                    }

                    for (v in jianJson.materials.videoEffects) {
                        if (v.id == segment.materialId) {
                            segment.videoEffects = v;

                        }
                    }
                }

                // Main track end is the first segment's start plus its duration, for example start
                // 0 and duration 3000000 gives 3000000; a main track with no segments makes
                // segments[0] throw.
                if (track.isMain_tracks) {
                    mainTracksTime = track.segments[0].targetTimerange.start.toInt() + track.segments[0].targetTimerange.duration.toLong()
                }
            }

            // Added after the loops, so the flattened animations are appended behind the effects
            // already present in the JSON.
            jianJson.materials.effects.addAll(effectsDTOS);

            // Caching here makes the next call return early instead of appending the animation
            // effects a second time.
            tmpConfig.jianJson = jianJson

        }

        return tmpConfig.jianJson!!


    }

    /**
     * Same enrichment as toJianJson but with no cache check: it always reparses the raw string and
     * replaces tmpConfig.jianJson, discarding any in-memory changes made to the previously cached
     * object.
     */
    fun toJianJson2(tmpConfig: TempData): JianJson {
        val jianJson = Gson().fromJson(tmpConfig.jianjson, JianJson::class.java)
        jianJson.name = tmpConfig.tmpDetail.name

        tmpConfig.isKoutu = jianJson.config.koutu // 标记是否抠图
        tmpConfig.fullImg = jianJson.config.fullImg
        tmpConfig.ai = jianJson.config.ai // 保存ai 出图
        tmpConfig.aiPro = jianJson.config.aiPro
        tmpConfig.ai_depict = jianJson.config.ai_depict
        MainToken.strength = MainToken.strength
        L.e("newItem", " jianJson isIsedge  " + jianJson.config.isedge)
        tmpConfig.isedge = jianJson.config.isedge // 边框
        tmpConfig.checkFace = tmpConfig.tmpDetail.check_face == 0
        tmpConfig.water = tmpConfig.tmpDetail.water == 1
        val effectsDTOS: MutableList<JianJson.MaterialsDTO.EffectsDTO> = ArrayList()
        val materialAnimations = jianJson.materials.materialAnimations
        for (materialAnimation in materialAnimations) {
            if (materialAnimation.animations != null) {
                val id = materialAnimation.id
                for (animation in materialAnimation.animations) {
                    val effectsDTO = JianJson.MaterialsDTO.EffectsDTO()
                    effectsDTO.effectId = animation.id
                    effectsDTO.id = id
                    effectsDTO.name = animation.name
                    effectsDTO.categoryName = animation.categoryName
                    effectsDTO.value = animation.duration
                    effectsDTO.path = animation.path
                    effectsDTO.start = animation.start
                    effectsDTOS.add(effectsDTO)
                }
            }
        }
        for (track in jianJson.tracks) {
            for (segment in track.segments) {
                segment.type = track.type;
                for (video in jianJson.materials.videos) {
                    if (segment.materialId == video.id) {
                        segment.matter = video;
                    }
                }

                for (v in jianJson.materials.videoEffects) {
                    if (v.id == segment.materialId) {
                        segment.videoEffects = v;

                    }
                }
            }

            if (track.isMain_tracks) {
                mainTracksTime = track.segments[0].targetTimerange.start.toInt() + track.segments[0].targetTimerange.duration.toLong()

            }
        }

        jianJson.materials.effects.addAll(effectsDTOS);

        tmpConfig.jianJson = jianJson

        return jianJson


    }

    /**
     * Processes matters sequentially: each step either uploads and waits for the polled AI result,
     * or adds an empty entry, and then calls itself with index + 1. When index reaches
     * matters.size it hands upFileDatas to callBack. Because each step starts only after the
     * previous result arrives, entry order matches matter order.
     */
    fun handleAIPro(
        cPresenter: CPresenter,
        downloadDialog: DownloadDialog,
        matters: ArrayList<TempData.Matter>,
        index: Int,
        callBack: ValueCallback<ArrayList<UpFileData>>
    ) {
        // One-based segment label used in dialog text, so index 0 shows as segment 1.
        var msg: String = "第" + (index + 1) + "段";
        // Dismissing the dialog stops the chain here, and getAIProImage also stops polling once
        // the dialog is no longer showing.
        if (!downloadDialog.isShowing) return

        if (index < matters.size) {
            var ref_url = matters[index].ref_url
            if (ref_url.isNotEmpty()) {
                var files: ArrayList<File> = ArrayList()
                // The uploaded file comes from tempData's matter at the same index, not from the
                // matters argument.
                files.add(File(tempData!!.matter[index].path))
                cPresenter.upDataAIProFile2(
                    files,
                    tempData!!.tmpDetail.template_id,
                    matters[index].ref_url,
                    matters[index].api_url,
                    { _, _, _ -> },
                    object : BaseView<StrBean> {
                        override fun result(bean: StrBean) {
                            // Code 0 means bean.data carries the task id that is polled below.
                            if (bean.code == 0) {
                                downloadDialog.setMessage(msg + "图片合成中...")
                                val aiID: String = bean.data
                                getAIProImage(
                                    cPresenter,
                                    downloadDialog,
                                    aiID,
                                    ValueCallback { map ->

                                        if (aiID == map.get("aiID")) {
                                            // getAIProImage reports a status string: "no" for
                                            // failure, "ok:" plus image data, "waiting:" plus the
                                            // queue count, or "running:" plus a percentage.
                                            if (map.get("msg")!! == "no") {
                                                ToastUtils.show(msg + "生成失败，请重新选择图片");
                                                downloadDialog.dismiss();
                                            } else if (map.get("msg")!!.startsWith("ok:")) {
                                                var upFileData: UpFileData = UpFileData()
                                                // Both URLs receive the same result string after the
                                                // "ok:" prefix is removed.
                                                upFileData.koutu_share_img_url = map.get("msg")!!.replace("ok:", "")
                                                upFileData.koutu_cut_img_url = map.get("msg")!!.replace("ok:", "")
                                                upFileDatas.add(upFileData)
                                                L.e("doneAIPro", "handleAIPro 添加数据 == upFileDatas.size " + upFileDatas.size)
                                                // Moves to the next matter only after this one
                                                // succeeds, so a failure leaves the chain stopped
                                                // without invoking callBack.
                                                handleAIPro(
                                                    cPresenter,
                                                    downloadDialog,
                                                    matters,
                                                    index + 1,
                                                    callBack
                                                )
                                            } else if (map.get("msg")!!.startsWith("waiting:")) {
                                                // A queue value of 0 shows a preparing message;
                                                // otherwise the count is shown, for example
                                                // "waiting:3.0" shows 3 people in the queue.
                                                if (map.get("msg")!!.replace("waiting:", "").toDouble() == 0.0) {
                                                    downloadDialog.setMessage(msg + "图片准备中");
                                                } else
                                                    downloadDialog.setMessage(
                                                        msg + " " +
                                                                "当前排队" + map.get("msg")!!
                                                            .replace(
                                                                "waiting:",
                                                                ""
                                                            ).toDouble().toInt() + "人"
                                                    );
                                            } else if (map.get("msg")!!.startsWith("running:")) {
                                                // Shows the percentage that getAIProImage already
                                                // scaled, for example progress 0.42 arrives as
                                                // "running:42" and displays as 42%.
                                                downloadDialog.setMessage(msg + "图片合成中..." + map.get(
                                                    "msg"
                                                )!!.replace(
                                                    "running:",
                                                    ""
                                                ).toDouble().toInt() + "%");
                                            } else {
                                                downloadDialog.dismiss();
                                                L.e("doneAIPro", "handleAIPro 2222 ")
                                                callBack.onReceiveValue(upFileDatas)

                                            }
                                        };
                                    });
                            } else {
                                // A nonzero upload code ends the chain with a toast, and callBack
                                // is not called.
                                downloadDialog.dismiss();
                                ToastUtils.show(bean.msg);
                            }
                        }

                        // On upload error the dialog closes and callBack is not called.
                        override fun error() {
                            downloadDialog.dismiss();
                        }
                    })


            } else {
                // Matters without a ref_url still get an entry with empty URLs, so upFileDatas
                // stays aligned by index with matters.
                var upFileData: UpFileData = UpFileData()
                upFileData.koutu_share_img_url = ""
                upFileData.koutu_cut_img_url = ""
                upFileDatas.add(upFileData)
                handleAIPro(
                    cPresenter,
                    downloadDialog,
                    matters,
                    index + 1,
                    callBack
                )
            }


        } else {
            // All indices processed; callBack receives the shared list itself rather than a copy
            // made here.
            L.e("doneAIPro", "handleAIPro 处理完成 ")
            L.e("doneAIPro", "handleAIPro 添加数据 == " + upFileDatas.size)
            callBack.onReceiveValue(upFileDatas)


        }
    }

    /**
     * Uploads a set of files as one task, polls its status through getAIProImage, and passes the
     * result string with the "ok:" prefix removed to callBack; only that success path invokes
     * callBack.
     */
    fun handleAIProWedding(
        cPresenter: CPresenter,
        downloadDialog: ZIpDialog,
        files: ArrayList<File>,
        ref_url: String,
        api_url: String,
        callBack: ValueCallback<String>
    ) {
        // Nothing is sent if the dialog was already dismissed.
        if (!downloadDialog.isShowing) return

        cPresenter.upDataAIProFile3(
            files,
            ref_url,
            api_url,
            { _, _, _ -> },
            object : BaseView<StrBean> {
                override fun result(bean: StrBean) {
                    if (bean.code == 0) {
                        // The api_url value "handle_task_photo" selects a generating message
                        // instead of a compositing message, here and in the running branch.
                        if (api_url == "handle_task_photo") {
                            downloadDialog.setMessage("照片生成中...");
                        } else {
                            downloadDialog.setMessage("照片合成中...");
                        }
                        val aiID: String = bean.data
                        getAIProImage(
                            cPresenter,
                            downloadDialog,
                            aiID,
                            ValueCallback { map ->

                                if (aiID == map.get("aiID")) {
                                    if (map.get("msg")!! == "no") {
                                        ToastUtils.show("生成失败，请重新选择图片");
                                        downloadDialog.dismiss();

                                    } else if (map.get("msg")!!.startsWith("ok:")) {
                                        // The dialog is not dismissed here, so closing it after
                                        // success is up to callBack.
                                        callBack.onReceiveValue(map.get("msg")!!.replace("ok:", ""))

                                    } else if (map.get("msg")!!.startsWith("waiting:")) {
                                        if (map.get("msg")!!.replace("waiting:", "").toDouble() == 0.0) {
                                            downloadDialog.setMessage("照片准备中");
                                        } else
                                            downloadDialog.setMessage(
                                                " " +
                                                        "当前排队" + map.get("msg")!!
                                                    .replace(
                                                        "waiting:",
                                                        ""
                                                    ).toDouble().toInt() + "人"
                                            );
                                    } else if (map.get("msg")!!.startsWith("running:")) {
                                        if (api_url == "handle_task_photo") {
                                            downloadDialog.setMessage("照片生成中..." + map.get(
                                                "msg"
                                            )!!.replace(
                                                "running:",
                                                ""
                                            ).toDouble().toInt() + "%");
                                        } else {
                                            downloadDialog.setMessage("照片合成中..." + map.get(
                                                "msg"
                                            )!!.replace(
                                                "running:",
                                                ""
                                            ).toDouble().toInt() + "%");
                                        }

                                    } else {
                                        downloadDialog.dismiss();
                                        L.e("doneAIPro", "handleAIPro 2222 ")

                                    }
                                };
                            });
                    } else {
                        downloadDialog.dismiss();
                        ToastUtils.show(bean.msg);
                    }
                }

                override fun error() {
                    downloadDialog.dismiss();
                }
            })
    }


    //ai出图
    fun getAIProImage(
        cPresenter: CPresenter,
        downloadDialog: Dialog,
        aiID: String,
        callback: ValueCallback<HashMap<String, String>>
    ) {
        // Polls the task status on a new thread: each round issues a status request and then
        // sleeps five seconds, until a terminal result sets isOk or the dialog stops showing. Each
        // report goes to callback as a map with "aiID" and "msg".
        var num: Int = 0;
        var isOk: Boolean = false;
        // The same map instance is mutated and passed on every report, so receivers should read
        // its values right away.
        var map: HashMap<String, String> = HashMap<String, String>();
        L.e("getAIProImage", " getAIProImage " + aiID)

        Thread {
            // Rechecked each round, so dismissing the dialog is the way to cancel polling from
            // outside.
            while (!isOk && downloadDialog.isShowing) {
                L.e("getAIProImage", " getAIProImage new " + aiID)

                cPresenter.upDataAIProCallBack(
                    aiID,
                    object : BaseView<AIProBean> {
                        override fun result(bean: AIProBean) {
                            if (bean.code == 0) {
                                // The id echoed from the response lets receivers ignore reports
                                // that belong to other tasks.
                                map.put("aiID", bean.data.taskId);
                                if (bean.data.status == "succeeded") {
                                    map.put("msg", "ok:" + bean.data.images);
                                    callback.onReceiveValue(map);
                                    isOk = true;
                                } else if (bean.data.status == "waiting") {
                                    map.put("msg", "waiting:" + bean.data.lastQueueRemaining);
                                    callback.onReceiveValue(map);
                                    isOk = false;
                                } else if (bean.data.status == "running") {
                                    // Progress is a fraction scaled to a whole percent by
                                    // truncation, for example 0.427 gives 42.
                                    map.put("msg", "running:" + (bean.data.progress * 100).toInt());
                                    callback.onReceiveValue(map);
                                    isOk = false;
                                } else if (bean.data.status == "failed") {
                                    map.put("msg", "no")
                                    callback.onReceiveValue(map)
                                    isOk = true;
                                }
                            } else {
                                // When the response code is nonzero there is no task id in the
                                // reply, so the requested aiID is echoed so the receiver still
                                // accepts the failure.
                                map.put("aiID", aiID)
                                map.put("msg", "no")
                                callback.onReceiveValue(map)
                                isOk = true;
                            }
                        }

                        // A request error is reported as a failure and ends the polling.
                        override fun error() {
                            isOk = true;
                            map.put("aiID", aiID)
                            map.put("msg", "no")
                            callback.onReceiveValue(map)
                        }
                    });
                num++;
                // Five seconds between status requests.
                Thread.sleep(5 * 1000)
            }
        }.start()
    }


    // 获取文件地址
    fun getPath(type: String?, fileName: String): String {
        // Builds a path inside the app-specific external files directory for type; a null type
        // uses the root of that directory, for example type "Pictures" with "a.jpg" gives that
        // directory's Pictures/a.jpg.
        val cw = ContextWrapper(MainToken.application)

        val directory = cw.getExternalFilesDir(type)

        // An empty child name keeps the directory path itself, to which a slash and fileName are
        // appended.
        val file = File(directory, "")
        return file.path + "/" + fileName
    }


    fun getBaseFolder(): String {
        // Uses the shared external storage root with a trailing slash, so callers can append names
        // directly.
        var baseFolder = Environment.getExternalStorageDirectory().toString() + "/" // 获取Root目录路径
        var directory = File(baseFolder)

        // 判断Root路径是否存在
        if (!directory.exists() && !directory.mkdirs()) {
            // If the root can neither be found nor created, the app-specific external files
            // directory is used instead, again with a trailing slash.
            return MainToken.application!!.getExternalFilesDir(null)!!.absolutePath + "/"  // 获取APP包路径
        }
        return baseFolder
    }

    fun getPath2(path: String, fileName: String): String {
        // path is concatenated directly, so it should end with a slash; for example "video/" with
        // "a.mp4" gives the base folder followed by video/a.mp4.
        var path = getBaseFolder() + path
        var directory = File(path)
        // 判断该路径是否存在
        if (!directory.exists() && !directory.mkdirs()) {
            // If the subfolder cannot be created, the file is placed in the base folder and path
            // is dropped.
            return getBaseFolder() + fileName // Root路径+ fileName
        }
        return path + fileName // Root路径+ path + fileName
    }


    // 防抖动方法
    fun onClickTime(): Boolean {
        L.e("aaaaaa", "lastTime == " + lastTime + " ")
        L.e("aaaaaa", "System.currentTimeMillis() == " + System.currentTimeMillis() + " ")

        // Returns true when this call comes within 400 ms of the previous one, for example
        // lastTime 1000 with now 1300. The timestamp is updated on every call either way, so a
        // steady series of taps each under 400 ms apart keeps returning true.
        if (System.currentTimeMillis() - lastTime < 400) {
            lastTime = System.currentTimeMillis();
            return true
        } else
            lastTime = System.currentTimeMillis();
        return false
    }
}
