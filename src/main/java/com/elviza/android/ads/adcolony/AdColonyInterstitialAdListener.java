/*
 * Adapts AdColony full-screen ad callbacks to the SDK's own listener callbacks, for both plain
 * interstitial and rewarded video ads. Each instance is built for one kind of ad, and the
 * constructor it is built with fixes a flag for its lifetime. The inner InterstitialListener is
 * the object actually handed to AdColony. On each callback it logs, checks that flag, and then
 * calls either the interstitial or the rewarded callback inherited from BaseAdListener. The static
 * helpers at the bottom either read the outer listener's flag or mMediator, or forward to its
 * rewarded-video callbacks.
 */
package com.elviza.android.ads.adcolony;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

class AdColonyInterstitialAdListener extends BaseAdListener {
    private static final String TAG = "AdColonyMediator";
    /**
     * The one callback object given to AdColony for requests, for cached-ad rebinding and, for
     * rewarded ads, as the reward listener. Both constructors create it, so it is never null once
     * the object exists.
     */
    public InterstitialListener interstitialListener2;
    /**
     * Set only by the constructors: false for the interstitial constructor, true for the
     * reward-video constructor. Every branch in InterstitialListener routes on this value.
     */
    private boolean rewarded;

    public AdColonyInterstitialAdListener(AdColonyMediator mediator, Partner partner, MediationInterstitialListener listener) {

        super(mediator, partner, listener);
        interstitialListener2 = new InterstitialListener(mediator);
        rewarded = false;
    }

    public AdColonyInterstitialAdListener(AdColonyMediator mediator, Partner partner, MediationRewardVideoListener listener) {

        super(mediator, partner, listener);
        interstitialListener2 = new InterstitialListener(mediator);
        rewarded = true;
    }

    /**
     * An inner class rather than a static one, so its callbacks can reach the outer instance's
     * rewarded flag and mMediator through AdColonyInterstitialAdListener.this. It also implements
     * AdColonyRewardListener, so the same object can be passed to AdColony.setRewardListener.
     */
    public class InterstitialListener extends AdColonyInterstitialListener implements AdColonyRewardListener {
        private AdColonyMediator mediator;

        public InterstitialListener(AdColonyMediator mediator) {
            this.mediator = mediator;
        }

        @Override
        public void onClicked(AdColonyInterstitial interstitial) {
            ChocolateLogger.d(TAG, "AdColony ad onClicked ... is reward ad ..." + rewarded);
            // Clicks on rewarded ads are only logged; only interstitial clicks reach the outer
            // listener.
            if (!isRewarded(AdColonyInterstitialAdListener.this))
                onInterstitialClicked(getMediatorForInterstitialClick(AdColonyInterstitialAdListener.this), interstitial);
        }

        @Override
        public void onClosed(AdColonyInterstitial interstitial) {
            ChocolateLogger.d(TAG, "AdColony ad onClosed ... is reward ad ..." + rewarded);

            // Catching Throwable keeps any failure in the downstream dismiss handling from
            // escaping into AdColony's callback thread; the failure is logged instead.
            try {
                if (isRewarded(AdColonyInterstitialAdListener.this)) {
                    notifyRewardedDismissed(AdColonyInterstitialAdListener.this, getMediatorForRewardDismiss(AdColonyInterstitialAdListener.this), interstitial);
                } else {
                    onInterstitialDismissed(getMediatorForDismiss(AdColonyInterstitialAdListener.this), interstitial);
                }
            } catch (Throwable e) {
                ChocolateLogger.e(TAG, "onClosed failed: ", e);
            }
        }

        @Override
        public void onExpiring(AdColonyInterstitial interstitial) {
            ChocolateLogger.d(TAG, "AdColony ad onExpiring ... is reward ad ..." + rewarded);
        }

        @Override
        public void onIAPEvent(AdColonyInterstitial interstitial, String product_id, int engagement_type) {
            ChocolateLogger.d(TAG, "AdColony ad onIAPEvent ... is reward ad ..." + rewarded);
        }

        @Override
        public void onLeftApplication(AdColonyInterstitial interstitial) {
            ChocolateLogger.d(TAG, "AdColony ad onLeftApplication ... is reward ad ..." + rewarded);

        }

        @Override
        public void onOpened(AdColonyInterstitial interstitial) {
            ChocolateLogger.d(TAG, "AdColony ad onOpened ... is reward ad ..." + rewarded);
            // Opening the ad is what counts as "shown" for both kinds of ad.
            if (isRewarded(AdColonyInterstitialAdListener.this)) {
                notifyRewardedShown(AdColonyInterstitialAdListener.this, getMediatorForRewardShown(AdColonyInterstitialAdListener.this), interstitial);
            } else {
                onInterstitialShown(getMediatorForInterstitialShown(AdColonyInterstitialAdListener.this), interstitial);
            }
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial interstitial) {
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            ChocolateLogger.d(TAG, "AdColony ad onRequestNotFilled ... is reward ad ..." + rewarded);
            if (isRewarded(AdColonyInterstitialAdListener.this)) {
                // A request that is not filled has no interstitial object, so the zone is passed
                // in the ad's place, with code 0 and a null last argument.
                onRewardedVideoFailed(getMediatorForRewardFailed(AdColonyInterstitialAdListener.this), zone, 0, null);
            } else {
                onInterstitialFailed(getMediatorForInterstitialFailed(AdColonyInterstitialAdListener.this), zone, 0, null);
            }
        }

        @Override
        public void onReward(AdColonyReward reward) {
            // reward callback
        }
    }

    /**
     * These static helpers do no work of their own. The getters return the outer listener's
     * mMediator, and the notify methods forward to its inherited rewarded-video callbacks. Because
     * every getMediatorFor* variant returns the same field, choosing one over another changes
     * nothing at runtime.
     */
    public static void notifyRewardedDismissed(AdColonyInterstitialAdListener listener, Mediator mediator, Object ad) {
        listener.onRewardedVideoDismissed(mediator, ad);
    }

    public static boolean isRewarded(AdColonyInterstitialAdListener listener) {
        return listener.rewarded;
    }

    public static Mediator getMediatorForClick(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static void notifyRewardedCompleted(AdColonyInterstitialAdListener listener, Mediator mediator, Object ad) {
        listener.onRewardedVideoCompleted(mediator, ad);
    }

    public static Mediator getMediatorForDismiss(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static void notifyRewardedLoaded(AdColonyInterstitialAdListener listener, Mediator mediator, Object interstitial) {
        listener.onRewardedVideoLoaded(mediator, interstitial);
    }

    public static Mediator getMediatorForInterstitialClick(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static void notifyRewardedShown(AdColonyInterstitialAdListener listener, Mediator mediator, Object interstitial) {
        listener.onRewardedVideoShown(mediator, interstitial);
    }

    public static Mediator getMediatorForExpiring(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static Mediator getMediatorForIAPEvent(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static Mediator getMediatorForRewardFailed(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static Mediator getMediatorForInterstitialFailed(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static Mediator getMediatorForRewardShown(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static Mediator getMediatorForInterstitialShown(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }

    public static Mediator getMediatorForRewardDismiss(AdColonyInterstitialAdListener listener) {
        return listener.mMediator;
    }
}
