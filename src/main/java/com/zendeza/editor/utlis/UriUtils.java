/*
 * Resolves a Uri to a local file path. File Uris give their path directly. Document Uris are split
 * into a type and an id, then mapped either to a storage path or to a media-store row. Other
 * content Uris are queried as they stand. Every query goes through getDataColumn, which reads the
 * DATA column of the first matching row, and any case that cannot be mapped yields null.
 */
package com.zendeza.editor.utlis;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriUtils {

    /**
     * File-system path behind a file:// or content:// Uri (media store rows and documents of the
     * external-storage and media providers). Null when the Uri has no local file.
     */
    public static String getFileAbsolutePath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form type:rest. For example, primary:Music/a.mp3 splits into
            // {primary, Music/a.mp3} and becomes the external storage directory plus /Music/a.mp3.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                // Volumes other than primary have no path mapping here, so they give null.
                return null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                // The id part is bound as the ?-argument, so image:42 queries the images
                // collection for the row whose _ID is 42.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            // A null cursor and an empty result both fall through to null, and try-with-resources
            // closes the cursor on every path, including the early return.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // A missing DATA column makes getColumnIndexOrThrow throw; that is caught here like
            // any query failure, logged, and turned into null.
            L.INSTANCE.e("UriUtils", "getDataColumn " + uri + " " + e);
        }
        return null;
    }
}
