/*
 * Records a user's GDPR consent choice for the AdColony ad SDK. After the base helper handles the
 * choice, it writes the GDPR flag and consent string into AdColony's app options and logs the
 * answer as an analytics event.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.os.Bundle;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;

import analytics.AnalyticsTracker;
import config.AppComponent;

public final class AdColonyConsent extends GdprHelper {

	public AdColonyConsent(Activity activity, GdprCallback callback) {
		super(activity, callback);
	}

	@Override
	public String getAppName() {
		return "AdColony";
	}

	@Override
	public void setConsent(boolean consent) {
		super.setConsent(consent);
		
		AdColonyAppOptions options = AdColony.getAppOptions();
		// With no app options set, nothing is pushed to AdColony and no event is logged.
		if (options == null)
			return;

		boolean gdprApplicable = AppComponent.instance.config.prefs.getBoolean("gdprApplicable", false);
		
		options.setPrivacyFrameworkRequired("GDPR", gdprApplicable).setPrivacyConsentString("GDPR", consent ? "1" : "0");
		AdColony.setAppOptions(options);
		
		Bundle b = new Bundle();
		b.putString("provider", "AdColony");
		b.putBoolean("consent", consent);
		b.putString("zone", "gdpr");
		b.putString("site", activity.getLocalClassName());
		AnalyticsTracker.instance.logEvent("consentResponse", b);
	}
}
