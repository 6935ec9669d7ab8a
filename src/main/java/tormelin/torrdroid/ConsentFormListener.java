/*
 * Reacts to each stage of the Appodeal consent form. On load it swaps the loading dialog for the
 * form, and on error it shows a single error dialog. On close it stores the user's answer,
 * forwards it to Appodeal and logs an analytics event. It reads and writes the owner's cancelled,
 * formOpened, loadingDialog and errorDialog fields, which AppodealConsent and its dialog listeners
 * share.
 */
package tormelin.torrdroid;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.appodeal.ads.Appodeal;
import com.appodeal.consent.Consent;
import com.appodeal.consent.ConsentForm;
import com.appodeal.consent.ConsentManagerError;
import com.appodeal.consent.IConsentFormListener;

import config.AppComponent;
import analytics.AnalyticsTracker;
import analytics.Analytics;

/**
 * The {@link IConsentFormListener} implementation that handles the relevant callbacks.
 */
public final class ConsentFormListener implements IConsentFormListener {
    public final AppodealConsent owner;

    public ConsentFormListener(AppodealConsent owner) {this.owner = owner;}

    @Override
    public final void onConsentFormClosed(Consent consent) {
        // Cleared on close so that a later load or error callback may again show a form or an
        // error dialog.
        owner.formOpened = false;
        // GDPR answers go through the helper's setConsent; answers from other zones are kept as a
        // "ccpa" boolean in the default shared preferences.
        if(consent.isGDPRScope()) {
            owner.setConsent(consent.getBooleanStatus());
        } else {
            PreferenceManager.getDefaultSharedPreferences(owner.activity)
                    .edit().putBoolean("ccpa", consent.getBooleanStatus()).apply();
        }
        Appodeal.updateConsent(consent);
        if(owner.callback != null) {
            consent.getBooleanStatus();
            // Showing the welcome instructions needs the callback to be a MainActivity, because it
            // is cast to one here.
            if(AppComponent.instance.config.getBoolean("showWelcome"))
                MainActivity.class.cast(owner.callback).showInstructions();
        }
        Analytics.instance.log();
        final Bundle bundle = new Bundle();
        bundle.putString("provider", owner.getAppName());
        bundle.putBoolean("consent", consent.getBooleanStatus());
        bundle.putString("zone", consent.isGDPRScope() ? "gdpr" : "ccpa");
        bundle.putString("site", owner.activity.getLocalClassName());
        AnalyticsTracker.instance.logEvent("consentResponse", bundle);
    }

    @Override
    public final void onConsentFormLoaded(ConsentForm consentForm) {
        // The form is shown only if the activity is not finishing, the user did not cancel the
        // loading dialog and no form is already open.
        if(!owner.activity.isFinishing() && !owner.cancelled && !owner.formOpened) {
            if(owner.loadingDialog != null) {
                owner.loadingDialog.dismiss();
                owner.loadingDialog = null;
            }
            consentForm.show();
        }
    }

    @Override
    public final void onConsentFormOpened() {
        owner.formOpened = true;
    }

    @Override
    public final void onConsentFormError(ConsentManagerError consentManagerError) {
        Analytics.instance.log();
        if(owner.loadingDialog != null) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }
        // A non-null errorDialog means one is already showing, so repeated errors never stack
        // dialogs.
        if(!owner.activity.isFinishing() && !owner.formOpened && owner.errorDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
            builder.setMessage(R.string.consent_form_load_error);
            builder.setPositiveButton(R.string.ok, null);
            builder.setOnDismissListener(new DismissListener(owner));
            owner.errorDialog = builder.show();
        }
    }
}
