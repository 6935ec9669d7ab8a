/*
 * Marks the owning consent helper as cancelled when its loading dialog is cancelled, so a form
 * that loads afterwards is not shown.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final AppodealConsent owner;

    public CancelListener(AppodealConsent owner) {this.owner = owner;}

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.cancelled = true;
    }
}
