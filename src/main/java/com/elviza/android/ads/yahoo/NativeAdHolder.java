/*
 * Stores one native ad and one listener and forwards every callback unchanged to that listener.
 * The holder itself is the listener object, so the target can be changed after the holder is
 * handed out.
 */
package com.elviza.android.ads.yahoo;

import com.verizon.ads.Component;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.nativeplacement.NativeAd;

import java.util.Map;

class NativeAdHolder implements NativeAd.NativeAdListener {

    /**
     * Required before events arrive, since each forwarding method dereferences it directly.
     */
    private NativeAd.NativeAdListener listener;
    private NativeAd ad;

    public NativeAdHolder() {
    }

    public NativeAd getAd() {
        return ad;
    }

    public void setListener(NativeAd.NativeAdListener listener) {
        this.listener = listener;
    }

    public void setAd(NativeAd ad) {
        this.ad = ad;
    }

    @Override
    public void onAdLeftApplication(NativeAd nativeAd) {
        listener.onAdLeftApplication(nativeAd);
    }

    /**
     * The clicked component is passed through exactly as received.
     */
    @Override
    public void onClicked(NativeAd nativeAd, Component component) {
        listener.onClicked(nativeAd, component);
    }

    @Override
    public void onClosed(NativeAd nativeAd) {
        listener.onClosed(nativeAd);
    }

    @Override
    public void onError(NativeAd nativeAd, ErrorInfo errorInfo) {
        listener.onError(nativeAd, errorInfo);
    }

    @Override
    public void onEvent(NativeAd nativeAd, String source, String eventId, Map<String, Object> map) {
        listener.onEvent(nativeAd, source, eventId, map);
    }
}
