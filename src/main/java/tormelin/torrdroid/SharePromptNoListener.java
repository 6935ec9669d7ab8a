/*
 * Handles the "no" button of the share prompt. It marks the prompt as shown, moves the threshold
 * to Integer.MAX_VALUE, saves with apply, dismisses the dialog and logs a "share_prompt" event
 * with button_pressed "no".
 */
package tormelin.torrdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class SharePromptNoListener implements View.OnClickListener {

    public final MainActivity mainActivity;
    public final SharedPreferences preferences;
    public final AlertDialog dialog;

    public SharePromptNoListener(MainActivity mainActivity, SharedPreferences preferences, AlertDialog dialog) {
        this.mainActivity = mainActivity;
        this.preferences = preferences;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sharePromptShown", true);
        // At Integer.MAX_VALUE the overflow guard in SharePromptLaterListener also keeps the
        // threshold pinned there.
        editor.putInt("shareAskAfter", Integer.MAX_VALUE);
        editor.apply();
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putString("button_pressed", "no");
        FirebaseAnalytics.getInstance(mainActivity).logEvent("share_prompt", bundle);
    }
}
