/* Stand-in for MagicIndicator (net.lucode.hackware), which no registry serves: supplies a
 * CommonNavigator's titles and its indicator. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    /**
     * The returned object must be a View.
     */
    public abstract IPagerTitleView getTitleView(Context context, int index);

    /**
     * A View, or null for no indicator.
     */
    public abstract IPagerIndicator getIndicator(Context context);
}
