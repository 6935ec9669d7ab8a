/*
 * When the view is tapped, opens a fixed social page address through AppUtils.openUrl, using the
 * About screen's application context.
 */
package tormelin.torrdroid;

import android.view.View;

public final class FacebookClickListener implements View.OnClickListener {

	public final AboutActivity activity;
	
	public FacebookClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		AppUtils.openUrl(activity.getApplicationContext(), "https://www.facebook.com/exampleapp/");
	}
}
