/*
 * Handles the "yes" button of the share prompt. It records that the prompt was shown, starts the
 * activity's share flow, closes the dialog and logs the choice to Firebase Analytics.
 */
package tormelin.torrdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class SharePromptClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final SharedPreferences prefs;
	public final AlertDialog dialog;
	
	public SharePromptClickListener(MainActivity activity, SharedPreferences prefs, AlertDialog dialog) {
		this.activity = activity;
		this.prefs = prefs;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		SharedPreferences.Editor editor = prefs.edit();
		// The flag is saved before sharing starts, so it is set even if the share flow is
		// abandoned.
		editor.putBoolean("sharePromptShown", true);
		editor.apply();
		activity.shareApp();
		dialog.dismiss();
		
		Bundle bundle = new Bundle();
		bundle.putString("button_pressed", "yes");
		FirebaseAnalytics.getInstance(activity).logEvent("share_prompt", bundle);
	}
}
