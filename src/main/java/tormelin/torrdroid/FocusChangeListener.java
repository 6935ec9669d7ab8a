/*
 * Collapses the host's app bar when the watched view gains focus, and expands it and hides the
 * soft keyboard when focus is lost; both changes are animated.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.appbar.AppBarLayout;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final SearchFragment fragment;

    public FocusChangeListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // The change is skipped if the fragment is detached or its host is missing or finishing,
        // and also when the host has no app bar.
        if (!fragment.isAdded() || fragment.host == null || fragment.host.isFinishing()) return;
        final AppBarLayout bar = fragment.host.getAppBarLayout();
        if (bar == null) return;
        if (!hasFocus) {
            ((InputMethodManager) fragment.host.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
            bar.setExpanded(true, true);
        } else {
            bar.setExpanded(false, true);
        }
    }
}
