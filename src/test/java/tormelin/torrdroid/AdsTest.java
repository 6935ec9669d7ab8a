/*
 * Launches MainActivity with a mediation and waterfall chosen per test. House-ad images come from
 * a local HouseAdServer, and the asset and destination URLs are set through
 * BillingHelperTest.remoteConfig. The tests cover a house banner's click and reload, the native ad
 * in the exit dialog across two back presses, a waterfall filled by house ads, and single networks
 * that fail and queue a retry. One of those also declines GDPR consent and then shows the welcome
 * dialog. waitFor pumps the launcher until a condition holds.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adcolony.sdk.AdColony;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import adcolony.AdColonyBanner;
import app.ads.BannerAd;
import app.ads.WaterfallBanner;
import config.AppComponent;
import nativead.NativeAdProvider;
import stubs.houseads.HouseAdServer;

/** The ads as MainActivity runs them, with the purchase not made and the mediation from the remote settings. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One server is started before the class and stopped after it, so every test's asset URLs
     * point at it.
     */
    private static HouseAdServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new HouseAdServer(new File("stubs/stubs/houseads"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void clearSettings() {
        // Clearing the file and fetching and activating again returns the next test to the
        // defaults instead of this test's mediation.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
    }

    private static MainActivity start(String mediation, String waterfall) throws Exception {
        // ads_policy and the house-ad URLs are the same for every test; only mediation and
        // waterfall change.
        BillingHelperTest.remoteConfig("mediation", mediation, "waterfall", waterfall, "ads_policy", "1",
                "houseAdBannerAssetUrl", server.url("banner.png"),
                "houseAdBannerDestinationUrl", "https://example.org/banner",
                "houseAdNativeAssetUrl", server.url("native.png"),
                "houseAdNativeDestinationUrl", "https://example.org/native");
        return BillingHelperTest.start();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 300 rounds of pumping 20 ms and sleeping 10 ms. The final assertion makes a
        // timeout fail the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Launcher.pump(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean waitsForRetry(BannerAd banner) {
        // A retry is pending while the banner's timeoutTask is still queued on its handler.
        return banner.handler.hasCallbacks(banner.timeoutTask);
    }

    @Test
    public void houseBannerOpensItsUrlAndBackShowsTheExitDialog() throws Exception {
        MainActivity activity = start("7", "");
        ViewGroup container = activity.findViewById(R.id.adViewContainer);
        waitFor(() -> container.getChildCount() == 1 && activity.adManager.nativeAd.isReady());

        // Clearing drops activities started during launch, so the next read is the one from the
        // click.
        shadowOf(activity).clearNextStartedActivities();
        container.getChildAt(0).performClick();
        assertEquals("https://example.org/banner", shadowOf(activity).getNextStartedActivity().getDataString());
        // A reload shows the cached image in place of the old one.
        activity.adManager.banner.loadAd();
        // Exactly one child remains, because the reload replaces the view instead of adding a
        // second.
        assertEquals(1, container.getChildCount());

        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotNull(exit.findViewById(R.id.native_ad_layout).findViewById(R.id.native_image));
        exit.findViewById(R.id.no).performClick();
        // The pump lets the dismissal run before the checks that the dialog closed and the
        // activity stays.
        Launcher.pump(Duration.ofMillis(50));
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // The native ad left the closed dialog, so the next one shows it again.
        activity.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        assertNotNull(exit.findViewById(R.id.native_ad_layout).findViewById(R.id.native_image));
        exit.findViewById(R.id.yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void waterfallNetworksFailInTurnAndHouseAdsFill() throws Exception {
        MainActivity activity = start("8", "5,3,8,7");
        ViewGroup container = activity.findViewById(R.id.adViewContainer);
        WaterfallBanner banner = (WaterfallBanner) activity.adManager.banner;
        // The four-entry waterfall string gives three banners here.
        assertEquals(3, banner.banners.size());

        waitFor(() -> container.getChildCount() == 1 && activity.adManager.nativeAd.isReady());
        assertEquals(0, banner.index);
    }

    @Test
    public void adColonyFailsAndWaitsAndDecliningConsentShowsTheWelcome() throws Exception {
        // This is set before start so the consent dialog comes up during launch.
        AppComponent.instance.config.prefs.edit().putBoolean("gdprApplicable", true).commit();
        MainActivity activity = start("5", "");
        assertTrue(activity.adManager.banner instanceof AdColonyBanner);
        assertTrue(waitsForRetry(activity.adManager.banner));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adViewContainer)).getChildCount());

        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.negative).performClick();
        Launcher.pump(Duration.ofMillis(50));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("gdpr", true));
        // The declined consent reaches AdColony as the GDPR consent string "0".
        assertEquals("0", AdColony.getAppOptions().getPrivacyConsentString("GDPR"));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.welcome_title),
                ((TextView) welcome.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void appodealBannerFailsAndWaits() throws Exception {
        MainActivity activity = start("3", "");
        assertTrue(activity.adManager.banner instanceof NativeAdProvider.Banner);
        assertTrue(waitsForRetry(activity.adManager.banner));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adViewContainer)).getChildCount());
    }
}
