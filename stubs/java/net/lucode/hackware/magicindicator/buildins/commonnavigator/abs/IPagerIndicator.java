/* Stand-in for MagicIndicator (net.lucode.hackware), which no registry serves: the mark drawn
 * under the titles of a CommonNavigator. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /**
     * The titles' places, one per title, after each layout.
     */
    void onPositionDataProvide(List<PositionData> dataList);
}
