/*
 * Receives the SDK's callbacks for an interstitial that has been shown and passes click, show and
 * dismiss to the mediator's interstitial listener. Leaving the app, errors and events are only
 * logged, and the ad is destroyed once it closes.
 */
package com.elviza.android.ads.yahoo;

import util.MessageBuilder;

import com.elviza.android.ads.ChocolateLogger;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.interstitialplacement.InterstitialAd;

import java.util.Map;

class YahooMediatorInterstitialAdListener implements InterstitialAd.InterstitialAdListener {

    /**
     * Read on every callback for both the partner placement that is logged and the interstitial
     * listener that is notified.
     */
    public final YahooMediator mediator;

    public YahooMediatorInterstitialAdListener(YahooMediator mediator) {
        this.mediator = mediator;
    }

    @Override
    public void onAdLeftApplication(InterstitialAd interstitialAd) {
        ChocolateLogger.i("YahooMediator", "onAdLeftApplication. placement: " + mediator.mPartner.getAdPlacement());
    }

    @Override
    public void onClicked(InterstitialAd interstitialAd) {
        ChocolateLogger.i("YahooMediator", "onClicked. placement: " + mediator.mPartner.getAdPlacement());
        // Each forward checks for null because the mediator may have no interstitial listener set.
        if (mediator.mInterstitialListener != null)
            mediator.mInterstitialListener.onInterstitialClicked(mediator, interstitialAd);
    }

    @Override
    public void onClosed(InterstitialAd interstitialAd) {
        ChocolateLogger.i("YahooMediator", "onClosed. onInterstitialDismissed. placement: " + mediator.mPartner.getAdPlacement());
        if (mediator.mInterstitialListener != null)
            mediator.mInterstitialListener.onInterstitialDismissed(mediator, interstitialAd);
        try {
            interstitialAd.destroy();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onError(InterstitialAd interstitialAd, ErrorInfo errorInfo) {
        // Errors after loading are only logged and reach no listener.
        ChocolateLogger.i("YahooMediator", "onError(2). placement: " + mediator.mPartner.getAdPlacement() + " error: " + errorInfo);
    }

    @Override
    public void onEvent(InterstitialAd interstitialAd, String s, String s1, Map<String, Object> map) {
        MessageBuilder.appendAndLog(new StringBuilder("onEvent. placement: ").append(mediator.mPartner.getAdPlacement())
                .append(" s: ").append(s).append(" s1: "), s1, "YahooMediator");
    }

    @Override
    public void onShown(InterstitialAd interstitialAd) {
        ChocolateLogger.i("YahooMediator", "onShown. onInterstitialShown. placement: " + mediator.mPartner.getAdPlacement());
        if (mediator.mInterstitialListener != null)
            mediator.mInterstitialListener.onInterstitialShown(mediator, interstitialAd);
    }
}
