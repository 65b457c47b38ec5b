// Stand-in for ConvenientBanner (com.bigkoo.convenientbanner): makes the holders of a banner's pages.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator {

    /**
     * A holder for a page view inflated from getLayoutId().
     */
    Holder createHolder(View itemView);

    int getLayoutId();
}
