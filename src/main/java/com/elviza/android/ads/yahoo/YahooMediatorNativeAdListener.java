/*
 * Per-ad listener for a native ad. It passes clicks to the mediator's native listener, destroys
 * the ad when it closes and logs the remaining callbacks.
 */
package com.elviza.android.ads.yahoo;

import com.elviza.android.ads.ChocolateLogger;
import com.verizon.ads.Component;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.nativeplacement.NativeAd;

import java.util.Map;

class YahooMediatorNativeAdListener implements NativeAd.NativeAdListener {

    public final YahooMediator mediator;

    public YahooMediatorNativeAdListener(YahooMediator mediator) {
        this.mediator = mediator;
    }

    @Override
    public void onClicked(NativeAd nativeAd, Component component) {
        ChocolateLogger.i("YahooMediator", "onClicked");
        // Both accessors return the same field, so the null check protects the click call.
        if (YahooMediator.getNativeAdListener(mediator) != null)
            YahooMediator.getNativeAdClickListener(mediator).onNativeAdClicked(mediator);
    }

    @Override
    public void onClosed(NativeAd nativeAd) {
        try {
            // An exception from destroy is logged instead of reaching the SDK's callback thread.
            nativeAd.destroy();
            ChocolateLogger.i("YahooMediator", "onClosed(). destroyed.");
        } catch (Exception e) {
            ChocolateLogger.e("YahooMediator", "onClosed()", e);
        }
    }

    @Override
    public void onError(NativeAd nativeAd, ErrorInfo errorInfo) {
        // Native ad errors are only logged; nothing is sent to the mediator's native listener.
        ChocolateLogger.i("YahooMediator", "onError: " + errorInfo);
    }

    @Override
    public void onEvent(NativeAd nativeAd, String s, String s1, Map<String, Object> map) {
        ChocolateLogger.i("YahooMediator", "onEvent. s: " + s + " s1: " + s1 + " map: " + map);
    }

    @Override
    public void onAdLeftApplication(NativeAd nativeAd) {
        ChocolateLogger.i("YahooMediator", "onAdLeftApplication");
    }

}
