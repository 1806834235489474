/* Stand-in for MagicIndicator (net.lucode.hackware), which no registry serves: what a
 * MagicIndicator hands the pager's callbacks to. */
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {

    /**
     * Called once the navigator view has been added to a MagicIndicator.
     */
    void onAttachToMagicIndicator();

    void onDetachFromMagicIndicator();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
