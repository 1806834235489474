/*
 * Lets a host pass a key code and KeyEvent to a fragment and get a boolean back.
 */
package com.brasavia.college.inclass.agentweb;

import android.view.KeyEvent;

public interface FragmentKeyDown {
    boolean onFragmentKeyDown(int keyCode, KeyEvent event);
}
