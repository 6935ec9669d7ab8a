/*
 * Fetches search suggestions for text typed into the browse dialog and hands them to the given
 * adapter through FetchListTask.
 */
package tormelin.torrdroid;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

public final class SuggestionWatcher implements TextWatcher {
    public final ArrayAdapter adapter;

    public SuggestionWatcher(ArrayAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: "ab" starts nothing, while "abc" starts a request; each later edit starts
        // another, and Uri.encode turns "big buck" into "big%20buck".
        if (s.length() >= 3) {
            String query = "http://suggestqueries.google.com/complete/search?client=chrome&q=" +
                    Uri.encode(s.toString());
            new FetchListTask(adapter).execute(query);
        }
    }
}
