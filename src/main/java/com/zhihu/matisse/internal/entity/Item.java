package com.zhihu.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.zhihu.matisse.MimeType;

/**
 * One media row of MediaStore, or one template slot. A slot is made with Item(time_start,
 * time_end) and stays empty (uri null) until a picked media is copied into it. The fields are
 * public and writable because the picker screen fills slots field by field; Gson turns items into
 * JSON for the preview screens.
 */
public class Item implements Parcelable {

    /**
     * Id of the camera cell that the "All" album lists first when capture is on.
     */
    public static final long ITEM_ID_CAPTURE = -1;

    public long id;
    public String mimeType;
    public Uri uri;
    public long size;
    /**
     * Video length in ms; 0 for images.
     */
    public long duration;
    /**
     * Slot start and end on the template timeline, in ms.
     */
    public long time_start;
    public long time_end;
    /**
     * Slots with the same tag take the same media.
     */
    public int tag;
    /**
     * Marks the slot the next pick goes to.
     */
    public boolean sel;
    /**
     * File path of uri, filled in when the template is processed.
     */
    public String path;

    public Item(long time_start, long time_end) {
        this.time_start = time_start;
        this.time_end = time_end;
    }

    private Item(long id, String mimeType, long size, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
        Uri contentUri;
        if (isImage()) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (isVideo()) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Files.getContentUri("external");
        }
        this.uri = ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * Reads the row the cursor stands on; it needs the columns that AlbumMediaLoader queries.
     */
    public static Item valueOf(Cursor cursor) {
        return new Item(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)),
                cursor.getLong(cursor.getColumnIndex("duration")));
    }

    public boolean isCapture() {
        return id == ITEM_ID_CAPTURE;
    }

    public boolean isImage() {
        return MimeType.isImage(mimeType);
    }

    public boolean isVideo() {
        return MimeType.isVideo(mimeType);
    }

    private Item(Parcel source) {
        id = source.readLong();
        mimeType = source.readString();
        uri = source.readParcelable(Uri.class.getClassLoader());
        size = source.readLong();
        duration = source.readLong();
        time_start = source.readLong();
        time_end = source.readLong();
        tag = source.readInt();
        sel = source.readInt() != 0;
        path = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, 0);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeLong(time_start);
        dest.writeLong(time_end);
        dest.writeInt(tag);
        dest.writeInt(sel ? 1 : 0);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
