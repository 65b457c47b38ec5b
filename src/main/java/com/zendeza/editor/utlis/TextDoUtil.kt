/*
 * Turns the replaceable text segments of the current template into bitmaps and prepares the effect
 * packages they use. dispose, or textDrawer2 for one material, renders each character through a
 * temporary CustomTextView, snapshots it once laid out, and counts the results in MainToken.mBitS
 * against num. When the counts match, characters of segments with an effect are textured by
 * disposeFlower and laid out by canvasLineText, while the others go straight to canvasLine; each
 * laid-out bitmap lands in lineBits2 before valueCallback receives "ok". downEffect first runs
 * downCheck to delete local effect zips whose MD5 differs from the server's, then downloads
 * missing zips into fileEffect and unzips everything into fileEff. All state lives in fields of
 * the object shared by every call.
 */
package com.zendeza.editor.utlis

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.webkit.ValueCallback
import android.widget.RelativeLayout

import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.FileBean
import com.zendeza.editor.bean.FileData
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.JianTextBean
import com.zendeza.editor.bean.TextSBean
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.view.CustomTextView
import com.hjq.toast.ToastUtils
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog

import java.io.File

object TextDoUtil {

    /**
     * Per segment, the rendered character bitmaps in render order, each as a one-entry map from
     * the character to its bitmap; a list keeps repeated characters as separate entries.
     * textDrawer2 does not clear it, so its entries are appended after older ones.
     */
    val lineBits = HashMap<JianJson.TracksDTO.SegmentsDTO, ArrayList<HashMap<String, Bitmap>>>()
    /**
     * Final laid-out bitmap of each segment, written by canvasLine and canvasLineText.
     */
    val lineBits2 = HashMap<JianJson.TracksDTO.SegmentsDTO, Bitmap>()
    /**
     * Textured character bitmaps keyed by the character alone, so every occurrence of the same
     * character maps to the bitmap textured last.
     */
    var flowerBits = HashMap<String, Bitmap>()
    /**
     * Directory holding font files named fontName.fontCategoryName; dispose sets it on first use.
     */
    var fileFont : File? = null
    /**
     * Target directory for unzipped effect packages; downEffect sets it on first use.
     */
    var fileEff : File? = null
    var canvas: Canvas? = null
    var canvas2: Canvas? = null
    /**
     * Texture image most recently loaded by disposeFlower.
     */
    private var bitmap :Bitmap? = null
    /**
     * Scratch bitmap reused by disposeFlower and both layout methods; each stores its result in a
     * map before the next call replaces it.
     */
    private var bitmapW :Bitmap? = null
    /**
     * Segments of replaceable text tracks gathered by dispose; textDrawer2 looks up its segment
     * here.
     */
    var segments = ArrayList<JianJson.TracksDTO.SegmentsDTO>()
    var textBane = TextSBean()
    /**
     * Reused paint; its DST_IN transfer mode is set only around the fused draw and reset right
     * after.
     */
    val paintFuse = Paint()
    var isFuse = false//传递的时候图片是否融合
    /**
     * Number of character bitmaps expected in the current pass; textToBit completes the pass when
     * MainToken.mBitS reaches this count.
     */
    var num = 0
    var byOne = false
    var valueCallback : ValueCallback<String>?=null
    /**
     * Presenter used by downCheck for the MD5 request; downEffect sets it before calling
     * downCheck.
     */
    var cPresenter : CPresenter?= null

    /**
     * Starts a full rendering pass: clears all previous results, links each segment to its effects
     * and text material, and renders every character. The completion check in textToBit relies on
     * num reaching its total here before the first posted snapshot block runs.
     */
    fun dispose(showLayout: RelativeLayout,valueCallback :ValueCallback<String>){
        L.e("TextDoUtil","dispose == 222")
        this.valueCallback = valueCallback
        val jianJson = Constants.tempData!!.jianJson
        if (fileFont == null){
            fileFont = MainToken.application!!.getExternalFilesDir("font")
        }
        MainToken.mBitS.clear()
        lineBits.clear()
        lineBits2.clear()
        flowerBits.clear()
        segments.clear()
        byOne = false
        num = 0
        // Only tracks flagged isReplace whose type is "text" contribute segments.
        jianJson.tracks.forEach {
            if (it.isReplace && it.type.equals("text")) {
                segments.addAll(it.segments)
            }
        }
        // With no segments the callback fires at once; the loop below then does nothing, so no
        // second "ok" follows.
        if (segments.size == 0) {
            valueCallback.onReceiveValue("ok")
        }
        // Attaches every effect listed in extraMaterialRefs; only the first attached effect is
        // used when the pass completes.
        segments.forEach { segmentsDTO ->
            segmentsDTO.extraMaterialRefs.forEach { id ->
                jianJson.materials.effects.forEach { effectsDTO ->
                    if (id.equals(effectsDTO.id)) {
                        segmentsDTO.effectsDTO.add(effectsDTO)
                    }
                }
            }
            // Links the text material whose id equals materialId; if several match, the last one
            // wins.
            jianJson.materials.texts.forEach {
                if (segmentsDTO.materialId.equals(it.id)) {
                    segmentsDTO.textsDTO = it
                }
            }
            // newContent is filled only when empty: from the text field of the JSON content, or,
            // when parsing throws, from the part between the first "[" and the first "]" of the
            // raw content, so "[Hi]" gives "Hi".
            if(segmentsDTO.textsDTO.newContent.isEmpty()) {
                try {
                    val bean = GsonManager.getInstance().convert(
                            segmentsDTO.textsDTO.content,
                            JianTextBean::class.java
                    ) as JianTextBean
                    segmentsDTO.textsDTO.newContent = bean.text
                }catch (e:Exception){
                    segmentsDTO.textsDTO.newContent = segmentsDTO.textsDTO.content.substring(segmentsDTO.textsDTO.content.indexOf("[") + 1 , segmentsDTO.textsDTO.content.indexOf("]"))
                    L.e("TextDoUtil343","newContent 11==旧版文字 $e")
                    L.e("TextDoUtil343","newContent 11==旧版文字 ${segmentsDTO.textsDTO.content}")
                }
            }
            L.e("TextDoUtil343","newContent 11== ${segmentsDTO.textsDTO.newContent}")
            // Adds one entry per "\n"-separated line; the list is appended to, not cleared, here.
            segmentsDTO.textsDTO.newLineList.addAll(segmentsDTO.textsDTO.newContent.split("\n"))
            L.e("TextDoUtil343","newContent newLineList == ${segmentsDTO.textsDTO.newLineList}")
            // Every character, spaces included, gets its own view and bitmap, and num counts them,
            // so "ab\ncd" gives num 4.
            segmentsDTO.textsDTO.newLineList.forEach {
                for (i in 0 until it.length) {
                    num++
                    L.e("TextDoUtil343","newContent 22newLineList == $num")
                    textToBit(it[i].toString(),segmentsDTO,showLayout)
                }
            }
        }
    }


    /**
     * Re-renders one text material: takes the last collected segment whose materialId equals
     * textsDTO.id, falling back to an empty new segment, rebuilds its line list from newContent
     * and renders its characters with a fresh count. lineBits is kept, so completion re-lays out
     * every segment recorded there.
     */
    fun textDrawer2(rel_text: RelativeLayout, textsDTO:JianJson.MaterialsDTO.TextsDTO, callback :ValueCallback<String>){
        byOne = true
        flowerBits.clear()
        valueCallback = callback
        var segmentsId = JianJson.TracksDTO.SegmentsDTO()
        segments.forEach {
            if(textsDTO.id.equals(it.materialId)){
                segmentsId = it
            }
        }
        segmentsId.textsDTO.newLineList.clear()
        segmentsId.textsDTO.newLineList.addAll(segmentsId.textsDTO.newContent.split("\n"))
        MainToken.mBitS.clear()
        L.e("花字44444","newContent 222=="+segmentsId.id+" ")
        num = 0
        segmentsId.textsDTO.newLineList.forEach {
            L.e("TextDoUtil","newLineList == $it")
            for (i in 0 until it.length) {
                L.e("TextDoUtil","newLineList22 == $it")
                num++
                textToBit(it[i].toString(),segmentsId,rel_text)
            }
        }
    }

    /**
     * Renders one character through a CustomTextView added to showLayout and styled from the
     * segment's text material. The snapshot is taken in a posted block, since a view just added
     * has not been measured yet.
     */
    fun textToBit(text: String,segments:JianJson.TracksDTO.SegmentsDTO,showLayout: RelativeLayout){
        val showText = CustomTextView(showLayout.context,null)
        showText.text = text
        showLayout.addView(showText)
        showLayout.requestFocus()
        val textsDTO = segments.textsDTO
        /**
        文字样式
         */
        val typeFont = Typeface.DEFAULT
        L.e("TextDoUtil","textToBit=="+text)
        //<i> 标记：加下划线
        if(textsDTO.content.indexOf("<i>")!= -1){
            showText.paintFlags = showText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        //文字字体格式
        var typeface: Typeface = typeFont
        // The font path is fileFont + "/" + fontName + "." + fontCategoryName; with an empty
        // fontName the default typeface stays.
        if (textsDTO.fontName.isNotEmpty()){
            typeface = Typeface.createFromFile(fileFont!!.path + "/" + textsDTO.fontName + "." + textsDTO.fontCategoryName)
        }
        //加粗
        val isBold = if (textsDTO.content.indexOf("<b>") != -1) {
            Typeface.BOLD
        } else {
            Typeface.NORMAL
        }
        showText.setTypeface(typeface, isBold)
        /**
         * 样式 背景
         */
        L.e("TextDoUtil","backgroundStyle ==${textsDTO.backgroundStyle} ")
        L.e("TextDoUtil","backgroundColor ==${textsDTO.backgroundColor} ")
        // A background is drawn only for backgroundStyle 1 with a non-empty colour.
        if(textsDTO.backgroundStyle == 1 && textsDTO.backgroundColor.isNotEmpty()){
            showText.setBackgroundColor(Color.parseColor(textsDTO.backgroundColor))
        }
        /**
        字体颜色
         */
        L.e("TextDoUtil","fontSize ==${textsDTO.fontSize * 1.8f} ")
        showText.setTextColor(Color.parseColor(textsDTO.textColor))
        // Size is fixed at 30 whatever fontSize holds.
        showText.setTextSize(30f)
        if(textsDTO.borderColor.isNotEmpty()){
            showText.borderColor = textsDTO.borderColor
            // The stored border width is scaled by 100, so 0.08 becomes 8.
            showText.borderWidth = textsDTO.borderWidth*100
        }
        /**
         * 阴影
         */
        if(textsDTO.shadowAlpha != 0.0 && textsDTO.shadowColor.isNotEmpty()) {
            L.e("TextDoUtil","shadowColor22 ==${textsDTO.shadowColor} ")
            val distance = textsDTO.shadowDistance // 距离
            val radians = Math.toRadians(-textsDTO.shadowAngle.toDouble()) //角度
            val x = distance * Math.cos(radians)
            val y = distance * Math.sin(radians)
            L.e("TextDoUtil","x==${x} y==${y}")
            showText.setShadowLayer(1f, x.toFloat(), y.toFloat(), Color.parseColor(textsDTO.shadowColor))
        }
        L.e("TextDoUtil","创建  -- ")

        // Snapshot of the laid-out view, scaled by zoomTextBit, is counted in MainToken.mBitS and
        // appended to the segment's list in lineBits.
        showText.post{
            L.e("TextDoUtil","创建  --222 ")
            val bitmap = CodeUtils.viewSaveToBitmap(showText)
            L.e("rel_area2","bitmap.width==${bitmap.width}"+"  bitmap.height==${bitmap.height}")
            bitmap?:return@post
            val zoomTextBit = CodeUtils.zoomTextBit(bitmap)
            MainToken.mBitS.add(zoomTextBit)
            if(lineBits[segments] == null){
                lineBits[segments] = arrayListOf()
            }
            val hashMap = HashMap<String,Bitmap>()
            hashMap[text] = zoomTextBit
            L.e("花字2222", "创建花字map -- $hashMap")
            lineBits[segments]!!.add(hashMap)
            L.e("花字2222","MainToken.mBitS ok == ${MainToken.mBitS.size}")
            L.e("花字2222","MainToken.mBitS num == $num")
            // Reached once per pass, when the last expected character arrives. Segments with an
            // effect have each character textured by disposeFlower using their first effect and
            // are then laid out by disposeLine; the rest go to disposeLine2.
            if(MainToken.mBitS.size == num) {
                L.e("花字2222", "MainToken.mBitS ok == ${MainToken.mBitS.size}")
                lineBits.forEach { (t, u) ->
                    if (t.effectsDTO.size > 0) {
                        val effectsDTO = t.effectsDTO.first()
                        u.forEach {
                            L.e("花字2222", "创建花字 -- ${it.keys.first()}")
                            disposeFlower(it.keys.first(), effectsDTO, it.values.first())
                        }
                        disposeLine(t)
                    }else{
                        disposeLine2(t)
                    }
                }
                valueCallback!!.onReceiveValue("ok")
            }
        }
    }

    /**
     * Lays out a segment with an effect, taking the textured bitmap of each character in
     * newLineList order from flowerBits; a character absent there throws.
     */
    fun disposeLine(segments: JianJson.TracksDTO.SegmentsDTO){
        L.e("disposeLine","newContent==${segments.textsDTO.newContent} ")
        val list = ArrayList<Bitmap>()
        flowerBits.forEach {
            L.e("disposeLine","flowerBit ==${it.key} ")
        }
        segments.textsDTO.newLineList.forEach {
            L.e("disposeLine","newLineList ==$it")
            for (i in 0 until it.length) {
                val text = it[i].toString()
                L.e("disposeLine","text==$text")
                list.add(flowerBits[text]!!)
            }
        }
        L.e("disposeLine", "添加排列组合 flowerBits ==${flowerBits.size}  ")
        L.e("disposeLine", "添加排列组合 list ==${list.size}  ")

        L.e("disposeLine", "花字排列== ${segments.textsDTO.newContent} ")
        canvasLineText(segments,list)

    }

    /**
     * Lays out a segment without an effect. For each character it scans the segment's list in
     * lineBits and keeps the last matching entry, so repeated characters, and entries appended by
     * textDrawer2, resolve to the bitmap rendered last.
     */
    fun disposeLine2(segments: JianJson.TracksDTO.SegmentsDTO){
        L.e("disposeLine2","无花字排列== ${segments.textsDTO.newContent} ")
        val hashMapList = lineBits[segments]!!
        val list = ArrayList<Bitmap>()
        segments.textsDTO.newLineList.forEach {
            for (i in 0 until it.length) {
                val text = it[i].toString()
                var bit : Bitmap? = null
                for (map in hashMapList){
                    if(map.keys.first().equals(text)){
                        bit = map[text]
                    }
                }
                list.add(bit!!)
            }
        }
        canvasLine(segments,list)
    }

    /**
     * 无花字排列
     */
    fun canvasLine(segments: JianJson.TracksDTO.SegmentsDTO, textBit: ArrayList<Bitmap>){
        // Left-aligned layout on a grid of equal cells sized to the largest character bitmap;
        // letter and line gaps are the first bitmap's width and height times letterSpacing and
        // lineSpacing. Bitmaps are consumed in order, so their count must equal the characters of
        // newContent.
        val newContent = segments.textsDTO.newContent
        val strLine = newContent.split("\n")
        var numWidth = 0 // 最长行字数
        var bitWidth = textBit[0].width
        if(segments.textsDTO.newContent.startsWith("SHOW")){
            L.e("disposeLine2","添加排列组合2 bitWidth==$bitWidth ")
        }
        var bitHeight = textBit[0].height
        textBit.forEach {
            if (bitWidth < it.width){
                bitWidth = it.width
            }
            if (bitHeight < it.height){
                bitHeight = it.height
            }
        }
        if(segments.textsDTO.newContent.startsWith("SHOW")){
            L.e("disposeLine2","添加排列组合3 bitWidth==$bitWidth ")
        }
        var letWidth = (textBit[0].width * segments.textsDTO.letterSpacing).toInt()
        var lineHeight = (textBit[0].height * segments.textsDTO.lineSpacing).toInt()
        var numHeight = strLine.size // 行数
        strLine.forEach {
            if(it.length > numWidth){
                numWidth = it.length
            }
        }
        // Example: lines "ab" and "abc" with 40×50 bitmaps, letterSpacing 0.1 and lineSpacing 0.2
        // give gaps 4 and 10, so the canvas is 3*40+2*4 = 128 wide and 2*50+10 = 110 high.
        bitmapW = Bitmap.createBitmap(numWidth * bitWidth + ((numWidth-1) * letWidth),  numHeight * bitHeight + ((numHeight-1) * lineHeight), Bitmap.Config.ARGB_8888)
        canvas2 = Canvas(bitmapW!!)
        var h = 0
        var p = 0
        strLine.forEach {
            for (i in 0 until it.length) {
                // Character i of line h goes to x = i*(cell width + letter gap), y = h*(cell
                // height + line gap); in the example above that is steps of 44 and 60.
                val w = i * (bitWidth + letWidth).toFloat()
                canvas2!!.drawBitmap(textBit[p],w,h * (bitHeight + lineHeight).toFloat(),null)
                if(segments.textsDTO.newContent.startsWith("SHOW")){
                    L.e("disposeLine2","添加排列组合 w==${w}  numHeight==${(bitHeight + lineHeight) * h}")
                }
                p++
            }
            h++
        }
        lineBits2[segments] = bitmapW!!
        L.e("disposeLine2","添加排列组合==${newContent}")
    }

    /**
     * 有花字排列
     */
    fun canvasLineText(segments: JianJson.TracksDTO.SegmentsDTO, textBit: ArrayList<Bitmap>){
        // Centred layout: cells are 0.8 of the first bitmap's size while each bitmap is drawn at
        // full size, so neighbours overlap, and a single 0.2 pad leaves room for the last cell's
        // overhang.
        val newContent = segments.textsDTO.newContent
        val strLine = newContent.split("\n")
        var numWidth = 0 // 最长行字数
        val round = 0.8f
        val bitWidth = textBit[0].width * round
        val padWidth = (textBit[0].width * 0.2).toInt()
        val bitHeight = textBit[0].height * round
        val padHeight = (textBit[0].height * 0.2).toInt()
        var letWidth = (textBit[0].width * segments.textsDTO.letterSpacing).toInt()
        var lineHeight = (textBit[0].height * segments.textsDTO.lineSpacing).toInt()
        var numHeight = strLine.size // 行数
        strLine.forEach {
            if(it.length > numWidth){
                numWidth = it.length
            }
        }
        L.e("disposeLine", "添加排列组合 numWidth==${numWidth}  numHeight==${numHeight}")
        // Example: 100×100 bitmaps, two lines of at most 3 characters and zero spacing give
        // (3*80)+20 = 260 by (2*80)+20 = 180.
        bitmapW = Bitmap.createBitmap((numWidth * bitWidth).toInt() + padWidth + ((numWidth-1) * letWidth),
                        (numHeight * bitHeight).toInt() + padHeight + ((numHeight - 1) * lineHeight), Bitmap.Config.ARGB_8888)
        canvas2 = Canvas(bitmapW!!)
        var h = 0
        var p = 0
        strLine.forEach {
            // Each line is shifted right by half its missing cells, so a 1-character line under a
            // 3-character one starts at (3-1)*80/2 = 80; letter gaps are not part of that shift.
            for (j in 0 until it.length) {
                // 每行居中排列
                canvas2!!.drawBitmap(
                    textBit[p], (numWidth - it.length) * bitWidth / 2 + (letWidth + bitWidth) * j,
                    (lineHeight + bitHeight) * h, null
                )
                p++
            }
            h++
        }
        lineBits2[segments] = bitmapW!!
        L.e("disposeLine", "添加排列组合==${newContent}")
    }

    /**
     * 花字
     */
    fun disposeFlower(text: String,effectsDTO: JianJson.MaterialsDTO.EffectsDTO,textBit: Bitmap){
        L.e("花字2222", "创建花字 disposeFlower ")
        // Reads effectStyle.json from the effect's folder; the texture comes from its first
        // stroke, or from its first inner shadow when there are no strokes.
        val readLuaFile = FileUtli.readLuaFile(MainToken.application!!,effectsDTO.effectId + "/effectStyle.json")
        val textSBean = GsonManager.getInstance().convert(readLuaFile, TextSBean::class.java) as TextSBean
        textBane = textSBean
        var texture = TextSBean.StrokesDTO.ContentDTO.TextureDTO()

        if (textBane.strokes.size > 0 ) {
            texture = textSBean.strokes.first().content.texture
            bitmap = FileUtli.readImageFile(MainToken.application!!,effectsDTO.effectId + "/" + texture.path)
            L.e("花字2222","创建花字 图片叠加 $bitmap")
        }else{
            // 内阴影
            texture = textSBean.innerShadows.first().content.texture
            bitmap = FileUtli.readImageFile(MainToken.application!!,effectsDTO.effectId + "/" + texture.path)
            L.e("花字2222","图片熔合 图片叠加 $bitmap")
        }
        // The output canvas takes the texture image's size.
        bitmapW = Bitmap.createBitmap(bitmap!!.width, bitmap!!.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmapW!!)
        val imageWidth = (bitmap!!.width * texture.width).toInt()
        val imageHeight = (bitmap!!.height * texture.height).toInt()
        // extractThumbnail scales and centre-crops the character to texture.width and
        // texture.height, which are fractions of the texture image's size.
        val extractThumbnail = ThumbnailUtils.extractThumbnail(textBit, imageWidth, imageHeight)
        // 图片融合
        if (isFuse){
            paintFuse.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            canvas?.drawBitmap(bitmap!!,0f,0f,null)
            canvas?.drawBitmap(extractThumbnail,0f,0f, paintFuse)
            paintFuse.xfermode = null
        }else{
            canvas?.drawBitmap(bitmap!!,0f,0f,null)
            canvas?.drawBitmap(extractThumbnail,
                ((bitmap!!.width * (1.0 - texture.width)) / 2).toFloat(),
                ((bitmap!!.height * (1.0 - texture.height)) / 2).toFloat(), null)
        }

        // Scales the result to the character's width keeping its aspect, so a 200×100 result for a
        // 50-wide character becomes 50×25.
        bitmapW = ThumbnailUtils.extractThumbnail(bitmapW, textBit.width, bitmapW!!.height * textBit.width / bitmapW!!.width)
        extractThumbnail.recycle()
        flowerBits[text] = bitmapW!!
        L.e("花字2222","容和用时233 == $text ${flowerBits.size}")
    }

    /**
     * Sets the presenter and both directories, then checks, downloads and unzips effect packages
     * in that order, passing callback on to upZipEffectFile.
     */
    fun downEffect(cPresenter: CPresenter, callback: ValueCallback<String>){
        this.cPresenter = cPresenter
        if(fileEffect.isEmpty()){
            fileEffect = MainToken.application!!.getExternalFilesDir("effect_zip")!!.path
        }
        if(fileEff == null){
            fileEff = MainToken.application!!.getExternalFilesDir("effect")
        }
        L.e("花字333333", "listZip == downEffect")
        val jianJson = Constants.tempData!!.jianJson
        val list = ArrayList<HashMap<String,String>>()
        val listZipLocale = ArrayList<String>()
        val listTure = ArrayList<String>()
        val listEffectFile = ArrayList<JianJson.MaterialsDTO.EffectsDTO>()
        L.e("花字333333", "listZip == downEffect222")
        // downCheck calls back on every outcome; zips it deleted count as missing below and are
        // downloaded again.
        downCheck(jianJson, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                jianJson.materials.effects.forEach{
                    // Skips effects whose effectId would place the zip outside fileEffect, such as
                    // one containing "../".
                    if (!isInsideDir(fileEffect, it.effectId + ".zip")) {
                        return@forEach
                    }
                    val path = fileEffect + "/" + it.effectId + ".zip"
                    if (!FileUtli.existFile(path)){
                        listEffectFile.add(it)
                    }else{
                        listZipLocale.add(path)
                    }
                }
                L.e("花字333333", "listZip == getEffects  ${jianJson.materials.effects.size}")
                listEffectFile.forEach {
                    val map = HashMap<String,String>()
                    map["path"] = it.path
                    map["effectId"] = it.effectId
                    list.add(map)
                    L.e("花字333333", "list3 == getEffects  ${it.path}")
                }
                // effectNum counts downloads still expected to succeed; failures and non-http
                // paths lower it, and when completed downloads equal it, the local and downloaded
                // zips are unzipped together. With 3 entries and one failure, unzipping starts
                // after the other 2 complete.
                var effectNum = list.size
                list.forEach {
                    L.e("花字333333", "list == effectsDTO  $it")
                    if(it["path"]!!.startsWith("http")){
                        EasyHttp.downLoad(it["path"]!!.trim())
                            .savePath("/${fileEffect}/")
                            .saveName(it["effectId"] + ".zip")
                            .execute(object : DownloadProgressCallBack<String>() {
                                override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                                }
                                override fun onStart() {}
                                override fun onComplete(path: String) {
                                    L.e("文件保存路径", path)
                                    listTure.add(path)
                                    L.e("文件保存路径", "effectNum ${effectNum}")
                                    if (listTure.size == effectNum){
                                        listZipLocale.addAll(listTure)
                                        upZipEffectFile(listZipLocale,callback)
                                    }
                                }
                                override fun onError(e: ApiException) {
                                    HttpLog.i("======" + Thread.currentThread().name)
                                    L.e("文件保存路径 onError ", e.message)
                                    ToastUtils.show(e.message)
                                    effectNum--
                                    if (listTure.size == effectNum){
                                        listZipLocale.addAll(listTure)
                                        upZipEffectFile(listZipLocale,callback)
                                    }
                                }
                            })
                    }else{
                        L.e("花字333333", "list == effectsDTO    effectNum--")
                        effectNum--
                        if (listTure.size == effectNum){
                            listZipLocale.addAll(listTure)
                            upZipEffectFile(listZipLocale,callback)
                        }
                    }
                }
                // Nothing to download, so the zips already present are unzipped directly.
                if (list.size == 0){
                    L.e("花字333333", "list == effectsDTO    11111")
                    upZipEffectFile(listZipLocale,callback)
                }
            }
        })

    }

    /**
     * Unzips each zip into fileEff; a failure shows a toast and moves on, and "ok" is sent after
     * the last entry whatever failed. An empty list sends "ok" immediately.
     */
    fun upZipEffectFile(list: ArrayList<String>, callback: ValueCallback<String>){
        L.e("解压Effect", "upZipEffectFile ${list.size}")
        if (list.size == 0) {
            callback.onReceiveValue("ok")
            return
        }
        for ((num, it) in list.withIndex()) {
            try {
                ZipFileUtil.upZipFile(File(it), fileEff.toString() + "/")
            } catch (e: Exception) {
                L.e("解压失败", "list == ${list.size}")
                L.e("解压失败", "$e ; $it")
                ToastUtils.show("解压失败：$it")
            }
            if(list.size == num + 1){
                callback.onReceiveValue("ok")
            }
        }
    }

    /**
     * Directory path of the downloaded effect zips; empty until downEffect fills it, which has to
     * happen before downCheck or isInsideDir use it.
     */
    var fileEffect = ""

    /**
     * Local effect zips with their MD5, sent for checking; includeUrl reads it.
     */
    var listFile = ArrayList<FileData>()
    /**
     * 检查文件是否一致
     */
    fun downCheck(jianJson: JianJson, callback: ValueCallback<String>){
        // Collects each effect zip present locally, asks the server for the MD5 of their URLs
        // joined with commas (a trailing comma stays, e.g. "u1,u2,"), and deletes any file whose
        // MD5 differs. The callback always receives an empty string, also on error.
        var str = ""
        listFile.clear()
        L.e("花字333333", "listFile == downCheck")
        //拼接需要的文件
        jianJson.materials.effects.forEach {
            if (!isInsideDir(fileEffect, it.effectId + ".zip")) {
                return@forEach
            }
            val path =  fileEffect + "/" + it.effectId + ".zip"
            // includeUrl keeps a URL from being listed twice when several effects share it.
            if(!includeUrl(it.path)){
                if(FileUtli.existFile(path)){
                    val data = FileData()
                    data.md5 = FileSizeUtil.getFileMD5(path)
                    data.url = it.path
                    data.filePath = path
                    listFile.add(data)
                }
            }
        }
        L.e("花字333333", "listFile33 == ${listFile.size}")
        if (listFile.size > 0) {
            listFile.forEach {
                str += "${it.url},"
            }
            L.e("花字333333", "listFile == $str")
            //检测文件
            cPresenter!!.getMd5(str,object :BaseView<FileBean>{
                override fun result(bean: FileBean) {
                    // Only a response with code 0 deletes anything.
                    if (bean.code == 0) {
                        listFile.forEach { data ->
                            bean.data.forEach {
                                if(data.url == it.url && data.md5 != it.md5){
                                    //删除不一致文件
                                    File(data.filePath).delete()
                                    L.e("getMd5 ", "getMd5 data2== 删除文件")
                                }
                            }
                        }
                        callback.onReceiveValue("")
                    }else{
                        callback.onReceiveValue("")
                    }
                }
                override fun error() {
                    callback.onReceiveValue("")
                }
            })
        }else{
            L.e("花字333333", "listFile == downCheck222")
            callback.onReceiveValue("")
        }
    }

    private fun isInsideDir(base: String, name: String): Boolean {
        // Canonical paths resolve "." and ".." first: base "/x/effect_zip" with "a.zip" passes,
        // with "../a.zip" it resolves to "/x/a.zip" and fails.
        val dir = File(base).canonicalFile
        val target = File(dir, name).canonicalFile
        return target.path.startsWith(dir.path + File.separator)
    }

    /**
     * Linear scan; true when any listed entry has exactly this URL.
     */
    fun includeUrl(path: String) : Boolean{
        var url = false
        listFile.forEach {
            if (it.url == path){
                url = true
            }
        }
        return url
    }

}
