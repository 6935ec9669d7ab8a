/*
 * Unchecks every file of the current snapshot in both the adapter and the fragment's selected
 * array, then redraws the list.
 */
package app.torrent.detail;

import android.view.View;

public final class SelectNoneListener implements View.OnClickListener {
    public final FileListFragment fragment;

    public SelectNoneListener(FileListFragment fileListFragment) {
        this.fragment = fileListFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FileListAdapter fileListAdapter = this.fragment.adapter;
        // torrent is dereferenced directly, so the adapter must already hold a snapshot. Null
        // paths give zero iterations.
        String[] filePaths = fileListAdapter.torrent.filePaths;
        int length = filePaths == null ? 0 : filePaths.length;
        for (int i = 0; i < length; i++) {
            fileListAdapter.checkedStates.put(i, false);
            FileListFragment fileListFragment = (FileListFragment) fileListAdapter.listener;
            fileListFragment.selected[i] = false;
            DetailHost detailHost = fileListFragment.host;
            // As in SelectAllListener, the host hears one onSelectionChanged per file, not one per
            // click.
            if (detailHost != null) {
                detailHost.onSelectionChanged();
            }
        }
        fileListAdapter.notifyDataSetChanged();
    }
}
