/*
 * Records a file's checkbox change in the adapter and in the owning fragment's selection array,
 * logs an analytics event, and tells the host that the selection changed.
 */
package app.torrent.detail;

import android.widget.CompoundButton;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FileCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final FileListAdapter adapter;
    public final FileListAdapter.FileViewHolder holder;

    public FileCheckListener(FileListAdapter adapter, FileListAdapter.FileViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        FileListAdapter fileListAdapter = this.adapter;
        // NO_POSITION (-1) comes back while the holder is not bound to an item, so such events are
        // ignored.
        int position = this.holder.getAdapterPosition();
        // Binding calls setChecked with the stored value. Because that value equals checkedStates,
        // a rebind never logs or notifies again.
        if (position >= 0 && fileListAdapter.checkedStates.get(position) != isChecked) {
            fileListAdapter.checkedStates.put(position, isChecked);
            FirebaseAnalytics.getInstance(this.holder.checkBox.getContext()).logEvent("file_priority_toggled", null);
            // The adapter's listener must be a FileListFragment, and its selected array must hold
            // an entry for every position.
            FileListFragment fileListFragment = (FileListFragment) fileListAdapter.listener;
            fileListFragment.selected[position] = isChecked;
            DetailHost detailHost = fileListFragment.host;
            if (detailHost != null) {
                detailHost.onSelectionChanged();
            }
        }
    }
}
