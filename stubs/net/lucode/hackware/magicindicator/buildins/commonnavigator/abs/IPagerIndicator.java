// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): the mark a CommonNavigator draws under its titles.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

/**
 * Placed over the row of titles, in the same coordinates, and moved with the pager.
 */
public interface IPagerIndicator {

    void onTitleViewsProvide(List<View> titleViews);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
