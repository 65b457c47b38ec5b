/*
 * Shows the current album's name in a TextView and, when that view is tapped, opens a modal
 * ListPopupWindow of albums fed by a CursorAdapter. A tap in the list runs setSelection to move
 * the highlight and rewrite the name, dismisses the popup, then forwards the tap to the
 * OnItemSelectedListener if one is set. setAdapter and setSelectedTextView must be called before
 * setSelection, which reads both.
 */
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.zhihu.matisse.internal.entity.Album;

/**
 * A TextView that shows the current album and opens the album list below its anchor when
 * tapped. The chosen position goes to the OnItemSelectedListener.
 */
public class AlbumsSpinner {

    private CursorAdapter mAdapter;
    private TextView mSelected;
    private final ListPopupWindow mListPopupWindow;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    public AlbumsSpinner(Context context) {
        mListPopupWindow = new ListPopupWindow(context);
        mListPopupWindow.setModal(true);
        mListPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // The name is updated before the listener runs, so the listener already sees the new
            // album shown.
            setSelection(parent.getContext(), position);
            mListPopupWindow.dismiss();
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(parent, view, position, id);
            }
        });
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Marks the album at position and shows its name; no listener is called.
     */
    public void setSelection(Context context, int position) {
        mListPopupWindow.setSelection(position);
        Cursor cursor = mAdapter.getCursor();
        // moveToPosition returns false for a position outside the cursor, e.g. -1 or one past the
        // last row, which leaves the text as it was.
        if (cursor != null && cursor.moveToPosition(position)) {
            mSelected.setText(Album.valueOf(cursor).getDisplayName(context));
        }
    }

    public void setAdapter(CursorAdapter adapter) {
        mListPopupWindow.setAdapter(adapter);
        mAdapter = adapter;
    }

    public void setSelectedTextView(TextView textView) {
        mSelected = textView;
        mSelected.setOnClickListener(v -> mListPopupWindow.show());
    }

    public void setPopupAnchorView(View view) {
        mListPopupWindow.setAnchorView(view);
    }
}
