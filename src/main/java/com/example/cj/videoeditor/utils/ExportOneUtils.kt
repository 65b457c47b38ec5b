/*
 * Builds a VapRender from a fixed JSON animation config and fills it with drawers, two for each
 * entry of tmpConfig.matter, then returns it as a MainRenderer. Each matter entry gets its tag set
 * to its own index. Each entry's drawers receive two bitmaps from showBits: the bitmap at that
 * index and the next one, or the same bitmap twice for the final entry. Drawers are added in index
 * order, with OneKeyDrawer2 before OneKeyDrawer for each entry.
 */
package com.example.cj.videoeditor.utils

import android.graphics.Bitmap
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.oneKey.OneKeyDrawer
import com.example.cj.videoeditor.oneKey.OneKeyDrawer2
import com.example.cj.videoeditor.renderer.MainRenderer
import com.example.cj.videoeditor.vap.AnimConfig
import com.example.cj.videoeditor.vap.VapRender

object ExportOneUtils {
    fun getVideoDrawer(
        one: Boolean,
        tmpConfig: TempData,
        bgVideo: String,
        showBits: ArrayList<Bitmap>,
        isWater: Boolean
    ): MainRenderer {
        val vapRender = VapRender()

        val configJson =
            "{\"alphaPointRect\":{\"h\":1280,\"w\":720,\"x\":724,\"y\":0},\"defaultVideoMode\":1,\"fps\":25,\"height\":1280,\"isDefaultConfig\":false,\"isMix\":false,\"jsonConfig\":{\"nameValuePairs\":{\"info\":{\"nameValuePairs\":{\"v\":2,\"f\":250,\"w\":720,\"h\":1280,\"fps\":25,\"videoW\":1456,\"videoH\":1280,\"aFrame\":{\"values\":[724,0,720,1280]},\"rgbFrame\":{\"values\":[0,0,720,1280]},\"isVapx\":0,\"orien\":0}}}},\"orien\":0,\"rgbPointRect\":{\"h\":1280,\"w\":720,\"x\":0,\"y\":0},\"totalFrames\":250,\"version\":2,\"videoHeight\":1280,\"videoWidth\":1456,\"width\":720}"
        // GsonManager parses the JSON into an AnimConfig, and the !! turns a null result into a
        // NullPointerException here instead of passing null to setAnimConfig.
        vapRender.setAnimConfig(
            GsonManager.getInstance().convert(
                configJson,
                AnimConfig::class.java
            )!!
        )
        // showBits is read at option and option + 1, so it needs at least matter.size entries, and
        // MainToken.showBitsRatio is read at the same option. With three matters the bitmap pairs
        // are (0,1), (1,2) and (2,2), and six drawers are added. The index each drawer gets is
        // option + 1, so it counts from 1.
        for (option in tmpConfig.matter.indices) {
            tmpConfig.matter[option].setTag(option);
            L.e(
                "tmpConfig.matter ",
                "matter it=" + option + "  option=" + option + " showBitsRatio="
                        + MainToken.showBitsRatio[option] + "  "
            );
            // Only this final-entry branch passes true as the last argument to both drawers.
            if (option == tmpConfig.matter.size - 1) {
                // The last matter transitions into itself
                val bitmaps = arrayOf(showBits[option], showBits[option]);
                val list = arrayListOf(*bitmaps);
                vapRender.addIDrawer(
                    OneKeyDrawer2(
                        tmpConfig.matter[option],
                        list,
                        option + 1,
                        true
                    )
                );
                vapRender.addIDrawer(
                    OneKeyDrawer(
                        tmpConfig.matter[option],
                        list,
                        option + 1,
                        true
                    )
                );
            } else {
                // Entries before the last pair their own bitmap with the following one and pass
                // false.
                val bitmaps = arrayOf(showBits[option], showBits[option + 1]);
                val list = arrayListOf(*bitmaps);
                vapRender.addIDrawer(
                    OneKeyDrawer2(
                        tmpConfig.matter[option],
                        list,
                        option + 1,
                        false
                    )
                );
                vapRender.addIDrawer(
                    OneKeyDrawer(
                        tmpConfig.matter[option],
                        list,
                        option + 1,
                        false
                    )
                );
            }
        }
        return vapRender
    }
}
