/*
 * Closes the owning dialog on any button click, ignoring which button it was.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DialogDismissListenerAlt implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
