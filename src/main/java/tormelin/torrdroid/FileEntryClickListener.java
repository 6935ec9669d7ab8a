/*
 * Handles a tap on a file chooser entry. The chooser's selectionState and type decide whether the
 * tap toggles the entry's selection, browses into a folder, returns a file path or opens the file.
 */
package tormelin.torrdroid;

import android.view.View;

import java.io.File;

public final class FileEntryClickListener implements View.OnClickListener {
    public final FileChooserDialog.FileAdapter adapter;
    public final File file;
    public final FileChooserDialog.FileAdapter.FileViewHolder holder;

    public FileEntryClickListener(FileChooserDialog.FileAdapter adapter, File file, FileChooserDialog.FileAdapter.FileViewHolder holder) {
        this.adapter = adapter;
        this.file = file;
        this.holder = holder;
    }

    @Override
    public final void onClick(final View v) {
        // Set action for this button
        if (file.isDirectory()) {
            if (adapter.chooser.selectionState == 1) {
                // The parent of the current directory cannot be selected while selectionState is
                // 1.
                if (!file.equals(adapter.chooser.currentDir.getParentFile())) {
                    adapter.toggleSelection(holder);
                }
            } else adapter.chooser.browseTo(file);
        } else if (file.isFile()) {
            // With type 1 a tapped file becomes the result and the chooser finishes; with type 3
            // it is toggled or opened; any other type ignores taps on files.
            if (adapter.chooser.type == 1) {
                adapter.chooser.setResultPath(file.getAbsolutePath());
                adapter.chooser.finish();
            } else if (adapter.chooser.type == 3) {
                if (adapter.chooser.selectionState == 1) {
                    adapter.toggleSelection(holder);
                } else AppUtils.openFile(adapter.chooser, file);
            }
        }
    }
}
