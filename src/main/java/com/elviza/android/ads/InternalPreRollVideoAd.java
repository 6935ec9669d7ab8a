/*
 * Loads and shows preroll video ads through a mediation manager, and keeps ready ads in a static
 * cache shared by all instances, keyed by placement and size. loadAd takes one of three paths. A
 * full-screen size launches the preroll activity, and that activity's events come back through a
 * local broadcast receiver. A ready cached ad is adopted by taking over its mediation manager.
 * Otherwise a new mediation load starts. show, pause, resume and destroyView do nothing until
 * loadAd has set adSize, and nothing for full-screen sizes; readiness combines a winner name, an
 * expiry time and a shown flag.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class InternalPreRollVideoAd implements ChocolatePlatformAd {

    /**
     * Keys have the form "preroll/<placement>/<size>". Hashtable synchronizes each single call,
     * but a get followed by a remove is not atomic.
     */
    private static final Map<String, LVDOPreRollAd> adCache = new Hashtable<>();
    /**
     * Static and shared: prefetch sets it and a fresh mediation load in loadAd clears it. While it
     * is set, adopting a cached ad skips the RECYCLED tracking event.
     */
    private static boolean fromCache;
    /**
     * Static, so the 2-second throttle in loadAd applies across all instances, not per instance.
     * It starts at 0, so the first call always passes.
     */
    private static long lastLoadTime;
    private static final String LOG_TAG = "PreRollVideoAd";

    private LVDOPreRollAd preRollAd;
    /**
     * Zero means no expiry. It is copied from an adopted cached ad or set by extendExpiration.
     */
    private long expireTime;
    private PrerollMediationManager mediationManager;
    private AdSize adSize;
    private AdRequest adRequest;
    private PrerollAdListener listener;
    private Context context;
    /**
     * Set just before showAd, so a second show() on the same load fails with code 7 instead of
     * showing again.
     */
    private boolean alreadyShown;
    private String placement;
    /**
     * Lets unregisterCloseReceiver skip the unregister call when launchActivity never registered
     * the receiver.
     */
    private boolean closeReceiverRegistered;

    /**
     * Returns the live map, not a copy, so changes made through it are seen by every instance.
     */
    public static Map getCache() {
        return adCache;
    }

    /**
     * Uses the same key format as loadAd. If a ready ad is already under the key it returns early;
     * otherwise it starts a prefetch mediation load whose listener only logs failures.
     */
    public static void prefetch(Context context, AdRequest request, String placement, AdSize adSize) {
        fromCache = true;
        String key = "preroll" + "/" + placement + "/" + adSize.toString();
        LVDOPreRollAd ad = (LVDOPreRollAd) getCache().get(key);
        if (ad != null && ad.isReady()) {
            ChocolateLogger.logInfo(LOG_TAG, "prefetch() preroll ad already in cache: " + ad.getWinningPartnerName() + " key: " + key);
            return;
        }
        PrerollAdListener adListener = new PrerollAdListener() {
            @Override
            public void onPrerollAdFailed(View prerollAd, String adUnitId, int error) {
                ChocolateLogger.logInfo(LOG_TAG, "prefetch() preroll ad failed: " + error);
            }

            @Override
            public void onPrerollAdLoaded(View prerollAd, String adUnitId) {
            }

            @Override
            public void onPrerollAdShown(View prerollAd, String adUnitId) {
            }

            @Override
            public void onPrerollAdCompleted(View prerollAd, String adUnitId) {
            }

            @Override
            public void onPrerollAdShownError(View prerollAd, String adUnitId) {
            }

            @Override
            public void onPrerollAdClicked(View prerollAd, String adUnitId) {
            }
        };
        // A separate ad object and manager, not tied to any InternalPreRollVideoAd instance.
        LVDOPreRollAd lvdoAd = new LVDOPreRollAd(context);

        PrerollMediationManager prerollMediationManager = new PrerollMediationManager(context, lvdoAd);
        lvdoAd.setMediationManager(prerollMediationManager);
        // The prefetch flag is set before loadAd is called, and the placement argument passed to
        // loadAd is null.
        lvdoAd.getMediationManager().setPrefetch(true);
        lvdoAd.getMediationManager().loadAd(context, request, adSize, null, adListener);
    }

    private void centerView(View adView) {
        // Fills the parent and centers the view, which is applied to the preroll ad view passed to
        // the constructor.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        adView.setLayoutParams(layoutParams);
    }

    public static void clearCache() {
        if (adCache != null) {
            adCache.clear();
        }
    }

    /**
     * Used only for full-screen ads: it receives status broadcasts sent while the preroll activity
     * runs and moves to the UI thread before calling the listener.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ChocolateLogger.debug(LOG_TAG, "onReceive ");
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (intent != null) {
                        String action = intent.getStringExtra(Constants.ACTION_STATUS_KEY);
                        triggerListener(action);
                    }
                }
            });
        }

        // Maps status strings to listener callbacks with a null view. Close and Fail end the ad
        // and unregister the receiver; ShownError, Click and Load leave it registered. Any other
        // string is ignored, as is every event when listener is null.
        private void triggerListener(String eventType) {
            ChocolateLogger.debug(LOG_TAG, "triggerListener() " + eventType);
            if (listener != null) {
                switch (eventType) {
                    case "Close":
                        listener.onPrerollAdCompleted(null, placement);
                        releaseReceiver(InternalPreRollVideoAd.this);
                        break;
                    case "Fail":
                        listener.onPrerollAdFailed(null, placement, 0);
                        releaseReceiver(InternalPreRollVideoAd.this);
                        break;
                    case "ShownError":
                        listener.onPrerollAdShownError(null, placement);
                        break;
                    case "Click":
                        listener.onPrerollAdClicked(null, placement);
                        break;
                    case "Load":
                        listener.onPrerollAdShown(null, placement);
                        break;
                }
            }
        }
    };


    /**
     * Both width and height must be auto; such sizes never use the cache or a mediation load here.
     */
    private static boolean isFullScreenSize(AdSize size) {
        return (size.isAutoHeight() && size.isAutoWidth());
    }

    /**
     * The fields are stored before the launch because launchActivity and its catch block read
     * adRequest and listener; the caller must set placement first, as loadAd does.
     */
    private void storeRequestAndLaunch(AdRequest adRequest, AdSize adSize, PrerollAdListener adListener) {
        this.adRequest = adRequest;
        this.adSize = adSize;
        this.listener = adListener;
        launchActivity();
    }

    private void launchActivity() {
        try {
            ChocolateLogger.logInfo(LOG_TAG, "startFullScreenPrerollActivity");
            // Registered before the activity starts, so broadcasts sent as soon as it is running
            // are not missed.
            LocalBroadcastManager.getInstance(context).registerReceiver(closeReceiver, new IntentFilter("com.vdopia.ads.lw.CHOCOLATE_BROADCAST"));
            closeReceiverRegistered = true;
            Intent intent = new Intent(context, ChocolatePrerollActivity.class);
            intent.putExtra("extra_chocolate_ad_request", adRequest);
            intent.putExtra("extra_chocolate_ad_placement", placement);
            context.startActivity(intent);
            // Turns off the transition animation, which can only be done when the context is an
            // Activity.
            if (context instanceof Activity) {
                ((Activity)context).overridePendingTransition(0, 0);
            }

        } catch (Throwable e) {
            // Any Throwable from registering or starting the activity is reported as error 0, and
            // the receiver is unregistered again.
            ChocolateLogger.error(LOG_TAG, "", e);
            if (listener != null) {
                listener.onPrerollAdFailed(null, placement, 0);
            }
            unregisterCloseReceiver();
        }
    }

    private void unregisterCloseReceiver() {
        // Only unregisters when the receiver was registered and a context exists; an exception is
        // logged and swallowed.
        if (closeReceiverRegistered && closeReceiver != null && context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(closeReceiver);
                ChocolateLogger.debug(LOG_TAG, "unregisterReceiver()");
            } catch (Exception e) {
                ChocolateLogger.debug(LOG_TAG, "Exception : " + e);
            }
        }
        // The flag is cleared even when unregistering failed, so later calls skip the unregister.
        closeReceiverRegistered = false;
    }

    /**
     * Static entry point that the receiver's inner class uses to unregister the receiver of the
     * given instance.
     */
    public static void releaseReceiver(InternalPreRollVideoAd v) {
        v.unregisterCloseReceiver();
    }

    /**
     * Keeps the given context for later activity launches and mediation loads, and gives the ad
     * view fill-and-center layout params.
     */
    public InternalPreRollVideoAd(Context context, LVDOPreRollAd preRollAd) {
        ElvizaMainInternal.initAppContext(context);
        this.context = context;
        this.preRollAd = preRollAd;
        centerView(preRollAd);
    }

    private boolean isExpired() {
        // Example: right after extendExpiration, expireTime is now + 3,600,000 ms, so this returns
        // false for one hour and true after that.
        return (expireTime != 0 && (System.currentTimeMillis() > expireTime));
    }

    public long getExpireTime() {
        return expireTime;
    }

    public PrerollMediationManager getMediationManager() {
        return mediationManager;
    }

    public void setMediationManager(PrerollMediationManager manager) {
        this.mediationManager = manager;
    }

    @Override
    public void destroyView() {
        // Nothing to destroy before loadAd has run, or for full-screen ads, which live in their
        // own activity.
        if (adSize == null) {
            return;
        }
        if (isFullScreenSize(adSize)) {
            return;
        }
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the manager only when the ad is not ready, so a loaded ad that has not
                // yet been shown survives destroyView.
                if (!isReady() && mediationManager != null) {
                    try {
                        mediationManager.clear();
                    } catch (Exception e) {
                        ChocolateLogger.error(LOG_TAG, "destroyView failed", e);
                    }
                }
            }
        });
    }

    /**
     * @return the mediator of the current winner, or null if there is none
     */
    public Mediator getMediator(){
        if (mediationManager != null && mediationManager.winner != null){
            return mediationManager.winner;
        }
        return null;
    }

    public void pause() {
        if (adSize == null) {
            return;
        }
        if (isFullScreenSize(adSize)) {
            return;
        }
        // Forwarded to the winning mediator only after loadAd has set a non-full-screen size and a
        // winner exists.
        if ((mediationManager != null) && (mediationManager.winner != null)) {
            mediationManager.winner.pauseAd();
        }
    }

    @Override
    public String getWinningPartnerName() {
        if (mediationManager != null) {
            // Without a manager this returns an empty string, which isReady counts as not ready.
            return mediationManager.getWinnerName();
        }
        return "";
    }

    public void resume() {
        if (adSize == null) {
            return;
        }
        if (isFullScreenSize(adSize)) {
            return;
        }
        if ((mediationManager != null) && (mediationManager.winner != null)) {
            mediationManager.winner.resumeAd();
        }
    }

    public void extendExpiration() {
        // 60 minutes = 3,600,000 ms from the current time, replacing any earlier expiry.
        long delay = TimeUnit.MINUTES.toMillis(60);
        expireTime = System.currentTimeMillis() + delay;
    }

    @Override
    public boolean isReady() {
        // Ready only when all of these hold: a manager exists, its winner name is non-empty, the
        // ad has not expired and it has not been shown.
        return !(mediationManager == null || TextUtils.isEmpty(mediationManager.getWinnerName()) || isExpired() || alreadyShown);
    }

    public void show() {
        if (adSize == null) {
            return;
        }

        if (isFullScreenSize(adSize)) {
            return; // full-screen ads were already launched in their own activity by loadAd()
        }

        // Expiry is checked before isReady, so an expired ad reports code 11 and tells the
        // manager, instead of falling into the generic not-ready codes.
        if (isExpired()) {
            if (mediationManager != null) {
                mediationManager.onAdExpired();
            }

            PrerollAdListener adListenerDup = listener;
            if (adListenerDup != null) {
                adListenerDup.onPrerollAdFailed(preRollAd, placement, 11);
            }
            return;
        }
        if (!isReady()) {
            ChocolateLogger.error(LOG_TAG, "Ad not ready. winner: [" + getWinningPartnerName() + "]" + "  isExpired? " + isExpired()
                    + " manager: " + mediationManager + " this: " + this + " expireDate: " + new Date(expireTime) + " isAlreadyShown: " + alreadyShown);

            PrerollAdListener nullSamePtrListener = listener;
            if (nullSamePtrListener != null) {
                // Code 7 means already shown; code 3 covers every other not-ready case, such as a
                // missing manager or winner.
                if (alreadyShown) {
                    nullSamePtrListener.onPrerollAdFailed(preRollAd, placement, 7);
                } else {
                    nullSamePtrListener.onPrerollAdFailed(preRollAd, placement, 3);
                }
            }
            return;
        }
        try {
            // The flag is set before showAd, so even an ad whose show throws counts as used; that
            // failure is reported as code 6.
            alreadyShown = true;
            mediationManager.showAd();
        } catch (Exception e) {
            ChocolateLogger.error(LOG_TAG, "PreRoll not good", e);
            PrerollAdListener adListenerDup = listener;
            if (adListenerDup != null) {
                adListenerDup.onPrerollAdFailed(preRollAd, placement, 6);
            }
        }
    }

    /**
     * Loads a preroll ad. Full-screen sizes are shown in the preroll activity right away.
     * Otherwise a ready cached ad for the same placement and size is reused if the request
     * allows its partner, else a new mediation request is started. A call made within
     * 2 seconds of the previous one fails.
     */
    public void loadAd(AdRequest adRequest, AdSize adSize, String placement, PrerollAdListener adViewListener) {
        // Full-screen requests skip the throttle and the cache and leave lastLoadTime unchanged.
        if (isFullScreenSize(adSize)) {
            this.placement = placement;
            storeRequestAndLaunch(adRequest, adSize, adViewListener);
            return;
        }
        // Example: with lastLoadTime at 10,000 ms, a call at 11,500 ms gives 1,500 ≤ 2000 and
        // fails with code 5, while a call at 12,001 ms passes.
        if (((System.currentTimeMillis() - lastLoadTime)) <= 2000) {
            ChocolateLogger.warning(LOG_TAG, "loadAd called too quickly from previous loadAd");
            if (adViewListener != null) {
                adViewListener.onPrerollAdFailed(preRollAd, placement, 5);
            }
            return;
        }
        lastLoadTime = System.currentTimeMillis();
        this.adRequest = adRequest;
        this.adSize = adSize;

        // If this instance already holds a ready ad, it is reused as is: the RECYCLED event fires
        // and loaded is reported, and only when a listener was given.
        if (isReady()) {
            if (adViewListener != null) {
                LVDOAdUtil.fireTrackEventForMeasure(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
                adViewListener.onPrerollAdLoaded(preRollAd, placement);
            }
            return;
        }

        // forwards events to the caller's listener with our preroll ad as the view
        this.listener = new PrerollAdListener() {
            @Override
            public void onPrerollAdFailed(View adView, String adUnitId, int error) {
                if ((adViewListener != null)) {
                    adViewListener.onPrerollAdFailed(preRollAd, adUnitId, error);
                }
            }

            @Override
            public void onPrerollAdLoaded(View adView, String adUnitId) {
                if ((adViewListener) != null) {
                    adViewListener.onPrerollAdLoaded(preRollAd, adUnitId);
                }
            }

            @Override
            public void onPrerollAdShown(View adView, String adUnitId) {
                if ((adViewListener) != null) {
                    adViewListener.onPrerollAdShown(preRollAd, adUnitId);
                }
            }

            @Override
            public void onPrerollAdCompleted(View adView, String adUnitId) {
                if ((adViewListener) != null) {
                    adViewListener.onPrerollAdCompleted(preRollAd, adUnitId);
                }
            }

            @Override
            public void onPrerollAdShownError(View adView, String adUnitId) {
                if ((adViewListener) != null) {
                    adViewListener.onPrerollAdShownError(preRollAd, adUnitId);
                }
            }

            @Override
            public void onPrerollAdClicked(View adView, String adUnitId) {
                if ((adViewListener) != null) {
                    adViewListener.onPrerollAdClicked(preRollAd, adUnitId);
                }
            }
        };

        final String key = "preroll" + "/" + placement + "/" + adSize.toString();
        final LVDOPreRollAd preRollAdInstance = (LVDOPreRollAd) getCache().get(key);
        // A cached ad is adopted only when it is ready and the request is null or allows the
        // cached winner's partner.
        if (preRollAdInstance != null && preRollAdInstance.isReady() && listener != null && (adRequest == null || adRequest.isPartnerAllowed(preRollAdInstance.getWinningPartnerName()))) {
            ChocolateLogger.logInfo(LOG_TAG, "loadAd() found cached ad: " + preRollAdInstance.getWinningPartnerName() + " key: " + key);

            // Takes over the cached ad's mediation manager, with its winner, and rebinds its
            // listener and ad view to this instance.
            setMediationManager(preRollAdInstance.getMediationManager());

            // attach our listener and our preroll ad to the cached mediation manager
            mediationManager.setAdListener(listener);
            mediationManager.setPreRollAd(preRollAd);
            // The cached expiry carries over, so the adopted ad expires at the same moment it
            // would have in the cache.
            expireTime = preRollAdInstance.getExpireTime();
            alreadyShown = false;
            this.placement = placement;

            // Removed so that a cached ad is adopted by only one loader.
            getCache().remove(key);

            if (!fromCache) {
                LVDOAdUtil.fireTrackEventForMeasure(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
            }

            // Unlike the fresh path, loaded is reported at once, before loadAd returns.
            listener.onPrerollAdLoaded(preRollAd, placement);
            return;
        }
        this.placement = placement;
        // Clears the shared flag, so later adoptions fire RECYCLED until prefetch sets it again.
        fromCache = false;
        this.alreadyShown = false;
        // No expiry until something sets one, so isExpired stays false for this load.
        expireTime = 0;
        mediationManager = new PrerollMediationManager(context, preRollAd);
        // Passes the wrapper listener and the stored request and size, so mediation events reach
        // the caller through the view swap above.
        mediationManager.loadAd(context, this.adRequest, this.adSize, placement, this.listener);
    }
}
