/* Stand-in for Fragmentation (me.yokeyword.fragmentation), which no registry serves: the
 * fragment navigation the app calls, done on androidx FragmentManager (fragment 1.1.0). */
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment with visibility callbacks, lazy init, back handling and start/pop navigation inside
 * the container it sits in.
 */
public class SupportFragment extends Fragment implements ISupportFragment {
    /** In the arguments of a fragment started for a result: request code, requester tag, result. */
    private static final String ARG_RESULT = "fragmentation_arg_result";
    private static final String KEY_REQUEST_CODE = "request_code";
    private static final String KEY_REQUESTER = "requester";
    private static final String KEY_RESULT_CODE = "result_code";
    private static final String KEY_RESULT_DATA = "result_data";

    protected FragmentActivity _mActivity;

    private boolean mSupportVisible;
    private boolean mResumed;
    private boolean mLazyInitDone;
    private Bundle mSavedInstanceState;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _mActivity = getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        updateSupportVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        updateSupportVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateSupportVisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Popped (not just torn down with the activity): hand the result to the requester.
        if (isRemoving()) {
            deliverResult();
        }
    }

    /**
     * Visible = resumed, not hidden, the current page, and the parent visible too. Children follow
     * their parent's changes.
     */
    void updateSupportVisible() {
        boolean visible = mResumed && !isHidden() && getUserVisibleHint() && isParentVisible();
        if (visible == mSupportVisible) {
            return;
        }
        mSupportVisible = visible;
        if (visible) {
            onSupportVisible();
            if (!mLazyInitDone) {
                mLazyInitDone = true;
                onLazyInitView(mSavedInstanceState);
            }
            updateChildren();
        } else {
            updateChildren();
            onSupportInvisible();
        }
    }

    private boolean isParentVisible() {
        Fragment parent = getParentFragment();
        if (parent == null) {
            return true;
        }
        if (parent instanceof SupportFragment) {
            return ((SupportFragment) parent).isSupportVisible();
        }
        return parent.isResumed() && !parent.isHidden() && parent.getUserVisibleHint();
    }

    private void updateChildren() {
        if (getHost() == null) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SupportFragment) {
                ((SupportFragment) child).updateSupportVisible();
            }
        }
    }

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    @Override
    public boolean isSupportVisible() {
        return mSupportVisible;
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /** The shown child (and its children) get the back press first. */
    boolean dispatchBackPressed() {
        if (getHost() != null) {
            SupportFragment child = Transactions.top(getChildFragmentManager());
            if (child != null && child.dispatchBackPressed()) {
                return true;
            }
        }
        return onBackPressedSupport();
    }

    /** Opens the fragment on top of this one, in the same container; back returns here. */
    public void start(ISupportFragment toFragment) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Transactions.start(fm, getId(), (Fragment) toFragment);
        }
    }

    /**
     * Like start; when the started fragment is popped, this one's onFragmentResult gets the
     * result it set with setFragmentResult (RESULT_CANCELED and no data if it set none).
     */
    public void startForResult(ISupportFragment toFragment, int requestCode) {
        Fragment to = (Fragment) toFragment;
        Bundle args = to.getArguments();
        if (args == null) {
            args = new Bundle();
            to.setArguments(args);
        }
        Bundle record = new Bundle();
        record.putInt(KEY_REQUEST_CODE, requestCode);
        record.putString(KEY_REQUESTER, getTag());
        record.putInt(KEY_RESULT_CODE, Activity.RESULT_CANCELED);
        args.putBundle(ARG_RESULT, record);
        start(toFragment);
    }

    /** Opens the fragment in place of this one: this one is popped, back skips it. */
    public void startWithPop(ISupportFragment toFragment) {
        final FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        final int containerId = getId();
        final Fragment to = (Fragment) toFragment;
        int count = fm.getBackStackEntryCount();
        if (count > 0 && Transactions.tagOf(this).equals(fm.getBackStackEntryAt(count - 1).getName())) {
            if (Transactions.pop(fm)) {
                Transactions.start(fm, containerId, to);
            } else {
                // the pop is queued: start once it has run
                new Handler(Looper.getMainLooper()).post(() -> Transactions.start(fm, containerId, to));
            }
        } else {
            // a root: removed without a back stack entry
            Transactions.commit(fm, fm.beginTransaction().remove(this));
            Transactions.start(fm, containerId, to);
        }
    }

    /** Pops the top fragment of this fragment's stack. */
    public void pop() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Transactions.pop(fm);
        }
    }

    @Override
    public void setFragmentResult(int resultCode, Bundle bundle) {
        Bundle args = getArguments();
        Bundle record = args == null ? null : args.getBundle(ARG_RESULT);
        if (record != null) {
            record.putInt(KEY_RESULT_CODE, resultCode);
            record.putBundle(KEY_RESULT_DATA, bundle);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    private void deliverResult() {
        Bundle args = getArguments();
        final Bundle record = args == null ? null : args.getBundle(ARG_RESULT);
        FragmentManager fm = getFragmentManager();
        if (record == null || fm == null || record.getString(KEY_REQUESTER) == null) {
            return;
        }
        final Fragment requester = fm.findFragmentByTag(record.getString(KEY_REQUESTER));
        if (!(requester instanceof ISupportFragment)) {
            return;
        }
        // after the pop has finished
        new Handler(Looper.getMainLooper()).post(() -> {
            if (requester.isAdded()) {
                ((ISupportFragment) requester).onFragmentResult(record.getInt(KEY_REQUEST_CODE),
                        record.getInt(KEY_RESULT_CODE), record.getBundle(KEY_RESULT_DATA));
            }
        });
    }

    /** The first instance of the class among this fragment's children. */
    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        if (getHost() == null) {
            return null;
        }
        return Transactions.find(getChildFragmentManager(), fragmentClass);
    }

    /** Closes the soft keyboard of this fragment's window. */
    public void hideSoftInput() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = getView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
