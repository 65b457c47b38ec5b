/*
 * Shows a horizontal strip of music choices: two fixed entries with built-in icons, followed by
 * tracks fetched through CPresenter for the given music_id. The list built in initView is handed
 * to the adapter, and the fetch result is appended to that same list before the adapter redraws.
 * Tapping a row updates which entry is marked selected and reports the tapped MusicData to the
 * ValueCallback given to setCallback, so setCallback must be called before the user can tap.
 */
package com.zendeza.editvideo.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.bean.MusicBean;
import com.zendeza.editor.bean.MusicData;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.ImgLoader;
import com.zendeza.editor.utlis.L;
import com.zendeza.editvideo.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class MusicLayout extends LinearLayout {
    public RecyclerView reverse;
    public BaseQuickAdapter<MusicData, BaseViewHolder> adapter;
    ArrayList<MusicData> arrayList = new ArrayList<>();
    ValueCallback<MusicData> callback;
    LinearLayout ll_god;
    CPresenter cPresenter;
    /**
     * Category id sent with the music fetch; it must already hold its value when initView runs.
     */
    int music_id;

    /**
     * Chains to the three-argument constructor, which inflates nothing, then stores music_id and
     * only then calls initView, because the fetch inside initView reads music_id; key is not used
     * here.
     */
    public MusicLayout(Context context,int music_id,String key) {
        this(context, null);
        this.music_id = music_id;
        initView(context);
        L.INSTANCE.e("键盘 11","music_id == ${music_id}");
    }

    public MusicLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private void initView(Context context) {
        View.inflate(context, R.layout.text_layout, this);
        cPresenter = new CPresenter(context);
        reverse = findViewById(R.id.reverse);
        ll_god = findViewById(R.id.ll_god);
        reverse.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        L.INSTANCE.e("键盘 22","music_id == ${music_id}");
        // The two fixed entries take positions 0 and 1 and carry a drawable id, which convert uses
        // to skip remote image loading.
        arrayList.add(new MusicData("音乐库", R.mipmap.ic_prop_label_music));
        arrayList.add(new MusicData("无配乐", R.mipmap.media_edit_no_music));
        adapter = getAdapter(arrayList);
        reverse.setAdapter(adapter);
        L.INSTANCE.e("键盘","music_id == "+music_id);
        // On code 0 the fetched tracks are appended after the fixed entries, so the first fetched
        // track lands at position 2; any other code or an error leaves only the two fixed entries.
        cPresenter.getMusicHome(0, 1, music_id, new BaseView<MusicBean>() {
            @Override
            public void result(MusicBean o) {
                if (o.getCode()==0 ){
                    // Marks the first fetched track as selected when the list is non-empty.
                    if (!o.getData().isEmpty())
                        o.getData().get(0).setSel(true);
                    arrayList.addAll(o.getData());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void error() {

            }
        });

    }

    public void setCallback(ValueCallback<MusicData> callback) {
        this.callback = callback;
    }

    private BaseQuickAdapter<MusicData, BaseViewHolder> getAdapter(ArrayList<MusicData> list) {
        BaseQuickAdapter<MusicData, BaseViewHolder> adapter = new BaseQuickAdapter<MusicData, BaseViewHolder>(R.layout.item_music, list) {

            @Override
            protected void convert(BaseViewHolder helper, MusicData item, int position) {
                ProgressBar progressBar = helper.getView(R.id.progressBar);
                // A non-zero image id marks an entry with a bundled icon, so the spinner is hidden
                // at once; entries from the server carry no id and load photo_path instead.
                if (item.getImg() != 0) {
                    progressBar.setVisibility(GONE);
                    helper.getImageView(R.id.iv_img).setVisibility(VISIBLE);
                    helper.setImageResource(R.id.iv_img, item.getImg());
                } else {
                    helper.getImageView(R.id.iv_img).setVisibility(VISIBLE);
                    // The spinner is hidden only once the image is ready, so it stays visible
                    // after a failed load; returning false in both callbacks lets the loader carry
                    // on with its default handling.
                    ImgLoader.displayMusic(mContext, item.getPhoto_path(), helper.getImageView(R.id.iv_img), new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }
                    });
                }

                helper.setSelected(R.id.all, item.getSel())
                        .setOnClickListener(R.id.all, view -> {
                            // Position 0 is the library entry: tapping it leaves the current
                            // selection as it is but still reports the item. Any other tap clears
                            // every flag and marks only this row, so tapping position 3 leaves
                            // item 3 as the single selected entry.
                            if (position != 0) {
                                for (MusicData musicData : getData())
                                    musicData.setSel(false);
                                item.setSel(true);
                            }
                            // A full redraw is needed because rows other than the tapped one may
                            // have lost their selected state.
                            notifyDataSetChanged();
                            callback.onReceiveValue(item);
                        })
                        .setText(R.id.tv_name, item.getFile_name());
            }
        };
        return adapter;
    }


}
