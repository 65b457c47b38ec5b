/*
 * Builds a CursorLoader over MediaStore files with the same URI, projection and newest-first order
 * as AlbumLoader. The filter comes from AlbumLoader.mediaSelection and, for a real album, its
 * bucket. With capture on, loadInBackground puts a one-row cursor in front of the query result
 * through a MergeCursor, so the camera row sits at position 0 and media start at position 1.
 */
package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;

import androidx.loader.content.CursorLoader;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the media of one album, newest first, for Item.valueOf. With capture on, a camera row
 * (Item.ITEM_ID_CAPTURE) comes first.
 */
public class AlbumMediaLoader extends CursorLoader {

    private final boolean mEnableCapture;

    private AlbumMediaLoader(Context context, String selection, String[] selectionArgs, boolean capture) {
        super(context, AlbumLoader.QUERY_URI, AlbumLoader.PROJECTION, selection, selectionArgs, AlbumLoader.ORDER_BY);
        mEnableCapture = capture;
    }

    /**
     * radioType is "", "image" or "video", as in AlbumLoader.mediaSelection.
     */
    public static CursorLoader newInstance(Context context, Album album, boolean capture, String radioType) {
        List<String> args = new ArrayList<>();
        String selection = AlbumLoader.mediaSelection(radioType, args);
        // The "All" album takes no bucket filter. Any other album appends "AND bucket_id=?" and
        // adds its id after the media-type arguments, so arguments stay in placeholder order. For
        // example, "(media_type=? OR media_type=?) AND _size>0 AND bucket_id=?" takes three
        // arguments.
        if (!album.isAll()) {
            selection += " AND bucket_id=?";
            args.add(album.getId());
        }
        return new AlbumMediaLoader(context, selection, args.toArray(new String[0]), capture);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = super.loadInBackground();
        if (!mEnableCapture) {
            return result;
        }
        // Item.valueOf reads the dummy row like a real one, so it needs one value for each of the
        // six PROJECTION columns, in the same order.
        MatrixCursor dummy = new MatrixCursor(AlbumLoader.PROJECTION);
        dummy.addRow(new Object[]{Item.ITEM_ID_CAPTURE, null, null, "", 0, 0});
        return new MergeCursor(new Cursor[]{dummy, result});
    }
}
