/*
 * Runs a rewarded-video mediation round on top of MediationManager and relays the outcome to one
 * publisher listener. loadAd stores the listener and starts the shared request. Partner mediators
 * report back through the MediationRewardVideoListener methods, which feed onFill or onNoFill and
 * then onResponseReceived. The round ends in loadWinner or handleAdError, and the adHandled flag
 * lets only the first of those reach the publisher as loaded or failed. Each publisher callback is
 * posted to the UI thread and checks the listener only when it runs.
 */
package com.elviza.android.ads;

import android.content.Context;

import java.lang.ref.WeakReference;

class RewardedMediationManager extends MediationManager implements
        MediationRewardVideoListener {

    private static final String TAG = "RewardedMediationManager";
    /**
     * Ad object passed back in every publisher callback and read for reward details on completion;
     * clear() sets it to null.
     */
    private LVDORewardedAd rewardedAd;
    /**
     * Publisher listener; queued UI-thread callbacks read it when they run, so clearing it drops
     * callbacks that are still pending.
     */
    private LVDORewardedAdListener rewardedListener;
    /**
     * Set by whichever of loadWinner or handleAdError runs first and never reset here, so later
     * calls skip the publisher notification; showRewardedAd2 also uses it to tell a show failure
     * from a load failure.
     */
    private boolean adHandled;

    public RewardedMediationManager(Context context, LVDORewardedAd rewardedAd) {
        super(context);
        // Type key passed to MediationStateManager and to the impression record; it is the same
        // string showRewardedAd2 passes to ChocolateAdCache.
        this.adType = "rewardvideo";
        // Held weakly so the manager does not keep the Context alive; contextRef.get() returns
        // null once the Context has been collected.
        this.contextRef = new WeakReference<>(context);
        this.rewardedAd = rewardedAd;
    }

    public void loadAd(
            AdRequest adRequest,
            String placementId,
            LVDORewardedAdListener rewardedListener
    ) {
        // Set before requestAdDefault so that any callback produced by that request finds the
        // listener.
        this.rewardedListener = rewardedListener;
        super.requestAdDefault(contextRef.get(), adRequest, placementId);
    }

    public void setRewardedAd(LVDORewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    public void setRewardedListener(LVDORewardedAdListener rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    /**
     * this method overrides the abstract method
     * which clears all the related resources
     */
    @Override
    public void clear() {
        // Partner resources and in-progress flags are cleared only when mediators exist, but the
        // ad and listener are dropped in every case, which silences callbacks still queued.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources2(mediators);
            MediationStateManager.clearAdRequestInProgress2(mediators, adType);
        }
        rewardedAd = null;
        rewardedListener = null;
    }

    public void showRewardedAd2() {
        try {
            if (winner.isAdReadyToShow()) {
                // After a successful show, the winner is removed from ChocolateAdCache under the
                // rewardvideo key.
                winner.showRewardedAd();
                ChocolateAdCache.removeAd(winner, "rewardvideo");
                return;
            }
        }
        catch (Exception e) {
            // A null winner also ends up here, because the NullPointerException from
            // isAdReadyToShow is caught.
            ChocolateLogger.e(TAG, "showRewardedAd() failed", e);
        }
        // This is reached when the ad is not ready or showing threw. After a successful load
        // adHandled is already true, so only super.handleAdError runs and the publisher gets a
        // shown-error callback instead of a failure callback.
        final boolean alreadyHandled = adHandled;
        handleAdError(3, winner);
        if (alreadyHandled) {
            // The shown-error callback is posted only when the load outcome was already reported,
            // so this path never sends the publisher both a failure and a shown error.
            LVDOAdUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (rewardedListener != null) {
                        rewardedListener.onRewardedVideoShownError(rewardedAd, placementId, 3);
                    }
                }
            });
        }
    }

    @Override
    public void handleAdError(final int errorCode, Mediator mediator) {
        // The base class handling runs on every call, even after the publisher has been told; only
        // the publisher callback is guarded by adHandled.
        super.handleAdError(errorCode, mediator);
        if (adHandled) {
            return;
        }
        adHandled = true;
        ChocolateLogger.d("medlogs", "Reward AD Error From : " + errorCode);
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rewardedListener != null) {
                    rewardedListener.onRewardedVideoFailed(rewardedAd, placementId, errorCode);
                }
            }
        });
    }

    @Override
    public void loadWinner(Mediator mediator) {
        if (adHandled) {
            return;
        }
        adHandled = true;
        // A missing ad object, for example after clear(), is logged and passed to handleAdError
        // with code 3 instead of being loaded.
        if (rewardedAd == null) {
            ChocolateLogger.e("medlogs", "loadWinner() failed since mLvdoRewardedAd is null");
            handleAdError(3, mediator);
            return;
        }
        // The ad object is told about the win before the publisher gets onRewardedVideoLoaded.
        rewardedAd.onWinnerLoaded();
        ChocolateLogger.d("medlogs", "Rewarded AD Winner from : " + mediator);
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rewardedListener != null) {
                    rewardedListener.onRewardedVideoLoaded(rewardedAd, placementId);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted(Mediator mediator, Object rewardAd) {
        ChocolateLogger.i(TAG, "onRewardedVideoCompleted uuuuu: " + mediator);
        try {
            ChocolateLogger.d("medlogs", "Rewarded Completed from : " + mediator);

            // Reward tracking uses the ad's secret key, user id, reward name and amount. If
            // clear() has set rewardedAd to null, this call throws, the exception is logged, and
            // no completion callback is posted.
            LVDOAdUtil.fireRewardAdCompleteTrack2(mediator,
                    rewardedAd.getSecretKey(),
                    rewardedAd.getUserId(),
                    rewardedAd.getRewardName(),
                    rewardedAd.getRewardAmount(),
                    fillRequired);

            LVDOAdUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (rewardedListener != null) {
                        ChocolateLogger.d(TAG, "mLvdoRewardedAdListener: " + rewardedListener);
                        rewardedListener.onRewardedVideoCompleted(rewardedAd, placementId);
                    }
                }
            });
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoCompleted() failed. mediator: " + mediator
                    + " rewardAd: " + rewardAd, e);
        }
    }

    @Override
    public void onRewardedVideoDismissed(Mediator mediator, Object rewardAd) {
        ChocolateLogger.d("medlogs", "Rewarded Ad Dismissed from : " + mediator);
        String partnerName = MediatorUtils.getPartnerName(mediator);
        // Dismissal ends the partner's request, so its in-progress flag for this ad type is reset.
        MediationStateManager.setAdRequestInProgress2(partnerName, adType, false);
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rewardedListener != null) {
                    rewardedListener.onRewardedVideoDismissed(rewardedAd, placementId);
                }
            }
        });
    }

    @Override
    public void setMediationListener(Partner partner, Mediator mediator) {
        MediationPartnerFactory.setRewardedVideoListener(mediator, this);
    }

    @Override
    public void onRewardedVideoFailed(Mediator mediator, Object rewardAd, int errorCode,
            String message) {
        String partnerName = MediatorUtils.getPartnerName(mediator);
        MediationStateManager.setAdRequestInProgress2(partnerName, adType, false);
        try {
            // onNoFill is wrapped so that an exception there still lets onResponseReceived count
            // this partner's response.
            onNoFill(mediator, errorCode, message);
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoFailed() failed. mediator: " + mediator
                    + " rewardAd: " + rewardAd
                    + " errorCode: " + errorCode, e);
        }
        onResponseReceived(mediator, null, null);
    }

    @Override
    public void onRewardedVideoLoaded(Mediator mediator, Object rewardAd) {
        // Only prefetch loads reset the in-progress flag here; elsewhere in this class it is reset
        // on failure, dismissal, a shown error or clear().
        if (isPrefetch()) {
            String partnerName = MediatorUtils.getPartnerName(mediator);
            MediationStateManager.setAdRequestInProgress2(partnerName, adType, false);
        }
        try {
            onFill(mediator);
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoLoaded() failed. mediator: " + mediator
                    + " rewardAd: " + rewardAd, e);
        }
        onResponseReceived(mediator, null, null);
    }

    @Override
    public void onRewardedVideoShown(Mediator mediator, Object rewardAd) {
        try {
            // Records the impression against the base class cap interval and ttl, then fires the
            // view tracker for winner rather than for the reporting mediator.
            ElvizaInternal.recordImpression2(contextRef.get(), adType, capInterval, ttl);
            ChocolateLogger.d("medlogs", "Rewarded Ad Shown from : " + mediator);
            LVDOAdUtil.fireImpressionOrClickTrack2(winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getValue());
            LVDOAdUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (rewardedListener != null) {
                        rewardedListener.onRewardedVideoShown(rewardedAd, placementId);
                    }
                }
            });
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "onRewardedVideoShown() failed. mediator: " + mediator
                    + " rewardAd: " + rewardAd, e);
        }
    }

    @Override
    public void onRewardedVideoShownError(Mediator mediator, Object rewardAd, final int errorCode) {
        ChocolateLogger.d("medlogs", "Rewarded Ad Shown Error From : " + mediator);
        String partnerName = MediatorUtils.getPartnerName(mediator);
        MediationStateManager.setAdRequestInProgress2(partnerName, adType, false);
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rewardedListener != null) {
                    rewardedListener.onRewardedVideoShownError(rewardedAd, placementId, errorCode);
                }
            }
        });
    }

    @Override
    public void pause() {
        // Pause and resume are forwarded only once a winner exists.
        if (winner != null) {
            winner.pause();
        }
    }

    @Override
    public void resume() {
        if (winner != null) {
            winner.resume();
        }
    }
}
