/*
 * Spaces a thumbnail strip: the first item gets mSpace on its left, and the last gets mSpace on
 * its right only when there are more than ten thumbnails.
 */
package com.example.cj.videoeditor.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VideoThumbSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpace;
    private int mThumbnailsCount;

    public VideoThumbSpacingItemDecoration(int mSpace, int mThumbnailsCount) {
        this.mSpace = mSpace;
        this.mThumbnailsCount = mThumbnailsCount;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // Example: mSpace 8 and 12 thumbnails give item 0 left 8 and item 11 right 8. With 8
        // thumbnails the last gets 0, as does position -1.
        if (itemPosition == 0) {
            outRect.left = mSpace;
            outRect.right = 0;
        } else if (mThumbnailsCount > 10 && itemPosition == mThumbnailsCount - 1) {
            outRect.left = 0;
            outRect.right = mSpace;
        } else {
            outRect.left = 0;
            outRect.right = 0;
        }
    }
}
