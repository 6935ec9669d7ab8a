/*
 * Runs banner mediation for one InternalBannerAd and reports results through an
 * LVDOBannerAdListener. requestBanner records the listener, sets the ad type and calls the
 * inherited requestWithSize with the banner's size. Each Mediator reports back through this
 * class's MediationBannerListener callbacks, which setMediationListener registers. A failed
 * partner is cleared as in progress and counted as a no-fill response. loadWinner turns the chosen
 * winner into a view, attaches view listeners and notifies the listener. The winner, placementId,
 * adType and other state it reads come from MediationManager.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.util.List;

class BannerMediationManager extends MediationManager implements MediationBannerListener {

    private static final String TAG = "BannerMediationManager";
    private InternalBannerAd internalBannerAd;
    private LVDOBannerAdListener bannerListener;

    @SuppressLint("NewApi")
    public BannerMediationManager(Context c, InternalBannerAd internalBannerAd) {
        super(c);

        this.internalBannerAd = internalBannerAd;
    }

    @Override
    public void clear() {
        // Returns early when no mediators were created. Otherwise it clears their resources and
        // their in-progress flags for this ad type.
        List<Mediator> mediators = this.mediators;
        if (mediators == null || mediators.isEmpty()) {
            return;
        }

        LVDOAdUtil.clearResources2(this.mediators);
        MediationStateManager.clearAdRequestInProgress2(this.mediators, adType);
    }

    /**
     * Needs a winner. Records the impression with the inherited cap interval and ttl, then fires
     * the view tracking and the mediator's own impression event.
     */
    public void fireBannerImpression2(int visiblePercentage, String src) {
        if (winner == null) {
            ChocolateLogger.w(TAG, "fireBannerImpression() failed. mWinnerMediator is null");
            return;
        }

        ElvizaInternal.recordImpression2(contextRef.get(), adType, capInterval, ttl);

        LVDOAdUtil.fireImpressionOrClickTrack2(winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getValue());
        winner.fireMediatorImpressionEvent();

        ChocolateLogger.d(TAG, "Fire banner impression: " + visiblePercentage + "% visible." + "  Source: " + src + " Winning partner: " + winner);
    }

    public boolean hasAdaptiveWinner() {
        if (winner == null) {
            return false;
        }

        return winner.isAdaptiveBannerAd();
    }


    @Override
    public void handleAdError(int errorCode, Mediator mediator) {
        // The base handling runs first. The listener then gets the winner's view if there is one,
        // otherwise null.
        super.handleAdError(errorCode, mediator);

        if (bannerListener != null) {
            View view = null;
            if (winner != null) {
                view = winner.getAdView();
            }

            bannerListener.onBannerAdFailed(view, placementId, errorCode);
        }
    }

    @Override
    public void onBannerAdClicked(Mediator mediator, View bannerView) {
        ChocolateLogger.d("medlogs", "Banner Clicked from : " + mediator);

        // Click tracking is fired for the reporting mediator before the click is passed on.
        LVDOAdUtil.fireImpressionOrClickTrack2(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getValue());
        bannerListener.onBannerAdClicked(bannerView, placementId);
    }

    @Override
    public void onBannerAdClosed(Mediator mediator, View bannerView) {
        // A close ends that partner's banner request, so its in-progress flag is cleared.
        MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), adType, false);
        ChocolateLogger.d("medlogs", "Banner Closed from : " + mediator);

        bannerListener.onBannerAdClosed(bannerView, placementId);
    }

    @Override
    public void onBannerAdLoaded(Mediator mediator, View bannerView) {
    }

    @Override
    public void onBannerAdLoaded(Mediator mediator, Object partnerObject) {
    }

    @Override
    public void onBannerAdFailed(Mediator mediator, View bannerView, int what, String why) {
        // Clears the partner's in-progress flag and records the no-fill. It then reports a
        // response with a null ad object and the partner's view.
        MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), adType, false);
        onNoFill(mediator, what, why);

        onResponseReceived(mediator, null, bannerView);
    }

    @Override
    public void loadWinner(Mediator aWinner) {
        try {
            // Prefers a view the partner already holds. Otherwise it renders one and stores it on
            // the winner, so getAdView returns it afterwards.
            View adView = aWinner.getAdView();
            if (adView == null) {
                adView = aWinner.renderNativeAdView();
                aWinner.setAdView(adView);
            }

            if (adView == null) {
                // fail
                if (bannerListener != null) {
                    // Error code 3 is used when no view could be obtained. The same code goes to
                    // handleAdError when an exception is thrown below.
                    bannerListener.onBannerAdFailed(null, placementId, 3);
                }
                return;
            } else {
                // View listeners are attached through internalBannerAd before the listener hears
                // of the load.
                internalBannerAd.attachViewListeners(adView);

                // remove the winner from the banner ad view cache
                Cache.removeView(winner.mPartner.getPartnerName(), adSize.toString(), placementId);

                // notify the listener that the banner is loaded
                if (bannerListener != null) {
                    bannerListener.onBannerAdLoaded(adView, placementId);
                    ChocolateLogger.i(TAG, "onBannerAdLoaded " + adView);
                }

                // partner is finished after ad is loaded.
                MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(aWinner), adType, false);
                // The winner is also dropped from ChocolateAdCache under the banner type once
                // delivered.
                ChocolateAdCache.removeAd(aWinner, "banner");
            }

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "loadWinner exception: ", e);

            handleAdError(3, aWinner);
        }
    }


    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void setMediationListener(Partner aPreviousWinner, Mediator aMediator) {
        // Registers this manager as the banner listener of each mediator it is given.
        MediationPartnerFactory.setBannerListener(aMediator, this);
    }

    public void requestBanner(Context context, AdRequest adRequest, String placementId, LVDOBannerAdListener aBannerListener) {
        // Set before requesting, since clear, impression recording and the in-progress flags all
        // pass adType.
        adType = "banner";
        bannerListener = aBannerListener;

        AdSize size = internalBannerAd.getAdSize();

        requestWithSize(context, adRequest, size, placementId);
    }

    public void setBannerListener(LVDOBannerAdListener aBannerListener) {

        bannerListener = aBannerListener;
    }
}
