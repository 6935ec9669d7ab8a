/*
 * Toggles a text input from a compound button. Checking it shows and focuses the input and opens
 * the soft keyboard, and unchecking it hides the input again.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final SearchFragment fragment;
    public final EditText input;

    public CheckedChangeListener(SearchFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            input.setVisibility(View.VISIBLE);
            input.requestFocus();
            // The button's label is cleared while the input is visible and is restored from
            // R.string.autoDownload when the button is unchecked.
            buttonView.setText("");
            ((InputMethodManager) fragment.host.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // GONE, not INVISIBLE, so the hidden input takes no layout space.
            input.setVisibility(View.GONE);
            buttonView.setText(fragment.getString(R.string.autoDownload));
        }
    }
}
