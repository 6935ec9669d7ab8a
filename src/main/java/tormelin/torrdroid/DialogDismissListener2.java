/*
 * A button click handler that closes its dialog, whichever button was pressed.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DialogDismissListener2 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
