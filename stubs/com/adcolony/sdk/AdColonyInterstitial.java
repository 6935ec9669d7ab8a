// Stand-in for the AdColony SDK's loaded interstitial; the stand-in never fills a request, so none is made.
package com.adcolony.sdk;

public class AdColonyInterstitial {

    AdColonyInterstitial() {
    }

    /**
     * Always false here, so nothing is shown.
     */
    public boolean show() {
        return false;
    }

    public boolean destroy() {
        return true;
    }
}
