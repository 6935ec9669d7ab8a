/*
 * When the user finishes typing in a text field, opens the spinner if its first item is still
 * selected, then hides the soft keyboard.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final SearchFragment fragment;
    public final Spinner spinner;

    public EditorActionListener(SearchFragment fragment, Spinner spinner) {
        this.fragment = fragment;
        this.spinner = spinner;
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent e) {
        // Only the done, next and unspecified actions trigger this; any other action is left to
        // default handling.
        if(actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT &&
                actionId != EditorInfo.IME_ACTION_UNSPECIFIED) return false;
        if(spinner.getSelectedItemPosition() != 0) return false;
        // open the spinner so an item can be chosen
        spinner.performClick();
        if(v != null)
            ((InputMethodManager) fragment.host.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Returns false in every case, so the event is not consumed and the editor's default
        // action still runs.
        return false;
    }
}
