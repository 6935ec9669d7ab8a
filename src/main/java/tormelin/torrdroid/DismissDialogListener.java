package tormelin.torrdroid;

import android.content.DialogInterface;

/**
 * Stateless listener for buttons that only close their dialog, so one instance can serve any
 * dialog.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {

    /**
     * Dismiss the dialog with no action
     *
     * @param dialog The dialog.
     * @param which The button clicked in the dialog
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss(); // just exit the dialog
    }
}
