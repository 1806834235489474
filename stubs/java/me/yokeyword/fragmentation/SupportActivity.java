/* Stand-in for Fragmentation (me.yokeyword.fragmentation), which no registry serves: the
 * fragment navigation the app calls, done on androidx FragmentManager (fragment 1.1.0). */
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Activity hosting support fragments: roots loaded into a container, start on top of the shown
 * one, back handled by the fragment on top first.
 */
public class SupportActivity extends AppCompatActivity {

    /** Adds the root fragment of a container. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        Fragment to = (Fragment) toFragment;
        FragmentManager fm = getSupportFragmentManager();
        Transactions.commit(fm, fm.beginTransaction().add(containerId, to, Transactions.tagOf(to)));
    }

    /** Adds several roots to one container; only the one at showPosition is shown. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            Fragment to = (Fragment) toFragments[i];
            ft.add(containerId, to, Transactions.tagOf(to));
            if (i != showPosition) {
                ft.hide(to);
            }
        }
        Transactions.commit(fm, ft);
    }

    /** Shows the fragment and hides the others shown in its container. */
    public void showHideFragment(ISupportFragment showFragment) {
        Transactions.showHide(getSupportFragmentManager(), (Fragment) showFragment);
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return Transactions.find(getSupportFragmentManager(), fragmentClass);
    }

    /** Starts the fragment on top of the one shown now. */
    public void start(ISupportFragment toFragment) {
        SupportFragment top = Transactions.top(getSupportFragmentManager());
        if (top != null) {
            top.start(toFragment);
        }
    }

    /** The fragment on top handles back first; if it does not, onBackPressedSupport. */
    @Override
    public void onBackPressed() {
        SupportFragment top = Transactions.top(getSupportFragmentManager());
        if (top != null && top.dispatchBackPressed()) {
            return;
        }
        onBackPressedSupport();
    }

    /** Pops the last started fragment, or finishes when only the roots are left. */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Transactions.pop(fm);
        } else {
            finish();
        }
    }
}
