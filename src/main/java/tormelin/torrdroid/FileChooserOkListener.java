/*
 * Handles the chooser's confirm button. Each selected file that is not stored as a torrent is
 * deleted from disk and dropped from the dialog's file list. Stored files are kept, and together
 * they raise one notice. The selection is then cleared and the adapter refreshed.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public final class FileChooserOkListener implements DialogInterface.OnClickListener
{
  public final FileChooserDialog dialog;
  public FileChooserOkListener(FileChooserDialog dialog)
  {
    this.dialog = dialog;
  }
  @Override public void onClick(DialogInterface dialog, int which)
  {
    boolean anyStored = false;
    for(File file : this.dialog.selectedFiles) {
      if(!AppUtils.isTorrentStored(this.dialog.getBaseContext(), file.getAbsolutePath())) {
        AppUtils.deleteRecursive(file);
        this.dialog.files.remove(file);
        continue;
      }
      anyStored = true;
    }
    // One message covers any number of kept files; for example, two stored files out of five
    // selected still show it once.
    if(anyStored) {
      AlertDialog.Builder msgDialog = new AlertDialog.Builder(this.dialog);
      msgDialog.setMessage(R.string.alert_file_added_as_torrent);
      msgDialog.setPositiveButton(R.string.ok, new DismissOnClickListener());
      msgDialog.show();
    }
    this.dialog.selectedFiles.clear();
    this.dialog.adapter.updateSelectionUi();
    this.dialog.adapter.notifyDataSetChanged();
  }
}
