/*
 * Confirm action of a safe-search prompt. It switches the "safe_search" preference off in the
 * default shared preferences and then queues the given search through the fragment's service.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SafeSearchDisableListener implements DialogInterface.OnClickListener {
    public final ListItem item;
    public final HistoryFragment owner;

    public SafeSearchDisableListener(HistoryFragment historyFragment, ListItem searchHistoryItem) {
        this.owner = historyFragment;
        this.item = searchHistoryItem;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        HistoryFragment historyFragment = this.owner;
        ListItem searchHistoryItem = this.item;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(historyFragment.host).edit();
        editor.putBoolean("safe_search", false);
        // apply() writes to disk in the background, but the in-memory preferences already read
        // false before the search is queued.
        editor.apply();
        historyFragment.service.onSearchQueued(searchHistoryItem);
    }
}
