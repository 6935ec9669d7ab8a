package app.torrent.detail;

import android.widget.CompoundButton;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Keeps three copies of a file's checked state in step when a row's checkbox changes: the
 * adapter's checkedStates, the fragment's selected array and the host.
 */
public final class FileCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final FileListAdapter adapter;
    public final FileListAdapter.FileViewHolder holder;

    public FileCheckListener(FileListAdapter adapter2, FileListAdapter.FileViewHolder holder2) {
        this.adapter = adapter2;
        this.holder = holder2;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        FileListAdapter fileListAdapter = this.adapter;
        int c = this.holder.getAdapterPosition();
        // This acts only when the new value differs from the stored one. Rebinding a row calls
        // setChecked with the stored value, so rebinding logs nothing and notifies no one.
        if (c >= 0 && fileListAdapter.checkedStates.get(c) != z) {
            fileListAdapter.checkedStates.put(c, z);
            FirebaseAnalytics.getInstance(this.holder.checkBox.getContext()).logEvent("file_priority_toggled", null);
            // The adapter's listener must be a FileListFragment. Any other FileSelectionListener
            // throws ClassCastException here.
            FileListFragment fileListFragment = (FileListFragment) fileListAdapter.listener;
            fileListFragment.selected[c] = z;
            DetailHost detailHost = fileListFragment.host;
            if (detailHost != null) {
                detailHost.onSelectionChanged();
            }
        }
    }
}
