/*
 * Checks every file in the list, updating both the adapter's checked states and the fragment's
 * selected array, then redraws all rows.
 */
package app.torrent.detail;

import android.view.View;

public final class SelectAllListener implements View.OnClickListener {
    public final FileListFragment fragment;

    public SelectAllListener(FileListFragment fileListFragment) {
        this.fragment = fileListFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FileListAdapter fileListAdapter = this.fragment.adapter;
        String[] filePaths = fileListAdapter.torrent.filePaths;
        int length = filePaths == null ? 0 : filePaths.length;
        for (int i = 0; i < length; i++) {
            fileListAdapter.checkedStates.put(i, true);
            FileListFragment fileListFragment = (FileListFragment) fileListAdapter.listener;
            fileListFragment.selected[i] = true;
            DetailHost detailHost = fileListFragment.host;
            // The host is told once per file, so a torrent with 5 files triggers 5
            // onSelectionChanged calls.
            if (detailHost != null) {
                detailHost.onSelectionChanged();
            }
        }
        // Rebinding sets each checkbox to a value equal to its stored state, so FileCheckListener
        // logs nothing.
        fileListAdapter.notifyDataSetChanged();
    }
}
