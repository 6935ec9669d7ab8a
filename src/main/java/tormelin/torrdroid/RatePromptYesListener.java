/*
 * Handles the Yes button of the rating prompt. It logs a rate_prompt event with button_pressed set
 * to yes, sets ratingShown in preferences and closes the prompt. It then opens this app's store
 * listing, first through the market scheme and, if nothing handles that, through the web page.
 */
package tormelin.torrdroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class RatePromptYesListener implements View.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final AlertDialog dialog;

    public RatePromptYesListener(final MainActivity activity, final SharedPreferences prefs, final AlertDialog dialog) {
        this.activity = activity;
        this.prefs = prefs;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        Bundle bundle = new Bundle();
        bundle.putString("button_pressed", "yes");
        FirebaseAnalytics.getInstance(activity).logEvent("rate_prompt", bundle);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ratingShown", true);
        editor.apply();
        dialog.dismiss();
        // The running app's package name identifies its listing in both links.
        final String appPackageName = activity.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it;
        // NEW_TASK together with MULTIPLE_TASK starts it in a task of its own.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.addFlags(flags | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
            // The same intent and flags are reused with only the data swapped. A second
            // ActivityNotFoundException is not caught here and leaves onClick.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            activity.startActivity(intent);
        }
    }
}
