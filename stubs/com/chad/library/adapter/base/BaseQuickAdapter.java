// Stand-in for BaseRecyclerViewAdapterHelper (com.chad.library, a customised 2.x): the list adapter with header, load-more and the fork's 3-argument convert.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.loadmore.HLoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, each shown by inflating layoutResId and binding it
 * in convert. Positions given to convert and used by getItem, addData and remove are indexes into
 * the data list; a header (if added) comes before the items and the load-more footer after them.
 * <p>
 * Load more: once a listener is set, binding the last item asks for the next page; the caller
 * answers with loadMoreComplete (more may follow) or loadMoreEnd (no more pages).
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int ITEM_VIEW = 0;
    private static final int HEADER_VIEW = 0x10000111;
    private static final int LOADING_VIEW = 0x10000222;

    protected Context mContext;
    private final int mLayoutResId;
    private List<T> mData;
    private LinearLayout mHeaderLayout;
    private HLoadMoreView mLoadMoreView;
    private RequestLoadMoreListener mRequestLoadMoreListener;
    private boolean mLoading;
    private boolean mLoadMoreEnd;
    private boolean mFooterShown;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    /**
     * Binds one item. Subclasses override this or the 3-argument form, which calls it by default.
     */
    protected void convert(K helper, T item) {
    }

    protected void convert(K helper, T item, int position) {
        convert(helper, item);
    }

    public List<T> getData() {
        return mData;
    }

    /**
     * The item at a data position, or null when the position is outside the list.
     */
    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    /**
     * Shows the given list (kept, not copied) and re-enables load more.
     */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        resetLoadMore();
        notifyDataSetChanged();
    }

    /**
     * Empties the list and re-enables load more.
     */
    public void setNull() {
        mData.clear();
        resetLoadMore();
        notifyDataSetChanged();
    }

    /**
     * Appends the items and redraws the whole list.
     */
    public void addAll(List<T> data) {
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Appends the items and inserts only their rows.
     */
    public void addAll2(List<T> data) {
        addData(data);
    }

    public void addData(T item) {
        mData.add(item);
        notifyItemInserted(getHeaderCount() + mData.size() - 1);
    }

    public void addData(int position, T item) {
        mData.add(position, item);
        notifyItemInserted(getHeaderCount() + position);
        notifyItemRangeChanged(getHeaderCount() + position + 1, mData.size() - position - 1);
    }

    public void addData(Collection<? extends T> newData) {
        int start = getHeaderCount() + mData.size();
        mData.addAll(newData);
        notifyItemRangeInserted(start, newData.size());
    }

    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(getHeaderCount() + position);
        notifyItemRangeChanged(getHeaderCount() + position, mData.size() - position);
    }

    /**
     * Removes the first occurrence of the item, if present.
     */
    public void remove(T item) {
        int position = mData.indexOf(item);
        if (position >= 0) {
            remove(position);
        }
    }

    /**
     * Puts the view at the end of the header, which is shown before the first item across the
     * whole width.
     */
    public void addHeaderView(View header) {
        if (mHeaderLayout == null) {
            mHeaderLayout = new LinearLayout(header.getContext());
            mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
            mHeaderLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mHeaderLayout.addView(header);
        if (mHeaderLayout.getChildCount() == 1) {
            notifyItemInserted(0);
        }
    }

    /**
     * This adapter never gets an empty view, so this is null.
     */
    public View getEmptyView() {
        return null;
    }

    /**
     * Footer shown after the last item while a page loads.
     */
    public void setLoadMoreView(HLoadMoreView loadMoreView) {
        mLoadMoreView = loadMoreView;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener) {
        mRequestLoadMoreListener = requestLoadMoreListener;
    }

    /**
     * As the 1-argument form; the adapter learns its RecyclerView when it is attached.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener, RecyclerView recyclerView) {
        setOnLoadMoreListener(requestLoadMoreListener);
    }

    /**
     * The page asked for has arrived; binding the last item may ask for another.
     */
    public void loadMoreComplete() {
        mLoading = false;
        hideFooter();
    }

    /**
     * There are no more pages; load more stays off until the data is replaced or emptied.
     */
    public void loadMoreEnd() {
        mLoading = false;
        mLoadMoreEnd = true;
        hideFooter();
    }

    /**
     * Re-enables load more and rebinds the last item, which asks for the next page if a listener
     * is set.
     */
    public void notifyLoadMoreToLoading() {
        if (mLoading) {
            return;
        }
        mLoadMoreEnd = false;
        if (!mData.isEmpty()) {
            notifyItemChanged(getHeaderCount() + mData.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + mData.size() + (mFooterShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount()) {
            return HEADER_VIEW;
        }
        if (position >= getHeaderCount() + mData.size()) {
            return LOADING_VIEW;
        }
        return ITEM_VIEW;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view;
        if (viewType == HEADER_VIEW) {
            if (mHeaderLayout.getParent() != null) {
                ((ViewGroup) mHeaderLayout.getParent()).removeView(mHeaderLayout);
            }
            view = mHeaderLayout;
        } else if (viewType == LOADING_VIEW) {
            view = mLoadMoreView.createView(parent);
        } else {
            view = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
        }
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() != ITEM_VIEW) {
            return;
        }
        int index = position - getHeaderCount();
        convert(holder, mData.get(index), index);
        if (index == mData.size() - 1) {
            autoLoadMore(holder.itemView);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == ITEM_VIEW ? 1 : gridManager.getSpanCount();
                }
            });
        }
    }

    private int getHeaderCount() {
        return mHeaderLayout == null || mHeaderLayout.getChildCount() == 0 ? 0 : 1;
    }

    /**
     * Asks the listener for the next page, after the current bind pass, unless a page is already
     * loading or the last one has come (or the list was reset in between).
     */
    private void autoLoadMore(View itemView) {
        if (mRequestLoadMoreListener == null || mLoading || mLoadMoreEnd) {
            return;
        }
        mLoading = true;
        itemView.post(new Runnable() {
            @Override
            public void run() {
                if (!mLoading) {
                    return;
                }
                if (mLoadMoreView != null && !mFooterShown) {
                    mFooterShown = true;
                    notifyItemInserted(getItemCount() - 1);
                }
                mRequestLoadMoreListener.onLoadMoreRequested();
            }
        });
    }

    private void hideFooter() {
        if (mFooterShown) {
            mFooterShown = false;
            notifyItemRemoved(getHeaderCount() + mData.size());
        }
    }

    private void resetLoadMore() {
        mLoading = false;
        mLoadMoreEnd = false;
        mFooterShown = false;
    }
}
