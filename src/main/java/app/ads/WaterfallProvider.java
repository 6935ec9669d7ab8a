/*
 * Presents several ad providers as one. For each ad kind it asks every provider in list order,
 * keeps the non-null results and wraps them in the matching waterfall, so list order is the order
 * in which networks are tried. Initialization fans out to all providers with this object as their
 * callback and reports to the caller once every provider has finished. All wrappers share one
 * Handler.
 */
package app.ads;

import android.os.Handler;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

/**
 * Combines several providers and wraps their ads into waterfall ads.
 */
public final class WaterfallProvider implements AdProvider, InitCallback {

    public final BaseActivity activity;
    public final Handler handler;
    public final List<AdProvider> providers;

    public InitCallback listener;
    public int pendingCount;

    public WaterfallProvider(BaseActivity activity, List<AdProvider> providers) {
        this.activity = activity;
        this.providers = providers;
        // The Handler is created in the constructor, so the provider must be built on a thread
        // with a Looper.
        this.handler = new Handler();
    }

    @Nullable
    @Override
    public BannerAd createBanner() {
        List<AdProvider> providers = this.providers;
        List<BannerAd> banners = new ArrayList<>(providers.size());
        for (AdProvider provider : providers) {
            BannerAd banner = provider.createBanner();
            if (banner != null) {
                banners.add(banner);
            }
        }

        BannerAd bannerAd;
        // If no provider offered a banner, null is returned. A single banner is still wrapped, so
        // a non-null result is always a WaterfallBanner.
        if (banners.isEmpty()) {
            bannerAd = null;
        } else {
            // Wrap the multiple banner ads into one
            WaterfallBanner.WaterfallBannerParams params = new WaterfallBanner.WaterfallBannerParams(handler, activity);
            params.banners = banners;
            bannerAd = new WaterfallBanner(params);
        }

        return bannerAd;
    }

    @Override
    public void onInitialized() {
        // Counts down one call per provider. With three providers, the caller is notified on the
        // third call, when pendingCount reaches 0. Each provider is expected to call back exactly
        // once.
        if (--pendingCount == 0) {
            listener.onInitialized();
        }
    }

    @Override
    public InterstitialAd createInterstitial() {
        List<AdProvider> providers = this.providers;
        List<InterstitialAd> interstitials = new ArrayList<>(providers.size());
        for (AdProvider provider : providers) {
            InterstitialAd interstitial = provider.createInterstitial();
            if (interstitial != null) {
                interstitials.add(interstitial);
            }
        }

        InterstitialAd interstitialAd;
        // Same scheme as createBanner: null when no provider supplies one, otherwise a
        // WaterfallInterstitial over the results in provider order.
        if (interstitials.isEmpty()) {
            interstitialAd = null;
        } else {
            WaterfallInterstitial.WaterfallInterstitialParams params = new WaterfallInterstitial.WaterfallInterstitialParams(handler, activity);
            params.interstitials = interstitials;
            interstitialAd = new WaterfallInterstitial(params);
        }

        return interstitialAd;
    }

    @Nullable
    @Override
    public NativeAd createNativeAd() {
        List<AdProvider> providers = this.providers;
        List<NativeAd> nativeAds = new ArrayList<>(providers.size());
        for (AdProvider provider : providers) {
            NativeAd nativeAd = provider.createNativeAd();
            if (nativeAd != null) {
                nativeAds.add(nativeAd);
            }
        }

        NativeAd nativeAd;
        // Null when no provider supplies a native ad, otherwise a WaterfallNativeAd over the
        // results in provider order.
        if (nativeAds.isEmpty()) {
            nativeAd = null;
        } else {
            WaterfallNativeAd.WaterfallNativeAdParams params = new WaterfallNativeAd.WaterfallNativeAdParams(handler, activity);
            params.nativeAds = nativeAds;
            nativeAd = new WaterfallNativeAd(params);
        }

        return nativeAd;
    }

    @Override
    public void initialize(InitCallback callback) {
        this.listener = callback;
        // Set before the loop because providers may call back synchronously inside initialize, as
        // AdColonyFactory does. Setting it afterwards would lose those decrements. An empty
        // provider list has nothing to wait for, so it calls back at once.
        pendingCount = providers.size();
        for (AdProvider provider : providers) {
            provider.initialize(this);
        }
        if (providers.isEmpty()) {
            callback.onInitialized();
        }
    }
}
