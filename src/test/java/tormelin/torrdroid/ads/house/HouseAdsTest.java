package tormelin.torrdroid.ads.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import analytics.AnalyticsTracker;
import app.ads.AdColonyFactory;
import app.ads.AdConfig;
import app.ads.AdProvider;
import app.ads.ExitDialogController;
import app.ads.WaterfallBanner;
import app.ads.WaterfallProvider;
import base.BaseActivity;
import config.ConfigStore;
import e1.AppComponent;
import measurement.AssetLoader;
import nativead.NativeAdProvider;
import stubs.houseads.HouseAdServer;
import tormelin.torrdroid.R;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {

    private static HouseAdServer server;

    private BaseActivity activity;
    private RelativeLayout container;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new HouseAdServer(new File("stubs/stubs/houseads"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws IOException {
        File settings = File.createTempFile("remote", ".properties");
        settings.deleteOnExit();
        try (Writer out = new FileWriter(settings)) {
            out.write("houseAdBannerAssetUrl=" + server.url("banner.png") + "\n"
                    + "houseAdBannerDestinationUrl=https://example.org/banner\n"
                    + "houseAdNativeAssetUrl=" + server.url("native.png") + "\n"
                    + "houseAdNativeDestinationUrl=https://example.org/native\n");
        }
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, settings.getPath());
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
        AppComponent.instance = new AppComponent(new ConfigStore(RuntimeEnvironment.getApplication()), 3);
        AnalyticsTracker.instance = new AnalyticsTracker(new AssetLoader(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void clearSettings() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
    }

    /** Starts the ads as MainActivity does, with banner, native ad and exit dialog on. */
    private ExitDialogController start(AdProvider provider) {
        AdConfig.AdConfigBuilder builder = new AdConfig.AdConfigBuilder() {
        };
        builder.bannerEnabled = true;
        builder.nativeEnabled = true;
        ExitDialogController controller = new ExitDialogController();
        controller.activity = activity;
        controller.config = new AdConfig(builder);
        controller.provider = provider;
        provider.initialize(controller);
        return controller;
    }

    private AdProvider houseAds() {
        return new HouseAdFactory.Builder(activity, container).create();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void houseBannerShowsAndOpensItsUrl() throws Exception {
        ExitDialogController controller = start(houseAds());
        waitFor(() -> container.getChildCount() == 1);

        ImageView image = (ImageView) container.getChildAt(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertEquals("https://example.org/banner", shadowOf(activity).getNextStartedActivity().getDataString());

        // A reload shows the cached image in place of the old one.
        controller.banner.loadAd();
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void exitDialogShowsTheHouseNativeAdNoStaysYesLeaves() throws Exception {
        ExitDialogController controller = start(houseAds());
        waitFor(() -> controller.nativeAd.isReady());

        controller.showExitDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup adLayout = dialog.findViewById(R.id.native_ad_layout);
        ImageView image = adLayout.findViewById(R.id.native_image);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertEquals("https://example.org/native", shadowOf(activity).getNextStartedActivity().getDataString());

        dialog.findViewById(R.id.no).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The ad left the closed dialog, so the next dialog can show it again.
        controller.showExitDialog();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.native_ad_layout)).getChildCount());
        dialog.findViewById(R.id.yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void waterfallNetworksFailInTurnAndHouseAdsFill() throws Exception {
        AdColonyFactory.AdColonyBuilder adColony = new AdColonyFactory.AdColonyBuilder(activity, container);
        adColony.adUnitId = "bannerZone";
        NativeAdProvider.Builder appodeal = new NativeAdProvider.Builder(activity, container);
        appodeal.banner = true;
        appodeal.adUnitId = "MainActivityBanner";
        ExitDialogController controller = start(new WaterfallProvider(activity,
                Arrays.asList(adColony.create(), appodeal.create(), houseAds())));
        WaterfallBanner banner = (WaterfallBanner) controller.banner;
        assertEquals(3, banner.banners.size());

        waitFor(() -> container.getChildCount() == 1 && controller.nativeAd.isReady());
        assertEquals(0, banner.index);
    }
}
