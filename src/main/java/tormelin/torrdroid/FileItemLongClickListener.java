package tormelin.torrdroid;

import android.view.View;

import java.io.File;

/**
 * Responsible for selecting/deselecting files on long click.
 */

public final class FileItemLongClickListener implements View.OnLongClickListener {

    public final FileChooserDialog.FileAdapter adapter;
    public final FileChooserDialog.FileAdapter.FileViewHolder item;
    public final File file;

    public FileItemLongClickListener(final FileChooserDialog.FileAdapter adapter, final File file,
                                     final FileChooserDialog.FileAdapter.FileViewHolder item) {

        this.adapter = adapter;
        this.file = file;
        this.item = item;
    }

    @Override
    public boolean onLongClick(final View v) {
        FileChooserDialog.FileAdapter fileAdapter = adapter;
        File fileItem = file;
        FileChooserDialog.FileAdapter.FileViewHolder holder = this.item;
			/*up directory*/
        if (!fileItem.equals(fileAdapter.chooser.currentDir.getParentFile())) {
            fileAdapter.toggleSelection(holder);
        }
        return true;
    }

}
