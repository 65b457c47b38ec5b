package com.zendeza.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that asks for the next page when it comes to rest on its last row (the pull-down
 * refresh itself is done by the layout around it). One request at a time: the next one is
 * possible only after setLoadEnd reports how the page ended; setLoadEnd(true) stops paging.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private OnLoadListener onLoadListener;
    private boolean loading;
    private boolean loadEnd;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnLoad(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * Called when a page has arrived; true means it was the last one.
     */
    public void setLoadEnd(boolean loadEnd) {
        this.loadEnd = loadEnd;
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !loading && !loadEnd && onLoadListener != null
                && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            onLoadListener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
