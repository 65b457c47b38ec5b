/*
 * Backs a RecyclerView of Item clips, showing each row either as a thumbnail with delete and edit
 * controls (when the item has a uri) or as its duration text in seconds. The adapter keeps the
 * list it is given and changes it in place on add, remove, move and replace, firing the matching
 * RecyclerView notice each time. An optional SelectPicAdapterListener receives delete and edit
 * taps, the reordered list after each move, and the list size after setData and removeItem.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.utils.GlideUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPic2Adapter extends RecyclerView.Adapter<SelectPic2Adapter.ViewHolder> {

    private Context mContext;

    private List<Item> mData;

    public List<Item> getData() {
        return mData;
    }

    public SelectPic2Adapter(Context mContext, List<Item> mData) {
        this.mContext = mContext;
        this.mData = mData;
        // Field initializers run before the constructor body, so tagImgs already exists here even
        // though it is declared below.
        tagImgs.add(R.drawable.tag0);
        tagImgs.add(R.drawable.tag1);
        tagImgs.add(R.drawable.tag2);
        tagImgs.add(R.drawable.tag3);
        tagImgs.add(R.drawable.tag4);
        tagImgs.add(R.drawable.tag5);

    }

    private ArrayList<Integer> tagImgs = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.select_pic_item_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(root);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Returning early leaves whatever a recycled holder last showed.
        if (mData == null) {
            return;
        }
        Item bean = mData.get(position);
        if (bean == null) {
            return;
        }
        holder.select_all.setSelected(bean.sel);

        // clip duration in seconds, rounded half-up to one decimal
        BigDecimal bd = BigDecimal.valueOf(bean.time_end - bean.time_start).movePointLeft(3).setScale(1, 4);
        // Example: a span of 2350 becomes 2.350, and rounding mode 4 (half-up) gives 2.4, shown as
        // "2.4s". A span of 3000 shows "3.0s".
        double l = bd.doubleValue();
        holder.select_item_tv.setText(l + "s");

        // With no uri, the row is a placeholder that shows only its duration, with no delete or
        // edit controls.
        if(bean.uri==null) {
            holder.select_delete_iv.setVisibility(View.GONE);
            holder.ll_edit.setVisibility(View.GONE);
            holder.select_item_tv.setVisibility(View.VISIBLE);
        }else {
            GlideUtils.loadPicNormal(holder.select_item_iv, bean.uri);
            holder.select_delete_iv.setVisibility(View.VISIBLE);
            holder.ll_edit.setVisibility(View.VISIBLE);
            holder.select_item_tv.setVisibility(View.GONE);
            // The position is read when the tap happens, so it stays right after moves that did
            // not rebind this row.
            holder.ll_edit.setOnClickListener(v -> selectPicAdapterListener.setEidt(bean,holder.getLayoutPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        ImageView select_item_iv;
        ImageView select_delete_iv;
        TextView select_item_tv;
        View select_all;
        ImageView iv_tag;
        View item_i_bg;
        View ll_edit;

        public ViewHolder(View itemView) {
            super(itemView);
            select_item_iv =  itemView.findViewById(R.id.select_item_iv);
            select_item_tv =  itemView.findViewById(R.id.select_item_tv);
            select_all =  itemView.findViewById(R.id.all);
            iv_tag =  itemView.findViewById(R.id.iv_tag);
            item_i_bg =  itemView.findViewById(R.id.item_i_bg);
            ll_edit =  itemView.findViewById(R.id.ll_edit);
            select_delete_iv =  itemView.findViewById(R.id.select_delete_iv);
            select_delete_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is not removed here. The listener decides, and isRemainOne is true
                    // when this is the only item left.
                    int layoutPosition = getLayoutPosition();
                    if (selectPicAdapterListener != null){
                        selectPicAdapterListener.remove(mData.get(layoutPosition),layoutPosition, mData.size() == 1);
                    }
                }
            });
        }

    }

    public void setData(List<Item> mData) {
        // The caller's list is kept as given, so its later changes show up here.
        this.mData = mData;
        notifyDataSetChanged();
        setTips();
    }

    public void addData(Item item) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.add(item);
        // The position reported is that of the first element equal to item, which differs from the
        // new last index if an equal item was already present.
        notifyItemInserted(mData.indexOf(item));
    }

    public void removeItem(int i){
        if (mData == null || mData.size() < 1) {
            return;
        }
        // i must be within the list, or remove throws.
        mData.remove(i);
        notifyItemRemoved(i);
        setTips();
    }

    public interface SelectPicAdapterListener {
        void remove(Item uri, int pos, boolean isRemainOne);
        void setTips(int size);
        void move(List<Item> mData);
        void setEidt(Item uri, int pos);
    }

    private SelectPicAdapterListener selectPicAdapterListener;
    public void setSelectPicAdapterListener(SelectPicAdapterListener selectPicAdapterListener){
        this.selectPicAdapterListener = selectPicAdapterListener;
    }

    /**
     * Repeated adjacent swaps shift the items in between by one. For example, [A,B,C,D] with
     * form=1 and to=3 becomes [A,C,D,B], the same order notifyItemMoved assumes.
     */
    public void moveItem(int form, int to) {
        if (form < to) {
            for (int i = form; i < to; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = form; i > to; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        if(selectPicAdapterListener != null){
            selectPicAdapterListener.move(mData);
        }
        notifyItemMoved(form, to);
    }

    private void setTips(){
        if(selectPicAdapterListener != null){
            selectPicAdapterListener.setTips(mData.size());
        }
    }

    public void change(Item item, int pos) {
        // Removing and re-inserting at pos replaces the element in place, and the whole list is
        // then redrawn.
        mData.remove(pos);
        mData.add(pos,item);
        notifyDataSetChanged();
    }
}
