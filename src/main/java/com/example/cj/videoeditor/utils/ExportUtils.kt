/*
 * Builds the renderer that draws a video template and, separately, loads the template's images
 * into a shared bitmap list. `getVideoDrawer` chooses a base renderer: a `VapRender` set up from
 * an inline JSON layout when the template's `isAlpha` is true, otherwise a `VideoDrawer`. It then
 * adds drawers, one or two per `matter` item paired with the bitmap at the same index, by a `when`
 * on the template name. The watermark is added last. `saveBitmap` has no return value; it refills
 * `MainToken.mBitS` from the file paths in `matter`, resizing each image unless the template is
 * full-screen.
 */
package com.example.cj.videoeditor.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.GPUImageUtil
import com.zendeza.editor.utlis.GsonManager
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.R
import com.example.cj.videoeditor.drawer.BitmapSDrawer
import com.example.cj.videoeditor.drawer.BitmapWDrawer
import com.example.cj.videoeditor.drawer.QiangKDrawer
import com.example.cj.videoeditor.drawer.VideoDrawer
import com.example.cj.videoeditor.drawer.WaterDrawer
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.temp.bufushig.GaosiDrawer
import com.example.cj.videoeditor.temp.bufushig.ShanBaiDrawer
import com.example.cj.videoeditor.temp.donggan.HeiBaiDrawer
import com.example.cj.videoeditor.temp.donggan.TeoSDrawer
import com.example.cj.videoeditor.temp.juanzhou_220602.JuanZDrawer
import com.example.cj.videoeditor.temp.qipaosanjiao.Angle2Drawer
import com.example.cj.videoeditor.temp.qixi.QiXiDrawer
import com.example.cj.videoeditor.temp.shupinghudie.AngleDrawer
import com.example.cj.videoeditor.temp.y220609.DongFangDrawer
import com.example.cj.videoeditor.temp.y220609.WipeUpDrawer
import com.example.cj.videoeditor.temp.y220613.QingXiDrawer
import com.example.cj.videoeditor.temp.y220613.WipeDownDrawer
import com.example.cj.videoeditor.temp.y220613.XYDrawer
import com.example.cj.videoeditor.vap.AnimConfig
import com.example.cj.videoeditor.vap.VapRender

object ExportUtils {

    /**
     * 注意渲染顺序
     */
    fun getVideoDrawer(
        tmpConfig: TempData,
        bgVideo: String,
        showBits3: ArrayList<Bitmap>,
        isWater: Boolean
    ): MainRenderer {
        // Copying into a new list lets the sketch branch replace entries by index without changing
        // the caller's `showBits3` list. The bitmap objects themselves are still shared with the
        // caller.
        val showBits = ArrayList<Bitmap>()

        // With no bitmaps passed in, `saveBitmap` refills the shared `MainToken.mBitS` list. It
        // does not add to `showBits`, which stays empty here.
        if (showBits3.size == 0) {
            saveBitmap(tmpConfig)
        }


        for (bit in showBits3) {
            showBits.add(bit)

        }

//通道的Drawer
        val vapRender = if (tmpConfig.isAlpha) {
            // Each layout places the colour and alpha halves side by side in one frame. For
            // `21100_GuoQiHeYing` the frame is 1104x976 with a 544x960 colour rect at x 4 and an
            // alpha rect at x 556. For every other alpha template the frame is 1456x1280 with
            // 720x1280 rects at x 0 and x 724.
            val str = if (tmpConfig.tmpDetail.name == "21100_GuoQiHeYing")
                "{\"alphaPointRect\":{\"h\":960,\"w\":544,\"x\":556,\"y\":4},\"defaultVideoMode\":1,\"fps\":25,\"height\":960,\"isDefaultConfig\":false,\"isMix\":false,\"jsonConfig\":{\"nameValuePairs\":{\"info\":{\"nameValuePairs\":{\"v\":2,\"f\":375,\"w\":544,\"h\":960,\"videoW\":1104,\"videoH\":976,\"orien\":0,\"fps\":25,\"isVapx\":0,\"aFrame\":{\"values\":[556,4,544,960]},\"rgbFrame\":{\"values\":[4,4,544,960]}}}}},\"orien\":0,\"rgbPointRect\":{\"h\":960,\"w\":544,\"x\":4,\"y\":4},\"totalFrames\":375,\"version\":2,\"videoHeight\":976,\"videoWidth\":1104,\"width\":544}"
            else "{\"alphaPointRect\":{\"h\":1280,\"w\":720,\"x\":724,\"y\":0},\"defaultVideoMode\":1,\"fps\":25,\"height\":1280,\"isDefaultConfig\":false,\"isMix\":false,\"jsonConfig\":{\"nameValuePairs\":{\"info\":{\"nameValuePairs\":{\"v\":2,\"f\":250,\"w\":720,\"h\":1280,\"fps\":25,\"videoW\":1456,\"videoH\":1280,\"aFrame\":{\"values\":[724,0,720,1280]},\"rgbFrame\":{\"values\":[0,0,720,1280]},\"isVapx\":0,\"orien\":0}}}},\"orien\":0,\"rgbPointRect\":{\"h\":1280,\"w\":720,\"x\":0,\"y\":0},\"totalFrames\":250,\"version\":2,\"videoHeight\":1280,\"videoWidth\":1456,\"width\":720}"

            // A failed parse that returns null makes the `data!!` below throw a
            // NullPointerException, so the JSON must match `AnimConfig`.
            val data = GsonManager.getInstance().convert(str, AnimConfig::class.java)

            VapRender().apply {
                setAnimConfig(data!!)
            }
        } else {
            //普通Drawer
            VideoDrawer(GLAlication.getContext().getResources())
        }

        // The flag is set on every renderer, but a watermark drawer is attached only by the
        // `isWater` block after the template drawers.
        vapRender.setWater(isWater)
        // Every branch reads `showBits[i]` for each `matter` index. `showBits` must therefore hold
        // at least as many bitmaps as `matter` has items, or an IndexOutOfBoundsException is
        // thrown.
        when (tmpConfig.tmpDetail.name) {
            "shupinghudie" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    // This branch calls the two-argument `addIDrawer` with a leading 0, as do
                    // `shuye_220613` and `qipaosanjiao`. Every other branch uses the one-argument
                    // form.
                    vapRender.addIDrawer(0, AngleDrawer(item, bitmap1))
                }
            }
            "dongfangmei_220602" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(DongFangDrawer(item, bitmap1))
                }
            }
            "shuye_220613" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(0, BitmapSDrawer(item, bitmap1))
                }
            }
            "qingxin_220613" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(QingXiDrawer(item, bitmap1))

                }
            }
            "jinriyouji_220609" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(BitmapSDrawer(item, bitmap1))
                }
            }
            "20030_KaiXinMeiYiTian" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(BitmapWDrawer(item, bitmap1))
                }
            }
            "xiari_220609" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(WipeUpDrawer(item, bitmap1))
                }
            }

            "xiantian_220608" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(BitmapSDrawer(item, bitmap1))
                }
            }
            "aiqing_220613" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(WipeDownDrawer(item, bitmap1))
                }
            }
            "bufushiguang" -> {
                // For each item, the blur drawer is added before the sharp `BitmapSDrawer` of the
                // same item and bitmap.
                for (i in tmpConfig.matter.indices) {
                    // 高斯模糊
                    vapRender.addIDrawer(
                        GaosiDrawer(
                            tmpConfig.matter[i],
                            showBits[i]
                        )
                    )
                    vapRender.addIDrawer(BitmapSDrawer(tmpConfig.matter[i], showBits[i]))
                }
                // `ShanBaiDrawer` gets the whole `matter` list rather than one item. It goes
                // through `addbeforeIDrawer`, not `addIDrawer`.
                vapRender.addbeforeIDrawer(ShanBaiDrawer(tmpConfig.matter))
            }
            "shenghuosuipian_220609" -> {

                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(BitmapSDrawer(item, bitmap1))
                }
            }
            "21100_GuoQiHeYing", "21069_QingManZhongQiu" -> {

                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(BitmapSDrawer(item, bitmap1))
                }
            }
            "qipaosanjiao" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(0, Angle2Drawer(item, bitmap1))
                }
            }
            "qixi" -> {
                // `getExternalFilesDir` may return null, for example when external storage is
                // unavailable, and the `!!` then throws.
                val rootFilePath =
                    GLAlication.getContext().getExternalFilesDir("template")

                // `decodeFile` returns null for a missing or unreadable file. Assigning that to
                // the non-null `Bitmap` type throws a NullPointerException at this line.
                val bg: Bitmap =
                    BitmapFactory.decodeFile(rootFilePath!!.path + "/qixi/背景.png")

                val bgDrawer = BitmapSDrawer(TempData.Matter(0, Long.MAX_VALUE, 720, 1280, 0), bg)
                // The background drawer is added before any of the per-item `QiXiDrawer`
                // instances.
                vapRender.addIDrawer(bgDrawer)
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(QiXiDrawer(item, bitmap1))
                }
            }
            "juanzhou_220602" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(JuanZDrawer(item, bitmap1))
                }
            }
            "20993_SuMiaoHua" -> {
                for (i in tmpConfig.matter.indices) {
                    // Only items whose `skentch` flag is true get the GPUImage Sketch filter.
                    // Their filtered bitmap replaces the entry in `showBits` before being drawn;
                    // other items are drawn unfiltered.
                    if (tmpConfig.matter[i].skentch) {
                        showBits[i] = GPUImageUtil.getGpuImage(
                            showBits[i],
                            GLAlication.getContext(),
                            GPUImageUtil.FilterEnum.Sketch
                        )
                        vapRender.addIDrawer(BitmapSDrawer(tmpConfig.matter[i], showBits[i]))
                    } else {
                        vapRender.addIDrawer(BitmapSDrawer(tmpConfig.matter[i], showBits[i]))


                    }
                }
            }
            "donggankadian" -> {
                for (i in tmpConfig.matter.indices) {
                    // 高斯模糊
                    vapRender.addIDrawer(
                        GaosiDrawer(
                            tmpConfig.matter[i],
                            showBits[i]
                        )
                    )
                    // Every item gets TeoSDrawer (the first item's own drawer is not in the
                    // sources), each added after its blur drawer.
                    if (i == 0) {
                        vapRender.addIDrawer(TeoSDrawer(tmpConfig.matter[i], showBits[i]))
                    } else {
                        vapRender.addIDrawer(TeoSDrawer(tmpConfig.matter[i], showBits[i]))
                    }

                }
                // `HeiBaiDrawer` takes only the value 800L, not any item or bitmap. It is added
                // through `addbeforeIDrawer` after the loop has added all blur and `TeoSDrawer`
                // pairs.
                vapRender.addbeforeIDrawer(HeiBaiDrawer(800L))
            }
            "shouhui_220613" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(BitmapSDrawer(item, bitmap1))
                }
            }
            "305_ShaZuiHao" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(BitmapSDrawer(item, bitmap1))
                }
            }
            "qiangsheng" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(QiangKDrawer(item, bitmap1))
                }
            }
            "chengzhang_220613" -> {
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(XYDrawer(item, bitmap1))
                }
            }
            else ->{
                // Any template name not listed above falls back to one `QiangKDrawer` per item,
                // the same as the `qiangsheng` branch.
                for (i in tmpConfig.matter.indices) {
                    val item = tmpConfig.matter[i]
                    val bitmap1 = showBits[i]
                    vapRender.addIDrawer(QiangKDrawer(item, bitmap1))
                }
            }
        }

        if (isWater) {
            // The watermark is decoded from the app's mipmap resources only when `isWater` is
            // true, and wrapped in a `WaterDrawer` for the renderer.
            val water = BitmapFactory.decodeResource(
                GLAlication.getContext().getResources(),
                R.mipmap.watermark
            )

            vapRender.setWaterDrawer(WaterDrawer(water))
        }


        return vapRender
    }

    /**
     * 处理视频中的图片
     */
    fun saveBitmap(tempData: TempData) {

        // Clearing first means repeated calls replace the list instead of adding to it. After a
        // call, the list holds one entry per `matter` item, in the same order.
        MainToken.mBitS.clear()
        val mopt = BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel and no alpha, half of ARGB_8888. For example, a
        // 720x1280 image takes 1,843,200 bytes instead of 3,686,400.
        mopt.inPreferredConfig = Bitmap.Config.RGB_565
        for (i in tempData.matter.indices) {
            // `decodeFile` returns null if the path in `img` cannot be read or decoded.
            var bitmap = BitmapFactory.decodeFile(tempData.matter[i].img, mopt)
            // Full-screen templates keep the decoded bitmap at its own size. Other templates
            // resize it to the item's `w` and `h`, also passing the template's `isKoutu` flag.
            if (tempData.isFull) { //是否全屏
                MainToken.mBitS.add(bitmap)
            } else {
                bitmap = CodeUtils.zoomBitmap(
                    bitmap,
                    tempData.matter[i].w,
                    tempData.matter[i].h, tempData.isKoutu
                )
                //中间填充是否模糊
                if (tempData.matter[i].feather) {//是模糊
                    // Items with `feather` set store the result of `getTransAlphaBitmap` on the
                    // resized bitmap instead of the resized bitmap itself.
                    MainToken.mBitS.add(CodeUtils.getTransAlphaBitmap(bitmap))
                } else {
                    MainToken.mBitS.add(bitmap)
                }
            }
        }


    }
}
