/*
 * Drops the owner's reference to the loading dialog once it is dismissed, so later consent
 * callbacks find it null and skip dismissing it.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final AppodealConsent owner;

    public DismissListener2(AppodealConsent owner) {this.owner = owner;}

    @Override
    public final void onDismiss(DialogInterface dialog) {
        owner.loadingDialog = null;
    }
}
