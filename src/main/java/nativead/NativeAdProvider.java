/*
 * An Appodeal-backed ad provider built from its Builder. initialize starts the SDK for banner and
 * interstitial ads and then signals the callback. The create methods hand out a Banner or
 * Interstitial bound to the inherited handler, activity and placement ids, or null when a
 * placement is absent. Both ad classes route Appodeal's events into the base classes: shows log
 * impressions, banner load failures call refresh(), and interstitial load failures and closes go
 * to the listener.
 */
package nativead;

import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.InterstitialCallbacks;

import app.ads.AdProviderBase;
import app.ads.BannerAd;
import app.ads.InitCallback;
import app.ads.InterstitialAd;
import app.ads.NativeAd;
import base.BaseActivity;

/**
 * The Appodeal network: a banner for the adUnitId placement when banner is set, and an
 * interstitial for the zoneId placement. It supplies no native ad.
 */
public final class NativeAdProvider extends AdProviderBase {

    public final boolean banner;

    public NativeAdProvider(Builder builder) {
        super(builder);
        this.banner = builder.banner;
    }

    @Override
    public BannerAd createBanner() {
        // Returns null when the banner flag is off or no adUnitId was set; for example, banner
        // true with a null adUnitId still returns null.
        if (!banner || adUnitId == null) {
            return null;
        }
        return new Banner(new BannerAd.Params(handler, activity), adUnitId);
    }

    @Override
    public InterstitialAd createInterstitial() {
        // Only zoneId decides here; the banner flag plays no part.
        if (zoneId == null) {
            return null;
        }
        return new Interstitial(new InterstitialAd.Params(handler, activity), zoneId);
    }

    @Override
    public NativeAd createNativeAd() {
        return null;
    }

    /**
     * The callback runs synchronously, before this method returns.
     */
    @Override
    public void initialize(InitCallback callback) {
        // Both ad types are requested in one call by OR-ing their flags.
        Appodeal.initialize(activity, "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER_VIEW | Appodeal.INTERSTITIAL);
        callback.onInitialized();
    }

    /**
     * A failed load hands over to refresh().
     */
    public static final class Banner extends BannerAd implements BannerCallbacks {

        public final String placement;

        public Banner(Params params, String placement) {
            super(params);
            this.placement = placement;
        }

        @Override
        public void loadAd() {
            // Callbacks are registered before show, so this instance receives the events of the
            // show it starts.
            Appodeal.setBannerCallbacks(this);
            Appodeal.show(activity, Appodeal.BANNER_VIEW, placement);
        }

        @Override
        public void release() {
            super.release();
            Appodeal.destroy(Appodeal.BANNER_VIEW);
        }

        @Override
        public String getAdClassName() {
            return "AppodealBanner";
        }

        /**
         * BannerCallbacks requires these empty handlers; only the failure and shown events do
         * anything.
         */
        @Override
        public void onBannerLoaded(int height, boolean isPrecache) {
        }

        @Override
        public void onBannerFailedToLoad() {
            refresh();
        }

        @Override
        public void onBannerShown() {
            logImpression();
        }

        @Override
        public void onBannerShowFailed() {
        }

        @Override
        public void onBannerClicked() {
        }

        @Override
        public void onBannerExpired() {
        }
    }

    public static final class Interstitial extends InterstitialAd implements InterstitialCallbacks {

        public final String placement;

        public Interstitial(Params params, String placement) {
            super(params);
            this.placement = placement;
        }

        @Override
        public void loadAd() {
            // Registering first means the result of this cache call reaches this object.
            Appodeal.setInterstitialCallbacks(this);
            Appodeal.cache(activity, Appodeal.INTERSTITIAL);
        }

        @Override
        public boolean isReady() {
            // Asks the SDK whether any interstitial is loaded; this class holds no ad object of
            // its own.
            return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
        }

        @Override
        public void show() {
            // The placement is used only here; the caching in loadAd takes none.
            Appodeal.show(activity, Appodeal.INTERSTITIAL, placement);
        }

        @Override
        public String getAdClassName() {
            return "AppodealInterstitial";
        }

        @Override
        public void onInterstitialLoaded(boolean isPrecache) {
        }

        @Override
        public void onInterstitialFailedToLoad() {
            // A set listener decides what follows a failure; without one, the base class's timeout
            // is scheduled.
            if (listener != null) {
                listener.onInterstitialFailedToLoad();
            } else {
                scheduleTimeout();
            }
        }

        @Override
        public void onInterstitialShown() {
            logImpression();
        }

        @Override
        public void onInterstitialShowFailed() {
        }

        @Override
        public void onInterstitialClicked() {
        }

        @Override
        public void onInterstitialClosed() {
            // With no listener, the close passes silently.
            if (listener != null) {
                listener.onInterstitialClosed();
            }
        }

        @Override
        public void onInterstitialExpired() {
        }
    }

    /**
     * layoutType and fullScreen name Appodeal's native layout, for which this provider has no ad.
     */
    public static final class Builder extends AdProviderBase.Builder<Builder> {

        /**
         * Only banner is passed on to the provider; layoutType and fullScreen stay on the builder.
         */
        public boolean banner;
        public String layoutType;
        public boolean fullScreen;

        public Builder(BaseActivity activity, ViewGroup container) {
            super(activity, container);
        }

        @Override
        public AdProviderBase build() {
            return new NativeAdProvider(this);
        }
    }
}
