package com.example.cj.videoeditor.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.zendeza.editor.bean.MusicData;

import java.util.List;

/**
 * The device's own audio files (read from MediaStore) in the same rows as MusicAdapter; they have
 * no cover, so the row keeps its placeholder.
 */
public class AudioAdapter extends MusicAdapter {

    public AudioAdapter(Context context, List<MusicData> data) {
        super(context);
        addData(data);
    }

    @Override
    protected void bindCover(ImageView cover, MusicData item) {
    }
}
