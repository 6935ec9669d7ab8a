/*
 * Handles the "later" button of the rate prompt. It pushes the next prompt two asks further on,
 * and marks the prompt as shown unless remote config allows it to repeat. It then logs the choice
 * to Firebase Analytics and closes the dialog.
 */
package tormelin.torrdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import config.AppComponent;

public final class RatePromptLaterListener implements View.OnClickListener {
	public final MainActivity activity;
	public final SharedPreferences prefs;
	public final int askCount;
	public final AlertDialog dialog;
	
	public RatePromptLaterListener(MainActivity activity, SharedPreferences prefs, int askCount, AlertDialog dialog) {
		this.activity = activity;
		this.prefs = prefs;
		this.askCount = askCount;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		SharedPreferences.Editor editor = prefs.edit();
		// When the remote flag is true, ratingShown stays unset, so the prompt can come back at
		// the later count.
		if(!AppComponent.instance.config.getBoolean("show_rating_repeatedly")) {
			editor.putBoolean("ratingShown", true);
		}
		
		// For example, declining at ask 3 stores 5 as the count after which feedback is asked
		// again.
		int askAfter = askCount + 2;
		editor.putInt("askFeedbackAfter", askAfter);
		// apply() saves the preferences asynchronously, so the click does not block the UI thread.
		editor.apply();
		
		Bundle bundle = new Bundle();
		bundle.putString("button_pressed", "later");
		FirebaseAnalytics.getInstance(activity).logEvent("rate_prompt", bundle);
		dialog.dismiss();
	}
}
