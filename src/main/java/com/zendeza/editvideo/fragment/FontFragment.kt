/*
 * Shows font choices in a four-column grid and hands the chosen font to a caller-supplied
 * callback, downloading its file first when it is not cached. bind fills the shared list and
 * stores the callback, and onViewCreated then resolves the font folder and attaches an adapter
 * over that same list. A tap on a row takes one of three paths: the id 0 entry is reported as is,
 * an already-cached file is reported with its local path, or downMatter fetches the file and
 * reports it once the download completes. The fontName field is shared state: the click handler
 * writes it and downMatter reads it as the save name.
 */
package com.zendeza.editvideo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendeza.editor.bean.FontBean
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.FileSizeUtil
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.DividerItemDecoration
import com.zendeza.editvideo.R
import com.zendeza.editvideo.view.FontLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.loadmore.HLoadMoreView
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog
import java.io.File

class FontFragment : Fragment() {
    /**
     * The adapter wraps this exact instance, so whatever bind puts here is what the grid shows.
     */
    var list = ArrayList<FontBean.FontList>();
    var page = 1;
    var adapter: BaseQuickAdapter<FontBean.FontList, BaseViewHolder>? = null
    var cPresenter: CPresenter? = null
    /**
     * Every handler asserts this is non-null, so bind must run before the first tap or download
     * completion.
     */
    var callback: ValueCallback<FontBean.FontList>? = null
    /**
     * Kept in a field so the asynchronous download callbacks can dismiss the dialog they did not
     * create.
     */
    var downloadDialog: ZIpDialog? = null
    /**
     * App-specific external folder named "font"; both the cache check and the download target are
     * built from its path.
     */
    var file2: File? = null
    /**
     * The last URL segment of the most recently handled item, for example "abc.ttf" for a URL
     * ending in "/fonts/abc.ttf".
     */
    var fontName: String = ""
    /**
     * Clears before adding, so a second call replaces the entries rather than appending, and
     * returns this so it can be chained onto construction.
     */
    fun bind(type: List<FontBean.FontList>, callback: ValueCallback<FontBean.FontList>):FontFragment{
        list.clear()
        list.addAll(type)
        this.callback = callback
        return this
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sticjer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must be set before any row binds, because convert dereferences file2 for every
        // non-zero item.
        file2 = requireActivity().getExternalFilesDir("font")
        requireView().findViewById<RecyclerView>(R.id.reverse).apply {
            layoutManager = GridLayoutManager(this@FontFragment.context, 4)
            addItemDecoration(
                DividerItemDecoration(
                    this@FontFragment.context,
                    2,
                    25,
                    R.color.translation
                )
            )
        }
        // This adapter variant also marks rows whose font file is not yet on disk.
        adapter = getAdapter2(list)
        requireView().findViewById<RecyclerView>(R.id.reverse).adapter =
            adapter
        cPresenter = CPresenter(requireActivity())
        adapter!!.setLoadMoreView(HLoadMoreView())
    }

    private fun getAdapter1(list: ArrayList<FontBean.FontList>): BaseQuickAdapter<FontBean.FontList, BaseViewHolder> {
        return object : BaseQuickAdapter<FontBean.FontList, BaseViewHolder>(R.layout.item_font, list) {
            override fun convert(helper: BaseViewHolder, item: FontBean.FontList, position: Int) {
                helper.getTextView(R.id.tv_name).run {
                    val img: ImageView = helper.getImageView(R.id.iv_img)
                    img.visibility = View.VISIBLE
                    visibility = View.VISIBLE
                    if (item.id == 0) {
                        text = "系统字体"
                        img.visibility = View.GONE
                    } else {
                        visibility = View.GONE
                        ImgLoader.display(
                            mContext, item.getFileBg(), helper.getImageView(R.id.iv_img)
                        )
                    }
                    helper.setSelected(R.id.all, FontLayout.selTypeface == item.id)
                        .setOnClickListener(R.id.all) { v: View? ->
                            when {
                                item.id == 0 -> {
                                    callback!!.onReceiveValue(item)
                                }
                                else -> {
                                    fontName = item.fileUrl!!.substring(item.fileUrl!!.lastIndexOf("/") + 1)
                                    val s = "${file2!!.path}/$fontName"
                                    if (!FileSizeUtil.fileIsExists(s)) {
                                        downMatter(item, file2!!.path)
                                    } else {
                                        item.native_url = s
                                        callback!!.onReceiveValue(item)
                                    }
                                }
                            }
                        }
                }
            }


        }
    }
    /**
     * Builds the grid adapter, where id 0 shows only a text label and any other id shows a preview
     * image plus a download badge when its file is missing from file2.
     */
    private fun getAdapter2(list: ArrayList<FontBean.FontList>): BaseQuickAdapter<FontBean.FontList, BaseViewHolder> {
        return object : BaseQuickAdapter<FontBean.FontList, BaseViewHolder>(R.layout.item_font2, list) {
            override fun convert(helper: BaseViewHolder, item: FontBean.FontList, position: Int) {
                helper.getTextView(R.id.tv_name).run {
                    val img: ImageView = helper.getImageView(R.id.iv_img)
                    val iv_down: ImageView = helper.getImageView(R.id.iv_down)
                    img.visibility = View.VISIBLE
                    visibility = View.VISIBLE
                    if (item.id == 0) {
                        text = "系统字体"
                        img.visibility = View.GONE
                        iv_down.visibility = View.GONE
                    } else {
                        visibility = View.GONE
                        ImgLoader.display(
                            mContext, item.getFileBg(), helper.getImageView(R.id.iv_img)
                        )
                        // lastIndexOf returns -1 when the URL has no slash, so adding 1 keeps the
                        // whole string as the name.
                        fontName = item.fileUrl!!.substring(item.fileUrl!!.lastIndexOf("/") + 1)
                        // Example: with file2 at ".../files/font" and name "abc.ttf", the badge is
                        // shown unless ".../files/font/abc.ttf" exists.
                        if (!FileSizeUtil.fileIsExists("${file2!!.path}/$fontName")) {
                            iv_down.visibility = View.VISIBLE
                        } else {
                            iv_down.visibility = View.GONE
                        }
                    }
                    // Highlighting follows the shared FontLayout.selTypeface value compared
                    // against the item id, not any state held in this fragment.
                    helper.setSelected(R.id.all, FontLayout.selTypeface == item.id)
                        .setOnClickListener(R.id.all) { v: View? ->

                            when {
                                // The id 0 entry needs no file, so it is passed on with native_url
                                // left unchanged.
                                item.id == 0 -> {

                                    callback!!.onReceiveValue(item)
                                }
                                else -> {
                                    // Recomputed on click because binding later rows overwrites
                                    // fontName, and downMatter depends on it naming this item.
                                    fontName = item.fileUrl!!.substring(item.fileUrl!!.lastIndexOf("/") + 1)
                                    val s = "${file2!!.path}/$fontName"
                                    // A cached file is reused directly, with its full path stored
                                    // in native_url before the callback fires.
                                    if (!FileSizeUtil.fileIsExists(s)) {
                                        downMatter(item, file2!!.path)
                                    } else {
                                        item.native_url = s
                                        callback!!.onReceiveValue(item)
                                    }
                                }
                            }
                        }
                }
            }


        }
    }


    /**
     * Shows a modal dialog and downloads item.fileUrl into the given folder under fontName. On
     * success it stores the returned path in native_url, closes the dialog and reports the item.
     * On failure it closes the dialog and shows the error message, and the callback is not called.
     */
    fun downMatter(item: FontBean.FontList, file: String) {
        downloadDialog = ZIpDialog(requireContext(), "字体下载中...")
        downloadDialog!!.show()
        EasyHttp.downLoad(item.fileUrl)
            .savePath("/$file/")
            .saveName(fontName)
            .execute(object : DownloadProgressCallBack<String>() {
                // Progress is ignored, so the dialog keeps its fixed text until completion or
                // error.
                override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {}
                override fun onStart() {}
                // The path supplied by the download library, not one rebuilt locally, becomes
                // native_url, so later cache checks and this value agree only if the save name
                // matches.
                override fun onComplete(path: String) {
                    L.e("文件保存路径", path)
                    item.native_url = path
                    downloadDialog!!.dismiss()

                    callback!!.onReceiveValue(item)

                }

                // native_url is left as it was, so the row keeps its download badge and a later
                // tap retries the download.
                override fun onError(e: ApiException) {
                    HttpLog.i("======" + Thread.currentThread().name)
                    L.e("文件保存路径 onError ", e.message)
                    downloadDialog!!.dismiss()
                    EToastUtils.show(e.message)
                }
            })
    }


}
