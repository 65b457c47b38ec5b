/*
 * Receives a cropped bitmap and fits it to the item's w × h size with
 * ThumbnailUtils.extractThumbnail. It stores the result in MainToken.mBitMap and refreshes
 * textures.
 */
package com.zendeza.cykj.editor

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener

class CropListener(val item: TempData.Matter,val activity: PerviewJianActivity):OnItemListener<Bitmap> {
    override fun onClick(bitMap: Bitmap) {
        val thumbnail = ThumbnailUtils.extractThumbnail(
            bitMap,
            item.w, item.h
        )
        // The key comes from the matter at activity.mPosition, not from the item passed in, so
        // mPosition must point at the item being cropped.
        MainToken.mBitMap.put(
            activity.chekMatter[activity.mPosition].id,
            thumbnail
        )

        L.e(
            "图片集合 裁剪完成",
            "width=" + thumbnail.width + " height=" + thumbnail.height + " "
        )

        activity.upDataTextures()
    }
}
