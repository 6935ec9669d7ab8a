/*
 * Supplies banner and native ads that show a single image taken from the app's own config, and
 * offers no interstitial. initialize builds one loader per format and starts each loading before
 * reporting success, so the callback fires without waiting for any download. createBanner and
 * createNativeAd hand the matching loader to the ad they build, so initialize has to run before
 * either of them.
 */
package tormelin.torrdroid.ads.house;

import android.view.ViewGroup;

import androidx.lifecycle.DefaultLifecycleObserver;

import base.BaseActivity;

import app.ads.AdProviderBase;
import app.ads.BannerAd;
import app.ads.InitCallback;
import app.ads.InterstitialAd;
import app.ads.NativeAd;

public class HouseAdFactory extends AdProviderBase implements DefaultLifecycleObserver {
    public HouseBannerAdLoader bannerLoader;
    public HouseNativeAdLoader nativeLoader;

    public HouseAdFactory(Builder builder) {
        super(builder);
    }

    @Override
    public final void initialize(InitCallback callback) {
        // Initialize ad loaders
        bannerLoader = new HouseBannerAdLoader(activity);
        // load() may start a background download; an ad created before it ends gets the image
        // later through requestAd.
        bannerLoader.load();
        nativeLoader = new HouseNativeAdLoader(activity);
        nativeLoader.load();

        // Immediately inform the callback that we've been initialized
        callback.onInitialized();
    }

    @Override
    public final InterstitialAd createInterstitial() {
        // This provider has no interstitial format, so callers get null.
        return null;
    }

    @Override
    public final BannerAd createBanner() {
        HouseBannerAd.Builder builder = new HouseBannerAd.Builder(handler, activity, container);
        // The loader is null until initialize runs, so creating an ad before then throws.
        if ((builder.loader = bannerLoader) == null) {
            throw new IllegalStateException("AdLoader not provided");
        }
        return new HouseBannerAd(builder);
    }

    @Override
    public final NativeAd createNativeAd() {
        HouseNativeAd.Builder builder = new HouseNativeAd.Builder(handler, activity);
        if ((builder.loader = nativeLoader) == null) {
            throw new IllegalStateException("AdLoader not provided");
        }
        return new HouseNativeAd(builder);
    }

    public static final class Builder extends AdProviderBase.Builder<Builder> {

        public Builder(BaseActivity activity, ViewGroup container) {
            super(activity, container);
        }

        @Override
        public final AdProviderBase create() {
            return super.create();
        }

        @Override
        public final AdProviderBase build() {
            return new HouseAdFactory(this);
        }
    }
}
