/* Stand-in for Fragmentation (me.yokeyword.fragmentation), which no registry serves: the
 * fragment navigation the app calls, done on androidx FragmentManager (fragment 1.1.0). */
package me.yokeyword.fragmentation;

import android.os.Bundle;

/**
 * A fragment that SupportActivity and other fragments can load, start, show and hide.
 */
public interface ISupportFragment {

    /** Called when the fragment becomes visible to the user (resumed, shown, current page). */
    void onSupportVisible();

    /** Called when it stops being visible. */
    void onSupportInvisible();

    boolean isSupportVisible();

    /** Called once, right after the first onSupportVisible. */
    void onLazyInitView(Bundle savedInstanceState);

    /** Back pressed while this fragment is on top: true when handled here. */
    boolean onBackPressedSupport();

    /** The result of a fragment this one started with startForResult, once that one is popped. */
    void onFragmentResult(int requestCode, int resultCode, Bundle data);

    /** Sets the result handed back to the fragment that started this one for a result. */
    void setFragmentResult(int resultCode, Bundle bundle);
}
