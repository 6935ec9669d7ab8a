/*
 * Deferred task that hands a ListItem and its Bundle to the adapter of the HistoryFragment at
 * pager position 0, which updates that item when the task runs.
 */
package tormelin.torrdroid;

import android.os.Bundle;

public final class OpenItemRunnable implements Runnable {
    public final MainActivity activity;
    public final Bundle bundle;
    public final ListItem item;

    public OpenItemRunnable(MainActivity mainActivity, ListItem searchHistoryItem, Bundle bundle) {
        this.activity = mainActivity;
        this.item = searchHistoryItem;
        this.bundle = bundle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ((HistoryFragment) activity.pagerAdapter.getFragment(0)).adapter.updateItem(item, bundle);
    }
}
