// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): a title of a CommonNavigator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Told when its page becomes (or stops being) the selected one, and how far a swipe has moved
 * toward (enter) or away from (leave) it. leftToRight is true while the pager moves toward higher
 * page indexes.
 */
public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
