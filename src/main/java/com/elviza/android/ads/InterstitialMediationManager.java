/*
 * Runs the base MediationManager request flow for one interstitial placement and receives partner
 * callbacks as a MediationInterstitialListener. It reports to a single LVDOInterstitialAdListener,
 * always on the UI thread. The finished flag lets only the first of loadWinner and handleAdError
 * report a load result. Shown and clicked events fire tracking before the listener is told, and
 * clear releases the mediators and drops the ad and listener references.
 */
package com.elviza.android.ads;

import android.content.Context;

class InterstitialMediationManager extends MediationManager implements MediationInterstitialListener {

    private LVDOInterstitialAdListener listener;
    private LVDOInterstitialAd mLvdoInterstitialAd;
    /**
     * Set by whichever of loadWinner or handleAdError runs first; later calls of either return
     * early, except that showAd clears it to report a failure to show.
     */
    private boolean finished;

    public InterstitialMediationManager(Context context, LVDOInterstitialAd ad) {
        super(context);
        // Used as the type key for impressions, ad cache removal and in-progress request state.
        this.adType = "interstitial";
        this.mLvdoInterstitialAd = ad;

    }

    public void loadAd(Context context, AdRequest request, String tagId, LVDOInterstitialAdListener listener) {
        // Stored before requestDefault so that any result from the request can reach it.
        this.listener = listener;
        super.requestDefault(context, request, tagId);
    }

    @Override
    public void setMediationListener(Partner partner, Mediator mediator) {
        // Registers this manager to receive the partner's interstitial callbacks.
        MediationPartnerFactory.setInterstitialListener(mediator, this);
    }

    @Override
    public void loadWinner(final Mediator mediator) {

        if (finished) {
            return;
        }

        finished = true;

        // Without an ad object, the winner turns into error code 3. Because finished is already
        // true, that handleAdError call only runs the base handling and sends nothing to the
        // listener.
        if (mLvdoInterstitialAd != null) {

            // The public ad is told first, and the listener callback is then posted to the UI
            // thread.
            mLvdoInterstitialAd.onWinnerLoaded();
            ChocolateLogger.d("medlogs", "InterstitialMediationManager.loadWinner() : " + mediator);

            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onInterstitialLoaded(mLvdoInterstitialAd, placementId);
                    }

                }
            });

        } else {
            ChocolateLogger.e("medlogs", "InterstitialMediationManager.loadWinner() failed since mLvdoInterstitialAd is null");
            handleAdError(3,mediator);
        }
    }

    @Override
    public void clear() {

        // With no mediators, resource release is skipped. The ad and listener are dropped either
        // way, so callbacks posted later find a null listener and do nothing.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources2(mediators);
            MediationStateManager.clearAdRequestInProgress2(mediators, adType);
        }
        mLvdoInterstitialAd = null;
        listener = null;
    }

    public void showAd() {

        // A winner that is missing or not ready resets finished, so that handleAdError can report
        // code 0 to the listener even after a successful load.
        if(winner!=null && winner.isAdReadyToShow()) {
            winner.showInterstitialAd();
            ChocolateAdCache.removeAd(winner,"interstitial");
        }else{
            finished = false;
            handleAdError(0,winner);
        }
    }

    @Override
    public void handleAdError(final int errorCode, final Mediator mediator) {
        // The base handling runs on every call; only the first terminal result reaches the
        // listener.
        super.handleAdError(errorCode, mediator);
        if (finished) {
            return;
        }
        finished = true;

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.onInterstitialFailed(mLvdoInterstitialAd, placementId, errorCode);
                }
            }
        });
    }

    @Override
    public void onInterstitialLoaded(Mediator mediator, Object adObject){

    }

    @Override
    public void onInterstitialShown(Mediator mediator, Object adObject) {

        ChocolateLogger.d("medlogs", "InterstitialMediationManager.onInterstitialShown() fire impression: " + mediator);

        // The impression is recorded with the cap interval and TTL before the view tracking fires
        // and the listener is told.
        ElvizaInternal.recordImpression2(contextRef.get(), adType, capInterval, ttl);
        LVDOAdUtil.fireImpressionOrClickTrack2(mediator, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getValue());

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShown(mLvdoInterstitialAd, placementId);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked(Mediator mediator, Object adObject) {

        ChocolateLogger.d("medlogs", "Interstitial Clicked from : " + mediator);
        LVDOAdUtil.fireImpressionOrClickTrack2(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getValue());

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialClicked(mLvdoInterstitialAd, placementId);
                }
            }
        });
    }

    @Override
    public void onInterstitialFailed(Mediator mediator, Object adObject, int error, String msg) {
        ChocolateLogger.d("medlogs", "Interstitial Failed from : " + mediator+"..with error ..."+error);
        // Marks the partner's request as no longer in progress, records the no-fill, and passes a
        // null response to onResponseReceived.
        MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), this.adType, false);
        onNoFill(mediator, error, msg);
        onResponseReceived(mediator, null, null);
    }


    @Override
    public void onInterstitialDismissed(Mediator mediator, Object adObject) {

        ChocolateLogger.d("medlogs", "Interstitial Dismissed from : " + mediator);
        // Dismissal also marks the partner's request as no longer in progress before the listener
        // is told.
        MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), this.adType, false);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDismissed(mLvdoInterstitialAd, placementId);
                }
            }
        });
    }


    public void setListener(LVDOInterstitialAdListener listener){
        this.listener = listener;
    }

    @Override
    public void pause() {
        // Pause and resume go to the winner only, and only when one has been chosen.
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
