/*
 * Binds each row of the AlbumLoader cursor to a list row. The row is read with Album.valueOf and
 * fills the name, the media count and the cover image. As a CursorAdapter, it needs the _id column
 * that AlbumLoader supplies.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.utils.GlideUtils;

/**
 * Rows of the album list: cover, name and number of media.
 */
public class AlbumsAdapter extends CursorAdapter {

    public AlbumsAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.album_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Album album = Album.valueOf(cursor);
        ((TextView) view.findViewById(R.id.album_name)).setText(album.getDisplayName(context));
        ((TextView) view.findViewById(R.id.album_media_count)).setText(String.valueOf(album.getCount()));
        ImageView cover = view.findViewById(R.id.album_cover);
        // A null cover uri comes from the "All" row when no media matched. Clearing the drawable
        // stops a recycled row from keeping the previous album's cover.
        if (album.getCoverUri() != null) {
            GlideUtils.loadPicNormal(cover, album.getCoverUri());
        } else {
            cover.setImageDrawable(null);
        }
    }
}
