/*
 * Runs preroll video mediation on top of MediationManager and relays the outcome to a
 * PrerollAdListener. loadAd stores the listener and starts the inherited request, and each
 * mediator reports back through the MediationPrerollVideoListener methods here. loadWinner tells
 * the listener a winner is loaded, and showPreRoll plays it into the LVDOPreRollAd view. Once the
 * ad is shown, a skip button is posted onto that view after a per-partner delay. A skip click or
 * the end of playback goes through onPrerollAdCompleted, which notifies the listener once and
 * removes overlay views.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

class PrerollMediationManager extends MediationManager implements MediationPrerollVideoListener {

    public static final String TAG = "PrerollMediationManager";
    /**
     * Used when the winning partner has no skip delay set.
     */
    private static final int DEFAULT_SKIP_BUTTON_DELAY_MS = 8000;

    private PrerollAdListener listener;
    private LVDOPreRollAd preRollAd;
    /**
     * Set when a winner is loaded, so loadWinner notifies the listener only once; cleared after an
     * error so a later winner can notify again.
     */
    private boolean adShown = false;
    /**
     * Never reset here, so each manager instance delivers at most one completion to the listener.
     */
    private boolean completed;

    public PrerollMediationManager(Context context, LVDOPreRollAd lvdoPrerollAdView) {
        super(context);
        this.adType = "preroll";
        this.preRollAd = lvdoPrerollAdView;
    }

    /**
     * Load a preroll ad
     *
     * @param context
     * @param adRequest
     * @param adSize
     * @param placementId
     * @param callback
     */
    public void loadAd(Context context, AdRequest adRequest, AdSize adSize, String placementId, PrerollAdListener callback) {
        // Stored before the request starts so any callback triggered by it finds the listener.
        this.listener = callback;

        super.requestAdWithSize(context, adRequest, adSize, placementId);
    }

    public void setPreRollAd(LVDOPreRollAd lvdoPreRollAd) {
        this.preRollAd = lvdoPreRollAd;
    }

    public void setListener(PrerollAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMediationListener(Partner partner, Mediator mediator) {
        // Registers this manager as the mediator's preroll listener.
        MediationPartnerFactory.setPrerollVideoListener(mediator, this);
    }

    @Override
    public void clear() {
        // Resources and in-progress flags are released only when there are mediators; overlay
        // views are removed in every case.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources2(mediators);
            MediationStateManager.clearAdRequestInProgress2(mediators, adType);
        }
        clearOverlayViews();
    }

    private void reportFailure(final View view, final int errorCode) {
        // The listener is read when the Runnable runs on the UI thread, not when it is posted, so
        // a listener replaced in between gets the call.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPrerollAdFailed(view, placementId, errorCode);
                }
            }
        });
    }

    @Override
    public void handleAdError(int errorCode, Mediator mediator) {
        super.handleAdError(errorCode, mediator);
        ChocolateLogger.d("prefetch_preroll", "Ad is failed to play.." + ErrorCodes.getErrorDescription(errorCode) + "...is Ad shown..." + adShown);

        // Both branches report the failure; this one also resets adShown so a later loadWinner can
        // notify again.
        if (adShown) {
            reportFailure(preRollAd, errorCode);
            adShown = false;
        } else {
            reportFailure(preRollAd, errorCode);
        }
    }

    public void showPreRoll() {
        // Needs a winner that reports ready; otherwise the listener gets a failure with code 3.
        if (winner != null && winner.isAdReadyToShow()) {
            ChocolateLogger.d(TAG, "Showing preroll ad from for partner ::" + winner);

            // Tracking and recording the impression happen before the winner is asked to show. The
            // ad is then dropped from the cache under "preroll" plus the size string.
            LVDOAdUtil.fireImpressionOrClickTrack2(winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getValue());
            ElvizaInternal.recordImpression2(contextRef.get(), adType, capInterval, ttl);
            winner.showPreRollAd(preRollAd);

            ChocolateAdCache.removeAd(winner, "preroll" + adSize.toString());
        } else {
            ChocolateLogger.d(TAG, "showPrerollAd error");
            reportFailure(preRollAd, 3);
        }
    }

    @Override
    public void loadWinner(Mediator mediator) {
        ChocolateLogger.d("prefetch_preroll", "Preroll Mediation manager... load ad to show.");
        // Passes only while adShown is false; preRollAd.onWinnerLoaded is called before the
        // listener hears of the load.
        if (preRollAd != null && !adShown) {
            adShown = true;
            preRollAd.onWinnerLoaded();

            if (listener != null) {
                listener.onPrerollAdLoaded(preRollAd, placementId);
            }
        }
    }

    @Override
    public void onPrerollAdLoaded(Mediator mediator, View view) {
    }

    @Override
    public void onPrerollAdLoaded(Mediator mediator, Object view) {
    }

    @Override
    public void onPrerollAdFailed(Mediator mediator, View view, int error, String errorString) {
        // Clears the partner's in-progress flag before handing the no-fill and a null response to
        // the inherited handling.
        MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), adType, false);
        onNoFill(mediator, error, errorString);
        onResponseReceived(mediator, null, view);
    }

    @Override
    public void onPrerollAdClicked(Mediator mediator, View view) {
        ChocolateLogger.d("medlogs", "Preroll Clicked from : " + mediator);
        // The click is tracked before the listener is told.
        LVDOAdUtil.fireImpressionOrClickTrack2(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getValue());

        if (listener != null) {
            listener.onPrerollAdClicked(view, placementId);
        }
    }


    @Override
    public void onPrerollAdShown(Mediator mediator, View view) {
        // The listener hears of the show even when the winner is missing and no skip button
        // follows.
        ChocolateLogger.d(TAG, "onPrerollAdShown()");
        if (listener != null) {
            listener.onPrerollAdShown(view, placementId);
        }

        if (winner == null || winner.mPartner == null) {
            ChocolateLogger.e(TAG, "onPrerollAdShown.  winner mediator is null.");
            return;
        }

        // is the skip button overlay disabled for this partner?
        if (winner.mPartner != null && winner.mPartner.getSortIndex() != null && winner.mPartner.getSortIndex().intValue() < 0) {
            return;
        }

        if (!winner.isSkipButtonOverlayEnabled()) {
            return;
        }

        // skip_delay 5 gives 5000 ms, a missing value gives the 8000 ms default, and 0 posts the
        // button with no delay; negatives have already returned above.
        int delay = winner.mPartner.getSortIndex() != null && winner.mPartner.getSortIndex().intValue() >= 0 ? winner.mPartner.getSortIndex().intValue() * 1000 : DEFAULT_SKIP_BUTTON_DELAY_MS;

        // postDelayed runs the Runnable through the view's handler, on the UI thread that adding
        // the button needs.
        preRollAd.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSkipButton(PrerollMediationManager.this);
            }
        }, delay);
    }

    @Override
    public void onPrerollAdShownError(Mediator mediator, View view, int error) {
        ChocolateLogger.e(TAG, "onPrerollAdShownError.  error: " + ErrorCodes.getErrorDescription(error));

        if (listener != null) {
            listener.onPrerollAdShownError(view, placementId);
        }
    }

    @Override
    public void onPrerollAdCompleted(Mediator mediator, View view) { // the preroll ad has completed playback of the video
        // Blocks a second completion, such as playback ending after the skip button already
        // completed the ad.
        if (completed) {
            return;
        }
        completed = true;
        ChocolateLogger.d("medlogs", "Preroll Ad Completed for partner..." + mediator);
        // The partner no longer counts as having a request in progress.
        MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), adType, false);

        if (listener != null) {
            listener.onPrerollAdCompleted(view, placementId);
        }

        // now clear the overlay...
        clearOverlayViews();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * Removes every child of the preroll view, not only the skip button, and does so on the UI
     * thread.
     */
    private void clearOverlayViews() {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // remove skip button and anything else added to the preroll ad
                if (preRollAd != null) {
                    preRollAd.removeAllViews();
                }
            }
        });
    }

    public static void showSkipButton(PrerollMediationManager manager) {
        manager.addSkipButton();
    }

    /**
     * Programmatically add the "Skip Ad" button to the preroll ad view
     */
    private void addSkipButton() {
            View skipButton;

        try {
            LayoutInflater inflater = LayoutInflater.from(preRollAd.getContext());
            // Inflated without a parent, so the RelativeLayout params below supply its size and
            // position.
            skipButton = inflater.inflate(R.layout.fs_skip_next_button, null);

             // Set layout parameters to position at bottom right
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // Position at bottom right
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

            // Add some margin from the bottom edge
            params.bottomMargin = preRollAd.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fs_skip_button_bottom_margin);

            // Add the button to the preroll ad view
            preRollAd.addView(skipButton, params);

            // Set click listener
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The winner is cleared first; the completion path then notifies the listener
                    // and removes this button along with the other overlays. Any Throwable is
                    // logged, not rethrown.
                    try {
                        ChocolateLogger.d("medlogs", "Preroll Ad skip button clicked: " + winner);
                        winner.clear();
                        onPrerollAdCompleted(winner, preRollAd);
                    } catch (Throwable t) {
                        ChocolateLogger.e(TAG, "preroll skip button clicked error: ",t);
                    }

                }
            });

        } catch (Throwable t) {
            // Inflation or layout failures are logged, and the ad continues without a skip button.
            ChocolateLogger.e(TAG, "Error adding skip button after delay: ", t);
        }



    }
}
