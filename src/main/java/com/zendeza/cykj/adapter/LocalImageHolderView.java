/*
 * Fills one banner page from a TypeData: initView looks up the ImageView once, then updateUI,
 * called with each item, loads that item's topic image into it and attaches a tap handler that
 * reports the item's id.
 */
package com.zendeza.cykj.adapter;

import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.zendeza.cykj.App;
import com.zendeza.cykj.R;
import com.zendeza.editor.bean.TypeData;
import com.zendeza.editor.utlis.ImgLoader;

//轮播图的图片项
public class LocalImageHolderView extends Holder<TypeData> {
    private ImageView imageView;
    private OnClick onClick;

    /**
     * Leaves onClick null, so taps on the image do nothing.
     */
    public LocalImageHolderView(View itemView) {
        super(itemView);
    }

    /**
     * onClick hears the id of the topic whose image is tapped.
     */
    public LocalImageHolderView(View itemView, OnClick onClick) {
        super(itemView);
        this.onClick = onClick;
    }

    @Override
    protected void initView(View itemView) {
        imageView = itemView.findViewById(R.id.ivPost);
    }

    @Override
    public void updateUI(TypeData data) {
        ImgLoader.display(App.getContext(), data.getTopic_image(),imageView);
        // The listener is replaced on every bind, so a tap reports the id of whichever item the
        // holder currently shows.
        imageView.setOnClickListener(v -> {
            if (onClick != null) {
                onClick.onClick(data.getId());
            }
        });
    }

    public interface OnClick {
        void onClick(String id);
    }
}
