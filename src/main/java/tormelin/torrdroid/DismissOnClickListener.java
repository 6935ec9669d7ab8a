package tormelin.torrdroid;

import android.content.DialogInterface;

/**
 * Closes the dialog for any button pressed; no choice is recorded.
 */
public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
