package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the album list: an "All" row first, then one row per MediaStore bucket in the order of
 * their newest media. Each row has the columns of COLUMNS and is read with Album.valueOf.
 */
public class AlbumLoader extends CursorLoader {

    static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    static final String ORDER_BY = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
    private static final String[] COLUMNS = {"_id", "bucket_id", "bucket_display_name", "uri", "count"}; // _id: AlbumsAdapter is a CursorAdapter
    /**
     * Also the projection of AlbumMediaLoader; Item.valueOf reads its columns.
     */
    static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            "bucket_id",
            "bucket_display_name",
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            "duration"};

    private AlbumLoader(Context context, String selection, String[] selectionArgs) {
        super(context, QUERY_URI, PROJECTION, selection, selectionArgs, ORDER_BY);
    }

    public static CursorLoader newInstance(Context context) {
        List<String> args = new ArrayList<>();
        String selection = mediaSelection("", args);
        return new AlbumLoader(context, selection, args.toArray(new String[0]));
    }

    /**
     * Selection over MediaStore.Files for the media the picker lists, with its arguments added to
     * args. radioType "image" or "video" narrows it to that kind; "" keeps what SelectionSpec
     * allows. Empty files are left out.
     */
    static String mediaSelection(String radioType, List<String> args) {
        SelectionSpec spec = SelectionSpec.getInstance();
        String type = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        String selection;
        if ("image".equals(radioType) || spec.onlyShowImages()) {
            selection = type;
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        } else if ("video".equals(radioType) || spec.onlyShowVideos()) {
            selection = type;
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        } else {
            selection = "(" + type + " OR " + type + ")";
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        return selection + " AND " + MediaStore.MediaColumns.SIZE + ">0";
    }

    @Override
    public Cursor loadInBackground() {
        Cursor media = super.loadInBackground();
        MatrixCursor albums = new MatrixCursor(COLUMNS);
        Map<String, Object[]> buckets = new LinkedHashMap<>();
        String allCover = null;
        int total = 0;
        if (media != null) {
            while (media.moveToNext()) {
                String cover = Item.valueOf(media).uri.toString();
                String bucketId = media.getString(1);
                Object[] row = buckets.get(bucketId);
                if (row == null) {
                    row = new Object[]{buckets.size() + 1, bucketId, media.getString(2), cover, 0};
                    buckets.put(bucketId, row);
                }
                row[4] = (Integer) row[4] + 1;
                if (allCover == null) {
                    allCover = cover;
                }
                total++;
            }
            media.close();
        }
        albums.addRow(new Object[]{0, Album.ALBUM_ID_ALL, "", allCover, total});
        for (Object[] row : buckets.values()) {
            albums.addRow(row);
        }
        return albums;
    }
}
