/*
 * Base of the full-screen previews. onCreate applies the picker theme, inflates the layout and
 * binds a ViewPager2 to an inner adapter over mItems. Subclasses fill that list through setItems
 * once they have their media: AlbumPreviewActivity from a loader over one album,
 * SelectedPreviewActivity from the bundle of checked media. Back finishes without setting a
 * result. Page taps toggle both bars together, and a video page's play button hands its uri to an
 * outside viewer.
 */
package com.zhihu.matisse.internal.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zendeza.editor.utlis.GsonManager;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumMediaLoader;
import com.zhihu.matisse.internal.utils.GlideUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Full screen pages of media. "Select" answers RESULT_OK with the shown media as JSON under
 * "item" (read back with GsonManager.convertUri) and EXTRA_RESULT_ORIGINAL_ENABLE passed through;
 * it is disabled when the intent has "canSel" false. Back answers RESULT_CANCELED.
 */
public abstract class BasePreviewActivity extends AppCompatActivity {

    public static final String EXTRA_DEFAULT_BUNDLE = "extra_default_bundle";
    public static final String EXTRA_RESULT_ORIGINAL_ENABLE = "extra_result_original_enable";
    /**
     * Backing list of the pager adapter. It is changed only through setItems, which replaces its
     * contents and notifies the adapter.
     */
    private final List<Item> mItems = new ArrayList<>();
    private final PreviewAdapter mAdapter = new PreviewAdapter();
    private ViewPager2 mPager;
    private View mTopToolbar;
    private View mBottomToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate and setContentView so the inflated views use
        // the picker theme.
        setTheme(SelectionSpec.getInstance().themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mTopToolbar = findViewById(R.id.top_toolbar);
        mBottomToolbar = findViewById(R.id.bottom_toolbar);
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        View select = findViewById(R.id.button_select);
        select.setEnabled(getIntent().getBooleanExtra("canSel", true));
        select.setOnClickListener(v -> {
            // The list stays empty until setItems runs, and AlbumPreviewActivity fills it only
            // when its loader finishes. A tap before then does nothing instead of indexing an
            // empty list.
            if (mItems.isEmpty()) {
                return;
            }
            Intent result = new Intent();
            // Only the page shown now is returned, not the whole list; getCurrentItem is that
            // page's index in mItems.
            result.putExtra("item", GsonManager.getInstance().toJsonUri(mItems.get(mPager.getCurrentItem())));
            result.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE,
                    getIntent().getBooleanExtra(EXTRA_RESULT_ORIGINAL_ENABLE, false));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    /**
     * Shows items, starting on the one at position.
     */
    protected void setItems(List<Item> items, int position) {
        mItems.clear();
        mItems.addAll(items);
        // The adapter is notified before setCurrentItem so the pager already knows the new count.
        // Passing false jumps straight to the page, e.g. ten items with position 3 open on the
        // fourth page.
        mAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(position, false);
    }

    /**
     * Tapping a page hides or shows the bars when SelectionSpec.autoHideToolbar is set.
     */
    private void onPageTap() {
        if (!SelectionSpec.getInstance().autoHideToolbar) {
            return;
        }
        // Both bars follow the top bar's current state, so they always flip together.
        int visibility = mTopToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        mTopToolbar.setVisibility(visibility);
        mBottomToolbar.setVisibility(visibility);
    }

    private void playVideo(Item item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(item.uri, "video/*");
        // The read grant lets the outside viewer open a content uri. resolveActivity returns null
        // when no app handles video; startActivity would throw in that case, so the tap is then
        // ignored.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_preview, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; views are
            // looked up at bind time.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = mItems.get(position);
            ImageView image = holder.itemView.findViewById(R.id.image_view);
            View play = holder.itemView.findViewById(R.id.video_play_button);
            GlideUtils.loadPicNormal(image, item.uri);
            image.setOnClickListener(v -> onPageTap());
            // Images and videos both get a picture; only videos show the play button, whose
            // listener captures this position's item.
            play.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
            play.setOnClickListener(v -> playVideo(item));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Pages through one album. The intent carries the album ("albumStr") and the media to start
     * on ("extra_item"), both as JSON of GsonManager.toJsonUri.
     */
    public static class AlbumPreviewActivity extends BasePreviewActivity implements LoaderManager.LoaderCallbacks<Cursor> {

        private Album mAlbum;
        private Item mItem;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both extras are GsonManager JSON. They must be read before initLoader, which can
            // call onCreateLoader at once, and onCreateLoader and onLoadFinished use mAlbum and
            // mItem.
            mAlbum = GsonManager.getInstance().convertUri(getIntent().getStringExtra("albumStr"), Album.class);
            mItem = GsonManager.getInstance().convertUri(getIntent().getStringExtra("extra_item"), Item.class);
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // capture false keeps the camera row out, so cursor positions count media only.
            // radioType "" lists every kind SelectionSpec allows, which is why the start page is
            // found by id and not by grid position.
            return AlbumMediaLoader.newInstance(this, mAlbum, false, "");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            List<Item> items = new ArrayList<>();
            int position = 0;
            if (data != null) {
                // The loader may deliver the same cursor again, for instance after a configuration
                // change, with its position left at the end, so reading starts over from before
                // the first row.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    Item item = Item.valueOf(data);
                    // The start page is the index of the row whose id equals the passed item, e.g.
                    // 4 when it is the fifth row read. With no match, the pager opens on the first
                    // page.
                    if (item.id == mItem.id) {
                        position = items.size();
                    }
                    items.add(item);
                }
            }
            setItems(items, position);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    }
}
