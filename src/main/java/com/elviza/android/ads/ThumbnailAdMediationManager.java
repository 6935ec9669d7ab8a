/*
 * Runs mediation for thumbnail ads and turns partner events into publisher callbacks. Partners
 * report through the MediationThumbnailAdListener methods that setMediationListener installs.
 * Failures reset the partner's in-progress flag, record a no-fill and count the response, while
 * shown, clicked and dismissed events fire tracking or impression records and then notify the
 * listener. The handled flag lets only the first of loadWinner or handleAdError send a loaded or
 * failed callback, and every publisher callback is posted to the UI thread and checks the listener
 * when it runs.
 */
package com.elviza.android.ads;

import android.content.Context;

class ThumbnailAdMediationManager extends MediationManager
        implements MediationThumbnailAdListener {

    /**
     * May be null, since ThumbnailAd creates the manager without one; every callback checks it
     * before use.
     */
    private ThumbnailAdListener listener;
    /**
     * Set by the first of loadWinner or handleAdError and never reset here, so later load outcomes
     * are not passed to the publisher.
     */
    private boolean handled;

    public ThumbnailAdMediationManager(Context context, ThumbnailAdListener listener) {
        super(context);
        this.adType = "thumbnail";
        this.listener = listener;
    }

    public void setThumbnailListener(ThumbnailAdListener listener) {
        this.listener = listener;
    }

    /**
     * this method overrides the abstract method
     * which clears all the related resources
     */
    @Override
    public void clear() {
        // The listener is left in place, so callbacks already posted to the UI thread still reach
        // it.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources2(mediators);
            MediationStateManager.clearAdRequestInProgress2(mediators, adType);
        }
    }

    public void showThumbnailAd() {
        if (winner != null && winner.isAdReadyToShow()) {
            winner.showThumbnailAd();
        } else {
            // A missing or unready winner is reported with code 0; once a load outcome has been
            // sent, this only reaches the base class handling.
            handleAdError(0, winner);
        }
    }

    @Override
    public void handleAdError(final int errorCode, Mediator mediator) {
        // The base class handling runs on every call; only the publisher callback is guarded by
        // handled.
        super.handleAdError(errorCode, mediator);
        if (handled) {
            return;
        }
        handled = true;
        /*listener propagation to publisher*/
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onThumbnailAdFailed(placementId, errorCode);
                }
            }
        });
    }

    @Override
    public void loadWinner(Mediator mediator) {
        if (handled) {
            return;
        }
        handled = true;
        ChocolateLogger.i("medlogs", "ThumbnailAdMediationManager.loadWinner() : " + mediator);
        /*propagate the loaded event to the app*/
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onThumbnailAdLoaded(placementId);
                }
            }
        });
    }

    @Override
    public void setMediationListener(Partner partner, Mediator mediator) {
        // Assigned directly on the mediator, so each mediator reports to the manager that
        // registered with it last.
        mediator.thumbnailAdListener = this;
    }

    @Override
    public void onThumbnailAdLoaded(Mediator mediator) {
    }

    @Override
    public void onThumbnailAdFailed(Mediator mediator, int errorCode, String description) {
        ChocolateLogger.i("medlogs", "ThumbnailAd Failed from : " + mediator +
                "..with error ..." + errorCode);

        String partnerName = MediatorUtils.getPartnerName(mediator);
        MediationStateManager.setAdRequestInProgress2(partnerName, adType, false);
        // The no-fill is recorded before the response is counted.
        onNoFill(mediator, errorCode, description);
        onResponseReceived(mediator, null, null);
    }

    @Override
    public void onThumbnailAdClicked(Mediator mediator) {
        ChocolateLogger.i("medlogs", "ThumbnailAd Clicked from : " + mediator);
        // Click tracking uses the reporting mediator, not winner.
        LVDOAdUtil.fireImpressionOrClickTrack2(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getValue());

        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onThumbnailAdClicked(placementId);
                }
            }
        });
    }

    @Override
    public void onThumbnailAdShown(Mediator mediator) {
        ChocolateLogger.i("medlogs",
                "ThumbnailAdMediationManager.onThumbnailAdShown() fire impression: " + mediator);
        // Updates the impression cap with the base class interval and ttl before the view tracker
        // fires for the reporting mediator.
        ElvizaInternal.recordImpression2(contextRef.get(),
                adType, capInterval, ttl);
        LVDOAdUtil.fireImpressionOrClickTrack2(mediator, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getValue());

        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onThumbnailAdShown(placementId);
                }
            }
        });
    }

    @Override
    public void onThumbnailAdDismissed(Mediator mediator) {
        ChocolateLogger.i("medlogs", "ThumbnailAd Dismissed from : " + mediator);
        String partnerName = MediatorUtils.getPartnerName(mediator);
        // Dismissal ends the partner's request, so its in-progress flag for this ad type is reset.
        MediationStateManager.setAdRequestInProgress2(partnerName, adType, false);
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onThumbnailAdDismissed(placementId);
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
