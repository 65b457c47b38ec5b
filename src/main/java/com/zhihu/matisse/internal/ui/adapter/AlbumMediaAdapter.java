/*
 * Adapts an AlbumMediaLoader cursor to a RecyclerView. The item count follows the cursor, and each
 * position is read by moving the cursor there and building an Item. The capture row gets the
 * camera layout; every other row gets the media layout with a thumbnail and, for videos, a
 * duration label. Cells are squares sized from the parent width. Taps go to the registered
 * listeners together with the adapter's album; with no listener registered they are ignored.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.utils.GlideUtils;

/**
 * Grid cells of one album, over a cursor of AlbumMediaLoader. A tap on a cell reports
 * onMediaClick, a tap on its preview icon onMediaShow, and a tap on the camera cell capture().
 */
public class AlbumMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type is chosen per row so onCreateViewHolder knows which layout and holder to
     * build.
     */
    private static final int VIEW_TYPE_CAPTURE = 1;
    private static final int VIEW_TYPE_MEDIA = 2;
    private final Context mContext;
    private final Album mAlbum;
    private final int mSpanCount;
    /**
     * Null until the first swapCursor and after a reset; the count is then 0, so no row is read.
     */
    private Cursor mCursor;
    private OnMediaClickListener mOnMediaClickListener;
    private OnPhotoCapture mOnPhotoCapture;

    public AlbumMediaAdapter(Context context, Album album, int spanCount) {
        mContext = context;
        mAlbum = album;
        mSpanCount = spanCount;
    }

    /**
     * The cursor belongs to its loader, so the old one is not closed.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    public void registerOnMediaClickListener(OnMediaClickListener listener) {
        mOnMediaClickListener = listener;
    }

    public void registerOnPhotoCapture(OnPhotoCapture onPhotoCapture) {
        mOnPhotoCapture = onPhotoCapture;
    }

    /**
     * Moves the shared cursor, so the read position holds only until the next getItem. Callers
     * keep the returned Item, not the cursor.
     */
    private Item getItem(int position) {
        mCursor.moveToPosition(position);
        return Item.valueOf(mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // When capture is on, AlbumMediaLoader puts the dummy row carrying Item.ITEM_ID_CAPTURE
        // first, so position 0 takes the camera type.
        return getItem(position).isCapture() ? VIEW_TYPE_CAPTURE : VIEW_TYPE_MEDIA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cell height set just below is parent width over mSpanCount, e.g. 1080 / 4 = 270
        // pixels, which matches the column width of a grid with the same span count.
        int layout = viewType == VIEW_TYPE_CAPTURE ? R.layout.photo_capture_item : R.layout.media_grid_item;
        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        // square cells
        view.getLayoutParams().height = parent.getWidth() / mSpanCount;
        return viewType == VIEW_TYPE_CAPTURE ? new CaptureViewHolder(view) : new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The camera cell has no data to bind, only a tap that calls capture().
        if (holder instanceof CaptureViewHolder) {
            holder.itemView.setOnClickListener(v -> {
                if (mOnPhotoCapture != null) {
                    mOnPhotoCapture.capture();
                }
            });
            return;
        }
        MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        // The item is read once here and captured by both listeners, so a tap reports this item
        // even if the cursor has since moved.
        Item item = getItem(position);
        GlideUtils.loadPicNormal(mediaHolder.thumbnail, item.uri);
        if (item.isVideo()) {
            mediaHolder.duration.setVisibility(View.VISIBLE);
            // The division by 1000 treats duration as milliseconds, because formatElapsedTime
            // takes seconds. For example, 95000 ms gives 95 s, shown as "01:35".
            mediaHolder.duration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        } else {
            mediaHolder.duration.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (mOnMediaClickListener != null) {
                // getAdapterPosition is read at tap time, so it gives the cell's current position,
                // not the one it was bound at.
                mOnMediaClickListener.onMediaClick(mAlbum, item, holder.getAdapterPosition());
            }
        });
        mediaHolder.show.setOnClickListener(v -> {
            if (mOnMediaClickListener != null) {
                mOnMediaClickListener.onMediaShow(mAlbum, item, holder.getAdapterPosition());
            }
        });
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView duration;
        final View show;

        MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.media_thumbnail);
            duration = itemView.findViewById(R.id.video_duration);
            show = itemView.findViewById(R.id.media_show);
        }
    }

    private static class CaptureViewHolder extends RecyclerView.ViewHolder {
        CaptureViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Told when the checked media change.
     */
    public interface CheckStateListener {
        void onUpdate();
    }

    public interface OnMediaClickListener {
        /**
         * The media cell was tapped: it is picked.
         */
        void onMediaClick(Album album, Item item, int adapterPosition);

        /**
         * The preview icon of the cell was tapped.
         */
        void onMediaShow(Album album, Item item, int adapterPosition);
    }

    public interface OnPhotoCapture {
        void capture();
    }
}
