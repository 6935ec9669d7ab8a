/*
 * ExitDialogController attaches this to the dialog's yes button after showing the dialog. The
 * activity is read from the controller at click time, not when the listener is built.
 */
package app.ads;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Dismisses the exit dialog and finishes the activity.
 */
public final class DismissClickListener implements View.OnClickListener {

    public final ExitDialogController controller;
    public final AlertDialog dialog;

    public DismissClickListener(ExitDialogController controller, AlertDialog dialog) {
        super();

        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        this.controller.activity.finish();
    }
}
