/*
 * Adapts Unity Ads to the Mediator base class. The constructors, init and initV4 start the Unity
 * SDK only when it reports that it is not yet initialized, and the init paths first commit
 * family-policy privacy metadata. Banner display sorts the related partners together with the
 * current one and takes the first as mPartner. On each load failure it reports a no-fill, pops the
 * next partner and retries until the list is empty. Fullscreen display sets isRewarded first, and
 * that flag then picks the listener that receives callbacks.
 */
package com.elviza.android.ads.unityads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Collections;
import java.util.List;

public class UnityAdsMediator extends Mediator {

    private static final String TAG = "UnityAdsMediator";
    /**
     * Set by showRewardedAd (true) and showInterstitialAd (false) just before showFullscreenAd. It
     * decides whether the rewarded-video or interstitial listener is notified, both in
     * showFullscreenAd and in loadFullscreenAd's failure handler.
     */
    private boolean isRewarded;
    /**
     * Shared by both constructors, init and initV4. It only logs completion or failure, so the
     * initialization outcome never reaches any ad listener.
     */
    private final IUnityAdsInitializationListener initListener = new IUnityAdsInitializationListener() {
        @Override
        public void onInitializationComplete() {
            ChocolateLogger.i(TAG, "onInitializationComplete");
        }

        @Override
        public void onInitializationFailed( UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
            ChocolateLogger.i(TAG, "onInitializationFailed: " + unityAdsInitializationError + " " + s);
        }
    };


    public UnityAdsMediator(Partner partner, Context context) {
        super(partner, context);
        // Debug mode follows the base class's isTestModeEnabled(), while initialize below takes
        // its test flag from ElviZaAds.isTestModeEnabled(); the two are read separately.
        UnityAds.setDebugMode(isTestModeEnabled());
        // Any exception thrown during SDK setup is logged and swallowed, so construction still
        // completes.
        try {
            // Initialization is skipped once the SDK is up, so whichever game id initialized it
            // first stays in effect for mediators built later with other ids.
            if (!UnityAds.isInitialized()) {
                ChocolateLogger.w(TAG, "instantiated.  unity sdk not initialized.  initializing.  game id: "
                        + partner.getAdUnitId());
                UnityAds.initialize(context, partner.getAdUnitId(), ElviZaAds.isTestModeEnabled(), initListener);
            } else {
                ChocolateLogger.w(TAG, "instantiated.  unity sdk already initialized.  game id: "
                        + partner.getAdUnitId());
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "UnityAdsMediator:", e);
        }
    }

    /**
     * Same flow as the Partner constructor, but the game id comes from the SSP partner's appId
     * field.
     */
    public UnityAdsMediator(SspInitPartnerV4 sspPartner, Context context) {
        super(sspPartner, context);
        UnityAds.setDebugMode(isTestModeEnabled());
        try {
            if (!UnityAds.isInitialized()) {
                ChocolateLogger.w(TAG, "instantiated.  unity sdk not initialized.  initializing.  game id: "
                        + sspPartner.appId);
                UnityAds.initialize(context, sspPartner.appId, ElviZaAds.isTestModeEnabled(), initListener);
            } else {
                ChocolateLogger.w(TAG, "instantiated.  unity sdk already initialized.  game id: "
                        + sspPartner.appId);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "UnityAdsMediator:", e);
        }
    }

    /**
     * Makes one banner attempt for mPartner: it reuses a cached view built with the same context,
     * otherwise it creates and loads a new BannerView. Failures chain through
     * onBannerFailedToLoad, which recurses with the next related partner, so getRelatedPartners()
     * acts as a queue consumed by removeFirst.
     */
    private void loadBannerAd() {
        ChocolateLogger.i(TAG, "loadBannerAdInstances() remaining instances: " + getRelatedPartners().size());

        BannerView.IListener listener = new BannerView.IListener() {

            @Override
            public void onBannerClick(BannerView bannerView) {
                ChocolateLogger.i(TAG, "onBannerClick. placement: " + mPartner.getAdPlacement() + " size: " + mAdSize.toString());
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClicked(UnityAdsMediator.this, bannerView);
                }
            }

            @Override
            public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
                ChocolateLogger.w(TAG, "onBannerFailedToLoad. placement: " + mPartner.getAdPlacement()
                        + " size: "
                        + mAdSize.toString()
                        + " ad network id: "
                        + mPartner.getAdNetworkId() + " error: " + bannerErrorInfo.errorMessage);
                // Example: with two related partners left, the first failure sends a no-fill timed
                // from startTime, pops one partner and reloads. The second failure pops the last
                // one. The third failure finds the list empty and reports to the banner listener,
                // with no no-fill tracker sent for that final partner.
                if (!getRelatedPartners().isEmpty()) {
                    sendNoFillTracker(mContext, UnityAdsMediator.this, mPartner,
                            (int) (System.currentTimeMillis() - startTime));
                    // mPartner is replaced before the recursive call, so the next BannerView and
                    // its logs use the popped partner's placement.
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "banner failed; will make another attempt for " + mPartner.getAdPlacement()
                            + " ad network id: "
                            + mPartner.getAdNetworkId());
                    loadBannerAd();
                } else if (mBannerListener != null) {
                    // The numeric code is always 0 and the SDK's errorCode travels only as the
                    // message string. Nothing is reported when mBannerListener is null.
                    mBannerListener.onBannerAdFailed(UnityAdsMediator.this, bannerView, 0, "" + bannerErrorInfo.errorCode);
                    ChocolateLogger.w(TAG, "banner failed.  no more instances left.");
                }
            }

            @Override
            public void onBannerLeftApplication(BannerView bannerView) {
                ChocolateLogger.i(TAG, "onBannerLeftApplication. placement: " + mPartner.getAdPlacement() + " size: " + mAdSize.toString());
            }

            @Override
            public void onBannerLoaded(BannerView bannerView) {
            }
        };

        try {
            // The cache key is the partner name, the size string and mPlacement.
            View view = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            ChocolateLogger.i(TAG, "BannerCache. view: " + view);
            if (view != null) {
                // A cached view is reused only if it was created with this same context. A view
                // tied to another context is evicted, and execution falls through to a fresh load
                // below.
                if (view.getContext() != null && view.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + view
                            + " for key: " + mPartner.getPartnerName());
                    BannerView bannerView = (BannerView) view;
                    bannerView.setListener(listener);
                    // The cached banner goes straight to the loaded callback, and no network
                    // request is made.
                    listener.onBannerLoaded(bannerView);
                    return;
                } else {
                    ChocolateLogger.w(TAG, "BannerCache. found banner view in cache, but different original context.  " +
                            "view context: "
                            + view.getContext()
                            + " current: "
                            + mContext + " for key: "
                            + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable e) {
            // Any error while reading the cache, including a failed cast to BannerView, falls
            // through to a fresh load.
            ChocolateLogger.e(TAG, "cached native ad failed: ", e);
        }

        // The cast relies on showBannerAd having checked that mContext is an Activity; within this
        // class, showBannerAd is the only entry point into loadBannerAd.
        BannerView bannerView = new BannerView((Activity) mContext, mPartner.getAdPlacement(), this.createBannerSize());
        bannerView.setListener(listener);

        ChocolateLogger.i(TAG, "banner requested.  game id: "
                + mPartner.getAdUnitId() + " placement: " + mPartner.getAdPlacement());
        bannerView.load();
    }

    @Override
    public boolean isBannerSupported() {
        // Only the 320x50 and 728x90 sizes count as supported, even though createBannerSize also
        // has a dynamic-size branch for other sizes.
        return mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90);
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public void loadInterstitialAd() {
        //NO-OP
    }

    @Override
    public void loadRewardedAd() {
        //NO-OP
    }

    /**
     * Loads a fullscreen placement through UnityAdsImplementation. On failure it retries with the
     * next related partner, as loadBannerAd does, and once none remain it reports failure to the
     * listener that matches isRewarded.
     */
    private void loadFullscreenAd() {
        IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String s) {
            }

            @Override
            public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
                ChocolateLogger.i(TAG, "loadFullscreenAd failed.  instance: " + getRelatedPartners().size()
                        + " adPlacement: " + mPartner.getAdPlacement()
                        + " adNetworkId: " + mPartner.getAdNetworkId() + " s: " + s + " error: " + unityAdsLoadError + " s1: " + s1);

                if (!getRelatedPartners().isEmpty()) {
                    sendNoFillTracker(mContext, UnityAdsMediator.this, mPartner,
                            (int) (System.currentTimeMillis() - startTime));
                    // Assigning mPartner before recursing makes the next load request use the
                    // popped partner's placement.
                    mPartner = getRelatedPartners().removeFirst();
                    loadFullscreenAd();
                } else {
                    ChocolateLogger.w(TAG, "loadFullscreenAd. no-fill. getRelatedPartners is empty. adPlacement: " + mPartner.getAdPlacement()
                            + " type: " + mPartner.getType()
                            + " game id: " + mPartner.getAdUnitId() + " s: " + s
                            + " unityAdsLoadError: s1: " + s1);
                    // The two checks split on isRewarded, so at most one listener is notified, and
                    // only if it is non-null. It receives a null ad, code 0 and a null message.
                    if (isRewarded && mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(UnityAdsMediator.this, null, 0, null);
                    }
                    if (!isRewarded && mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(UnityAdsMediator.this, null, 0, null);
                    }
                }
            }
        };

        UnityAdsImplementation.load(mPartner.getAdPlacement(), new UnityAdsLoadOptions(), loadListener);
    }

    @Override
    public void showBannerAd() {

        // A banner view needs an Activity; any other context fails at once with code 10, and no
        // partner fallback is tried.
        if (!(mContext instanceof Activity)) {
            ChocolateLogger.e(TAG, "Unity Banner Ad requires Activity Context. placement: "
                    + mPartner.getAdPlacement() + " size: " + mAdSize.toString());
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null, 10, "10");
            }
            return;
        }

        // Sorting must run before loadBannerAd, so that mPartner is the top-ranked partner and
        // startTime is set for the no-fill timings.
        sortRelatedPartners();
        loadBannerAd();
    }

    /**
     * Puts the current partner back into the related list, orders the whole list with
     * partnerComparator and pops the first entry as mPartner. Example: if mPartner ranks third of
     * three, the top-ranked partner becomes mPartner, and the other two, including the former
     * mPartner, stay queued in rank order.
     */
    private void sortRelatedPartners() {
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }

    @Override
    public void showRewardedAd() {
        // The flag must be set before showFullscreenAd, which reads it to choose listeners.
        isRewarded = true;
        showFullscreenAd();
    }

    @Override
    public void showInterstitialAd() {
        isRewarded = false;
        showFullscreenAd();
    }

    @Override
    public void showPushdownAd() {
        //no-op
    }

    private void showFullscreenAd() {
        // A non-Activity context reports code 10: a rewarded show through
        // onRewardedVideoShownError, an interstitial show through onInterstitialFailed with "10"
        // as the message.
        if (!(mContext instanceof Activity)) {
            if (isRewarded && mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 10);
            }
            if (!isRewarded && mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null, 10, "10");
            }
            ChocolateLogger.i(TAG, "showFullscreenAd failed.  requires activity context. " + mPartner.getType());
            return;
        }

        // The UnityAdsListener is given this mediator, the current partner and whichever listener
        // matches isRewarded.
        UnityAdsListener listener = isRewarded ?
                new UnityAdsListener(this, mPartner, mMediationRewardVideoListener) :
                new UnityAdsListener(this, mPartner, mInterstitialListener);

        ChocolateLogger.i(TAG, "showFullscreenAd: " + mPartner.getType());
        // Only mPartner's placement is shown; related partners are not sorted or consulted on this
        // path.
        UnityAds.show((Activity) mContext, mPartner.getAdPlacement(), listener);
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void init(Context context, List<Partner> aFSAdsResponses) {
        try {
            // Family-policy metadata is committed before initialization. The app mode sets
            // privacy.mode to app, and any other mode except none sets mixed plus
            // user.nonbehavioral from the non-personalized-ads flag. Errors here are logged and do
            // not stop initialization.
            if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
                MetaData metaData = new MetaData(context);
                if (ElviZaAds.getGoogleFamilyPolicyMode() == ElviZaAds.GoogleFamilyPolicyMode.app) {
                    metaData.set("privacy.mode", "app");
                    ChocolateLogger.i(TAG, "init. unity ads privacy.mode: app");
                } else {
                    metaData.set("privacy.mode", "mixed");
                    metaData.set("user.nonbehavioral", ElviZaAds.isOnlyNonPersonalizedAds());
                    ChocolateLogger.i(TAG, "init. unity ads privacy.mode: mixed. "
                            + "user.nonbehavioral: " + ElviZaAds.isOnlyNonPersonalizedAds());
                }
                metaData.commit();
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "init. family policy mode", e);
        }

        // A null or empty list returns after the metadata step, without initializing the SDK.
        if (aFSAdsResponses == null || aFSAdsResponses.isEmpty()) {
            return;
        }

        String gameId = null;
        // The game id is the first non-null ad unit id in list order, and later ids are ignored;
        // for example, ids null, A, B give A.
        for (int i = 0; i < aFSAdsResponses.size(); i++) {
            Partner aFSAdsResponse = aFSAdsResponses.get(i);
            if (aFSAdsResponse.getAdUnitId() != null) {
                gameId = aFSAdsResponse.getAdUnitId();
                break;
            }
        }

        ChocolateLogger.i(TAG, "init. gameId: " + gameId + " test mode: " + ElviZaAds.isTestModeEnabled());
        // Initialization is skipped when no partner has an ad unit id or the SDK is already
        // initialized.
        if (gameId != null && !UnityAds.isInitialized()) {
            UnityAds.initialize(context, gameId, ElviZaAds.isTestModeEnabled(), initListener);
        }
    }

    /**
     * Runs the same metadata step as init, then initializes with the SSP partner's appId; a null
     * appId or an already initialized SDK skips initialization. sspPartner must be non-null,
     * because it is read outside the try block.
     */
    @Override
    public void initV4(Context context, SspInitPartnerV4 sspPartner) {
        try {
            if (ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none) {
                MetaData metaData = new MetaData(context);
                if (ElviZaAds.getGoogleFamilyPolicyMode() == ElviZaAds.GoogleFamilyPolicyMode.app) {
                    metaData.set("privacy.mode", "app");
                    ChocolateLogger.i(TAG, "init. unity ads privacy.mode: app");
                } else {
                    metaData.set("privacy.mode", "mixed");
                    metaData.set("user.nonbehavioral", ElviZaAds.isOnlyNonPersonalizedAds());
                    ChocolateLogger.i(TAG, "initV4. unity ads privacy.mode: mixed. "
                            + "user.nonbehavioral: " + ElviZaAds.isOnlyNonPersonalizedAds());
                }
                metaData.commit();
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "initV4. family policy mode", e);
        }

        ChocolateLogger.i(TAG, "initV4. gameId: " + sspPartner.appId
                + " test mode: " + ElviZaAds.isTestModeEnabled());
        if (sspPartner.appId != null && !UnityAds.isInitialized()) {
            UnityAds.initialize(context, sspPartner.appId, ElviZaAds.isTestModeEnabled(), initListener);
        }
    }

    @Override
    public void clear() {
        //no-op
    }

    @Override
    public boolean isGDPRReady() {
        // Always reports ready; no consent state is checked here.
        return true;
    }

    /**
     * The two supported sizes pass their own width and height to UnityBannerSize. Any other size
     * gets the SDK's dynamic size computed for mContext.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public UnityBannerSize createBannerSize() {
        if (mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return new UnityBannerSize(mAdSize.getWidth(), mAdSize.getHeight());
        } else {
            return UnityBannerSize.getDynamicSize(mContext);
        }
    }

    @Override
    public void pause() {
        // no-op
    }

    @Override
    public void resume() {
        //no-op
    }
}
