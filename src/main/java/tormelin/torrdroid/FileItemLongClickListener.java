/*
 * A long-click handler for one row of the file chooser. It toggles that row's selection through
 * the adapter, except for the row that points to the parent of the current directory.
 */
package tormelin.torrdroid;

import android.view.View;

import java.io.File;

/**
 * Responsible for selecting/deselecting files on long click.
 */

public final class FileItemLongClickListener implements View.OnLongClickListener {

    public final FileChooserDialog.FileAdapter adapter;
    public final FileChooserDialog.FileAdapter.FileViewHolder holder;
    public final File file;

    public FileItemLongClickListener(final FileChooserDialog.FileAdapter adapter, final File file,
                                     final FileChooserDialog.FileAdapter.FileViewHolder holder) {

        this.adapter = adapter;
        this.file = file;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(final View v) {
			/*up directory*/
        if (!file.equals(adapter.chooser.currentDir.getParentFile())) {
            adapter.toggleSelection(holder);
        }
        // Returning true consumes the long press, so no ordinary click follows, even on the
        // parent-directory row.
        return true;
    }

}
