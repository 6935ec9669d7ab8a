/*
 * Turns ChocolateFullScreenAd events into BaseAdListener's mediation callbacks. It takes the
 * interstitial or the rewarded-video path depending on which constructor built it. Clicks and
 * loads are ignored here.
 */
package com.elviza.android.ads;

class ChocolateFullScreenAdListener extends BaseAdListener {

    /**
     * Set only by the constructors. The no-argument constructor leaves it false, so that instance
     * uses the interstitial path with a null mediator.
     */
    private boolean rewarded;

    public ChocolateFullScreenAdListener(Mediator mediator, Partner partner, MediationInterstitialListener interstitialListener) {
        super(mediator, partner, interstitialListener);
        rewarded = false;
    }

    public ChocolateFullScreenAdListener(Mediator mediator, Partner partner, MediationRewardVideoListener rewardVideoListener) {
        super(mediator, partner, rewardVideoListener);
        rewarded = true;
    }

    public ChocolateFullScreenAdListener() {
        super((Mediator) null, (Partner) null, (MediationInterstitialListener) null);
    }

    /**
     * On the rewarded path the error code is dropped, because only the mediator and ad are passed
     * on.
     */
    public void onInterstitialFailed(ChocolateFullScreenAd ad, int errorCode) {
        if (rewarded) {
            onRewardedVideoShownError(mMediator, ad);
        } else {
            onInterstitialFailed(mMediator, ad, errorCode, null);
        }
    }

    public void onInterstitialShown(ChocolateFullScreenAd ad) {
        if (rewarded) {
            onRewardedVideoShown(mMediator, ad);
        } else {
            onInterstitialShown(mMediator, ad);
        }
    }

    public void onInterstitialClicked(ChocolateFullScreenAd ad) {
        return;
    }

    /**
     * On the rewarded path every close first reports completion and then dismissal, so closing the
     * ad early still counts as completed.
     */
    public void onInterstitialDismissed(ChocolateFullScreenAd ad) {
        if (rewarded) {
            onRewardedVideoCompleted(mMediator, ad);
            onRewardedVideoDismissed(mMediator, ad);
        } else {
            onInterstitialDismissed(mMediator, ad);
        }
    }

    /**
     * Load does nothing because onVastLoaded calls this before anything is shown.
     */
    public void onInterstitialLoaded(ChocolateFullScreenAd ad) {
        return;
    }
}
