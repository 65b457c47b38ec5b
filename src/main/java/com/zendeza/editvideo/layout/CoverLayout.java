/*
 * Shows candidate cover frames taken from a video and lets the user pick one. setData records the
 * path, frame count and duration, bumps mGeneration and clears old results. cacheBitmaps then asks
 * Glide for evenly spaced frames. Frames arrive in any order into mCacheBitmaps; once every shown
 * index is present they are added to the adapter in order, and the first one becomes mBitmap.
 * Touching a row makes it mBitmap, passes it to the callback and rebinds the rows to move the
 * highlight.
 */
package com.zendeza.editvideo.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendeza.editvideo.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;

public class CoverLayout extends LinearLayout {
    RecyclerView reverse;
    BaseQuickAdapter<Bitmap , BaseViewHolder> adapter;
    int duration;
    LinearLayoutCompat ll_all;
    Bitmap mBitmap;

    /**
     * Decoded frames by index; keys run from 0 to mCount.
     */
    private SparseArray<Bitmap> mCacheBitmaps = new SparseArray<>();
    String mPath = "";
    int mCount;
    /**
     * Bumped by each setData call so that loads from an earlier call can tell they are stale.
     */
    int mGeneration;

    public CoverLayout(Context context) {
        this(context,null);
    }

    public CoverLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CoverLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.cover_layout, this);
        ll_all = findViewById(R.id.ll_all);
        reverse = findViewById(R.id.reverse);
        reverse.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = getAdapter();
        reverse.setAdapter(adapter);
        findViewById(R.id.iv_add).setOnClickListener(view -> {
        });
    }

    ValueCallback<Bitmap> callback;
    public void setCallback(ValueCallback<Bitmap> callback) {
        this.callback = callback;
    }


    /**
     * count must be above zero because each frame time divides by it. duration is multiplied by
     * 1000 to give the microseconds that frameOf takes, so it is read as milliseconds.
     */
    public void setData(int count, int duration, String path) {
        this.duration = duration;
        mPath = path;
        mCount = count;
        mGeneration++;
        mCacheBitmaps.clear();
        // Empties the shown list at once, so old frames disappear while the new ones load.
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
        cacheBitmaps();
    }

    // 按时间均匀截取视频帧作为封面候选
    void cacheBitmaps() {
        File imgFile = new File(mPath);
        final int generation = mGeneration;
        for (int i = 0; i < mCount + 1; i++) {
            int finalI = i;
            // Frame times in microseconds. Duration 10000 and count 10 give 0, 1000000 and so on
            // up to 10000000, which is count + 1 frames including the very end.
            long index = (long) duration * i / mCount * 1000;
            RequestOptions options = RequestOptions.frameOf(index)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            RequestBuilder<Bitmap> builder = Glide.with(getContext()).asBitmap();
            // Decoded frames are limited to 360x640.
            builder.apply(options)
                    .load(imgFile)
                    .override(360, 640)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Drops results from a setData call that a later call has replaced.
                            if (generation != mGeneration) {
                                return;
                            }
                            mCacheBitmaps.put(finalI,resource);
                            // Loads finish in any order. The list is filled once indexes
                            // 0..mCount-1 are all in the cache; only those are added, and index 0
                            // is preselected.
                            int loaded = mCacheBitmaps.size() - (mCacheBitmaps.indexOfKey(mCount) >= 0 ? 1 : 0);
                            if (finalI < mCount && loaded == mCount) {
                                mBitmap = mCacheBitmaps.get(0);
                                for (int i = 0; i < mCount; i++) {
                                    // Inserting at i into the list that setData cleared keeps the
                                    // rows in time order.
                                    adapter.addData(i,mCacheBitmaps.get(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        }
    }

    private BaseQuickAdapter<Bitmap, BaseViewHolder> getAdapter() {
        return new BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.item_cover) {
            @Override
            protected void convert(BaseViewHolder helper, Bitmap item, int adapterPosition) {
                helper.setImageBitmap(R.id.iv_1,item);
                RelativeLayout view = helper.getView(R.id.all);

                // The highlight compares by identity with the chosen bitmap.
                view.setSelected(mBitmap == item);
                view.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Acts on touch-down and returns false, so this listener does not consume
                        // the event.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mBitmap = item;
                            callback.onReceiveValue(mBitmap);
                            // Rebinds every row so the previous highlight is cleared.
                            notifyDataSetChanged();
                        }
                        return false;
                    }
                });
            }
        };
    }

}
