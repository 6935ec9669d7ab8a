/*
 * Handles the result of a native ad load. On success it wraps the ad and the given per-ad listener
 * in a NativeAdHolder and caches it under partner name, "native" + template and placement, the key
 * renderNativeAdView reads. It then notifies the mediator's native listener, and on error it
 * reports failure.
 */
package com.elviza.android.ads.yahoo;

import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.nativeplacement.NativeAd;
import com.verizon.ads.nativeplacement.NativeAdFactory;

class YahooMediatorNativeAdFactoryListener implements NativeAdFactory.NativeAdFactoryListener {

    public final YahooMediator mediator;
    /**
     * Not attached to anything here; it is only stored in the holder next to the ad.
     */
    public final NativeAd.NativeAdListener listener;

    public YahooMediatorNativeAdFactoryListener(YahooMediator mediator, NativeAd.NativeAdListener l) {
        this.mediator = mediator;
        this.listener = l;
    }

    @Override
    public void onError(NativeAdFactory nativeAdFactory, ErrorInfo errorInfo) {
        ChocolateLogger.w("YahooMediator", "loadNativeAd. no-fill: " + errorInfo);
        // Both accessors return the same field, so the null check protects the call that follows.
        if (YahooMediator.getNativeAdLoadListener(mediator) != null)
            YahooMediator.getNativeAdFailListener(mediator).onNativeAdFailed(mediator, 0, null);
    }

    @Override
    public void onLoaded(NativeAdFactory nativeAdFactory, NativeAd ad) {
        ChocolateLogger.i("YahooMediator", "loadNativeAd. onLoaded.");
        NativeAdHolder h = new NativeAdHolder();
        h.setListener(listener);
        h.setAd(ad);
        // The template is read when the load finishes; with template 0 the key is "native0", and
        // renderNativeAdView must run with the same template to find it.
        Cache.putAdObject(mediator.mPartner.getPartnerName(), "native" + YahooMediator.getTemplate(mediator),
                YahooMediator.getNativePlacement(mediator), h);

        if (YahooMediator.getNativeAdLoadedListener(mediator) != null)
            YahooMediator.getNativeAdLoadedCallback(mediator).onNativeAdLoaded(mediator, ad);
    }
}
