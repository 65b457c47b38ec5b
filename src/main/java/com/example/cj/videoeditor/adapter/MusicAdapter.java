package com.example.cj.videoeditor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.cj.videoeditor.R;
import com.example.cj.videoeditor.utils.DateUtils;
import com.zendeza.editor.bean.MusicData;
import com.zendeza.editor.utlis.ImgLoader;
import com.zendeza.editor.view.MusicView;

import java.util.ArrayList;
import java.util.List;

/**
 * Track list for a ListView (item_media_audio): cover, name, singer and length (music_second, in
 * ms). Tapping a row opens it (one open row at a time) with its trim row set to the whole track
 * and reports it; tapping the open row closes it and reports a null track, meaning "stop". Moving
 * the trim range of the open row reports the row again.
 */
public class MusicAdapter extends BaseAdapter {

    public interface ClickBack {
        /**
         * @param musicView the row's trim view
         * @param data the opened track, or null when the row was closed
         * @param position the row
         */
        void onReceiveValue(MusicView musicView, MusicData data, int position);
    }

    protected final Context mContext;
    private final List<MusicData> mData = new ArrayList<>();
    private ClickBack mCallback;

    public MusicAdapter(Context context) {
        mContext = context;
    }

    public void setCallback(ClickBack callback) {
        mCallback = callback;
    }

    public List<MusicData> getmData() {
        return mData;
    }

    /** Empties the list. */
    public void setNull() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void addData(List<MusicData> data) {
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public MusicData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Shows the track's cover. */
    protected void bindCover(ImageView cover, MusicData item) {
        ImgLoader.display(mContext, item.getPhoto_path(), cover);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_media_audio, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final MusicData item = mData.get(position);
        bindCover(holder.cover, item);
        holder.name.setText(item.getFile_name());
        holder.singer.setText(item.getFile_singer());
        holder.duration.setText(DateUtils.INSTANCE.covertToDate(item.getMusic_second()));
        holder.seek.setVisibility(item.isShow() ? View.VISIBLE : View.GONE);
        if (item.isShow()) {
            holder.musicView.setInfoNative(item);
        }
        holder.musicView.setCallback(data -> {
            if (mCallback != null) {
                mCallback.onReceiveValue(holder.musicView, item, position);
            }
        });
        holder.all.setOnClickListener(v -> {
            if (item.isShow()) {
                item.setShow(false);
                notifyDataSetChanged();
                if (mCallback != null) {
                    mCallback.onReceiveValue(holder.musicView, null, position);
                }
            } else {
                // Opening a row resets its range to the whole track and closes the others.
                item.setStat(0);
                item.setEnd(item.getMusic_second());
                for (MusicData other : mData) {
                    other.setShow(false);
                }
                item.setShow(true);
                holder.musicView.setInfoNative(item);
                notifyDataSetChanged();
                if (mCallback != null) {
                    mCallback.onReceiveValue(holder.musicView, item, position);
                }
            }
        });
        return convertView;
    }

    private static class Holder {
        final View all;
        final ImageView cover;
        final TextView name;
        final TextView singer;
        final TextView duration;
        final View seek;
        final MusicView musicView;

        Holder(View view) {
            all = view.findViewById(R.id.rel_all);
            cover = view.findViewById(R.id.audio_type);
            name = view.findViewById(R.id.audio_name);
            singer = view.findViewById(R.id.audio_size);
            duration = view.findViewById(R.id.audio_duration);
            seek = view.findViewById(R.id.ll_seek);
            musicView = view.findViewById(R.id.music_view);
        }
    }
}
