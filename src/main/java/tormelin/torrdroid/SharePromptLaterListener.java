/*
 * Handles the "later" button of the share prompt. It moves the stored "shareAskAfter" threshold
 * forward. It marks the prompt as shown unless the remote config flag "show_share_repeatedly" is
 * true. It then saves both values with apply, dismisses the dialog and logs a "share_prompt"
 * analytics event with button_pressed set to "later".
 */
package tormelin.torrdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import config.AppComponent;

public final class SharePromptLaterListener implements View.OnClickListener {

    public final MainActivity mainActivity;
    public final SharedPreferences preferences;
    public final AlertDialog dialog;

    public SharePromptLaterListener(MainActivity mainActivity, SharedPreferences preferences, AlertDialog dialog) {
        this.mainActivity = mainActivity;
        this.preferences = preferences;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        // A missing count reads as 0, so nextAsk then becomes askAfter + 2.
        int downloadCount = preferences.getInt("downloadCount", 0);
        // With downloadCount 5 and askAfter 4, the next ask comes at 7. With downloadCount 1 it
        // comes at 6. From 2147483645 upward it stays at Integer.MAX_VALUE.
        int askAfter = preferences.getInt("shareAskAfter", 4);
        // Ask again two downloads later, without overflowing past Integer.MAX_VALUE
        int nextAsk = askAfter >= 2147483645 ? Integer.MAX_VALUE
                : downloadCount > askAfter ? downloadCount + 2 : askAfter + 2;
        // When the flag is true, "sharePromptShown" is left as it is, so the prompt can appear
        // again once the count reaches the new threshold.
        if (!AppComponent.instance.config.getBoolean("show_share_repeatedly")) {
            editor.putBoolean("sharePromptShown", true);
        }
        editor.putInt("shareAskAfter", nextAsk);
        // apply commits both keys together and writes them to disk asynchronously.
        editor.apply();
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putString("button_pressed", "later");
        FirebaseAnalytics.getInstance(mainActivity).logEvent("share_prompt", bundle);
    }
}
