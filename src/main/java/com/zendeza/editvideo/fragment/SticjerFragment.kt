/*
 * Shows a horizontal, paged list of stickers loaded through CPresenter and passes the user's pick
 * to a callback. bind must run before the view is created, because the load in onViewCreated reads
 * type and a tap reads callback. onViewCreated sets up the list, adapter, presenter and load-more
 * listener, then loads page 1. Each load-more request raises page and calls shuaxin, which appends
 * the new results to the adapter.
 */
package com.zendeza.editvideo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.MusicBean
import com.zendeza.editor.bean.MusicData
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editvideo.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.loadmore.HLoadMoreView

class SticjerFragment : Fragment() {
    /**
     * Null until onViewCreated assigns it. shuaxin and the load-more callback dereference it with
     * !!.
     */
    var adapter: BaseQuickAdapter<MusicData, BaseViewHolder>? = null
    var cPresenter: CPresenter? = null
    /**
     * Set by bind. Only type 0 gets the extra "add" entry on its first page.
     */
    var type = 1
    var callback: ValueCallback<String>? = null
    /**
     * The page to fetch next, counted from 1. A value of 1 means the list is cleared before
     * loading.
     */
    var page = 1
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sticjer, container, false)
    }

    /**
     * The string is parsed with toInt, so a non-numeric type throws here. It returns this so the
     * call can be chained on construction.
     */
    fun bind(type: String, callback: ValueCallback<String>): SticjerFragment {
        this.type = type.toInt()
        this.callback = callback
        return this
    }

    fun getAdapter1(): BaseQuickAdapter<MusicData, BaseViewHolder> {
        return object :
            BaseQuickAdapter<MusicData, BaseViewHolder>(R.layout.item_sticker) {
            override fun convert(helper: BaseViewHolder, item: MusicData, position: Int) {
                val progressBar = helper.getView<ProgressBar>(R.id.progressBar)
                // img == 1 marks the local "add" entry that shuaxin inserts. It shows a bundled
                // resource and loads nothing, so the spinner is hidden at once.
                if (item.img == 1) {
                    progressBar.visibility = View.GONE
                    helper.getImageView(R.id.iv_img).visibility = View.VISIBLE
                    helper.setImageResource(R.id.iv_img, R.mipmap.media_edit_bg_add)
                } else {
                    helper.getImageView(R.id.iv_img).visibility = View.VISIBLE
                    // Any other item loads its path through ImgLoader, and the listener hides the
                    // spinner once the load ends.
                    ImgLoader.displayMusic(mContext, item.path, helper.getImageView(R.id.iv_img),
                        object : RequestListener<Any> {
                            override fun onResourceReady(
                                resource: Any,
                                model: Any,
                                target: Target<Any>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning false lets Glide still set the image on the view. The
                                // progress bar is hidden on success and on failure.
                                progressBar.visibility = View.GONE
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Any>,
                                isFirstResource: Boolean
                            ): Boolean {
                                progressBar.visibility = View.GONE
                                return false
                            }
                        })
                }
                helper.setOnClickListener(R.id.iv_img) {
                    L.e("添贴纸", "position== $position")
                    // The "add" entry sends null, so the receiver can tell it apart from a sticker
                    // path. A real sticker first reports its id to the presenter and then sends
                    // its path.
                    if (item.img == 1) {
                        callback!!.onReceiveValue(null)
                    } else {
                        cPresenter!!.setStickerNum(item.id)
                        callback!!.onReceiveValue(item.path)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.reverse).layoutManager =
            LinearLayoutManager(
                context,
                RecyclerView.HORIZONTAL, false
            )
        adapter = getAdapter1()
        requireView().findViewById<RecyclerView>(R.id.reverse).adapter = adapter
        // Both adapter and cPresenter must exist before shuaxin runs, so the first load comes
        // last.
        cPresenter = CPresenter(requireActivity())
        adapter!!.setLoadMoreView(HLoadMoreView())
        adapter!!.setOnLoadMoreListener {
            page += 1
            shuaxin()
        }
        shuaxin()
    }

    fun shuaxin() {
        if (page == 1) {
            // This clears old items so page 1 doesn't pile onto an earlier list.
            adapter!!.setNull()
        }
        cPresenter!!.getStickerList(type, page, "", object : BaseView<MusicBean> {
            override fun result(bean: MusicBean) {
                if (bean.code == 0) {
                    // The first page of type 0 starts with an "add" entry
                    val count = bean.data.size
                    if (type == 0 && page == 1) {
                        bean.data.add(0, MusicData("", 1))
                    }
                    adapter!!.addData(bean.data)
                    // A full page of 20 means more may follow. Anything shorter ends paging.
                    if (count == 20) {
                        adapter!!.loadMoreComplete()
                    } else {
                        adapter!!.loadMoreEnd()
                    }
                } else {
                    // A nonzero code, like a failed request, ends paging and leaves page at its
                    // raised value.
                    adapter!!.loadMoreEnd()
                }
            }

            override fun error() {
                adapter!!.loadMoreEnd()
            }
        })
    }


}
