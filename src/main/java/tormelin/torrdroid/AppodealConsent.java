package tormelin.torrdroid;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.appodeal.consent.Consent;
import com.appodeal.consent.ConsentForm;
import com.appodeal.consent.ConsentManager;

/**
 * GDPR helper class for Appodeal. Uses the {@link Consent}
 * and {@link ConsentForm} classes.
 */
public final class AppodealConsent extends GdprHelper {

    public AlertDialog loadingDialog;

    public AlertDialog errorDialog;

    public boolean cancelled, formOpened;

    /**
     * State for one consent attempt is kept in the fields below and is changed by the form and
     * dialog listeners.
     */
    public AppodealConsent(Activity activity, GdprCallback callback) {
        super(activity, callback);
    }

    @Override
    public final boolean isGdprApplicable() {
        final Consent.Zone zone = ConsentManager.getConsentZone();
        // CCPA also counts as applicable here, not only GDPR.
        return zone == Consent.Zone.GDPR || zone == Consent.Zone.CCPA;
    }

    @Override
    public final String getAppName() {
        return "Appodeal";
    }

    @Override
    public final boolean shouldShowGdpr() {
        return ConsentManager.getShouldShow();
    }

    @Override
    public final void showDialog() {

        // Initialize the object which asynchronously loads and displays the form/dialog.
        final ConsentForm form = new ConsentForm(activity, new ConsentFormListener(this));
        // Reset GDPR variables.
        cancelled = false;
        // This loading dialog will be displayed until the consent form is
        // loaded or fails to load.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(R.layout.loading_dialog);
        // Cancelling the loading dialog sets cancelled, so a form that finishes loading afterwards
        // stays hidden.
        builder.setOnCancelListener(new CancelListener(this));
        // Dismissal clears loadingDialog, so the form callbacks find nothing to dismiss.
        builder.setOnDismissListener(new DismissListener2(this));
        loadingDialog = builder.show();
        // Load the consent form.
        form.load();
    }
}
