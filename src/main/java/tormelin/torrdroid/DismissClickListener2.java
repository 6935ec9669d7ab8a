/*
 * Closes the dialog whose button was clicked, and does nothing else.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DismissClickListener2 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
