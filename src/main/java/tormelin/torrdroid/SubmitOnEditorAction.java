/*
 * Makes the keyboard's editor action submit the dialog: any action ID is passed to the listener as
 * a positive-button click on the stored dialog, and returning true marks the event as handled.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class SubmitOnEditorAction implements TextView.OnEditorActionListener {
    public final DialogInterface.OnClickListener listener;
    public final AlertDialog dialog;

    public SubmitOnEditorAction(ActionDialogListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        listener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);

        return true;
    }
}
