/*
 * Drives the album-list loader of one activity. onCreate must run first to bind the activity, its
 * LoaderManager and the callbacks. loadAlbums then starts or reattaches loader 1, whose
 * AlbumLoader cursor goes to AlbumCallbacks.onAlbumLoad. The selected album index lives only in
 * mCurrentSelection and passes through the saved-state Bundle, so it survives recreation.
 * onDestroy drops both the loader and the callbacks.
 */
package com.zhihu.matisse.internal.model;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zhihu.matisse.internal.loader.AlbumLoader;

/**
 * Loads the album list for an activity through its LoaderManager and remembers which album is
 * selected across configuration changes.
 */
public class AlbumCollection implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID = 1;
    private static final String STATE_CURRENT_SELECTION = "state_current_selection";
    private FragmentActivity mContext;
    private LoaderManager mLoaderManager;
    private AlbumCallbacks mCallbacks;
    /**
     * Index of the selected row in the album list. It defaults to 0, the "All" row that
     * AlbumLoader puts first.
     */
    private int mCurrentSelection;

    public void onCreate(FragmentActivity activity, AlbumCallbacks callbacks) {
        mContext = activity;
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A null Bundle means a fresh start, so the index keeps its current value.
        if (savedInstanceState != null) {
            mCurrentSelection = savedInstanceState.getInt(STATE_CURRENT_SELECTION);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_SELECTION, mCurrentSelection);
    }

    public void onDestroy() {
        // mLoaderManager is null if onCreate never ran. Clearing mCallbacks makes any later load
        // or reset delivery a no-op.
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        mCallbacks = null;
    }

    public void loadAlbums() {
        // initLoader reuses an existing loader with this id and delivers its last cursor again
        // instead of querying anew.
        mLoaderManager.initLoader(LOADER_ID, null, this);
    }

    public int getCurrentSelection() {
        return mCurrentSelection;
    }

    public void setStateCurrentSelection(int currentSelection) {
        mCurrentSelection = currentSelection;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return AlbumLoader.newInstance(mContext);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumReset();
        }
    }

    public interface AlbumCallbacks {
        /**
         * The cursor holds the rows of AlbumLoader; it belongs to the loader and must not be
         * closed.
         */
        void onAlbumLoad(Cursor cursor);

        void onAlbumReset();
    }
}
