/*
 * Tests MainActivity's remove-ads purchase flow against a BillingClient that returns the purchases
 * recorded with recordPurchases. Each test gets a fresh RSA key whose public half is published as
 * the pk remote setting, and signs purchase data with its private half. Each then checks the
 * dialog message, the ad_free and orderId entries in adPreferencesFile, and whether a restarted
 * activity has ads removed. remoteConfig and start are also used by AdsTest and ConsentTest.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Every recorded Purchase carries this JSON. purchase() signs whatever string it is given,
     * which need not be this one.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.3301-2217\",\"productId\":\"ad_free\","
            + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false}";

    /** Points the remote settings at a file holding the given keys and values, and applies it. */
    static void remoteConfig(String... keysAndValues) throws Exception {
        Properties values = new Properties();
        // Arguments alternate key then value, so an odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            // Properties.store escapes in the properties format, so values such as URLs read back
            // unchanged.
            values.store(writer, null);
        }
        // The path goes into a JVM-wide property, so every test clears it and fetches and
        // activates again in its teardown.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
    }

    static MainActivity start() throws Exception {
        Launcher.bindServices(SearchService.class.getName(), DownloadService.class.getName());
        MainActivity activity = (MainActivity) Launcher.launch(null);
        // The 100 ms pump lets queued start-up work run before the caller inspects the activity.
        Launcher.pump(Duration.ofMillis(100));
        return activity;
    }

    private static String latestMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static SharedPreferences adPrefs(Context context) {
        return context.getSharedPreferences("adPreferencesFile", Context.MODE_PRIVATE);
    }

    /** The store's signing key: its public half is the app's "pk" setting. */
    private KeyPair storeKey;

    @Before
    public void setUp() throws Exception {
        storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // getEncoded gives the X.509 encoding of the RSA public key, which is sent here as Base64.
        remoteConfig("pk", Base64.getEncoder().encodeToString(storeKey.getPublic().getEncoded()));
    }

    @After
    public void tearDown() {
        BillingClient.recordPurchases();
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
    }

    private Purchase purchase(String signedData) throws Exception {
        // The signature is SHA1withRSA over the UTF-8 bytes of signedData, made with the private
        // half of this test's key.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(storeKey.getPrivate());
        signer.update(signedData.getBytes(StandardCharsets.UTF_8));
        return new Purchase(PURCHASE, Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static void removeAds(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.remove_ads));
        Launcher.pump(Duration.ofMillis(100));
    }

    @Test
    public void removeAdsEndsUnpaidAndAdsStay() throws Exception {
        MainActivity activity = start();
        assertFalse(activity.adsRemoved);
        removeAds(activity);
        assertEquals(activity.getString(R.string.alert_billing_error), latestMessage());
        // A billing error leaves adFree false and writes no ad_free flag, and a fresh start still
        // shows ads.
        assertFalse(activity.billingHelper.adFree);
        assertFalse(adPrefs(activity).getBoolean("ad_free", false));
        assertFalse(start().adsRemoved);
    }

    @Test
    public void recordedPurchaseRemovesAdsAndTheMenuShowsItsOrderId() throws Exception {
        MainActivity activity = start();
        BillingClient.recordPurchases(purchase(PURCHASE));
        removeAds(activity);
        assertEquals(activity.getString(R.string.alert_ad_free_activated), latestMessage());
        assertTrue(adPrefs(activity).getBoolean("ad_free", false));
        assertEquals("GPA.3301-2217", adPrefs(activity).getString("orderId", null));

        // This second start reads ad_free from the preferences, so ads are removed and no
        // adManager is created.
        MainActivity restarted = start();
        assertTrue(restarted.adsRemoved);
        assertNull(restarted.adManager);
        removeAds(restarted);
        // Once the app is ad-free, the same menu item shows the stored order id.
        assertEquals("Order id:\n\nGPA.3301-2217", latestMessage());
    }

    @Test
    public void purchaseWhoseSignatureFailsKeepsAds() throws Exception {
        MainActivity activity = start();
        // The signed string says token-2 while the purchase JSON says token-1, so the signature
        // covers different data.
        BillingClient.recordPurchases(purchase(PURCHASE.replace("token-1", "token-2")));
        removeAds(activity);
        assertEquals(activity.getString(R.string.alert_purchase_verification_failed), latestMessage());
        assertFalse(adPrefs(activity).getBoolean("ad_free", false));
        assertFalse(start().adsRemoved);
    }
}
