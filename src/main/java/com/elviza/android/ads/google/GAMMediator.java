/*
 * Adapts the Google Mobile Ads (Ad Manager) formats to the mediator contract: banner, native,
 * interstitial, rewarded, app open and pre-roll video, with SDK callbacks turned into calls on the
 * listeners held by the base class. Banner, native, interstitial and rewarded loads share one
 * failover pattern: when a load fails and related partners remain, a no-fill tracker is sent with
 * the elapsed time since startTime, the next partner is taken off the related list into mPartner,
 * and the same load method runs again. Full-screen ads are looked up in a static map shared by
 * every instance, keyed by partner type, ad unit and, optionally, orientation; show methods remove
 * the entry before showing. App open state and its load time are also static, and pre-roll
 * playback is handed to a GoogleVideoController that pause, resume and clear forward to.
 */
package com.elviza.android.ads.google;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.VisibleForTesting;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance works on one current partner, mPartner, which the failover paths replace with the
 * next related partner, so callbacks read whichever partner is current when they run.
 */
public class GAMMediator extends Mediator {

    private static final String TAG = "GAMMediator";
    /**
     * Either a view reused from the view cache or one created in loadBannerAdInstances2; the
     * banner listener callbacks report this field as the ad view.
     */
    private AdManagerAdView bannerAdView;
    /**
     * Latch that lets the banner click reach the listener at most once per mediator instance.
     */
    private boolean adClicked;
    /**
     * Latch for the rewarded completion callback; it is only set to true, so this instance
     * forwards at most one completion.
     */
    private boolean rewardEarned;
    /**
     * Assigned on the main thread by the task loadPreRollAd posts; showPreRollAd, pause, resume
     * and clear all check it for null, since it stays null until that task has run.
     */
    private GoogleVideoController videoController;
    /**
     * Static, so every instance shares it. Hashtable synchronizes each single get, put and remove,
     * and getCachedAd filters entries by type, so a rewarded ad is never returned for an
     * interstitial lookup.
     */
    private static Map<String, Object> fullscreenAdCache = new Hashtable<>();
    /**
     * Set by renderNativeAdView and released by destroyNative; each render replaces the previous
     * reference.
     */
    private TemplateViewHelper templateViewHelper;
    /**
     * Epoch milliseconds read by isLoadedWithinHours; being static, it is one value for all
     * instances.
     */
    private static long lastLoadTime;
    /**
     * Static app open ad shared across instances; the dismiss callback sets it to null so the same
     * ad is not shown again.
     */
    private static AppOpenAd appOpenAd;

    /**
     * Drives the child-directed flag that loadPreRollAd appends to the pre-roll URL.
     */
    private boolean coppaEnabled;

    /**
     * Reads the request left by the base constructor; the COPPA flag is set only when a request
     * exists and reports COPPA enabled, otherwise it keeps its default of false.
     */
    public GAMMediator(Partner mPartner, Context context) {
        super(mPartner, context);
        ChocolateLogger.i(TAG, "GAMMediator(parter, context)");
        if ((this.mLvdoAdRequest != null) && this.mLvdoAdRequest.isCOPPAEnabled()) {
            coppaEnabled = true;
        }
    }

    /**
     * Same as the Partner constructor, for partners described by the V4 init data.
     */
    public GAMMediator(SspInitPartnerV4 mPartner, Context context) {
        super(mPartner, context);
        ChocolateLogger.i(TAG, "GAMMediator(parter, context)");
        if ((this.mLvdoAdRequest != null) && this.mLvdoAdRequest.isCOPPAEnabled()) {
            coppaEnabled = true;
        }
    }

    /**
     * Returns true for every type string, so concurrent requests are allowed for all formats.
     */
    @Override
    public boolean isConcurrentRequestAllowed(String type) {
        return true;
    }

    @Override
    public void loadInterstitialAd() {

    }

    @Override
    public void loadRewardedAd() {

    }

    @Override
    public void showRewardedAd() {
        // Reads the cache with the key for the current partner and orientation; a null result
        // reports failure code 1.
        RewardedAd rewardedAd = getRewardedAd();
        if (rewardedAd == null) {
            ChocolateLogger.e(TAG, new StringBuilder("show interstitial ad. interstitial ad is null. key: ").append(getCacheKey()).toString());
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 1, null);
            }
        } else {
            ChocolateLogger.i(TAG, " showRewardedAd");
            // The entry is removed before showing, so later readiness checks and loads for the
            // same key no longer see this ad and it cannot be shown a second time.
            fullscreenAdCache.remove(getCacheKey());
            // rewarded ads
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    ChocolateLogger.i(TAG, "showRewardedAd onRewardedVideoAdClosed");
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoDismissed(GAMMediator.this, rewardedAd);
                    }
                }

                @Override public void onAdShowedFullScreenContent() {
                    ChocolateLogger.i(TAG, "showRewardedAd onAdShowedFullScreenContent");
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoShown(GAMMediator.this, rewardedAd);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    ChocolateLogger.i(TAG, " showRewardedAd onAdFailedToShowFullScreenContent error: " + adError);
                    if (mMediationRewardVideoListener != null) {
                        // Any show failure reaches the listener as error code 6, without the
                        // AdError.
                        mMediationRewardVideoListener.onRewardedVideoShownError(GAMMediator.this, null, 6);
                    }
                }

                @Override
                public void onAdImpression() {
                    ChocolateLogger.i(TAG, "showRewardedAd onAdImpression");
                }
            });

            // Showing needs an Activity; without one the ad stays out of the cache and error code
            // 10 is reported.
            if (getActivity() != null) {
                // Immersive mode hides the system bars while the rewarded ad is on screen.
                rewardedAd.setImmersiveMode(true);
                rewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                    @Override public void onUserEarnedReward(RewardItem rewardItem) {
                        // Handle the reward.
                        ChocolateLogger.i(TAG, "showRewardedAd onUserEarnedReward rewardItem: " + rewardItem+" mMediationRewardVideoListener: "+mMediationRewardVideoListener);
                        // Because rewardEarned is only set here, a repeated reward callback on the
                        // same instance is ignored.
                        if ((mMediationRewardVideoListener != null) && !rewardEarned) {
                            rewardEarned = true;
                            mMediationRewardVideoListener.onRewardedVideoCompleted(GAMMediator.this, null);
                        }
                    }
                });
            } else {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 10);
                }
            }
        }

    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    @Override
    public boolean isSkipButtonOverlayEnabled() {
        return false;
    }

    /**
     * Any exception thrown while destroying the template view is logged and swallowed, so teardown
     * never throws to the caller.
     */
    @Override
    public void destroyNative() {
        try {
            if (templateViewHelper != null) {
                templateViewHelper.destroy();
                ChocolateLogger.i(TAG, "destroyNative-2. " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "destroyNative: ", e);
        }
    }

    /**
     * true checks for a cached RewardedAd and false for a cached AdManagerInterstitialAd, both
     * under the same cache key.
     */
    private boolean isAdLoaded(boolean isVideoAd) {
        if (isVideoAd) {
            return getRewardedAd() != null;
        } else {
            return getInterstitialAd() != null;
        }
    }

    /**
     * Checks in a fixed order: an app open request wins over partner type, then the type is
     * matched by substring. For example, a type of "interstitial" reads the cache for an
     * interstitial, "rewardvideo" for a rewarded ad, and any other type defers to the base class.
     */
    @Override
    public boolean isAdReadyToShow() {
        boolean isReady = false;
        if ((this.mLvdoAdRequest != null) && this.mLvdoAdRequest.isAppOpenAdRequest()) {
            isReady = hasCachedAppOpenAd();
        } else if (mPartner.getType().contains("interstitial")) {
            isReady = isAdLoaded(false);

        } else if (mPartner.getType().contains("rewardvideo")) {
            isReady = isAdLoaded(true);
        } else {
            isReady = super.isAdReadyToShow();
        }
        return isReady;
    }

    /**
     * Only the 300x250, 320x50 and 728x90 sizes are supported; any other size returns false.
     */
    @Override
    public boolean isBannerSupported() {
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            return true;
        } else if (mAdSize.equals(AdSize.BANNER_320_50)) {
            return true;
        } else if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new template helper on each call and hands it the base class's native ad object,
     * which the cast requires to be a NativeAd.
     */
    @Override
    public View renderNativeAdView() {
        templateViewHelper = new TemplateViewHelper(mContext, template);
        templateViewHelper.setNativeAd((NativeAd)getNativeAdObject());
        return templateViewHelper.getView();
    }

    @Override
    public void showPushdownAd() {

    }

    @Override
    public void init(Context context, List<Partner> mListPartner) {

    }

    /**
     * Chooses the best partner first, then starts the banner load chain with it.
     */
    @Override
    public void showBannerAd() {
        addPartnerAndSortNext();
        loadBannerAdInstances2();
    }

    // puts the current partner back into the related partners and takes the first one after sorting
    private void addPartnerAndSortNext() {
        // Resetting startTime here makes the no-fill latency sent on a failure count from the
        // start of this banner attempt.
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        // Example: current partner A and related [B, C] become [B, C, A], are sorted by the shared
        // comparator, and the first is taken as mPartner while the other two stay behind for
        // failover; removeFirst requires the related list to support it.
        Collections.sort(getRelatedPartners(), Mediator.partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }

    /**
     * Writes one log line per related partner; the label is the same for every format.
     */
    private void logRelatedPartners() {
        for (Partner partner : getRelatedPartners()) {
            ChocolateLogger.i(TAG, new StringBuilder("loadRewardedAd. instance: ").append(partner.getType()).append(" ").append(partner.getPartnerName()).append(" ").append(partner.getPartnerId()).append(" ").append(partner.getAdNetworkId()).toString());
        }
    }

    /**
     * Builds the banner listener first, because both the cached-view path and the new-view path
     * install it on bannerAdView.
     */
    private void loadBannerAdInstances2() {
        ChocolateLogger.i(TAG, new StringBuilder("loadBannerAdInstances() number of instances: ").append(getRelatedPartners().size()).toString());

        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                ChocolateLogger.i(TAG, "banner ad failed: " + adError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId() +" size: "+ mAdSize);
                // Example: with two related partners left, a failure sends a no-fill for the
                // current unit, takes the next partner and calls this method again; after two more
                // failures the list is empty and onBannerAdFailed is reported.
                if (getRelatedPartners().size() > 0) {

                    // Elapsed milliseconds since startTime, cast to int for the tracker.
                    GAMMediator.this.sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    // mPartner is replaced before the retry, so the log line below and the next
                    // load use the new partner.
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, new StringBuilder("banner failed; will make another attempt for ").append(mPartner.getAdUnitId()).append(" ad network id: ").append(mPartner.getAdNetworkId()).toString());
                    loadBannerAdInstances2();
                } else {
                    if (mBannerListener != null) {
                        // Passes the raw SDK code and its string form; getErrorCodeString gives
                        // null for code 3.
                        mBannerListener.onBannerAdFailed(GAMMediator.this, bannerAdView, adError.getCode(), getErrorCodeString(adError));
                        ChocolateLogger.i(TAG, "banner failed.  no more instances left.");
                    }
                }
            }

            @Override
            public void onAdOpened() {
                ChocolateLogger.i(TAG, "banner onAdOpened()");
            }

            @Override
            public void onAdClicked() {
                // adClicked is never cleared here, so repeated clicks on the same banner are
                // reported once.
                if ((mBannerListener != null) && !adClicked) {
                    adClicked = true;
                    mBannerListener.onBannerAdClicked(GAMMediator.this, bannerAdView);
                    ChocolateLogger.i(TAG, "banner onAdClicked()");
                }
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(TAG, "banner onAdImpression()");
            }

            @Override
            public void onAdClosed() {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClosed(GAMMediator.this, bannerAdView);
                    ChocolateLogger.i(TAG, "banner onAdClosed()");
                }
            }
        };

        try {
            // The cache is keyed by partner name, size string and placement, so a view cached for
            // one placement is not reused for another.
            View cachedAd = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (cachedAd != null) {
                // A View stays bound to the Context it was created with, so a cached view is
                // reused only when that context equals mContext; otherwise it is evicted and a new
                // view is built below.
                if ((cachedAd.getContext() != null) && cachedAd.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + cachedAd + " for key: " + mPartner.getPartnerName());
                    bannerAdView = (AdManagerAdView) cachedAd;
                    bannerAdView.setAdListener(adListener);
                    // Calls the listener's own loaded callback directly, so a cached view goes
                    // down the same path as a fresh load, and returns before a new view is made.
                    adListener.onAdLoaded();
                    return;
                } else {
                    ChocolateLogger.w(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + cachedAd.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable throwable) {
            // Any Throwable from the cache lookup is logged and the method goes on to build a new
            // view.
            ChocolateLogger.e(TAG, "cached native ad failed: " + throwable);
        }
        // A new view is created with mContext, which the context check above compares against on
        // later reuse.
        bannerAdView = new AdManagerAdView(mContext);

        com.google.android.gms.ads.AdSize adSize = getBannerAdSize();
        // For 320x50 with adaptive banners enabled, both the adaptive size and the standard BANNER
        // size are offered; otherwise only BANNER is set. Other sizes take the fixed size from
        // getBannerAdSize.
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
                bannerAdView.setAdSizes(adSize, com.google.android.gms.ads.AdSize.BANNER);
            } else {
                bannerAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            }
        } else {
            bannerAdView.setAdSize(adSize);
        }
        bannerAdView.setAdUnitId(mPartner.getAdUnitId());
        // Banner video starts muted.
        bannerAdView.getVideoController().mute(true);
        bannerAdView.setAdListener(adListener);
        buildAdRequest();
    }

    /**
     * Code 3 yields null; any other code yields its decimal string, for example 0 gives "0".
     */
    public static String getErrorCodeString(LoadAdError adError) {
        String errorCodeString = null;
        if (adError.getCode() != 3) {
            errorCodeString = String.valueOf(adError.getCode());
        }
        return errorCodeString;
    }

    /**
     * True only for a 320x50 request whose view reports a size with neither width 320 nor height
     * 50. Example: 411x60 gives true, while 320x60 gives false because the width matches.
     */
    @Override
    public boolean isAdaptiveBannerAd() {
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            if ((bannerAdView != null) && (bannerAdView.getAdSize() != null)) {
                if ((bannerAdView.getAdSize().getWidth() != 320) && (bannerAdView.getAdSize().getHeight() != 50)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void loadNativeAd() {

    }

    @Override
    public void loadPreRollAd() {
        // Only partners with a secure ad URL are loaded; any other partner reports error code 4 at
        // once.
        if (mPartner.isAdURLSecure()) {
            ChocolateLogger.i(TAG, new StringBuilder("Preroll Google AD URL: ").append(mPartner.getAdUnitId()).toString());
            String adURL = mPartner.getAdURLSecure();
            if (coppaEnabled) {
                // The flag is appended as an extra query parameter, so the URL must already carry
                // a query string.
                adURL = adURL + "&tfcd=1";
            }
            // The anonymous Runnable can capture only effectively final locals, and adURL is
            // reassigned above.
            String finalAdURL = adURL;
            // The controller is added to a ViewGroup in showPreRollAd, so it is created and loaded
            // on the main thread, as Android views must be.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GooglePrerollAdListener googlePrerollAdListener = new GooglePrerollAdListener(GAMMediator.this, mPartner, mPrerollVideoListener);
                        videoController = new GoogleVideoController(mContext, finalAdURL, mPlacement, googlePrerollAdListener, mLvdoAdRequest);
                        videoController.loadAd();
                    } catch (Exception e) {
                        // Any exception while building or loading the controller is reported as
                        // error code 3.
                        ChocolateLogger.e(TAG, "loadPreRollAd failed:", e);
                        mPrerollVideoListener.onPrerollAdFailed(GAMMediator.this, getAdView(), 3, null);
                    }
                }
            });
        } else {
            mPrerollVideoListener.onPrerollAdFailed(GAMMediator.this, getAdView(), 4, null);
        }
    }

    /**
     * Clears the container even when no controller exists; a null container or a missing
     * controller both end in error code 3.
     */
    @Override
    public void showPreRollAd(ViewGroup adContainer) {
        if (adContainer != null) {
            adContainer.removeAllViews();
            if (videoController != null) {
                adContainer.addView(videoController);
                // Returns at once so the failure call at the end of the method is skipped after a
                // successful start.
                videoController.play();
                return;
            } else {
                ChocolateLogger.i(TAG, "Google Video Controller is not available to play ad...");
            }
        }
        mPrerollVideoListener.onPrerollAdFailed(GAMMediator.this, getAdView(), 3, null);
    }

    /**
     * Each of these lifecycle forwards is a no-op until a pre-roll controller exists.
     */
    @Override
    public void pause() {
        if (videoController != null) {
            videoController.pause();
        }
    }

    @Override
    public void resume() {
        if (videoController != null) {
            videoController.resume();
        }
    }

    @Override
    public void clear() {
        if (videoController != null) {
            videoController.release();
        }
    }

    /**
     * Delegates to init with a null partner list, ignoring the V4 init data.
     */
    @Override
    public void initV4(Context context, SspInitPartnerV4 sspInitPartnerV4) {
        ChocolateLogger.i(TAG, "initV4");
        init(context, null);
    }

    /**
     * Serves the static app open ad when it is under four hours old; otherwise it starts a fresh
     * load with the Application context.
     */
    @Override
    public void loadAppOpenAd() {
        boolean hasCachedAdV2 = hasCachedAppOpenAd();
        if (hasCachedAdV2) {
            ChocolateLogger.i(TAG, new StringBuilder("loadAppOpenAd.  found cached App Open Ad. placement: ").append(mPlacement).append(" adUnitId: ").append(mPartner.getAdUnitId()).toString());
            if (mInterstitialListener != null) {
                // Passes the shared static ad, which may have been loaded by another mediator
                // instance.
                mInterstitialListener.onInterstitialLoaded(GAMMediator.this, appOpenAd);
            }
        } else {
            // if not cached, load it now.
            AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    // Called when an app open ad has loaded.
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Called when an app open ad has failed to load.
                    ChocolateLogger.i(TAG, "loadAppOpenAd. onAdFailedToLoad " + loadAdError);
                    if (mInterstitialListener != null) {
                        // Reports code 0 and puts the SDK error code, as a string, in the message
                        // slot.
                        mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, 0, loadAdError.getCode() + "");
                    }
                }

            };
            ChocolateLogger.i(TAG, new StringBuilder("loadAppOpenAd.  App Open Ad not in cache; fetch now. adUnitId: ").append(mPartner.getAdUnitId()).toString());
            // AdManagerAdRequest extends the SDK's AdRequest, so the cast below only widens the
            // type to match the load signature.
            com.google.android.gms.ads.admanager.AdManagerAdRequest request = buildAdRequest();
            AppOpenAd.load(
                    (Application) mContext.getApplicationContext(),
                    mPartner.getAdUnitId(),
                    (com.google.android.gms.ads.AdRequest) request,
                    getScreenOrientation(),
                    callback);
        }

    }

    /**
     * An Activity that is finishing or destroyed cannot host the full-screen ad, so all three
     * checks must pass.
     */
    private boolean hasValidActivity() {
        return (getActivity() != null) && !getActivity().isFinishing() && !getActivity().isDestroyed();
    }

    @Override
    public void showAppOpenAd() {

        ChocolateLogger.i(TAG, new StringBuilder("showAppOpenAd ").append(mPlacement).append(" adUnitId: ").append(mPartner.getAdUnitId()).toString());

        // An invalid Activity is reported as a dismissal rather than a failure, and the method
        // returns without touching the ad.
        if (!hasValidActivity()) {
            ChocolateLogger.w(TAG, new StringBuilder("showAppOpenAd ").append(mPlacement).append(" Cannot show App Open Ad. Invalid Current Activity.").toString());
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialDismissed(GAMMediator.this, mPlacement);
            }
            return;
        }

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        appOpenAd = null;
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(GAMMediator.this, mPlacement);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialShown(GAMMediator.this, mPlacement);
                        }
                    }
                };

        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.setImmersiveMode(true);
        appOpenAd.show(getActivity());
    }

    /**
     * App open requests are routed to showAppOpenAd; any other request shows the cached
     * interstitial for the current key.
     */
    @Override
    public void showInterstitialAd() {
        if (mLvdoAdRequest.isAppOpenAdRequest()) {
            showAppOpenAd();
        } else {
            com.google.android.gms.ads.admanager.AdManagerInterstitialAd adManagerInterstitialAd = getInterstitialAd();
            if (adManagerInterstitialAd == null) {
                ChocolateLogger.e(TAG,
                        new StringBuilder("show interstitial ad. interstitial ad is null. key: ").append(getCacheKey()).toString());
                if (mInterstitialListener != null) {
                    // No cached interstitial for this key gives failure code 1.
                    mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, 1, null);
                }
            } else {
                // Removed before showing, for the same reason as in showRewardedAd.
                fullscreenAdCache.remove(getCacheKey());
                if (getActivity() != null) {
                    adManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            ChocolateLogger.i(TAG, "loadInterstitialAd onAdDismissedFullScreenContent()");
                            if (mInterstitialListener != null) {
                                mInterstitialListener.onInterstitialDismissed(GAMMediator.this, adManagerInterstitialAd);
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            ChocolateLogger.i(TAG, "show interstitial ad. onAdFailedToShowFullScreenContent. adError: " + adError);
                            if (mInterstitialListener != null) {
                                // A show failure reaches the listener as a dismissal with a null
                                // ad object, not as a failure.
                                mInterstitialListener.onInterstitialDismissed(GAMMediator.this, null);
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            ChocolateLogger.i(TAG, "show interstitial ad. onAdShowedFullScreenContent()");
                            if (mInterstitialListener != null) {
                                mInterstitialListener.onInterstitialShown(GAMMediator.this, adManagerInterstitialAd);
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            ChocolateLogger.i(TAG, "show interstitial ad. onAdImpression()");
                        }
                    });
                    adManagerInterstitialAd.show(getActivity());
                } else {
                    if (mInterstitialListener != null) {
                        // Without an Activity the ad has already left the cache, and failure code
                        // 10 is reported.
                        mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, 10, null);
                    }
                }
            }
        }

    }

    /**
     * Returns null when the key is missing or holds a rewarded ad.
     */
    private com.google.android.gms.ads.admanager.AdManagerInterstitialAd getInterstitialAd() {
        return (com.google.android.gms.ads.admanager.AdManagerInterstitialAd)getCachedAd(false);
    }

    // loads a native ad, falling back to the next related partner on failure
    private void loadNativeAdInstance() {
        // The key's size string joins NATIVE with the template, so each template has its own cache
        // entry.
        Object nativeAd = null;
        nativeAd = Cache.getAdObject(mPartner.getPartnerName(), AdSize.NATIVE.toString() + template, mPlacement);
        if (nativeAd != null) {
            ChocolateLogger.i(TAG, new StringBuilder("loadNativeAd found in cache: ").append(mPartner.getPartnerName()).append(" placement: ").append(mPlacement).append(" template: ").append(template).toString());
            // A cached native ad is reported as loaded at once, with no network request.
            nativeAdListener.onNativeAdLoaded(GAMMediator.this, nativeAd);
        } else {
            new AdLoader.Builder(mContext, mPartner.getAdUnitId())
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            ChocolateLogger.i(TAG, "native ad failed: " + adError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                            // Same failover as the banner chain: no-fill tracker, next related
                            // partner, recursive retry until the list is empty.
                            if (getRelatedPartners().size() > 0) {
                                GAMMediator.this.sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                                mPartner = getRelatedPartners().removeFirst();
                                ChocolateLogger.i(TAG, new StringBuilder("native ad failed; will make another attempt for ").append(mPartner.getAdUnitId()).append(" ad network id: ").append(mPartner.getAdNetworkId()).toString());
                                loadNativeAdInstance();
                            } else {
                                if (nativeAdListener != null) {
                                    // Throwables from the app's listener are caught so they do not
                                    // escape into the SDK callback.
                                    try {
                                        nativeAdListener.onNativeAdFailed(GAMMediator.this, adError.getCode(), getErrorCodeString(adError));
                                        ChocolateLogger.w(TAG, "native ad failed. no more attempts left.");
                                    } catch (Throwable thr) {
                                        ChocolateLogger.w(TAG, "native ad failed. no more attempts left.", thr);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            ChocolateLogger.i(TAG, "native onAdImpression");
                        }

                        @Override
                        public void onAdOpened() {
                            ChocolateLogger.i(TAG, "native onAdOpened");

                        }

                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdClicked() {
                            // Any Throwable raised while notifying the listener is logged instead
                            // of propagated.
                            try {
                                nativeAdListener.onNativeAdClicked(GAMMediator.this);
                                ChocolateLogger.w(TAG, "onAdClicked");
                            } catch (Throwable e) {
                                ChocolateLogger.e(TAG, "onAdClicked", e);
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            // On close, the native ad held by the base class is destroyed to
                            // release its resources.
                            try {
                                ((NativeAd)getNativeAdObject()).destroy();
                                ChocolateLogger.w(TAG, "onAdClosed  native ad destroyed");
                            } catch (Throwable e) {
                                ChocolateLogger.e(TAG, "onAdClosed", e);
                            }
                        }
                    })
                    .build();
            ChocolateLogger.i(TAG, new StringBuilder("loadNativeAd. ").append(mPartner.getPartnerName()).append(" placement: ").append(mPlacement).append(" template: ").append(template).toString());
            buildAdRequest();
        }
    }

    /**
     * Serves a cached interstitial for the current key when one exists, otherwise loads one from
     * the SDK; failures retry through the related partners.
     */
    private void loadInterstitialInstances() {
        ChocolateLogger.i(TAG, new StringBuilder("loadInterstitialInstances #instances: ").append(getRelatedPartners().size()).toString());
        AdManagerInterstitialAdLoadCallback interstitialAdLoadCallback = new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                ChocolateLogger.i(TAG, "loadInterstitialInstances onAdFailedToLoad error: " + adError + " adUnitId: " + mPartner.getAdUnitId());
                // Example: with one related partner left, a failure sends a no-fill, switches
                // mPartner and reloads; the next failure finds the list empty and reports the SDK
                // code.
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(TAG, new StringBuilder("loadInterstitialInstances onAdFailedToLoad sent no-fill for ").append(mPartner.getAdUnitId()).append(" ad network id: ").append(mPartner.getAdNetworkId()).append(" error: ").append(adError).toString());
                    GAMMediator.this.sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, new StringBuilder("loadInterstitialInstances onAdFailedToLoad make another attempt for ").append(mPartner.getAdUnitId()).append(" ad network id: ").append(mPartner.getAdNetworkId()).toString());
                    loadInterstitialInstances();
                } else {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, adError.getCode(), getErrorCodeString(adError));
                    }
                }
            }

        };


        Object interstitialAd = getInterstitialAd();
        String logMsg = null;
        try {
            if (interstitialAd != null) {
                // The listener is called without a null check here, but inside the try, so any
                // Throwable leads to the catch below.
                mInterstitialListener.onInterstitialLoaded(this, (com.google.android.gms.ads.admanager.AdManagerInterstitialAd) interstitialAd);
                logMsg = "loadInterstitialInstances: has cached interstitial ad";
            } else {
                com.google.android.gms.ads.admanager.AdManagerAdRequest request = buildAdRequest();

                com.google.android.gms.ads.admanager.AdManagerInterstitialAd.load(mContext, mPartner.getAdUnitId(), request, interstitialAdLoadCallback);
                logMsg = "loadInterstitialInstances adUnitId: " + mPartner.getAdUnitId();
            }
            ChocolateLogger.i(TAG, logMsg);
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "loadInterstitialInstances failed:", e);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null, 3, null);
            }
        }

    }

    /**
     * Copies the request's custom targeting JSON into the Ad Manager builder. Example:
     * {"genre":"drama","age":"18"} becomes two targeting pairs. An absent or empty object produces
     * a plain request.
     */
    private com.google.android.gms.ads.admanager.AdManagerAdRequest buildAdRequest() {
        com.google.android.gms.ads.admanager.AdManagerAdRequest.Builder builder = new com.google.android.gms.ads.admanager.AdManagerAdRequest.Builder();
        try {

            // CustomTargeting
            if ((mLvdoAdRequest.getCustomTargeting() != null) && (mLvdoAdRequest.getCustomTargeting().length() > 0)) {
                Iterator<String> it = mLvdoAdRequest.getCustomTargeting().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // optString with a null fallback turns each value into a string; the null
                    // check drops keys without one.
                    String value = mLvdoAdRequest.getCustomTargeting().optString(key, null);
                    if (value != null) {
                        builder.addCustomTargeting(key, value);
                        ChocolateLogger.i(TAG, "addCustomTargeting: " + key + "=" + value);
                    }
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getAdRequest: ", e);
        }

        return builder.build();
    }

    private void loadRewardedInstances() {
        ChocolateLogger.i(TAG, new StringBuilder("loadRewardedInstances # instances: ").append(getRelatedPartners().size()).toString());
        RewardedAdLoadCallback rewardedVideoAdLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedVideoAd) {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                ChocolateLogger.i(TAG, "loadRewardedInstances onAdFailedToLoad error: " + adError + " adUnitId: " + mPartner.getAdUnitId());
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(TAG, new StringBuilder("loadRewardedInstances onRewardedVideoAdFailedToLoad sent no-fill for ").append(mPartner.getAdUnitId()).append(" ad network id: ").append(mPartner.getAdNetworkId()).toString());
                    GAMMediator.this.sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));

                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, new StringBuilder("loadRewardedInstances onRewardedVideoAdFailedToLoad make another attempt for ").append(mPartner.getAdUnitId()).append(" ad network id: ").append(mPartner.getAdNetworkId()).toString());
                    loadRewardedInstances();
                } else {
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(GAMMediator.this, null, adError.getCode(), getErrorCodeString(adError));
                    }
                }
            }
        };
        // Orientation is read before the cache lookup because getCacheKey may include it.
        // Configuration uses 1 for portrait and 2 for landscape, so portrait with orientation
        // caching on gives a key like "rewardvideo/unit/1".
        orientation = mContext.getResources().getConfiguration().orientation;
        com.google.android.gms.ads.rewarded.RewardedAd rewardedAd = getRewardedAd();
        try {
            if (rewardedAd == null) {
                ChocolateLogger.i(TAG, "loadRewardedInstances: " + mPartner.getAdUnitId());
                com.google.android.gms.ads.admanager.AdManagerAdRequest request = buildAdRequest();
                RewardedAd.load(mContext, mPartner.getAdUnitId(), request, rewardedVideoAdLoadCallback);
            } else {
                if (mMediationRewardVideoListener != null) {
                    // A cached rewarded ad is reported as loaded without a new request.
                    mMediationRewardVideoListener.onRewardedVideoLoaded(this, rewardedAd);
                }
                ChocolateLogger.i(TAG, "loadRewardedInstances ad already loaded; use it.");
            }
        } catch (Exception e) {
            // Any exception from starting the load is reported as failure code 3.
            ChocolateLogger.e(TAG, "loadRewardedInstances failed:", e);
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 3, null);
            }
        }

    }

    /**
     * Returns null when the key is missing or holds an interstitial.
     */
    private RewardedAd getRewardedAd() {
        return (RewardedAd) getCachedAd(true);
    }

    // app open ad orientation: 1 for portrait, 2 for landscape
    private int getScreenOrientation() {
        // Any value other than portrait, including an undefined orientation, maps to 2.
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
    }

    /**
     * Only loadRewardedInstances assigns this; until then it is 0, and that value is what
     * getCacheKey appends.
     */
    private int orientation;

    /**
     * Builds type/adUnitId and appends /orientation when orientation caching is on. Example: type
     * "interstitial", unit "u1", orientation 2 gives "interstitial/u1/2". If reading the flag
     * throws, the key is returned without the suffix.
     */
    private String getCacheKey() {
        StringBuilder cacheKey = new StringBuilder(mPartner.getType() + "/" + mPartner.getAdUnitId());
        try {
            if (ElviZaAds.isOrientationCacheEnabled()) {
                cacheKey.append('/').append(orientation);
            }
        } catch (Throwable thr) {
            ChocolateLogger.e(TAG, "fullscreenAdKey failed", thr);
        }
        return cacheKey.toString();
    }

    /**
     * Filtering by type means rewarded and interstitial lookups under the same key return only
     * their own kind; a missing or mismatched entry gives null.
     */
    private Object getCachedAd(boolean isVideoAd) {
        Object cachedAd = fullscreenAdCache.get(getCacheKey());
        if (isVideoAd && cachedAd instanceof com.google.android.gms.ads.rewarded.RewardedAd) {
            return cachedAd;
        } else if (!isVideoAd && cachedAd instanceof com.google.android.gms.ads.admanager.AdManagerInterstitialAd) {
            return cachedAd;
        } else {
            return null;
        }
    }

    // a cached app open ad is used for up to 4 hours after loading
    private boolean hasCachedAppOpenAd() {
        // Both checks must pass: an ad exists and lastLoadTime is within four hours of now.
        return (appOpenAd != null) && isLoadedWithinHours(4L);
    }

    private boolean isLoadedWithinHours(long hours) {
        // Example: 4 hours gives 4 × 3,600,000 = 14,400,000 ms, so an ad loaded 14,399,999 ms ago
        // still counts and one loaded exactly 14,400,000 ms ago does not.
        return new Date().getTime() - lastLoadTime < hours * 3600000;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public com.google.android.gms.ads.AdSize getBannerAdSize() {
        // 300x250 and 728x90 map to the SDK's fixed sizes; every other size, including 320x50,
        // takes the banner branch.
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            return com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE;
        } else if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return com.google.android.gms.ads.AdSize.LEADERBOARD;
        } else {
            // With adaptive banners enabled, the anchored adaptive size for the screen width is
            // returned; otherwise the standard BANNER size is used.
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {

                com.google.android.gms.ads.AdSize adaptiveBannerAdSize = getAdaptiveBannerSize();
                ChocolateLogger.i(TAG, "getBannerAdSize: " + adaptiveBannerAdSize);
                return adaptiveBannerAdSize;
            } else {
                ChocolateLogger.i(TAG, new StringBuilder("getBannerAdSize: ").append(com.google.android.gms.ads.AdSize.BANNER).toString());
                return com.google.android.gms.ads.AdSize.BANNER;
            }
        }
    }

    private com.google.android.gms.ads.AdSize getAdaptiveBannerSize() {
        // Screen width in pixels divided by density gives dp, truncated by the int cast. Example:
        // 1080 px at density 2.625 gives 411 dp, which the anchored adaptive size is computed for
        // in the current orientation.
        int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels / mContext.getResources().getDisplayMetrics().density);
        com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, width);
        return adSize;
    }

    /**
     * Returns "width/height" from the banner view, for example "320/50", or null when there is no
     * view or no size yet.
     */
    private String getBannerAdSizeString() {
        if ((bannerAdView == null) || (bannerAdView.getAdSize() == null)) {
            return null;
        } else {
            String size = bannerAdView.getAdSize().getWidth() + "/" + bannerAdView.getAdSize().getHeight();
            ChocolateLogger.i(TAG, "getGoogleAdSizeString: " + size);
            return size;
        }
    }

}
