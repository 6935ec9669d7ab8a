/*
 * Creates a folder, named by the input, inside the chooser's current directory. On success it
 * browses into the folder and closes the naming dialog; each failure shows a toast and leaves the
 * dialog open.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public final class CreateFolderListener implements DialogInterface.OnClickListener {
    public final FileChooserDialog dialog;
    public final EditText input;

    public CreateFolderListener(FileChooserDialog dialog, EditText input) {
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        final String name = input.getText().toString();
        // reject names made only of dots or containing reserved characters
        if (name == null || name.matches("\\.+|(.*[/\\\\?*:<>|\"]+).*")) {
            Toast.makeText(dialog.getApplicationContext(), R.string.invalid_file_name, Toast.LENGTH_LONG).show();
        } else {
            final File file = new File(dialog.currentDir, name);
            // The chooser's listed entries are checked first, so an existing folder gets its own
            // message instead of the generic mkdir failure.
            if (dialog.files.contains(file)) {
                Toast.makeText(dialog.getApplicationContext(), R.string.error_directory_exists, Toast.LENGTH_LONG).show();
            } else if (!file.mkdir()) {
                Toast.makeText(dialog.getApplicationContext(), R.string.invalid_choose_dir, Toast.LENGTH_LONG).show();
            } else {
                dialog.browseTo(file);
                dlg.dismiss();
            }
        }
    }
}
