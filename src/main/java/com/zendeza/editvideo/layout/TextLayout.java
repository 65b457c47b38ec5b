/*
 * Shows a horizontal list of text style cells, each holding an integer code that decides which of
 * four containers in the item layout is visible. A tap on any container reports the row's adapter
 * position through the ValueCallback given to setCallback.
 */
package com.zendeza.editvideo.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.editvideo.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class TextLayout extends LinearLayout {
    RecyclerView reverse;
    BaseQuickAdapter<Integer,BaseViewHolder> adapter;
    ValueCallback<Integer> callback;

    /**
     * Codes for the rows; initView adds a single 0, so the list shows one cell.
     */
    ArrayList<Integer> arrayList = new ArrayList<>();

    public TextLayout(Context context) {
        this(context, null);
    }

    public TextLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        initView(context);
    }
    private void initView(Context context){
        View.inflate(context, R.layout.text_layout, this);
        reverse = findViewById(R.id.reverse);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        reverse.setLayoutManager(linearLayoutManager);
        arrayList.add(0);
        adapter = getAdapter(arrayList);
        reverse.setAdapter(adapter);
    }

    public void setCallback(ValueCallback<Integer> callback) {
        this.callback = callback;
    }

    private BaseQuickAdapter<Integer,BaseViewHolder> getAdapter(ArrayList<Integer> list){
        BaseQuickAdapter<Integer, BaseViewHolder> adapter = new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.item_text,list) {

            @Override
            protected void convert(BaseViewHolder helper, Integer item, int position) {
                LinearLayout ll_1 = helper.getView(R.id.ll_1);
                LinearLayout ll_2 = helper.getView(R.id.ll_2);
                LinearLayout ll_3 = helper.getView(R.id.ll_3);
                LinearLayout ll_4 = helper.getView(R.id.ll_4);

                // All four containers are hidden first because row views are reused, so a
                // container made visible for an earlier row must not carry over.
                ll_1.setVisibility(GONE);
                ll_2.setVisibility(GONE);
                ll_3.setVisibility(GONE);
                ll_4.setVisibility(GONE);
                // Each container reports the position, not the item code; with the single entry 0,
                // a tap sends 0.
                ll_1.setOnClickListener(v -> callback.onReceiveValue(position));
                ll_2.setOnClickListener(v -> callback.onReceiveValue(position));
                ll_3.setOnClickListener(v -> callback.onReceiveValue(position));
                ll_4.setOnClickListener(v -> callback.onReceiveValue(position));

                // Codes 0 and 2 show ll_3, codes 1 and 3 show ll_4, and any other code leaves the
                // cell blank; ll_1 and ll_2 stay hidden for every code.
                if (item == 0) ll_3.setVisibility(VISIBLE);
                if (item == 1) ll_4.setVisibility(VISIBLE);
                if (item == 2) ll_3.setVisibility(VISIBLE);
                if (item == 3) ll_4.setVisibility(VISIBLE);


            }
        };
        return adapter;
    }

}
