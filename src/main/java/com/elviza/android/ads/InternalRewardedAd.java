/*
 * Loads, caches and shows rewarded video ads for one public ad object, and keeps a static cache of
 * loaded ads that all instances share. requestAd checks GDPR status first. loadAd then applies a
 * 2000 ms throttle and reuses this instance's ready ad or a ready cached one; otherwise it starts
 * a new RewardedMediationManager. Every mediation event goes through the wrapped listener, which
 * forwards it to the app callback, caches newly loaded ads, and prefetches a replacement after a
 * dismissal or failure. prefetch fills the cache on the UI thread, and showRewardAd hands the
 * reward parameters to the mediation manager after its checks pass.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Only used internally.
 */
class InternalRewardedAd implements ChocolatePlatformAd {

    private static final String TAG = "InternalRewardedAd";
    /**
     * Shared by every instance and by prefetch, and keyed through cacheKey. With orientation
     * caching on, a portrait ad and a landscape ad for one placement sit in separate entries.
     */
    private static Map<String, LVDORewardedAd> adCache = new Hashtable<>();
    /**
     * Time of the last accepted loadAd, shared by all instances, so the throttle applies across
     * the whole process. The wrapped listener resets it to 0 on dismissal or failure, so the next
     * load is not throttled.
     */
    private static long lastRequestTime;

    /**
     * These four reward parameters are overwritten by each showRewardAd call that is not refused
     * as already showing.
     */
    public String userId = "";
    public String secretKey = "";
    public String customData = "";
    public String extraData = "";

    /**
     * Public ad object passed to app callbacks in place of whatever ad the mediation layer
     * reports.
     */
    private LVDORewardedAd ad;

    /**
     * Epoch millis after which the loaded ad counts as expired, where 0 means no expiry. It is
     * copied from a cached ad on reuse, reset to 0 on a fresh load and moved forward by
     * extendExpiration.
     */
    private long expireTime;
    /**
     * Set just before the manager shows the ad and cleared by each load. While it is true, isReady
     * returns false and showRewardAd fails with code 7.
     */
    private boolean showing;
    private String adKey;
    /**
     * Set by prefetch and cleared only by a fresh load in loadAd. While it is set, reusing a
     * cached ad does not fire the RECYCLED tracking event.
     */
    private static boolean prefetching;
    /**
     * True only while loadAd replays onRewardedVideoLoaded for an ad that is already loaded or
     * cached, so the wrapped listener does not cache that ad again.
     */
    private boolean recycling;
    private Context context;
    private LVDORewardedAdListener listener;
    /**
     * Used directly, bypassing the wrapper, when the throttle rejects a request.
     */
    private LVDORewardedAdListener appListener;
    private RewardedMediationManager mediationManager;
    /**
     * Screen orientation, read at construction and again on each accepted loadAd; it becomes part
     * of the cache key.
     */
    private int orientation;

    public InternalRewardedAd(final Context context, final LVDORewardedAdListener callback, LVDORewardedAd ad) {
        ElvizaMainInternal.initAppContext(context);
        this.ad = ad;
        this.context = context;
        this.orientation = context.getResources().getConfiguration().orientation;
        this.appListener = callback;
        // Wrapper passed to the mediation managers. Each event reaches the app callback with this
        // instance's public ad, not the ad object the manager reports.
        this.listener = new LVDORewardedAdListener() {

            @Override
            public void onRewardedVideoCompleted(LVDORewardedAd lvdoRewardedAd, String placementId) {
                if (callback != null) {
                    callback.onRewardedVideoCompleted(ad, placementId);
                }
            }

            @Override
            public void onRewardedVideoDismissed(LVDORewardedAd lvdoRewardedAd, String placementId) {
                // Clearing the throttle lets the app request again right after dismissal. The
                // prefetch reuses the current manager's request when there is one, or else builds
                // a default AdRequest.
                lastRequestTime = 0L;
                if (callback != null) {
                    callback.onRewardedVideoDismissed(ad, placementId);
                }
                // prefetch
                prefetch(context, mediationManager != null ? mediationManager.adRequest : new AdRequest(context), placementId, null);
            }

            @Override
            public void onRewardedVideoFailed(LVDORewardedAd lvdoRewardedAd, String placementId, int errorCode) {
                // Same throttle reset and replacement prefetch as on dismissal, done after the app
                // has heard of the failure.
                lastRequestTime = 0L;
                if (callback != null) {
                    callback.onRewardedVideoFailed(ad, placementId, errorCode);
                }
                // prefetch
                prefetch(context, mediationManager != null ? mediationManager.adRequest : new AdRequest(context), placementId, null);
            }

            @Override
            public void onRewardedVideoLoaded(LVDORewardedAd lvdoRewardedAd, String placementId) {
                // A loaded ad is cached only when no ready ad already sits under the same key, so
                // a ready prefetched ad is not replaced. An ad taken over from the cache is not
                // cached again.
                LVDORewardedAd cachedAd = InternalRewardedAd.getCachedAd(placementId, orientation);
                if (!recycling && (cachedAd == null || !cachedAd.isReady())) {
                    cacheAd(lvdoRewardedAd, placementId, orientation);
                }
                if (callback != null) {
                    callback.onRewardedVideoLoaded(ad, placementId);
                }
            }

            @Override
            public void onRewardedVideoShown(LVDORewardedAd lvdoRewardedAd, String placementId) {
                if (callback != null) {
                    callback.onRewardedVideoShown(ad, placementId);
                }
            }

            @Override
            public void onRewardedVideoShownError(LVDORewardedAd lvdoRewardedAd, String placementId, int errorCode) {
                if (callback != null) {
                    callback.onRewardedVideoShownError(ad, placementId, errorCode);
                }
            }
        };
    }

    // Cache key: "rewardvideo/<placement>", optionally suffixed with the orientation
    private static String cacheKey(String placementId, int orientation) {
        StringBuilder sb = new StringBuilder("rewardvideo/" + placementId);
        // Example: placement "home" with orientation 1 gives "rewardvideo/home/1" when the flag is
        // on and "rewardvideo/home" when it is off.
        if (ElvizaStateData.orientationCacheEnabled) {
            sb.append('/');
            sb.append(orientation);
        }
        return sb.toString();
    }

    /**
     * Tries, in order: the throttle, this instance's own ready ad, a ready cached ad for the
     * current orientation, and finally a fresh mediation load.
     */
    private void loadAd(final AdRequest request, final String placementId) {
        // Requests less than 2000 ms after the previous one are rejected with code 5. The
        // rejection goes straight to the app listener, so it does not reset lastRequestTime or
        // start a prefetch.
        if (System.currentTimeMillis() - lastRequestTime > 2000) {
            // Example: with the last accepted request at 10000 ms, a call at 11500 is rejected and
            // a call at 12001 is accepted. On the first call lastRequestTime is 0, so the whole
            // clock value counts as the gap and the request passes.
            lastRequestTime = System.currentTimeMillis();
        } else {
            if (appListener != null) {
                appListener.onRewardedVideoFailed(ad,placementId, 5);
            }
            return;
        }
        // Refreshed here so that the cache lookups below match the current orientation.
        orientation = context.getResources().getConfiguration().orientation;

        // A ready ad already on this instance is reported as loaded again instead of being
        // requested anew. Since isReady is true, mediationManager is non-null here. The finally
        // block clears recycling even if the app callback throws.
        if(isReady()){
            if (listener != null) {
                LVDOAdUtil.fireTrackEventForMeasure(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
                recycling = true;
                try {
                    listener.onRewardedVideoLoaded(ad,placementId);
                } finally {
                    recycling = false;
                }
            }
            return;
        }

        final String FORMAT = "rewardvideo";
        // Second choice is a ready ad from the shared cache under this placement and orientation.
        LVDORewardedAd cachedAd = InternalRewardedAd.findCachedAd(placementId, orientation);
        if (cachedAd != null && cachedAd.isReady() && listener != null) {
            StringBuilder msg = new StringBuilder();
            msg.append("loadAd. found cached ad: ");
            msg.append(cachedAd.getWinningPartnerName());
            msg.append(" key: ");
            msg.append(FORMAT);
            msg.append('/');
            ChocolateLogger.i(TAG, msg.append(placementId).toString());
            // With a null request any cached partner is accepted. Otherwise the cached winner's
            // partner must be enabled in the request, or control falls through to a fresh load.
            if (request == null || request.isPartnerEnabled(cachedAd.getWinningPartnerName())) {
                // Takes over the cached ad's manager and rebinds it to this instance's listener
                // and public ad, so that later events reach this app callback.
                mediationManager = cachedAd.getMediationManager();
                mediationManager.setRewardedListener(listener);
                mediationManager.setRewardedAd(ad);
                expireTime = cachedAd.getExpireTime();
                showing = false;
                // Both the bare "rewardvideo/<placement>" key and the cacheKey form are removed,
                // so the entry leaves the cache whether orientation caching is on or off.
                adCache.remove(FORMAT + '/' + placementId);
                removeCachedAd(placementId, orientation);
                // The winner was loaded with the prefetch's context and is pointed at this
                // instance's context.
                mediationManager.winner.mContext = context;
                if(!prefetching) {
                    LVDOAdUtil.fireTrackEventForMeasure(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
                }
                recycling = true;
                try {
                    listener.onRewardedVideoLoaded(ad, placementId);
                } finally {
                    recycling = false;
                }
                return;
            }
        }
        // No reusable ad was found, so the per-load state is reset and a new mediation round
        // starts, reporting through the wrapped listener.
        adKey = placementId;
        prefetching = false;
        showing = false;
        expireTime = 0;
        this.mediationManager = new RewardedMediationManager(context, ad);
        mediationManager.loadAd(request, placementId, listener);
    }

    /**
     * Loading runs only when GDPRUtil reports status 0. Any other status fails with code 12
     * through the wrapped listener, which also resets the throttle and starts a prefetch, and then
     * a GDPR tracker is sent.
     */
    public void requestAd(final AdRequest request, final String placementId) {
        GDPRUtil.checkGDPRStatus(context, new GDPRUtil.GDPRStatusListener() {
            @Override
            public void onGDPRStatus(int status) {
                if (status == 0){
                    loadAd(request,placementId);
                }else{
                    //fire failure gdpr event
                    if(listener!=null){
                        listener.onRewardedVideoFailed(ad, placementId, 12);
                    }
                    TrackingHelper.sendGdprTracker(context, status);
                }

            }
        });
    }

    private static void cacheAd(LVDORewardedAd ad, String placementId, int orientation) {
        InternalRewardedAd.putCachedAd(ad, placementId, orientation);
    }

    private static LVDORewardedAd getCachedAd(String placementId, int orientation) {
        return InternalRewardedAd.findCachedAd(placementId, orientation);
    }

    /**
     * Loads an ad for a placement into the shared cache on the UI thread, tied to no instance. The
     * given listener hears only onPrefetchComplete, after a success or a failure. It hears nothing
     * when a qualifying ad is already cached.
     */
    public static void prefetch(final Context context, final AdRequest request, final String placementId, final LVDORewardedAdListenerImpl listener) {
        // Set before the UI-thread task runs, and left set until some instance does a fresh load.
        prefetching = true;
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChocolateLogger.i(TAG, "rewarded prefetch...");
                // Orientation is read when the task runs, and the success handler stores the ad
                // under this same value.
                final int orientation = context.getResources().getConfiguration().orientation;
                final String FORMAT = "rewardvideo";
                LVDORewardedAd cachedAd = getCachedAd(placementId, orientation);
                if (cachedAd != null && cachedAd.isReady()) {
                    // A ready cached ad counts only if a non-null request enables its partner.
                    // With a null request or a disabled partner, a new load runs and its result
                    // overwrites the entry on success.
                    if (request != null && request.isPartnerEnabled(cachedAd.getWinningPartnerName())) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("prefetch. rewarded ad already in cache: ");
                        msg.append(cachedAd.getWinningPartnerName());
                        msg.append(" key: ");
                        msg.append(FORMAT);
                        msg.append('/');
                        ChocolateLogger.i(TAG, msg.append(placementId).toString());
                        return;
                    } else {
                        ChocolateLogger.i(TAG, "prefetch. " + cachedAd.getWinningPartnerName() + " in cache, but not qualified in partner list: " + (request != null ? request.getPartnerNames() : ""));
                    }
                }
                LVDORewardedAdListenerImpl loadListener = new LVDORewardedAdListenerImpl() {
                    @Override
                    public void onRewardedVideoFailed(LVDORewardedAd ad, String placementId, int errorCode) {
                        if (listener != null) {
                            listener.onPrefetchComplete();
                        }
                    }

                    @Override
                    public void onRewardedVideoLoaded(LVDORewardedAd ad, String placementId) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("prefetch. success: ");
                        msg.append(ad.getWinningPartnerName());
                        msg.append(" key: ");
                        msg.append(FORMAT);
                        msg.append('/');
                        ChocolateLogger.i(TAG, msg.append(placementId).toString());
                        cacheAd(ad, placementId, orientation);
                        if (listener != null) {
                            listener.onPrefetchComplete();
                        }
                    }
                };
                // The prefetched ad has no app listener, and its own manager is marked with
                // setPrefetch(true); its events go only to loadListener.
                LVDORewardedAd newAd = new LVDORewardedAd(context, null);
                newAd.setMediationManager(new RewardedMediationManager(context, newAd));
                newAd.getMediationManager().setPrefetch(true);
                newAd.getMediationManager().loadAd(request, placementId, loadListener);
            }
        });
    }

    public long getExpireTime() {
        return this.expireTime;
    }

    private static void putCachedAd(LVDORewardedAd ad, String key, int orientation) {
        InternalRewardedAd.adCache.put(InternalRewardedAd.cacheKey(key, orientation), ad);
    }

    /**
     * Returns null when nothing is stored under the derived key.
     */
    private static LVDORewardedAd findCachedAd(String key, int orientation) {
        return InternalRewardedAd.adCache.get(InternalRewardedAd.cacheKey(key, orientation));
    }

    public void setMediationManager(RewardedMediationManager mediationManager) {
        this.mediationManager = mediationManager;
    }

    public RewardedMediationManager getMediationManager() {
        return mediationManager;
    }

    /**
     * Forwards to the manager when there is one; an exception is logged and not rethrown.
     */
    public void pause2() {
        if (mediationManager != null) {
            try {
                mediationManager.pause();
            } catch (Exception ex) {
                ChocolateLogger.e(TAG, "pause() failed", ex);
            }
        }
    }

    /**
     * A zero expireTime never expires. Otherwise the ad expires once the clock passes expireTime;
     * for example, an expireTime of 5000 counts as expired at 5001 but not at 5000.
     */
    private boolean isExpired() {
        return this.expireTime != 0 && System.currentTimeMillis() > this.expireTime;
    }

    private static void removeCachedAd(String key, int orientation) {
        InternalRewardedAd.adCache.remove(InternalRewardedAd.cacheKey(key, orientation));
    }

    public void resume2() {
        if (mediationManager != null) {
            try {
                mediationManager.resume();
            } catch (Exception ex) {
                ChocolateLogger.e(TAG, "resume() failed", ex);
            }
        }
    }

    @Override
    public String getWinningPartnerName() {
        // Returns an empty string when there is no manager, which isReady and showRewardAd treat
        // as having no winner.
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    @Override
    public void destroyView() {
        // Runs on the UI thread and drops the manager only when the ad is not ready, so a loaded
        // ad that has not been shown stays usable.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isReady() && mediationManager != null) {
                    try {
                        mediationManager.clear();
                    } catch (Exception ex) {
                        ChocolateLogger.e(TAG, "mediationManager.clear() failed ", ex);
                    }
                    mediationManager = null;
                }
            }
        });
    }

    /**
     * Sets the expiry to 60 minutes from now; for example, a call at 1000000 ms gives 4600000.
     */
    public void extendExpiration() {
        long time = TimeUnit.MINUTES.toMillis(60);
        this.expireTime = System.currentTimeMillis() + time;
    }

    @Override
    public boolean isReady() {
        try {
            // Every condition must hold: the winner reports ready, the ad has not expired, the
            // partner name is non-empty and the ad is not showing. Any exception counts as not
            // ready.
            return mediationManager != null && mediationManager.winner != null && mediationManager.winner.isAdReadyToShow() && !isExpired() &&
                    !TextUtils.isEmpty(getWinningPartnerName()) && !showing;
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "isReady() failed", ex);
        }
        return false;
    }

    /**
     * Fails with code 7 while the ad is showing. Otherwise it stores the reward parameters and, if
     * there is a winner, handles expiry (reports onAdExpired to the manager and fails with code
     * 11) and a missing secret key (throws when fillRequired). If neither applies, it shows the
     * ad. Having no winner, or an exception while showing, leads to onRewardedVideoShownError with
     * code 3.
     */
    public void showRewardAd(String secretKey, String userId, String customData, String extraData) throws IllegalArgumentException {
        if (showing) {
            if (listener != null) {
                listener.onRewardedVideoFailed(ad, adKey, 7);
            }
        } else {
            this.userId = userId;
            this.secretKey = secretKey;
            this.customData = customData;
            this.extraData = extraData;
            if (!TextUtils.isEmpty(getWinningPartnerName())) {
                if (isExpired()) {
                    mediationManager.onAdExpired();
                    if (listener != null) {
                        listener.onRewardedVideoFailed(ad, adKey, 11);
                    }
                    return;
                } else if (mediationManager.fillRequired && TextUtils.isEmpty(secretKey)) {
                    throw new IllegalArgumentException("Please enter valid secret key for getting server-to-server callback.");
                } else {
                    try {
                        // Set before the show call, so isReady turns false and a second
                        // showRewardAd is refused with code 7.
                        showing = true;
                        mediationManager.showRewardedAd2();
                        return;
                    } catch (Exception ex) {
                        ChocolateLogger.e(TAG, "showRewardAd() failed", ex);
                    }
                }
            }
            ChocolateLogger.e(TAG, "Could not show rewarded ad.  winning partner -> " + getWinningPartnerName());
            if (listener != null) {
                listener.onRewardedVideoShownError(ad, adKey, 3);
            }
        }
    }
}
