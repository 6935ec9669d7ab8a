/*
 * Relays callbacks from one mediator to a single mediation listener for one ad format. Each
 * constructor stores the mediator, its partner and one of four listener types, leaving the other
 * three null. Only the methods matching that type may be called, because the rest dereference a
 * null field. Interstitial, preroll and rewarded-video methods pass the caller's mediator through.
 * The onNative methods report to the banner listener using the stored mMediator.
 */
package com.elviza.android.ads;

import android.view.View;

public class BaseAdListener {
    /**
     * Public so that subclasses and callers can read the mediator and partner this relay was built
     * for.
     */
    public Mediator mMediator;
    public Partner mPartner;
    private MediationInterstitialListener interstitialListener;
    private MediationBannerListener bannerListener;
    private MediationPrerollVideoListener prerollListener;
    private MediationRewardVideoListener rewardVideoListener;

    /**
     * Interstitial form: only the interstitial methods work.
     */
    public BaseAdListener(Mediator aMediator, Partner aPartner, MediationInterstitialListener aListener) {
        mMediator = aMediator;
        mPartner = aPartner;
        interstitialListener = aListener;
    }

    /**
     * Rewarded-video form: only the onRewardedVideo methods work.
     */
    public BaseAdListener(Mediator aMediator, Partner aPartner, MediationRewardVideoListener aListener) {
        mMediator = aMediator;
        mPartner = aPartner;
        rewardVideoListener = aListener;
    }

    /**
     * Banner form: only the onNative methods work.
     */
    public BaseAdListener(Mediator aMediator, Partner aPartner, MediationBannerListener aListener) {
        mMediator = aMediator;
        mPartner = aPartner;
        bannerListener = aListener;
    }

    /**
     * Preroll form: only the onPreroll methods work.
     */
    public BaseAdListener(Mediator aMediator, Partner aPartner, MediationPrerollVideoListener aListener) {
        mMediator = aMediator;
        mPartner = aPartner;
        prerollListener = aListener;
    }

    public void onInterstitialClicked(Mediator aMediator, Object anAdObject) {
        interstitialListener.onInterstitialClicked(aMediator, anAdObject);
    }

    public void onInterstitialDismissed(Mediator aMediator, Object anAdObject) {
        interstitialListener.onInterstitialDismissed(aMediator, anAdObject);
    }

    public void onInterstitialFailed(Mediator aMediator, Object anAdObject, int anErrorCode, String aMessage) {
        interstitialListener.onInterstitialFailed(aMediator, anAdObject, anErrorCode, aMessage);
    }

    public void onInterstitialLoaded(Mediator aMediator, Object anAdObject) {
    }

    public void onInterstitialShown(Mediator aMediator, Object anAdObject) {
        interstitialListener.onInterstitialShown(aMediator, anAdObject);
    }

    /**
     * Native callbacks are reported as banner events with the stored mediator, not with one passed
     * in by the caller.
     */
    public void onNativeAdClicked(View aView) {
        bannerListener.onBannerAdClicked(mMediator, aView);

    }

    public void onNativeAdClosed(View aView) {
        bannerListener.onBannerAdClosed(mMediator, aView);

    }

    public void onNativeAdFailed(View aView, int anErrorCode, String aMessage) {
        bannerListener.onBannerAdFailed(mMediator, aView, anErrorCode, aMessage);

    }

    public void onNativeLoaded(View view) {
        bannerListener.onBannerAdLoaded(mMediator, view);
    }

    public void onPrerollAdClicked(Mediator aMediator, View aVideoAd) {
        prerollListener.onPrerollAdClicked(aMediator, aVideoAd);
    }

    public void onPrerollAdCompleted(Mediator aMediator, View aVideoAd) {
        prerollListener.onPrerollAdCompleted(aMediator, aVideoAd);
    }

    public void onPrerollAdFailed(Mediator aMediator, View aVideoAd, int aWhat, String aDescription) {
        prerollListener.onPrerollAdFailed(aMediator, aVideoAd, aWhat, aDescription);
    }

    public void onPrerollAdLoaded(Mediator aMediator, View aVideoAd) {
    }

    public void onPrerollAdShown(Mediator aMediator, View aVideoAd) {
        prerollListener.onPrerollAdShown(aMediator, aVideoAd);
    }

    public void onPrerollAdShownError(Mediator aMediator, View aVideoAd, int aWhat) {
        prerollListener.onPrerollAdShownError(aMediator, aVideoAd, aWhat);
    }

    public void onRewardedVideoCompleted(Mediator aMediator, Object anAdObject) {
        rewardVideoListener.onRewardedVideoCompleted(aMediator, anAdObject);
    }

    public void onRewardedVideoDismissed(Mediator aMediator, Object anAdObject) {
        rewardVideoListener.onRewardedVideoDismissed(aMediator, anAdObject);
    }

    public void onRewardedVideoFailed(Mediator aMediator, Object anAdObject, int anErrorCode, String aMessage) {
        rewardVideoListener.onRewardedVideoFailed(aMediator, anAdObject, anErrorCode, aMessage);
    }

    public void onRewardedVideoLoaded(Mediator aMediator, Object anAdObject) {
        rewardVideoListener.onRewardedVideoLoaded(aMediator, anAdObject);
    }

    public void onRewardedVideoShown(Mediator aMediator, Object anAdObject) {
        rewardVideoListener.onRewardedVideoShown(aMediator, anAdObject);
    }

    public void onRewardedVideoShownError(Mediator aMediator, Object anAdObject) {
        // This callback carries no error code, so the fixed code 3 is passed on.
        rewardVideoListener.onRewardedVideoShownError(aMediator, anAdObject, 3);
    }
}
