package tormelin.torrdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class SharePromptClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final SharedPreferences prefs;
	public final androidx.appcompat.app.b_2 dialog;
	
	public SharePromptClickListener(MainActivity activity, SharedPreferences prefs, androidx.appcompat.app.b_2 dialog) {
		this.activity = activity;
		this.prefs = prefs;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		SharedPreferences.Editor editor = prefs.edit();
		// The flag is saved before sharing starts, so the prompt counts as answered even if
		// sharing leaves the activity.
		editor.putBoolean("sharePromptShown", true);
		editor.apply();
		activity.shareApp();
		dialog.dismiss();
		
		// Logged after the dialog is dismissed, with the answer recorded as "yes".
		Bundle bundle = new Bundle();
		bundle.putString("button_pressed", "yes");
		FirebaseAnalytics.getInstance(activity).logEvent("share_prompt", bundle);
	}
}
