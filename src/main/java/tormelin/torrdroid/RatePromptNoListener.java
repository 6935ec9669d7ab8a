/*
 * Handles the No button of the rating prompt. It logs a rate_prompt analytics event with
 * button_pressed set to no, sets askFeedbackAfter to Integer.MAX_VALUE, closes the prompt and
 * opens the feedback dialog.
 */
package tormelin.torrdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class RatePromptNoListener implements View.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final AlertDialog dialog;

    public RatePromptNoListener(final MainActivity activity, final SharedPreferences prefs, final AlertDialog dialog) {
        this.activity = activity;
        this.prefs = prefs;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_pressed", "no");
        FirebaseAnalytics.getInstance(activity).logEvent("rate_prompt", bundle);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("askFeedbackAfter", Integer.MAX_VALUE);
        // apply writes in the background, so the dialog closes without waiting for the disk.
        editor.apply();
        // The prompt closes before the feedback dialog opens, so the two are never shown together.
        dialog.dismiss();
        activity.showFeedbackDialog();
    }
}
