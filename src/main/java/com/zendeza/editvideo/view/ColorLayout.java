/*
 * A color palette view that lays out 22 fixed colors in a six-column grid and marks one as
 * selected. Tapping a swatch stores its color in selColor, passes it to the callback and redraws
 * every item. setCurrColor changes the selection from outside. The click handler calls the stored
 * callback with no null check, so setCallback has to run before the user can tap.
 */
package com.zendeza.editvideo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.editor.utlis.StringUtils;
import com.zendeza.editvideo.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ColorLayout extends LinearLayout {
    RecyclerView reverse;
    BaseQuickAdapter<Integer,BaseViewHolder> adapter;
    ArrayList<Integer> arrayList=new ArrayList<>();
    public ColorLayout(Context context) {
        this(context,null);
    }

    public ColorLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    ValueCallback<Integer> callback;

    public void setCallback(ValueCallback<Integer> callback) {
        this.callback = callback;
    }

    /**
     * Starts as white, the first palette entry, so that swatch is shown selected until another
     * color is chosen.
     */
    int selColor=Color.WHITE;
    /**
     * Every item is rebound, so the old swatch loses its highlight and the new one gains it. The
     * adapter is built in the constructor, so this is always set by the time the method runs.
     */
    public void setCurrColor(int selColor) {
        this.selColor=selColor;
        adapter.notifyDataSetChanged();
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.text_layout, this);
        reverse=findViewById(R.id.reverse);
        // Six columns with 22 swatches give three full rows and a fourth row of four.
        reverse.setLayoutManager(new GridLayoutManager(context,6));


        arrayList.add(Color.WHITE);
        arrayList.add(Color.parseColor("#CCCCCC"));
        arrayList.add(Color.parseColor("#999999"));
        arrayList.add(Color.parseColor("#666666"));

        arrayList.add(Color.parseColor("#333333"));
        arrayList.add(Color.parseColor("#000000"));
        arrayList.add(Color.parseColor("#F63B3F"));
        arrayList.add(Color.parseColor("#EB2A4A"));

        arrayList.add(Color.parseColor("#520DAB"));
        arrayList.add(Color.parseColor("#3087D2"));
        arrayList.add(Color.parseColor("#3EB8EE"));
        arrayList.add(Color.parseColor("#3CC9C2"));

        arrayList.add(Color.parseColor("#32C42C"));
        arrayList.add(Color.parseColor("#99FECD"));
        arrayList.add(Color.parseColor("#2CA86B"));
        arrayList.add(Color.parseColor("#F9D901"));

        arrayList.add(Color.parseColor("#EEA603"));
        arrayList.add(Color.parseColor("#E9711B"));
        arrayList.add(Color.parseColor("#FBCC9A"));
        arrayList.add(Color.parseColor("#CBCCFF"));

        arrayList.add(Color.parseColor("#CC99FE"));
        arrayList.add(Color.parseColor("#F865CC"));
        // The adapter is built on arrayList itself, so items show in the order they were added
        // above.
        adapter=getAdapter(arrayList);
        reverse.setAdapter(adapter);
    }

    private BaseQuickAdapter<Integer, BaseViewHolder> getAdapter(ArrayList<Integer> list) {
        return new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.item_color, list) {


            @Override
            protected void convert(BaseViewHolder holder, Integer integer,int position) {
                RoundedImageView iv_1=holder.getView(R.id.iv_1);
                RoundedImageView iv_2=holder.getView(R.id.iv_2);
                iv_1.setBorderColor(integer);
                iv_2.setColorFilter(integer);
                // The listener is attached again on each bind and captures that position's color.
                holder.setOnClickListener(R.id.all, v -> {
                    selColor=integer;
                    callback.onReceiveValue(integer);
                    // A full refresh is needed because the previously selected item also has to
                    // change.
                    notifyDataSetChanged();
                });
                // selColor is an int, so the Integer is unboxed and equal color values match.
                if(selColor==integer){
                    iv_1.setVisibility(View.VISIBLE);
                    iv_2.getLayoutParams().width=StringUtils.dp2px(ColorLayout.this.getContext(),20);
                    iv_2.getLayoutParams().height=StringUtils.dp2px(ColorLayout.this.getContext(),20);
                }else{
                    iv_1.setVisibility(View.GONE);
                    iv_2.getLayoutParams().width=StringUtils.dp2px(ColorLayout.this.getContext(),40);
                    iv_2.getLayoutParams().height=StringUtils.dp2px(ColorLayout.this.getContext(),40);
                }
            }
        };
    }

}
