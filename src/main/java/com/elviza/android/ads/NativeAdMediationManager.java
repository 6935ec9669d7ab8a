/*
 * Adapts the shared mediation flow of MediationManager to native ads: loadNativeAd stores the
 * caller's listener and starts the request, and the base class later calls loadWinner or
 * handleAdError with the outcome. Mediator callbacks reach this class because setMediationListener
 * registers it on each mediator. onNativeAdClicked forwards to the stored listener, while
 * onNativeAdFailed feeds the failure back into the base flow. Results meant for the caller are
 * posted to the UI thread. fireImpression reads the base field winner, so it does nothing until a
 * winner has been chosen.
 */
package com.elviza.android.ads;

import android.content.Context;

/**
 * Handles adapter mediation for native ads
 */
class NativeAdMediationManager extends MediationManager implements MediationNativeAdListener {
	private static final String TAG = "NativeAdMediationManager";

	/**
	 * Caller's listener, set by loadNativeAd; the click and load paths call it without a null
	 * check, so loadNativeAd must run before those callbacks arrive.
	 */
	private NativeAdListener listener;

	/**
	 * instantiates a new native ad mediation manager
	 * @param context context
	 */
	public NativeAdMediationManager(Context context) {
		super(context);
	}

	/**
	 * fire the native ad impression
	 */
	public void fireImpression(int visibilePercent, String source) {
		if (winner == null) {
			ChocolateLogger.w(TAG, "fireNativeAdImpression() failed. mWinnerMediator is null");
			return;
		}

		// Records the impression with the base class's cap interval and time-to-live, then fires
		// the view tracking list, and last the winning mediator's own impression event.
		ElvizaInternal.recordImpression(contextRef.get(), adType, capInterval, ttl);
		LVDOAdUtil.fireImpressionOrClickTrackList(winner, LVDOConstants.LVDOAdStatus.VIEW_IMPRESSION.getValue());
		winner.fireMediatorImpressionEvent();
		ChocolateLogger.d(TAG, "Fire native ad impression: " + visibilePercent + "% visible.  Source: " + source + " Winning partner: " + winner);
	}

	/**
	 * load a native ad
	 * @param context context
	 * @param adRequest ad request
	 * @param priority priority
	 * @param placement ad placement
	 * @param nativeAdListener native ad listener
	 */
	public void loadNativeAd(Context context, AdRequest adRequest, int priority, String placement, NativeAdListener nativeAdListener) {
		// Set before the request so that clear, loadWinner and onNativeAdFailed use "native" when
		// they clear in-progress flags.
		this.adType = "native";
		this.listener = nativeAdListener;
		requestNative(context, adRequest, priority, placement);
	}

	@Override
	public void clear() {
		// With no mediators there is nothing to release, so the in-progress flags are left as they
		// are.
		if (mediators != null && !mediators.isEmpty()) {
			LVDOAdUtil.clearResources(mediators);
			MediationStateManager.clearAdRequestInProgress(mediators, adType);
		}
	}

	@Override
	public void handleAdError(final int errorCode, Mediator mediator) {
		// Base handling runs first; the caller is then told on the UI thread, using the placement
		// held by the base class.
		super.handleAdError(errorCode, mediator);

		if (listener != null) {
			LVDOAdUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onNativeAdFailed(placementId, errorCode);
				}
			});
		}
	}

	@Override
	public void loadWinner(final Mediator mediator) {
		try {
			LVDOAdUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Rendering happens on the UI thread; any exception there becomes a
						// failure with code 3 for the caller. The finally block drops the cached
						// ad object, keyed by partner name, the native size name plus the ad
						// count, and placement, whether or not rendering worked.
						listener.onNativeAdLoaded(mediator.renderNativeAdView(), placementId);
						ChocolateLogger.i(TAG, "loadWinner: " + mediator.mPartner.getPartnerName() + " " + mediator.getNativeAdObject());
					} catch (Throwable t) {
						ChocolateLogger.e(TAG, "loadWinner. failed: " + mediator.getNativeAdObject() + " exception: ", t);
						listener.onNativeAdFailed(placementId, 3);
					} finally {
						//remove this ad from queued ad objects
						Cache.removeAdObject(mediator.mPartner.getPartnerName(), AdSize.NATIVE.toString() + adCount, placementId);
					}
				}
			});

			// Clears the partner's in-progress flag right after posting, which can be before the
			// posted render has run.
			MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "loadWinner: ", e);
			handleAdError(3, mediator);
		}
	}

	//MediationNativeAdListener

	@Override
	public void onNativeAdClicked(Mediator mediator) {
		ChocolateLogger.d("medlogs", "Native Ad Clicked from : " + mediator);
		LVDOAdUtil.fireImpressionOrClickTrackList(mediator, LVDOConstants.LVDOAdStatus.CLICK_IMPRESSION.getValue());
		listener.onNativeAdClicked(placementId);
	}

	@Override
	public void onNativeAdFailed(Mediator mediator, int errorCode, String errorMessage) {
		// A failing mediator is first freed for new requests, then reported to the base class both
		// as no fill and as a response with no ad.
		MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
		onNoFill(mediator, errorCode, errorMessage);
		onResponseReceived(mediator, null, null);
	}

	@Override
	public void onNativeAdLoaded(Mediator mediator, Object nativeAdObject) {
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void setMediationListener(Partner partner, Mediator mediator) {
		// Routes this mediator's native click and failure callbacks to this manager.
		mediator.setNativeAdListener(this);
	}
}
