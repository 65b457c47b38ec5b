/*
 * Horizontal picker of background items. It inflates bg_layout, fills its RecyclerView through a
 * BaseQuickAdapter over arrayList, and reports a tapped item's value to the callback given to
 * setCallback. Value 0 stands for an "add" tile; any other value is used as a drawable resource
 * id.
 */
package com.zendeza.editvideo.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.editvideo.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class BgLayout extends LinearLayout {
    RecyclerView reverse;
    BaseQuickAdapter<Integer, BaseViewHolder> adapter;

    ArrayList<Integer> arrayList = new ArrayList<>();

    public BgLayout(Context context) {
        this(context,null);
    }

    public BgLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public BgLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.bg_layout, this);
        reverse = findViewById(R.id.reverse);
        reverse.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Seeds the list with a single 0 entry, which renders as the add tile.
        arrayList.add(0);
        adapter = getAdapter(arrayList);
        reverse.setAdapter(adapter);
    }

    ValueCallback<Integer> callback;
    /**
     * Must be called before any row is tapped, because the click handler calls callback without a
     * null check.
     */
    public void setCallback(ValueCallback<Integer> callback) {
        this.callback = callback;
    }

    private BaseQuickAdapter<Integer, BaseViewHolder> getAdapter(ArrayList<Integer> arrayList) {
        BaseQuickAdapter<Integer, BaseViewHolder> adapter = new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.item_bg, arrayList){
            @Override
            protected void convert(BaseViewHolder helper, Integer item, int adapterPosition) {
                // The listener is set again on each bind, so a recycled row reports the item it
                // now shows.
                helper.setOnClickListener(R.id.all, view -> {
                    callback.onReceiveValue(item);
                });
                ImageView imageView = helper.getImageView(R.id.iv_img);
                ImageView imageView_add = helper.getImageView(R.id.iv_add);

                // 0 表示“添加”条目
                if (item == 0) {
                    // Visibility is set for both views in each branch because recycled rows keep
                    // the state of their previous item.
                    imageView_add.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setImageResource(item);
                    imageView_add.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        };
        return adapter;
    }
}
