/*
 * Shows one album as a four-column grid. The album and radio type travel in the fragment
 * arguments. onViewCreated builds the AlbumMediaAdapter and starts loader 0, and onCreateLoader
 * rebuilds an AlbumMediaLoader from those same arguments. Loaded cursors go straight into the
 * adapter and are withdrawn on reset. Cell taps come back through OnMediaClickListener: picks go
 * to mOnAddItemListener, preview taps go to the host activity if it implements the same interface,
 * and the camera cell calls the activity if it implements OnPhotoCapture.
 */
package com.zhihu.matisse.internal.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.utlis.OnItemListener;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumMediaLoader;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter;

/**
 * Media grid of one album. A tapped media goes to the OnItemListener set with
 * setOnAddItemListener; the preview icon and the camera cell are handed to the activity, which
 * implements AlbumMediaAdapter.OnMediaClickListener and OnPhotoCapture.
 */
public class MediaSelectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AlbumMediaAdapter.OnMediaClickListener {

    private static final String EXTRA_ALBUM = "extra_album";
    private static final String EXTRA_RADIO_TYPE = "extra_radio_type";
    private static final int SPAN_COUNT = 4;
    private AlbumMediaAdapter mAdapter;
    /**
     * Null until setOnAddItemListener is called; while it is null, taps on media are ignored.
     */
    private OnItemListener<Item> mOnAddItemListener;

    /**
     * radioType "", "image" or "video" filters the grid as in AlbumLoader. tempData is the
     * template being filled; the grid lists the same media for every template, so it does not
     * keep it.
     */
    public static MediaSelectionFragment newInstance(Album album, TempData tempData, String radioType) {
        MediaSelectionFragment fragment = new MediaSelectionFragment();
        Bundle args = new Bundle();
        // Arguments are kept and restored with the fragment, so the album and radio type are read
        // back from here whenever they are needed instead of being held in fields.
        args.putParcelable(EXTRA_ALBUM, album);
        args.putString(EXTRA_RADIO_TYPE, radioType);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnAddItemListener(OnItemListener<Item> listener) {
        mOnAddItemListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Album album = requireArguments().getParcelable(EXTRA_ALBUM);
        // The same SPAN_COUNT goes to the adapter, which sets cell height to parent width over the
        // span count, and to the grid layout manager. The two must match for the cells to be
        // square.
        mAdapter = new AlbumMediaAdapter(requireContext(), album, SPAN_COUNT);
        mAdapter.registerOnMediaClickListener(this);
        // Capture is wired only when the host activity implements OnPhotoCapture; otherwise taps
        // on the camera cell do nothing.
        if (getActivity() instanceof AlbumMediaAdapter.OnPhotoCapture) {
            mAdapter.registerOnPhotoCapture((AlbumMediaAdapter.OnPhotoCapture) getActivity());
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), SPAN_COUNT));
        recyclerView.setAdapter(mAdapter);
        // Loader id 0 belongs to this fragment's own LoaderManager, so it does not clash with
        // loaders of the activity.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Album album = requireArguments().getParcelable(EXTRA_ALBUM);
        // The camera row appears only in the "All" album, and only when SelectionSpec.capture is
        // set.
        boolean capture = album.isAll() && SelectionSpec.getInstance().capture;
        return AlbumMediaLoader.newInstance(requireContext(), album, capture,
                requireArguments().getString(EXTRA_RADIO_TYPE));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The cursor is handed over without closing the previous one, since the loader owns both.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {
        if (mOnAddItemListener != null) {
            mOnAddItemListener.onClick(item);
        }
    }

    @Override
    public void onMediaShow(Album album, Item item, int adapterPosition) {
        // Preview requests reach the activity only when it implements OnMediaClickListener;
        // otherwise the tap on the preview icon has no effect.
        if (getActivity() instanceof AlbumMediaAdapter.OnMediaClickListener) {
            ((AlbumMediaAdapter.OnMediaClickListener) getActivity()).onMediaShow(album, item, adapterPosition);
        }
    }

    /**
     * Implemented by the activity that hosts the grid; it owns the checked media.
     */
    public interface SelectionProvider {
        SelectedItemCollection provideSelectedItemCollection();
    }
}
