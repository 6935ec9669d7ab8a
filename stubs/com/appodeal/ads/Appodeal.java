// Stand-in for the Appodeal SDK: initialises and keeps the consent it is given; there is no ad
// server here, so every banner and interstitial load is answered at once with a failure.
package com.appodeal.ads;

import android.app.Activity;

import com.appodeal.consent.Consent;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;

    public static Consent consent;

    private static BannerCallbacks bannerCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void cache(Activity activity, int adTypes) {
        if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialFailedToLoad();
        }
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes, String placement) {
        // A banner show reports onBannerFailedToLoad at once and returns false, while Appodeal
        // loads banners in the background and reports later through the callbacks.
        if ((adTypes & BANNER_VIEW) != 0 && bannerCallbacks != null) {
            bannerCallbacks.onBannerFailedToLoad();
        }
        return false;
    }

    public static void destroy(int adTypes) {
    }

    public static void updateConsent(Consent newConsent) {
        consent = newConsent;
    }
}
