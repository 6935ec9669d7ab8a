package tormelin.torrdroid;

import android.content.DialogInterface;

/**
 * Closes the dialog and nothing else; no choice is recorded.
 */
public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int dialogCase = HistoryFragment.DEFAULT_DIALOG_CASE;
        dialog.dismiss();
    }
}
