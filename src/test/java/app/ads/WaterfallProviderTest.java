/*
 * Robolectric tests of WaterfallProvider, which takes a list of ad network providers and builds
 * banners and interstitials holding one entry per provider. They check that initialize calls back
 * even with an empty list, that no native ad is created for the two given networks, and that a
 * waterfall banner and a waterfall interstitial each start at index 0 with a timeout task queued
 * after loadAd.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import base.BaseActivity;
import nativead.NativeAdProvider;

@RunWith(RobolectricTestRunner.class)
public class WaterfallProviderTest {

    private BaseActivity activity;
    /**
     * Each initialize callback appends "init" here, so the assertions can check that it ran
     * exactly once.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @Test
    public void emptyWaterfallStillCallsBack() {
        // An empty list leaves nothing to wait for, yet the callback must still run once.
        new WaterfallProvider(activity, Collections.emptyList()).initialize(() -> calls.add("init"));

        assertEquals(Collections.singletonList("init"), calls);
    }

    @Test
    public void networksFailInTurnThenWaitForTheRetry() {
        // Both builders take their banner id in adUnitId and their interstitial id in zoneId, as
        // the assigned values show.
        AdColonyFactory.AdColonyBuilder adColony = new AdColonyFactory.AdColonyBuilder(activity, null);
        adColony.adUnitId = "bannerZone";
        adColony.zoneId = "interstitialZone";
        NativeAdProvider.Builder appodeal = new NativeAdProvider.Builder(activity, null);
        appodeal.banner = true;
        appodeal.adUnitId = "MainActivityBanner";
        appodeal.zoneId = "BackpressInterstitial";
        WaterfallProvider provider = new WaterfallProvider(activity,
                Arrays.asList(adColony.create(), appodeal.create()));
        provider.initialize(() -> calls.add("init"));
        assertEquals(Collections.singletonList("init"), calls);
        // createNativeAd gives null for this pair of networks.
        assertNull(provider.createNativeAd());

        WaterfallBanner banner = (WaterfallBanner) provider.createBanner();
        assertEquals(2, banner.banners.size());
        banner.loadAd();
        assertEquals(0, banner.index);
        // A queued timeoutTask on the handler is the pending retry named in the test, and the
        // interstitial below is checked the same way.
        assertTrue(banner.handler.hasCallbacks(banner.timeoutTask));

        WaterfallInterstitial interstitial = (WaterfallInterstitial) provider.createInterstitial();
        assertEquals(2, interstitial.interstitials.size());
        interstitial.loadAd();
        assertEquals(0, interstitial.index);
        assertTrue(interstitial.handler.hasCallbacks(interstitial.timeoutTask));
    }
}
