/*
 * Handles the result of an interstitial load. On success it stores the ad in the
 * InterstitialAdHolder already cached under partner name, "interstitial" and placement, then
 * reports it loaded; on error it reports failure.
 */
package com.elviza.android.ads.yahoo;

import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.interstitialplacement.InterstitialAdFactory;

class YahooMediatorInterstitialLoadListener implements InterstitialAdFactory.InterstitialAdFactoryListener {

    public final YahooMediator mediator;

    public YahooMediatorInterstitialLoadListener(YahooMediator mediator) {
        this.mediator = mediator;
    }

    @Override
    public void onError(InterstitialAdFactory interstitialAdFactory, ErrorInfo errorInfo) {
        ChocolateLogger.i("YahooMediator", "onError. onInterstitialLoaded. placement: " + mediator.mPartner.getAdPlacement() + " error: " + errorInfo);
        if (mediator.mInterstitialListener != null)
            mediator.mInterstitialListener.onInterstitialFailed(mediator, null, 0, null);
        return;
    }

    @Override
    public void onLoaded(InterstitialAdFactory interstitialAdFactory, InterstitialAd interstitialAd) {
        ChocolateLogger.i("YahooMediator", "onLoaded. onInterstitialLoaded. placement: " + mediator.mPartner.getAdPlacement());
        try {
            // A holder must already be cached for this key. If none is, setAd throws, and the
            // catch reports failure with "c" instead of a loaded ad.
            InterstitialAdHolder interstitialHolder = (InterstitialAdHolder)
                    Cache.getAdObject(mediator.mPartner.getPartnerName(),
                            "interstitial", YahooMediator.getPlacement(mediator));
            // Once the ad is set, isAdReadyToShow returns true and showInterstitialAd can display
            // it.
            interstitialHolder.setAd(interstitialAd);
            if (mediator.mInterstitialListener != null)
                mediator.mInterstitialListener.onInterstitialLoaded(mediator, interstitialAd);
        } catch (Exception e) {
            ChocolateLogger.e("YahooMediator", "loadInterstitialAd onLoaded failed", e);
            if (mediator.mInterstitialListener != null)
                mediator.mInterstitialListener.onInterstitialFailed(mediator, null, 0, "c");
        }
    }
}
