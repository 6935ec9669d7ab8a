/*
 * Tests the GDPR consent flows on a plain BaseActivity with its default preferences. They cover
 * the AdColony dialog raised at start from remote settings, accepting it and passing "1" on to
 * AdColony, the Appodeal form's load-error dialog, and ConsentFormListener storing an Appodeal
 * answer. Each choice is recorded in the gdpr preference, and the teardown returns the remote
 * settings to their defaults.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.adcolony.sdk.AdColony;
import com.appodeal.ads.Appodeal;
import com.appodeal.consent.Consent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ads.AdColonyFactory;
import base.BaseActivity;
import config.AppComponent;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private BaseActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
    }

    @Test
    public void remoteGdprApplicableBringsTheAdColonyConsentAtStart() throws Exception {
        BillingHelperTest.remoteConfig("mediation", "5", "gdprApplicable", "true");
        BillingHelperTest.start();
        // the fetched settings are activated after the first start has chosen its dialog
        BillingHelperTest.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The AdColony name in the body identifies this consent dialog.
        assertTrue(((TextView) dialog.findViewById(R.id.body)).getText().toString().contains("AdColony"));
        dialog.findViewById(R.id.negative).performClick();
        // gdpr is read with a default of true, so false proves the decline was written.
        assertFalse(prefs.getBoolean("gdpr", true));
        // After the decline, the welcome dialog is the latest one shown.
        assertEquals(activity.getString(R.string.welcome_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void acceptedAdColonyConsentIsStoredAndPassedOn() {
        AppComponent.instance.config.prefs.edit().putBoolean("gdprApplicable", true).apply();
        new AdColonyFactory.AdColonyBuilder(activity, null).create().initialize(() -> {
        });
        AdColonyConsent consent = new AdColonyConsent(activity, null);
        // The dialog is due because gdprApplicable is true and no answer is stored yet. The final
        // assertion shows that accepting turns it off.
        assertTrue(consent.shouldShowGdpr());
        consent.showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.body)).getText().toString().contains("AdColony"));
        dialog.findViewById(R.id.positive).performClick();

        assertFalse(dialog.isShowing());
        // gdpr is read with a default of false, so true proves the acceptance was written.
        assertTrue(prefs.getBoolean("gdpr", false));
        assertEquals("1", AdColony.getAppOptions().getPrivacyConsentString("GDPR"));
        assertFalse(consent.shouldShowGdpr());
    }

    @Test
    public void appodealFormThatCannotLoadShowsTheError() {
        AppodealConsent consent = new AppodealConsent(activity, null);
        consent.showDialog();

        // When the form cannot load, no loading dialog is left behind and only the error dialog
        // shows.
        assertNull(consent.loadingDialog);
        assertTrue(consent.errorDialog.isShowing());
        assertEquals(activity.getString(R.string.consent_form_load_error),
                ((TextView) consent.errorDialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void appodealConsentIsStoredAndPassedOn() {
        Consent answer = new Consent(Consent.Zone.GDPR, true);
        // This calls the listener directly with a GDPR consent of true, without going through the
        // form.
        new ConsentFormListener(new AppodealConsent(activity, null)).onConsentFormClosed(answer);

        assertTrue(prefs.getBoolean("gdpr", false));
        // assertSame requires Appodeal to hold this very Consent object.
        assertSame(answer, Appodeal.consent);
    }
}
