/*
 * Sits between an interstitial ad and the listener that should hear from it. It keeps one ad and
 * one listener, and passes each callback it receives unchanged to the stored listener. Because the
 * holder itself is the listener object, setListener can swap the target at any time, and later
 * events reach the new one.
 */
package com.elviza.android.ads.yahoo;

import com.verizon.ads.ErrorInfo;
import com.verizon.ads.interstitialplacement.InterstitialAd;

import java.util.Map;

class InterstitialAdHolder implements InterstitialAd.InterstitialAdListener {

    /**
     * Must be set before any callback arrives, since each override calls it without a null check.
     */
    private InterstitialAd.InterstitialAdListener listener;
    private InterstitialAd ad;

    public InterstitialAdHolder() {
    }

    public InterstitialAd getAd() {
        return ad;
    }

    public void setListener(InterstitialAd.InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setAd(InterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void onAdLeftApplication(InterstitialAd interstitialAd) {
        listener.onAdLeftApplication(interstitialAd);
    }

    @Override
    public void onClicked(InterstitialAd interstitialAd) {
        listener.onClicked(interstitialAd);
    }

    @Override
    public void onClosed(InterstitialAd interstitialAd) {
        listener.onClosed(interstitialAd);
    }

    @Override
    public void onError(InterstitialAd interstitialAd, ErrorInfo errorInfo) {
        listener.onError(interstitialAd, errorInfo);
    }

    @Override
    public void onEvent(InterstitialAd interstitialAd, String source, String eventId, Map<String, Object> map) {
        listener.onEvent(interstitialAd, source, eventId, map);
    }

    @Override
    public void onShown(InterstitialAd interstitialAd) {
        listener.onShown(interstitialAd);
    }
}
