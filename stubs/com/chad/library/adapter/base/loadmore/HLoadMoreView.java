// Stand-in for BaseRecyclerViewAdapterHelper (com.chad.library, a customised 2.x): the fork's load-more footer for horizontal lists.
package com.chad.library.adapter.base.loadmore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Footer shown at the end of a row while the next page loads: a spinner as tall as the row.
 */
public class HLoadMoreView {

    public View createView(ViewGroup parent) {
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        progressBar.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return progressBar;
    }
}
