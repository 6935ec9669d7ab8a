/*
 * Runs one of two actions when a dialog closes, chosen by kind. Kind 0 records in the given
 * SharedPreferences that the instructions were seen. Any other kind shows the native ad held by
 * the given ExitDialogController, if it has one.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.ads.ExitDialogController;
import app.ads.NativeAd;

public final class DismissActionListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                // The target's type must match the kind, since each branch casts it without a
                // check.
                SharedPreferences sharedPreferences = (SharedPreferences) this.target;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("instructions_seen", true);
                editor.apply();
                return;
            default:
                NativeAd nativeAd = ((ExitDialogController) this.target).nativeAd;
                if (nativeAd != null) {
                    nativeAd.show();
                    return;
                }
                return;
        }
    }
}
