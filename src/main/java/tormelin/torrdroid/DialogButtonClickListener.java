/*
 * Handles button taps in the file chooser. Mode 0 opens a dialog asking for a new folder name, and
 * a CreateFolderListener then creates that folder in the chooser's current directory; every other
 * mode dismisses the AlertDialog given as source.
 */
package tormelin.torrdroid;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public final class DialogButtonClickListener implements View.OnClickListener {

	/**
	 * Chooses the branch in onClick; source must be a FileChooserDialog for 0 and an AlertDialog
	 * for any other value, or the cast fails.
	 */
	public final int mode;
	public final Object source;

	public DialogButtonClickListener(Object source, int mode) {
		this.mode = mode;
		this.source = source;
	}

	@Override
	public void onClick(View view) {
		switch (mode) {
			case 0:
				FileChooserDialog dialog = (FileChooserDialog) source;

				// A folder can be created only in a readable and writable directory.
				if (!dialog.currentDir.canRead() || !dialog.currentDir.canWrite()) {
					Toast.makeText(dialog.getApplicationContext(), R.string.invalid_choose_dir, Toast.LENGTH_LONG).show();
					return;
				}

				// Reuses the add_link_dialog layout; only its input hint is changed to ask for a
				// folder name.
				View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.add_link_dialog, null);
				final EditText folderNameInput = (EditText) dialogView.findViewById(R.id.link);
				folderNameInput.setHint(R.string.new_folder_name);
				AlertDialog.Builder builder = new AlertDialog.Builder(dialog);
				builder.setView(dialogView);

				builder.setPositiveButton(R.string.create, new CreateFolderListener(dialog, folderNameInput));
				builder.setNegativeButton(R.string.cancel, new DialogDismissListener(0));
				builder.create().show();
				break;
			default:
				((AlertDialog) source).dismiss();
				break;
		}
	}
}
