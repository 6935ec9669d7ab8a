/*
 * A dismiss callback that sets the owner's errorDialog field to null whenever the dialog it is
 * attached to closes.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener
{
    public final AppodealConsent owner;
    public DismissListener(AppodealConsent owner)
    {
        this.owner = owner;
    }
    @Override public void onDismiss(DialogInterface dialog)
    {
       // drop the reference to the dismissed dialog
        owner.errorDialog = null;
    }
}
