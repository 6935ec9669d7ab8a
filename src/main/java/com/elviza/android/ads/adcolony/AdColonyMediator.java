/*
 * Mediates AdColony ads for the SDK, covering interstitial, rewarded and banner formats. init or
 * initV4 configures the AdColony SDK once with an app id and the zone ids to be served. A load
 * call builds a fresh AdColonyInterstitialAdListener and either reuses an unexpired ad from a
 * process-wide cache keyed by partner type, or requests a new one for the partner's zone. The show
 * calls take the ad out of that same cache, play it, and remove it; if there is no ad or it has
 * expired, they report a failure through the current listener. Banners first check a shared view
 * cache and only request a new AdColonyAdView when no reusable view is found.
 */
package com.elviza.android.ads.adcolony;

import android.app.Application;
import android.content.Context;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyZone;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;
import com.elviza.android.ads.SspPlacementV4;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AdColonyMediator extends Mediator {

    /**
     * Replaced on every loadInterstitialAd or loadRewardedAd call. The show methods report
     * failures through whichever listener the most recent load created, so a show must follow a
     * load on the same instance.
     */
    private AdColonyInterstitialAdListener adListener;

    private static final String TAG = "AdColonyMediator";

    /**
     * Static, so it is shared by every AdColonyMediator in the process. It is keyed by partner
     * type, so it holds at most one ad per type. Hashtable synchronizes individual get, put and
     * remove calls, but not the check-then-remove sequences in the show methods.
     */
    private static final Map<String, AdColonyInterstitial> interstitialCache = new Hashtable<>();

    public AdColonyMediator(Partner partner, Context context) {
        super(partner, context);
    }

    public AdColonyMediator(SspInitPartnerV4 sspInitPartnerV4, Context context) {
        super(sspInitPartnerV4, context);
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void init(final Context context, List<Partner> partners) {
        List<String> zoneIds = new ArrayList<>(partners.size());
        // The app id comes from the first partner whose getAdUnitId is non-null; later values are
        // ignored. Every partner adds its zone id in list order, including duplicates.
        String appId = null;
        for (Partner partner : partners) {
            if (appId == null) {
                appId = partner.getAdUnitId();
            }
            zoneIds.add(partner.getZoneId());
        }

        String[] zoneIdArray = new String[zoneIds.size()];
        zoneIds.toArray(zoneIdArray);

        AdColonyAppOptions appOptions = new AdColonyAppOptions();
        try {
            // The non-short-circuit | evaluates both sides. COPPA is flagged when the ad request
            // enables it or when the family policy mode is anything other than none; for example,
            // a null request combined with a non-none mode still sets the flag.
            boolean coppaEnabled = (mLvdoAdRequest != null && mLvdoAdRequest.isCOPPAEnabled()) | ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none;
            if (coppaEnabled)
                appOptions.setPrivacyFrameworkRequired("COPPA", true);
        } catch (Throwable e) {
            // If reading the policy fails, configuration still goes ahead, just without the COPPA
            // flag.
            ChocolateLogger.e(TAG, "init. family policy mode", e);
        }

        appOptions.setTestModeEnabled(isTestModeEnabled());

        ChocolateLogger.i(TAG, "init.  appId: " + appId + " zoneIds: " + zoneIds);
        // The cast assumes getApplicationContext returns an Application, which holds for a normal
        // Android app context.
        AdColony.configure((Application) mContext.getApplicationContext(), appOptions, appId, zoneIdArray);
    }

    @Override
    public void initV4(final Context context, final SspInitPartnerV4 sspInitPartnerV4) {
        ChocolateLogger.i(TAG, "initV4.  appId: " + sspInitPartnerV4.appId + " zoneIds: " + sspInitPartnerV4.placements);
        String appId = sspInitPartnerV4.appId;

        // Sized to the placement count and filled in iteration order, so each zone id lines up
        // with its placement; an empty list yields a zero-length array and the loop is skipped.
        String[] zoneIdArray = new String[sspInitPartnerV4.placements.size()];

        if (!sspInitPartnerV4.placements.isEmpty()) {
            int i = 0;
            for (SspPlacementV4 placementData : sspInitPartnerV4.placements) {
                zoneIdArray[i++] = placementData.placementId;
            }
        }

        AdColonyAppOptions appOptions = new AdColonyAppOptions();
        try {
            boolean coppaEnabled = (mLvdoAdRequest != null && mLvdoAdRequest.isCOPPAEnabled()) | ElviZaAds.getGoogleFamilyPolicyMode() != ElviZaAds.GoogleFamilyPolicyMode.none;
            if (coppaEnabled)
                appOptions.setPrivacyFrameworkRequired("COPPA", true);
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "init. family policy mode", e);
        }

        appOptions.setTestModeEnabled(isTestModeEnabled());
        AdColony.configure((Application) mContext.getApplicationContext(), appOptions, appId, zoneIdArray);
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void loadInterstitialAd() {
        // The listener must be assigned before requestFullScreenAd, which reads
        // adListener.interstitialListener2.
        adListener = new AdColonyInterstitialAdListener(this, mPartner, mInterstitialListener);
        requestFullScreenAd(false);
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void loadRewardedAd() {
        adListener = new AdColonyInterstitialAdListener(this, mPartner, mMediationRewardVideoListener);
        requestFullScreenAd(true);
    }

    private void requestFullScreenAd(boolean isReward) {

        // The reward listener is registered globally on AdColony, and only for rewarded loads, so
        // the latest rewarded load's listener receives reward events.
        if (isReward)
            AdColony.setRewardListener(adListener.interstitialListener2);

        AdColonyInterstitial cachedAd = interstitialCache.get(mPartner.getType());
        // An unexpired cached ad for this partner type is reused instead of being requested again.
        if (cachedAd != null && cachedAd.isExpired() == false) {
            ChocolateLogger.d(TAG, "requestFullScreenAd. found reward ad in native cache");

            // The cached ad is rebound to the new listener so that its later open and close
            // callbacks reach this load's listener rather than an older one.
            cachedAd.setListener(adListener.interstitialListener2);
            adListener.interstitialListener2.onRequestFilled(cachedAd);
        } else {
            // On a cache miss, or when the cached ad has expired, a new ad is requested for the
            // partner's zone.
            AdColony.requestInterstitial(mPartner.getZoneId(), adListener.interstitialListener2);
            ChocolateLogger.d(TAG, "requestFullScreenAd() requesting AdColony type: " + mPartner.getType() + " adUnitId: " + mPartner.getAdUnitId() + " zoneId: " + mPartner.getZoneId());
        }
    }

    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void showBannerAd() {
        AdColonyAdViewListener adColonyAdViewListener;

        ChocolateLogger.i(TAG, "loading banner ad. zoneId: " + mPartner.getZoneId() + " " + mAdSize);
        AdColonyAdSize adSize = getColonyAdSize();
        adColonyAdViewListener = new AdColonyAdViewListener() {
            @Override
            public void onRequestFilled(AdColonyAdView ad) {
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                ChocolateLogger.w(TAG, "onRequestNotFilled " + mAdSize + " zone: " + (zone != null ? zone.getZoneID() : ""));
                mBannerListener.onBannerAdFailed(AdColonyMediator.this, null, 0, null);
            }

            @Override
            public void onOpened(AdColonyAdView ad) {
                ChocolateLogger.i(TAG, "onOpened");
            }

            @Override
            public void onClosed(AdColonyAdView ad) {
                ChocolateLogger.i(TAG, "onClosed");
            }

            @Override
            public void onLeftApplication(AdColonyAdView ad) {
                ChocolateLogger.i(TAG, "onLeftApplication");
            }

            @Override
            public void onClicked(AdColonyAdView ad) {
                ChocolateLogger.i(TAG, "onClicked");
                mBannerListener.onBannerAdClicked(AdColonyMediator.this, null);
            }
        };

        try {
            // Cached banner views are keyed by partner name, the size's string form and placement.
            View cachedView = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (cachedView != null) {
                // A cached view is reused only if it was created with this same context; reusing
                // it under another context could attach it to the wrong Activity.
                if (cachedView.getContext() != null && cachedView.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "Found banner view in cache: " + cachedView + " " + mAdSize);

                    ((AdColonyAdView) cachedView).setListener(adColonyAdViewListener);
                    mBannerListener.onBannerAdLoaded(this, (AdColonyAdView) cachedView);
                    // Returning here skips the network request, because the cached view is
                    // reported as loaded straight away.
                    return;
                } else {
                    //different original context.
                    ChocolateLogger.w(TAG, "Found banner view in cache, but different original context.  view context: " + cachedView.getContext() + " current: " + mContext + " " + mAdSize);
                    // A view from a different context is evicted, so later calls will not keep
                    // finding it and falling through.
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable e) {
            // Any cache failure is logged and execution falls through to a fresh request.
            ChocolateLogger.e(TAG, "cached native ad failed: ", e);
        }

        AdColony.requestAdView(mPartner.getZoneId(), adColonyAdViewListener, adSize);
    }

    @Override
    public void showInterstitialAd() {

        Map<String, AdColonyInterstitial> cache = interstitialCache;
        AdColonyInterstitial interstitial = cache.get(mPartner.getType());

        ChocolateLogger.w(TAG, "showInterstitialAd: " + interstitial + "  is expired: " + (interstitial == null || interstitial.isExpired()));
        if (interstitial != null) {
            if (interstitial.isExpired()) {
                // Code 11 is reported for an expired ad and code 3 when no ad is cached; the
                // rewarded path uses the same codes.
                adListener.onInterstitialFailed(this, interstitial, 11, null);
            } else {
                interstitial.show();
                // The ad is removed after show, so each cached ad plays once and the next load has
                // to fetch or cache a new one.
                cache.remove(mPartner.getType());
            }
        } else {
            adListener.onInterstitialFailed(this, null, 3, null);
        }
    }

    @Override
    public void showRewardedAd() {
        ChocolateLogger.d(TAG, "show Rewarded Ad..");

        Map<String, AdColonyInterstitial> cache = interstitialCache;
        AdColonyInterstitial interstitial = cache.get(mPartner.getType());

        if (interstitial != null) {
            if (interstitial.isExpired()) {
                adListener.onRewardedVideoFailed(this, interstitial, 11, null);
            } else {
                interstitial.show();
                cache.remove(mPartner.getType());
            }
        } else {
            adListener.onRewardedVideoFailed(this, null, 3, null);
        }
    }

    @Override
    public boolean isAdReadyToShow() {
        // When a cached ad exists, readiness depends only on whether it has expired; otherwise the
        // base class decides.
        AdColonyInterstitial interstitial = interstitialCache.get(mPartner.getType());
        if (interstitial != null) {
            return !interstitial.isExpired();
        } else {
            return super.isAdReadyToShow();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void clear() {

    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    @Override
    public void showPushdownAd() {

    }

    @Override
    public boolean isBannerSupported() {
        // These three sizes are the ones getColonyAdSize maps to AdColony sizes.
        if (mAdSize.equals(AdSize.BANNER_320_50))
            return true;
        else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250))
            return true;
        else if (mAdSize.equals(AdSize.LEADERBOARD_728_90))
            return true;
        return false;
    }

    private AdColonyAdSize getColonyAdSize() {
        if (mAdSize.equals(AdSize.BANNER_320_50))
            return AdColonyAdSize.BANNER;
        else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250))
            return AdColonyAdSize.MEDIUM_RECTANGLE;
        // Any size that is neither the 320x50 banner nor the 300x250 medium rectangle maps to
        // LEADERBOARD.
        return AdColonyAdSize.LEADERBOARD;
    }

    public void cacheInterstitial(AdColonyInterstitial interstitial) {
        // This is the entry that requestFullScreenAd, the show methods and isAdReadyToShow read. A
        // later ad for the same partner type overwrites the earlier one.
        interstitialCache.put(mPartner.getType(), interstitial);
    }
}
