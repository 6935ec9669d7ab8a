/*
 * Wraps one InternalBannerAd made by whichever constructor is used and forwards each instance call
 * to it, sometimes under a different name. The two deprecated static methods skip the instance and
 * work on the shared Cache.
 */
package com.elviza.android.ads;

import android.content.Context;

class LVDOBannerAd implements ChocolatePlatformAd {
    /**
     * Final and set in both constructors, so each banner keeps one internal ad for its whole life.
     */
    private final InternalBannerAd internalAd;


    public LVDOBannerAd(Context ctx, AdSize size, LVDOBannerAdListener listener) {
        internalAd = new InternalBannerAd(ctx, size, listener);
    }

    public LVDOBannerAd(Context ctx) {
        internalAd = new InternalBannerAd(ctx);
    }

    /**
     * Remove all cached prefetch items.
     */
    @Deprecated
    public static void clearPrefetchCache() {
        com.elviza.android.ads.Cache.clearAll();
    }

    /**
     * get number of cached prefetched impressions
     */
    @Deprecated
    public static int getNumPrefetchedAds() {
        return Cache.viewCount();
    }

    /**
     * The flag goes to setPrefetchOnly unchanged, so true here sets prefetch-only on the internal
     * ad.
     */
    public void setAutoRefresh(boolean b) {
        internalAd.setPrefetchOnly(b);
    }

    /**
     * Availability is whatever the internal ad reports as mediation active.
     */
    public boolean isAdAvailable() {
        return internalAd.isMediationActive();
    }

    @Override
    public void destroyView() {
        internalAd.destroyView();
    }

    public int getBannerAdRefreshSeconds() {
        return internalAd.getRefreshInterval();
    }

    public String getWinningAuctionId() {
        return internalAd.getAuctionId();
    }

    @Override
    public String getWinningPartnerName() {
        return internalAd.getWinningPartnerName();
    }

    @Override
    public boolean isReady() {
        return internalAd.isReady();
    }

    public void loadAd(AdRequest adRequest) {

    }

    public void loadAd(AdRequest adRequest, String placementId) {

    }

    public void onPause() {
        internalAd.pauseMediator();
    }

    public void onResume() {
        internalAd.resumeMediator();
    }

    public void setAdListener(LVDOBannerAdListener adListener) {
        internalAd.setListener(adListener);
    }

    public void setAdSize(AdSize adSize) {
        internalAd.setAdSize(adSize);
    }

    public void setBannerAdRefreshSeconds(int interval) {
        internalAd.setRefreshInterval(interval);
    }
}
