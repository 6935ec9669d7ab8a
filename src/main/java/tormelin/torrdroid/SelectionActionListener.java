/*
 * Dialog button handler with two actions chosen by kind. Kind 0 deletes the selected search
 * history entries: it removes them from the adapter's list, animates the change through DiffUtil,
 * deletes each one in the view model and refreshes the action mode. Any other kind stops all
 * downloads through DownloadService and then completes the app update.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class SelectionActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public SelectionActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                HistoryFragment historyFragment = (HistoryFragment) this.target;
                dialog.dismiss();
                SearchHistoryAdapter searchHistoryAdapter = historyFragment.adapter;
                // The new list is built on a copy, so the diff can compare the adapter's unchanged
                // list against it.
                ArrayList remaining = new ArrayList(searchHistoryAdapter.items);
                ArrayList removed = new ArrayList();
                for (Integer num : searchHistoryAdapter.selectedPositions) {
                    int position = num;
                    // A position outside the list adds null instead of throwing.
                    removed.add(position < searchHistoryAdapter.items.size() && position >= 0 ? (ListItem) searchHistoryAdapter.items.get(position) : null);
                }
                remaining.removeAll(removed);
                // The diff is calculated before the adapter's list is replaced, because the
                // callback reads the old list from it. The updates are dispatched only after the
                // swap and the cleared selection, so the rebound rows show the new contents.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SearchHistoryAdapter.SearchDiffCallback(searchHistoryAdapter.items, remaining));
                searchHistoryAdapter.items.clear();
                searchHistoryAdapter.items.addAll(remaining);
                searchHistoryAdapter.selectedPositions.clear();
                diffResult.dispatchUpdatesTo(searchHistoryAdapter);
                SearchViewModel searchViewModel = historyFragment.viewModel;
                Iterator it = removed.iterator();
                while (it.hasNext()) {
                    searchViewModel.deleteSearch((ListItem) it.next());
                }
                historyFragment.updateActionMode();
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                Intent intent = new Intent(mainActivity, DownloadService.class);
                // Downloads are stopped before the update is installed.
                intent.setAction("stopAll");
                mainActivity.startService(intent);
                mainActivity.appUpdateManager.completeUpdate();
                return;
        }
    }
}
