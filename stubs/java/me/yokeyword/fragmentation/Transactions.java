/* Stand-in for Fragmentation (me.yokeyword.fragmentation), which no registry serves: the
 * fragment navigation the app calls, done on androidx FragmentManager (fragment 1.1.0). */
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * Transactions shared by SupportActivity and SupportFragment. Every fragment is added with its
 * class name as tag (and back stack name), so findFragment and result delivery can find it.
 */
final class Transactions {

    private Transactions() {
    }

    static String tagOf(Fragment fragment) {
        return fragment.getClass().getName();
    }

    /**
     * Runs the transaction at once, so callers can find the fragments right after. When the
     * manager is already running a transaction (a call from a lifecycle callback), it runs right
     * after that one instead.
     */
    static void commit(FragmentManager fm, FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException busy) {
            // already executing: the queued transaction follows
        }
    }

    /** By tag first, then the last added instance of the class. */
    static <T> T find(FragmentManager fm, Class<T> fragmentClass) {
        Fragment byTag = fm.findFragmentByTag(fragmentClass.getName());
        if (fragmentClass.isInstance(byTag)) {
            return fragmentClass.cast(byTag);
        }
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragmentClass.isInstance(fragments.get(i))) {
                return fragmentClass.cast(fragments.get(i));
            }
        }
        return null;
    }

    /**
     * The fragment the user sees on top: the last added support fragment that is not hidden and
     * is the current page when it sits in a pager.
     */
    static SupportFragment top(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof SupportFragment && f.isAdded() && !f.isHidden() && f.getUserVisibleHint()) {
                return (SupportFragment) f;
            }
        }
        return null;
    }

    /** Shows one fragment and hides the others shown in its container. */
    static void showHide(FragmentManager fm, Fragment show) {
        if (show == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction().show(show);
        for (Fragment f : fm.getFragments()) {
            if (f != show && f.getId() == show.getId() && !f.isHidden()) {
                ft.hide(f);
            }
        }
        commit(fm, ft);
    }

    /**
     * Adds the fragment on top of those shown in the container and hides them; popping it (back)
     * shows them again.
     */
    static void start(FragmentManager fm, int containerId, Fragment to) {
        // No enter or exit animation is set here, unlike Fragmentation, which animates start and
        // pop by default.
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f.getId() == containerId && !f.isHidden()) {
                ft.hide(f);
            }
        }
        ft.add(containerId, to, tagOf(to));
        ft.addToBackStack(tagOf(to));
        commit(fm, ft);
    }

    /** Pops the top of the back stack; true when it was done at once. */
    static boolean pop(FragmentManager fm) {
        try {
            fm.popBackStackImmediate();
            return true;
        } catch (IllegalStateException busy) {
            fm.popBackStack();
            return false;
        }
    }
}
