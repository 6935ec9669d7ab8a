package app.ads;

import android.view.View;

import androidx.appcompat.app.b_2;

/**
 * Dismisses the exit dialog and finishes the activity.
 */
public final class DismissClickListener implements View.OnClickListener {

    public final ExitDialogController controller;
    public final b_2 dialog;

    public DismissClickListener(ExitDialogController controller, b_2 dialog) {
        super();

        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // controller.activity is read at click time, so it must still be set when the button is
        // pressed.
        ExitDialogController controller = this.controller;
        b_2 dialog = this.dialog;

        dialog.dismiss();
        controller.activity.finish();
    }
}
