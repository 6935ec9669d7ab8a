/*
 * Dismisses the consent dialog and records consent as refused. When a callback is set and the
 * "showWelcome" config flag is true, it also shows the instructions on MainActivity.
 */
package tormelin.torrdroid;

import android.app.AlertDialog;
import android.view.View;

import config.AppComponent;

public final class DismissAndWelcomeListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final GdprHelper owner;

    public DismissAndWelcomeListener(GdprHelper gdprHelper, AlertDialog alertDialog) {
        this.owner = gdprHelper;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        GdprHelper gdprHelper = this.owner;
        gdprHelper.getClass();
        this.dialog.dismiss();
        gdprHelper.setConsent(false);
        GdprHelper.GdprCallback gdprCallback = gdprHelper.callback;
        if (gdprCallback != null) {
            // The callback must be MainActivity; any other GdprCallback fails this cast.
            MainActivity mainActivity = (MainActivity) gdprCallback;
            if (AppComponent.instance.config.getBoolean("showWelcome")) {
                mainActivity.showInstructions();
            }
        }
    }
}
