/*
 * Copies each new history list into the fragment's adapter and redraws it; the fragment's adapter
 * must exist before the first change arrives.
 */
package observers;

import androidx.lifecycle.Observer;

import java.util.List;

import tormelin.torrdroid.HistoryFragment;
import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.SearchHistoryAdapter;

/**
 * Fills the history list with the saved searches each time the view model's list changes.
 */
public final class HistoryObserver implements Observer<List<ListItem>> {
    public final HistoryFragment fragment;

    public HistoryObserver(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(List<ListItem> items) {
        SearchHistoryAdapter adapter = fragment.adapter;
        adapter.items.clear();
        // A null list leaves the adapter empty rather than causing a failure.
        if (items != null) {
            adapter.items.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }
}
