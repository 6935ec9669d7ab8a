/*
 * Dismisses the dialog on any button press; neither the stored which value nor the pressed button
 * index changes the outcome.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int which;

    public DialogDismissListener(int which) {this.which = which;}

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch(which) {
            case 0:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
        }
    }
}
