/*
 * Builds the export renderer for a template described by a JianJson and fills it with drawers in a
 * fixed order. The main-track video picks the root renderer: VapDouRender or VapRender for alpha
 * video, VideoDrawer otherwise. Segments from the template and from non-main tracks are linked to
 * their materials, transitions, effects, masks, canvases and keyframes, then sorted by
 * renderIndex. Photo drawers are added first, then video drawers, then transition, effect and
 * sticker drawers, then text bitmaps from MainToken. A watermark drawer is always attached last.
 */
package com.example.cj.videoeditor.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.R
import com.example.cj.videoeditor.drawer.VideoDrawer
import com.example.cj.videoeditor.drawer.WaterDrawer
import com.example.cj.videoeditor.jian.BitmapJ2Drawer
import com.example.cj.videoeditor.jian.BitmapJ5Drawer
import com.example.cj.videoeditor.jian.EffectDrawer
import com.example.cj.videoeditor.jian.SceneDrawer
import com.example.cj.videoeditor.jian.VapJianDrawer
import com.example.cj.videoeditor.jian.VideoDrawer2
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.vap.AnimConfig
import com.example.cj.videoeditor.vap.VapDouRender
import com.example.cj.videoeditor.vap.VapRender
import com.lorritix.samples.renderer.FrameBufferDrawer
import com.lorritix.samples.renderer.StickerDrawer
import java.util.Collections

object ExportJianUtils {

    /**
     * Needs at least one video in jianJson.materials.videos with isMain_tracks set, or the !! on
     * videoJ2 throws. showBits gives bitmaps for replaceable photo segments, keyed by segment id.
     * isWater picks between the two watermark images, and isText turns on the text-bitmap drawers.
     */
    fun getVideoDrawer(
        context: Context,
        jianJson: JianJson,
        showBits: HashMap<String, Bitmap>,
        isWater:Boolean,
        isText:Boolean
    ): MainRenderer {
        var mDrawer: MainRenderer
        var videoJ2: JianJson.MaterialsDTO.VideosDTO? = null

        // If several videos are flagged as main track, the last one wins.
        for (it in jianJson.materials.videos) {
            if (it.isMain_tracks) {
                videoJ2 = it
            }
        }

        // With an empty alpha_config, the alpha video gets a VapDouRender with a fixed inline
        // AnimConfig. Otherwise it gets a VapRender whose config is read from the template folder.
        if (videoJ2!!.isAlpha) {
            if (videoJ2.alpha_config == "") {
                mDrawer = VapDouRender()
                mDrawer.animConfig = GsonManager.getInstance().convert(
                    "{\"alphaPointRect\":{\"h\":1280,\"w\":720,\"x\":720,\"y\":0},\"defaultVideoMode\":1,\"fps\":25,\"height\":1280,\"isDefaultConfig\":false,\"isMix\":false,\"jsonConfig\":{\"nameValuePairs\":{\"info\":{\"nameValuePairs\":{\"v\":2,\"f\":375,\"w\":720,\"h\":1280,\"fps\":25,\"videoW\":1440,\"videoH\":1280,\"aFrame\":{\"values\":[720,0,720,1280]},\"rgbFrame\":{\"values\":[0,0,720,1280]},\"isVapx\":0,\"orien\":0}}}},\"orien\":0,\"rgbPointRect\":{\"h\":1280,\"w\":720,\"x\":0,\"y\":0},\"totalFrames\":250,\"version\":2,\"videoHeight\":1280,\"videoWidth\":720,\"width\":720}",
                    AnimConfig::class.java
                )!!
            } else {
                mDrawer = VapRender()
                // alphaConfig caches the JSON text. The file under template/<name>/<alpha_config>
                // is read only when nothing has been cached yet.
                if (videoJ2.alphaConfig.isEmpty()) {
                    val externalFilesDir =
                        GLAlication.getContext().getExternalFilesDir("template/" + jianJson.name + "/" + videoJ2.alpha_config)!!
                    videoJ2.alphaConfig = FileUtli.readJsonFile(externalFilesDir.path)
                }
                // Used when the file read left alphaConfig empty, so convert always gets some JSON
                // to parse.
                if (videoJ2.alphaConfig.isEmpty()){
                    videoJ2.alphaConfig = "{\"alphaPointRect\":{\"h\":1280,\"w\":720,\"x\":724,\"y\":0},\"defaultVideoMode\":1,\"fps\":25,\"height\":1280,\"isDefaultConfig\":false,\"isMix\":false,\"jsonConfig\":{\"nameValuePairs\":{\"info\":{\"nameValuePairs\":{\"v\":2,\"f\":250,\"w\":720,\"h\":1280,\"fps\":25,\"videoW\":1456,\"videoH\":1280,\"aFrame\":{\"values\":[724,0,720,1280]},\"rgbFrame\":{\"values\":[0,0,720,1280]},\"isVapx\":0,\"orien\":0}}}},\"orien\":0,\"rgbPointRect\":{\"h\":1280,\"w\":720,\"x\":0,\"y\":0},\"totalFrames\":250,\"version\":2,\n" +
                            "  \"videoHeight\":1280,\"videoWidth\":1456,\"width\":720}"
                }


                mDrawer.animConfig = GsonManager.getInstance().convert(
                    videoJ2.alphaConfig,
                    AnimConfig::class.java
                )!!
            }
        } else {
            mDrawer = VideoDrawer(GLAlication.getContext().resources)
        }

        //渲染层级
        var chekMatter = ArrayList<JianJson.TracksDTO.SegmentsDTO>()

        // Starts from the template's own segment list; segments from the tracks are appended to it
        // below.
        chekMatter.addAll(jianJson.chekMatter)


        // Stays an empty segment if no track is flagged as main. It is only used in the
        // renderIndex comparison for alpha video.
        var videoJ3 = JianJson.TracksDTO.SegmentsDTO()
        var mSceneDrawer = java.util.ArrayList<SceneDrawer>()
        var mEffectDrawer_First = java.util.ArrayList<EffectDrawer>()
        var mEffectDrawer = java.util.ArrayList<StickerDrawer>()

        for (it in jianJson.tracks) {
            if (it.isMain_tracks) {
                // Takes the first segment of the main track, so a main track must have at least
                // one segment.
                videoJ3 = it.segments[0]
            }

            // Each non-main, non-replace track has its segments tagged with the track type and
            // queued for rendering. This includes effect and sticker tracks.
            if (!it.isMain_tracks && !it.isReplace) {
                for(st in it.segments){
                    st.type = it.type
                }
                L.e("mDrawer", "添加文字33 ${it.type}")
                chekMatter.addAll(it.segments)
            }

            //这个是特效
            if (it.type == "effect"){
                // Each effect segment is linked to the videoEffects entry whose id equals its
                // materialId, and then wrapped in an EffectDrawer. If no entry matches, the
                // segment keeps whatever videoEffects it had.
                for (s in it.segments){
                    for (se in jianJson.materials.videoEffects){
                        if (se.id == s.materialId){
                            s.videoEffects = se
                        }
                    }
                    mEffectDrawer_First.add(EffectDrawer(s))
                }
            }

            //这个是贴纸
            if (it.type == "sticker") {
                // Each sticker segment gets its sticker material by materialId. It also collects
                // every effects entry named in extraMaterialRefs, and is then wrapped in a
                // StickerDrawer.
                for (s in it.segments) {
                    for (se in jianJson.materials.stickers) {
                        if (s.materialId == se.id) {
                            s.sticker = se
                        }
                    }

                    for (se in jianJson.materials.effects) {
                        for (sd in s.extraMaterialRefs) {
                            if (sd == se.id) {
                                s.effectsDTO.add(se)
                            }
                        }
                    }

                    mEffectDrawer.add(StickerDrawer(s))
                }
            }
        }


        // A transition attaches to the segment that lists its idX in extraMaterialRefs, and runs
        // into the next segment of the same track. That segment must therefore not be the last one
        // in its track, or the index + 1 lookup fails.
        for (it in jianJson.materials.transitions) {
            //拿到转场 需要的素材
            for (t in jianJson.tracks) {
                for (st in t.segments) {
                    for (s in st.extraMaterialRefs) {
                        if (it.idX == s) {
                            it.formId = st.id
                            it.toId = t.segments[t.segments.indexOf(st) + 1].id
                            // The transition is centred on the boundary. Overlapping example: the
                            // next segment starts at 5000 and durationX is 1000, so start = 4500.
                            // Non-overlapping example: the segment starts at 2000 with duration
                            // 3000, so start = 5000 - 500 = 4500.
                            if (it.isIsOverlap) {
                                it.start = t.segments[t.segments.indexOf(st) + 1].targetTimerange.start.toLong() - it.durationX / 2
                            } else {
                                it.start =
                                    st.targetTimerange.start.toLong() + st.targetTimerange.duration - it.durationX / 2
                            }

                            // One SceneDrawer is created for each matching reference, so a
                            // transition referenced twice gets two drawers.
                            mSceneDrawer.add(SceneDrawer(it))
                        }
                    }
                }
            }
        }


        //过度动画
        for (mm in mSceneDrawer) {
            for (l in chekMatter) {
                // Links segments to their transitions, so photo drawers can later send their
                // texture ids to the right scene.
                if (mm.mMatter.formId == l.id) {
                    l.formTransition = mm.mMatter
                }

                if (mm.mMatter.toId == l.id) {
                    // For an overlapping transition, the incoming segment starts half a transition
                    // earlier. With durationX 1000, a start of 5000 becomes 4500 and lines up with
                    // the transition start.
                    if (mm.mMatter.isIsOverlap) {
                        l.targetTimerange.start = l.targetTimerange.start - mm.mMatter.durationX / 2
                    }
                    l.toTransition = mm.mMatter

                }
            }
        }

        // Sorts ascending by renderIndex, so drawers within each group below are added from lowest
        // to highest index. Any segment with a null renderIndex makes the !! throw.
        Collections.sort(chekMatter, Comparator { o1, o2 -> o1.renderIndex!! - o2.renderIndex!! })

        for (a in chekMatter) {
            //拿到 素材路径和类型
            for (v in jianJson.materials.videos) {
                if (v.id == a.materialId) {
                    // Takes the video material's path only when the segment has no mimeType of its
                    // own. The material type is copied in either case.
                    if (a.mimeType == "") {
                        a.path = v.path

                    }
                    a.material_type = v.type
                }
            }

            //拿到文字
            for (t in jianJson.materials.texts) {
                if (t.id == a.materialId) {
                    a.texts = t
                }
            }

            //拿到动画关键帧
            for (k in a.keyframeRefs) {
                for (vk in jianJson.keyframes.videos) {
                    if (k == vk.id) {
                        a.keyframes.add(vk)
                    }
                }

            }


            //分类
            when (a.material_type) {
                "photo" -> {
                    // Replaceable photos take their bitmap from showBits, or null if none was
                    // supplied. Other photos are decoded from matter.path, and a failed decode
                    // also yields null.
                    var path: Bitmap?
                    if (a.replace) {
                        if (showBits[a.id] != null) {
                            path = showBits[a.id]
                        } else {
                            path = null
                        }
                    } else {
                        val path2 = a.matter.path
                        L.e("本地图片", "decodeFile $path2")
                        path =  BitmapFactory.decodeFile(path2)
                    }



                    //参数
                    for (e in jianJson.materials.effects) {
                        for (se in a.extraMaterialRefs) {
                            if (se == e.id) {
                                a.effectsDTO.add(e)
                            }
                        }
                    }

                    //蒙板
                    for (ms in jianJson.materials.masks) {
                        for (se in a.extraMaterialRefs) {
                            if (se == ms.id) {
                                a.masksDTO = ms

                            }
                        }
                    }


                    //模糊
                    for (bl in jianJson.materials.canvases) {
                        for (se in a.extraMaterialRefs) {
                            if (se == bl.id) {
                                a.canvases_type = bl.type
                                a.canvases_value = bl.blur
                            }
                        }
                    }


                    // Photos without a bitmap get no drawer.
                    if (path != null) {
                        var mXYTextureListener: FrameBufferDrawer.SceneIdLintener? = null
                        // A listener is only built when transitions or effects exist. It lets the
                        // FrameBufferDrawer report its rendered texture id.
                        if (mSceneDrawer.size > 0 || mEffectDrawer_First.size > 0) {
                            val mTempA = a
                            mXYTextureListener = object : FrameBufferDrawer.SceneIdLintener {
                                override fun onId(formId: Int) {
                                    val mTempsce = mSceneDrawer
                                    val mTemp = mTempA

                                    for (mm in mTempsce) {
                                        // An id of -1 is ignored. Otherwise slot 0 feeds the
                                        // transition leaving this segment, and slot 1 the one
                                        // entering it.
                                        if (formId != -1) {
                                            if (mTemp.formTransition == mm.mMatter) {
                                                mm.mTextureId[0] = formId
                                            }
                                            if (mTemp.toTransition == mm.mMatter) {
                                                mm.mTextureId[1] = formId
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // When isKou is set, no photo drawers are added. Over alpha video, photos
                        // ranked above the main segment go to the before list and the rest to the
                        // normal list.
                        if (!videoJ2.isAlpha) {
                            if(!jianJson.isKou){
                                mDrawer.addIDrawer(FrameBufferDrawer(a, path, mXYTextureListener))
                            }
                        } else {
                            if (videoJ3.renderIndex < a.renderIndex) {
                                if(!jianJson.isKou) {
                                    mDrawer.addbeforeIDrawer(FrameBufferDrawer(a, path, mXYTextureListener))
                                }
                            } else {
                                if(!jianJson.isKou) {
                                    mDrawer.addIDrawer(FrameBufferDrawer(a, path, mXYTextureListener))
                                }
                            }
                        }
                    }

                }

            }
        }

        L.e("BitmapJ3Drawer", "chekMatter == ${chekMatter.size}")
        // A second pass, so every photo drawer is already added before any video drawer regardless
        // of renderIndex.
        for (a in chekMatter) {
            when (a.material_type) {
                "video" -> {

                    L.e("mDrawer", "使用透明视频 ")
                    for (v in jianJson.materials.videos) {
                        if (v.id == a.materialId) {
                            L.e("视频", "视频==88 ${v.path}")
                            a.path = v.path
                            a.matter = v
                        }
                    }

                    // Segments without alpha_config play as plain video. The others use
                    // VapJianDrawer, with alphaConfig loaded from the template folder on first
                    // use.
                    if (a.matter.alpha_config.isEmpty()) {
                        mDrawer.addIDrawer(VideoDrawer2(a))
                    } else {
                        if (a.matter.alphaConfig.isEmpty()) {
                            val externalFilesDir =
                                GLAlication.getContext().getExternalFilesDir("template/" + jianJson.name + "/" + a.matter.alpha_config)!!
                            a.matter.alphaConfig = FileUtli.readJsonFile(externalFilesDir.path)
                        }
                        L.e("mDrawer", "使用透明视频 ${a.matter.alphaConfig}")
                        mDrawer?.addIDrawer(VapJianDrawer(a))
                    }
                }

            }
        }

        // With a VideoDrawer root, transitions go to the before list; with the VAP renderers they
        // go to the normal list. Effects and stickers below follow the same rule, in the order
        // transitions, effects, stickers.
        for (a in mSceneDrawer) {
            if (mDrawer is VideoDrawer) {
                mDrawer.addbeforeIDrawer(a)
            } else {
                mDrawer?.addIDrawer(a)
            }
        }


        for (a in mEffectDrawer_First) {
            if (mDrawer is VideoDrawer) {
                mDrawer.addbeforeIDrawer(a)
            } else {
                mDrawer?.addIDrawer(a)
            }
        }

        for (a in mEffectDrawer) {
            if (mDrawer is VideoDrawer) {
                mDrawer.addbeforeIDrawer(a)
            } else {
                mDrawer?.addIDrawer(a)
            }
        }

        // Text bitmaps without common keyframes get a BitmapJ2Drawer straight away. Keyframed ones
        // are collected and added afterwards as BitmapJ5Drawer, so they come after every static
        // text in the before list.
        if(isText&& MainToken.mBitMapText.size>0) {
            //过滤关键帧
            var mTem = HashMap<JianJson.TracksDTO.SegmentsDTO, Bitmap>()

            for (m in MainToken.mBitMapText) {
                if (m.key.commonKeyframes.size == 0) {
                    mDrawer?.addbeforeIDrawer(BitmapJ2Drawer(m.key, m.value))
                } else {
                    mTem[m.key] = m.value
                }
            }

            if (mTem.size>0){
                for (a in mTem) {
                    mDrawer?.addbeforeIDrawer(BitmapJ5Drawer(a.key, a.value))
                }
            }
        }

        // A watermark drawer is set in both branches; isWater only chooses which image is decoded.
        if(isWater) {
            var waterDrawer = BitmapFactory.decodeResource(
                GLAlication.getContext().getResources(),
                R.mipmap.watermark
            )
            mDrawer!!.waterDrawer = WaterDrawer(waterDrawer)
        }else{
            var waterDrawer = BitmapFactory.decodeResource(
                GLAlication.getContext().getResources(),
                R.mipmap.watermark1
            )
            mDrawer!!.waterDrawer = WaterDrawer(waterDrawer)
        }
        L.e("onDrawFrame", "drawers == ${mDrawer!!.drawers.size}")
        L.e("onDrawFrame", "drawers == ${mDrawer!!.beforeDrawers.size}")

        // Returns the filled renderer. Its drawers and beforeDrawers lists hold everything added
        // above.
        return mDrawer!!
    }
}
