/* Stand-in for MagicIndicator (net.lucode.hackware), which no registry serves: a title in a
 * CommonNavigator, told when it is selected and how far the pager has moved off or onto it. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /**
     * leavePercent goes from 0 (fully on this title) to 1 (fully left).
     */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /**
     * enterPercent goes from 0 (not on this title) to 1 (fully on it).
     */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
