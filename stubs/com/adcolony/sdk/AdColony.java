// Stand-in for the AdColony SDK: configures and keeps the app options; there is no ad server
// here, so every ad request is answered at once with "not filled".
package com.adcolony.sdk;

import android.app.Application;

public class AdColony {

    private static AdColonyAppOptions appOptions;

    /**
     * The app and app ID are ignored and true is always returned, where AdColony starts its SDK
     * here.
     */
    public static boolean configure(Application app, AdColonyAppOptions options, String appId) {
        appOptions = options;
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        listener.onRequestNotFilled(new AdColonyZone());
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        listener.onRequestNotFilled(new AdColonyZone());
        return true;
    }
}
