/*
 * Robolectric tests of AboutActivity. They cover the translation list, with one row per language
 * and a nested translator list in each row, and the privacy-policy and follow links. They also
 * cover the GDPR consent row, which is hidden with no mediation set and shown once a mediation
 * value and gdprApplicable are set. setConfig puts remote defaults in place before the activity is
 * built, and open lays out the list at a fixed size so its rows exist as children.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import config.ConfigStore;
import config.AppComponent;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static ConfigStore config() {
        // The cast to ConfigStore exposes its remoteConfig and prefs.
        return (ConfigStore) AppComponent.instance.config;
    }

    private static void setConfig(Object mediation) {
        Map<String, Object> values = new HashMap<>();
        values.put("privacyUrl", "https://127.0.0.1/privacy");
        // With null, mediation is left out of the defaults entirely.
        if (mediation != null) values.put("mediation", mediation);
        config().remoteConfig.setDefaultsAsync(values);
    }


    private static AboutActivity open() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.translation_list);
        // RecyclerView adds child views only during layout. Without measuring and laying out at
        // 1000 by 3000 pixels, getChildAt(0) would find no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return activity;
    }

    private static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTranslatorsAndOpensItsLinks() {
        setConfig(null);
        AboutActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.translation_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View spanish = list.getChildAt(0);
        assertEquals("Espa\u00f1ol", ((TextView) spanish.findViewById(R.id.language)).getText().toString());
        RecyclerView translators = spanish.findViewById(R.id.translators);
        // The nested list has one row per entry of the es string array.
        assertEquals(activity.getResources().getStringArray(R.array.es).length, translators.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.gdpr_consent).getVisibility());

        activity.findViewById(R.id.privacy_policy).performClick();
        // Each click starts an activity, and nextStarted takes the oldest one not yet read, so the
        // reads must follow the click order.
        assertEquals("https://127.0.0.1/privacy", nextStarted().getDataString());
        activity.findViewById(R.id.follow).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void consentCanBeGivenAgainWhereItApplies() {
        setConfig(5L);
        config().prefs.edit().putBoolean("gdprApplicable", true).commit();
        AboutActivity activity = open();
        View consent = activity.findViewById(R.id.gdpr_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        consent.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
    }
}
