/*
 * Turns RecyclerView callbacks into the three OnRecyViewListener events. Each scroll step stores
 * its direction in mDrift, and a child detaching reports onPageRelease with that direction. A
 * child attaching to an empty layout reports onInitComplete. When scrolling goes idle, an
 * unattached PagerSnapHelper finds the centred page for onPageSelected. The child listener is
 * added when the manager is attached to a RecyclerView and removed when it is detached.
 */
package com.zendeza.editor.listVideo;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager for full-screen pages (snapping is done by the PagerSnapHelper the caller
 * attaches). It reports the first layout, each page that leaves the screen and the page the list
 * comes to rest on.
 */
public class RecyViewLayoutManager extends LinearLayoutManager {
    /** Used only to find the centred page, never attached to the RecyclerView. */
    private final PagerSnapHelper pageFinder = new PagerSnapHelper();
    private OnRecyViewListener mOnViewPagerListener;
    /** Sign of the last scroll step: positive when moving towards later pages. */
    private int mDrift;

    private final RecyclerView.OnChildAttachStateChangeListener childListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    // A child count of 1 marks the first page added to an empty layout; later
                    // attaches see two or more children.
                    if (mOnViewPagerListener != null && getChildCount() == 1) {
                        mOnViewPagerListener.onInitComplete();
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                    if (mOnViewPagerListener != null) {
                        // A zero step counts as forward; after scrollVerticallyBy(-30), a
                        // detaching page reports isNext false.
                        mOnViewPagerListener.onPageRelease(mDrift >= 0, getPosition(view));
                    }
                }
            };

    public RecyViewLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    public void setOnViewPagerListener(OnRecyViewListener listener) {
        this.mOnViewPagerListener = listener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Removing first keeps the listener from being registered twice if this manager is
        // attached again.
        view.removeOnChildAttachStateChangeListener(childListener);
        view.addOnChildAttachStateChangeListener(childListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeOnChildAttachStateChangeListener(childListener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != RecyclerView.SCROLL_STATE_IDLE || mOnViewPagerListener == null) return;
        View page = pageFinder.findSnapView(this);
        // Null when there are no children, for example with an empty adapter; nothing is reported
        // then.
        if (page == null) return;
        int position = getPosition(page);
        // With 5 items, resting on position 4 reports isBottom true.
        mOnViewPagerListener.onPageSelected(position, position == getItemCount() - 1);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Set before super, because pages scrolled off are detached inside super's scroll and must
        // already see this direction.
        mDrift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        mDrift = dx;
        return super.scrollHorizontallyBy(dx, recycler, state);
    }
}
