/*
 * Base for interstitial ads, adding readiness, showing and a listener for show, close, leave-app
 * and load-failure events; only the first two events must be implemented.
 */
package app.ads;

import adcolony.AdColonyInterstitial;

public abstract class InterstitialAd extends BaseAd {

    public InterstitialListener listener;

    public InterstitialAd(Params params) {
        super(params);
    }

    public boolean isAdColony() {
        return this instanceof AdColonyInterstitial;
    }

    public abstract boolean isReady();

    public abstract void show();

    @Override
    public final void logImpression() {
        super.logImpression();

        if (this.listener != null) {
            this.listener.onInterstitialShown();
        }
    }

    public interface InterstitialListener {

        void onInterstitialClosed();

        void onInterstitialShown();

        default void onInterstitialLeftApp() {
            // Optional
        }

        default void onInterstitialFailedToLoad() {
            // Optional
        }
    }
}
