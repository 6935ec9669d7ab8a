/*
 * Shows the search history as a list page. On view creation it builds a SearchHistoryAdapter,
 * observes the activity-wide SearchViewModel's items and binds SearchService; search events from
 * the service then insert or refresh rows. Multi-selection runs through an action mode that shows
 * the selection count and offers delete and select-all. Torrent readiness and file errors pass
 * straight to callbacks, and a started download triggers deactivation of its query on the handler.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import observers.HistoryObserver;

public class HistoryFragment extends PagedActivity.PageFragment implements SearchHistoryAdapter.SearchCardHolder.Listener, SearchService.SearchListener, DeactivateTorrentTask.DeactivateCallback {

    /**
     * Must be set by the owner before onTorrentReady or onFileError arrive, since both call it
     * without a null check.
     */
    public AddTorrentTask.AddTorrentCallback callbacks;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; updateActionMode uses it
     * to decide whether to start the mode or refresh it.
     */
    public ActionMode actionMode;
    public MultiSelectCallback actionModeCallback = new MultiSelectCallback();
    public SearchHistoryAdapter adapter;
    public AppCompatActivity host;
    /**
     * Bound to the looper of the thread that creates the fragment; the delayed prompt and the
     * deactivation run there.
     */
    public final Handler handler = new Handler();
    public SearchService service;
    public SearchViewModel viewModel;

    @Override
    public void onDeselected() {
		// The adapter exists only after onCreateView, so a page switch before then does nothing.
		if (adapter != null) {
			adapter.clearSelection();
			updateActionMode();
		}
    }

    public final class MultiSelectCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_multi_select_downloads, menu);
            actionMode = mode;
            // The multi-select menu's resume and pause items are hidden on this page.
            menu.findItem(R.id.resume).setVisible(false);
            menu.findItem(R.id.pause).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs again after each invalidate; an empty selection ends the mode, which then
            // clears the selection and nulls actionMode.
            if (adapter.selectedPositions.size() > 0) {
                mode.setTitle(host.getString(R.string.items_selected, new Object[] {Integer.valueOf(adapter.selectedPositions.size())}));
            } else {
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.deleteAll) {
				AlertDialog.Builder b = new AlertDialog.Builder(host);
				b.setMessage(R.string.confirmDelete);
				b.setPositiveButton(R.string.yes, new SelectionActionListener(HistoryFragment.this, 0));
				b.setNegativeButton(R.string.no, new DismissClickListener2());
				b.show();
				
				return true;
			} else if (id != R.id.selectAll) {
				return false;
			}
			
			int i = 0;
			// Selects every row unless all are already selected; e.g. with 3 items and 1 selected,
			// indices 0, 1 and 2 are added and all rows are rebound.
			if (!adapter.items.isEmpty() && adapter.items.size() != adapter.selectedPositions.size()) {
				while (i < adapter.items.size()) {
					adapter.selectedPositions.add(Integer.valueOf(i));
					i++;
				}
				adapter.notifyDataSetChanged();
			}
			updateActionMode();
			return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection();
        }
    }

    public void updateActionMode() {
        // With no active mode, one is started only for a non-empty selection; otherwise invalidate
        // reruns onPrepareActionMode, which retitles the mode or finishes it.
        if (actionMode == null) {
            if (adapter.selectedPositions.size() > 0) {
                host.getDelegate().startSupportActionMode(actionModeCallback);
            }
        } else {
            actionMode.invalidate();
        }
    }

    @Override
    public String getScreenName() {
		return "History";
    }

	@Override
    public void onSearchQueued(ListItem item) {
		// Queuing an item already in the list changes nothing; new items go to index 0, so the
		// newest is first.
		if (!adapter.items.contains(item)) {
			adapter.items.add(0, item);
			// If the list was empty before this insertion, the whole set is refreshed; otherwise
			// only position 0 is announced as inserted.
			if (adapter.items.size() == 1)
				adapter.notifyDataSetChanged();
			else
				adapter.notifyItemRangeInserted(0, 1);
			adapter.recyclerView.scrollToPosition(0);
		}
    }

	@Override
    public void onSearchStarted(ListItem item, Bundle extras) {
		adapter.updateItem(item, extras);
    }

	@Override
    public void onResultsUpdated(ListItem item) {
		adapter.updateItem(item, null);
		// The results extra can carry a message; only the adult-content no-result text triggers
		// the safe search prompt.
		if (item.extra instanceof String) {
			String message = (String) item.extra;
			if (message.equals(getString(R.string.no_result_adult_content))) {
				AlertDialog dialog = new AlertDialog.Builder(host)
						.setMessage(R.string.safe_search_prompt)
						.setPositiveButton(R.string.yes, new SafeSearchDisableListener(this, item))
						.setNegativeButton(R.string.no, new DismissClickListener2())
						.create();
				// The prompt is not shown at once; it is handed to DispatchRunnable 1600 ms later.
				handler.postDelayed(new DispatchRunnable(1, HistoryFragment.this, dialog), 1600L);
			}
		}
    }

	@Override
	public void onDownloadStarted(ListItem query, DownloadItem download) {
		// Deactivation is posted to the handler rather than run inline.
		handler.post(new DeactivateRunnable(this, query, download));
	}

	@Override
    public void onTorrentReady(DownloadItem download) {
        callbacks.onTorrentReady(download);
    }

	@Override
    public void onFileError() {
        callbacks.onFileError();
    }

    @Override
    public void onDestroyView() {
        if (service != null) {
            // Unbinds with the view model's connection, the same one passed to bindService in
            // onCreateView.
            host.unbindService(viewModel.serviceConnection);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = (AppCompatActivity) getActivity();
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(host));
		// Converts 16dp and 64dp to pixels for the top and bottom padding; the sides stay at 0.
		recyclerView.setPadding(0, AppUtils.dpToPx(host, 16f), 0, AppUtils.dpToPx(host, 64f));
        recyclerView.setAdapter(adapter = new SearchHistoryAdapter(host, this));
        // Scoped to the host activity, so the view model and its items outlive this view and are
        // shared with that activity's other fragments.
        viewModel = new ViewModelProvider(host).get(SearchViewModel.class);
        viewModel.items.observe(getViewLifecycleOwner(), new HistoryObserver(this));
        Intent intent = new Intent(requireActivity(), SearchService.class);
        // The service is created if it is not running.
        host.bindService(intent, viewModel.serviceConnection, Context.BIND_AUTO_CREATE);
        return recyclerView;
    }
}
