/*
 * Loads and shows an AdColony interstitial for zoneId. The listener stores the filled ad, which
 * makes isReady true and lets show() display it. Closing clears the ad again, so isReady stays
 * false until loadAd runs anew. A zone with no ad reaches the listener as a load failure, or
 * schedules the base class's timeout when no listener is set. release() destroys any ad still
 * held.
 */
package adcolony;

import android.os.Handler;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import app.ads.InterstitialAd;
import base.BaseActivity;

/**
 * An AdColony interstitial. Its events go to the listener: opening counts as the impression.
 */
public final class AdColonyInterstitial extends InterstitialAd {

    public final String zoneId;
    public com.adcolony.sdk.AdColonyInterstitial ad;

    public AdColonyInterstitial(InterstitialParams params) {
        super(params);
        this.zoneId = params.zoneId;
    }

    @Override
    public void loadAd() {
        AdColony.requestInterstitial(zoneId, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(com.adcolony.sdk.AdColonyInterstitial loaded) {
                // The ad is only stored here; nothing appears until show() is called.
                ad = loaded;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                if (listener != null) {
                    listener.onInterstitialFailedToLoad();
                } else {
                    scheduleTimeout();
                }
            }

            @Override
            public void onOpened(com.adcolony.sdk.AdColonyInterstitial shown) {
                logImpression();
            }

            @Override
            public void onClosed(com.adcolony.sdk.AdColonyInterstitial closed) {
                // The ad is cleared before the listener hears of the close, so a listener that
                // checks isReady at that point sees false.
                ad = null;
                if (listener != null) {
                    listener.onInterstitialClosed();
                }
            }

            @Override
            public void onLeftApplication(com.adcolony.sdk.AdColonyInterstitial left) {
                if (listener != null) {
                    listener.onInterstitialLeftApp();
                }
            }
        });
    }

    @Override
    public boolean isReady() {
        return ad != null;
    }

    @Override
    public void show() {
        // Before a fill, or after a close, this does nothing.
        if (ad != null) {
            ad.show();
        }
    }

    @Override
    public void release() {
        super.release();
        if (ad != null) {
            ad.destroy();
            // Nulling turns isReady false and makes a repeated release skip the destroy.
            ad = null;
        }
    }

    @Override
    public String getAdClassName() {
        return "AdColonyInterstitial";
    }

    public static final class InterstitialParams extends Params {

        public final String zoneId;

        public InterstitialParams(Handler handler, BaseActivity activity, String zoneId) {
            super(handler, activity);
            this.zoneId = zoneId;
        }
    }
}
