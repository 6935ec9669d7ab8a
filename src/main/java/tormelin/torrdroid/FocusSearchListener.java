/*
 * Closes the dialog and takes the user to typing a search. Page 1 of the main pager is treated as
 * the SearchFragment, its box gets touch focus, and the soft keyboard is asked to show for it.
 * While the activity has no pager adapter, the click only closes the dialog.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

public final class FocusSearchListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public FocusSearchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (activity.pagerAdapter != null) {
            SearchFragment fragment = (SearchFragment) activity.pagerAdapter.getFragment(1);
            fragment.searchBox.requestFocusFromTouch();
            InputMethodManager imm = (InputMethodManager) fragment.host.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(fragment.searchBox, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
