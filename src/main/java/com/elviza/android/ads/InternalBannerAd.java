/*
 * Manages one banner ad slot: it queues load requests, runs mediation to pick a winning partner
 * view, and tracks how much of that view is visible. All instances share one static queue, and
 * loading starts from the entry at its head. A failure reported through DecoratedListener removes
 * this banner's entries and starts the next head. Scroll, layout and attach callbacks registered
 * by attachViewListeners feed checkVisibility. checkVisibility fires a single visible impression
 * and pauses or resumes the winner as the view crosses 50 percent. destroyView detaches the
 * listeners and drops the mediation manager on the UI thread.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

class InternalBannerAd implements ChocolatePlatformAd,
        ViewTreeObserver.OnScrollChangedListener,
        View.OnLayoutChangeListener,
        View.OnAttachStateChangeListener {
    private static final String LOG_TAG = "InternalBannerAd";
    /**
     * Once more than this many requests are queued, a new request is refused with reason 5 instead
     * of being added.
     */
    private static final int MAX_PENDING_REQUESTS = 10;
    /**
     * purgeRequests drops any queued entry older than 180000 ms, whatever its position.
     */
    private static final long REQUEST_TIMEOUT_MS = 180 * 1000; // 3 minutes

    private Context context;
    /**
     * Wrapped listener handed to mediation; its callbacks log, then forward to externalListener.
     */
    private LVDOBannerAdListener listener;
    /**
     * The caller's own listener, set by the DecoratedListener constructor; it also receives
     * queue-full failures.
     */
    private LVDOBannerAdListener externalListener;
    private BannerMediationManager mediationManager;

    private String adUnitId;
    private AdRequest adRequest;
    private AdSize adSize;
    /**
     * Null means no explicit interval, so getRefreshInterval defers to the mediation manager.
     */
    private Integer refreshInterval;
    private boolean prefetchOnly;

    /**
     * Queue entry holding the time it was queued, in milliseconds since the epoch, and the banner
     * that will load.
     */
    public static class Request{
        public long timestamp;
        public InternalBannerAd owner;
        public Request(long time, InternalBannerAd banner){
            this.timestamp = time;
            this.owner = banner;
        }
    }

    /**
     * Shared by every banner and guarded by synchronizing on the list itself; index 0 is the
     * request allowed to load next.
     */
    private static final ArrayList<Request> pendingRequests = new ArrayList<>(16);

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Wrapping also stores the unwrapped listener as externalListener.
     */
    public void setListener(LVDOBannerAdListener listener) {
        this.listener = new DecoratedListener(listener);
    }
    public void setRefreshInterval (int seconds) {
        this.refreshInterval = seconds;
    }

    @Override
    public String getWinningPartnerName() {
        if (this.mediationManager != null) {
            return this.mediationManager.getWinnerName();
        }

        return "";
    }

    /**
     * Uses the explicit interval first, then the mediation manager's refresh seconds, and 0 when
     * neither exists.
     */
    public int getRefreshInterval() {
        if (this.refreshInterval != null) {
            return this.refreshInterval;
        }

        return mediationManager != null ? mediationManager.refreshSeconds : 0;
    }

    public String getAuctionId() {
        if (this.mediationManager != null && this.mediationManager.winner != null) {
            return this.mediationManager.winner.getAuctionId();
        }

        return null;
    }

    /**
     * Ready once mediation has a winner with a non-empty name; with no manager the name is empty,
     * so this returns false.
     */
    @Override
    public boolean isReady() {
        return !TextUtils.isEmpty(getWinningPartnerName());
    }

    public void setPrefetchOnly(boolean prefetchOnly) {
        this.prefetchOnly = prefetchOnly;
    }

    @Deprecated
    public static void clearPrefetchCache() {
        Cache.clearAll();
    }

    @Deprecated
    public static int getNumPrefetchedAds() {
        return Cache.viewCount();
    }

    /**
     * No listener is set here, so loadMediatedAd does nothing until setListener is called.
     */
    public InternalBannerAd(Context context) {
        this.context = context;
        ElvizaMainInternal.initAppContext(context);
    }

    public InternalBannerAd(Context context, final AdSize adSize, final LVDOBannerAdListener listener) {
        this.context = context;
        this.adSize = adSize;
        ElvizaMainInternal.initAppContext(context);

        if(listener != null) {
            this.listener = new DecoratedListener(listener);
        }
    }

    /**
     * Listeners are removed before the manager is cleared, because getBannerView finds the view
     * through the manager; the manager is nulled even if clearing throws.
     */
    @Override
    public void destroyView() {
        // call on ui thread
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeBannerViewListeners();
                try {
                    if(mediationManager != null) {
                        mediationManager.clear();
                    }
                } catch(Exception e) {
                    ChocolateLogger.e(LOG_TAG, "destroyView() mediationManager.removeBannerViewListeners() failed", e);
                }
                mediationManager = null;
            }
        });
    }

    public void pauseMediator() {
        if (mediationManager != null && mediationManager.winner != null) {
            mediationManager.winner.pauseAd();
        }
    }

    public void resumeMediator() {
        if (mediationManager != null && mediationManager.winner != null) {
            mediationManager.winner.resumeAd();
        }
    }

    public boolean isMediationActive() {
        boolean result = mediationManager != null && mediationManager.hasAdaptiveWinner();
        return result;
    }

    /**
     * Does nothing unless a winner view with a parent exists. At exactly 50 percent neither pause
     * nor resume runs. For example, 80 percent on an attached view fires the impression once and
     * resumes, while 30 percent pauses.
     */
    private void checkVisibility(String call) {
        View bannerView = getBannerView();
        if (bannerView == null) return;
        View parent = (View) bannerView.getParent();
        if (parent == null) return;

        int viewPercent = LVDOAdUtil.getViewDisplayPercentage(bannerView, parent);

        // The impression flag is only ever set to true, so at most one visible impression fires
        // per banner instance.
        if(!visibleImpressionSent && attached && viewPercent > VISIBILITY_THRESHOLD_PERCENT) {
            visibleImpressionSent = true;
            this.mediationManager.fireBannerImpression2(viewPercent, call);
        }

        if(attached && viewPercent > VISIBILITY_THRESHOLD_PERCENT && !resumed) {
            resumeBanner();
        }

        if(attached && viewPercent < VISIBILITY_THRESHOLD_PERCENT && !paused) {
            pauseBanner();
        }
    }

    private boolean visibleImpressionSent;
    private final static int VISIBILITY_THRESHOLD_PERCENT = 50;
    /**
     * paused and resumed both start false, so the first check can go either way; after that, each
     * check acts only on a change.
     */
    private boolean paused;
    private boolean resumed;

    /**
     * The flags change only if pausing the winner did not throw; a failure is logged and leaves
     * the state as it was.
     */
    private void pauseBanner() {
        try {
            pauseMediator();
            paused = true;
            resumed = false;
            ChocolateLogger.d(LOG_TAG, "native banner pause.  partner: " + getWinningPartnerName());
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "native banner pause failed: " + e);
        }
    }

    private void resumeBanner() {
        try {
            resumeMediator();
            paused = false;
            resumed = true;
            ChocolateLogger.d(LOG_TAG, "native banner resume.  partner: " + getWinningPartnerName());
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "native banner resume failed: " + e);
        }
    }

    private View getBannerView() {
        if (mediationManager != null && mediationManager.winner != null && mediationManager.winner.getAdView() != null) {
            return mediationManager.winner.getAdView();
        }
        return null;
    }

    /**
     * Set by the attach-state callbacks; while the view is detached, checkVisibility takes no
     * action.
     */
    private boolean attached;

    @Override
    public void onScrollChanged() {
        try {
            checkVisibility("onScrollChanged");
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "onScrollChanged: " + e);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            checkVisibility("onLayoutChange");
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "onLayoutChange: " + e);
        }
    }

    /**
     * Attaching or detaching the winner's view removes its cache entry, keyed by partner name, ad
     * size text and ad unit id; a null ad size throws and is only logged.
     */
    @Override
    public void onViewAttachedToWindow(View v) {
        attached = true;
        try {
            if (mediationManager != null && mediationManager.winner != null && mediationManager.winner.mPartner.getPartnerName() != null) {
                View item = Cache.removeView(mediationManager.winner.mPartner.getPartnerName(), adSize.toString(), adUnitId);
                ChocolateLogger.d(LOG_TAG, "BannerCache. onViewAttachedToWindow: " + mediationManager.winner.mPartner.getPartnerName() + " cache item removed: " + item);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "onViewAttachedToWindow: " + e);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        attached = false;
        try {
            if (mediationManager != null && mediationManager.winner != null && mediationManager.winner.mPartner.getPartnerName() != null) {
                View item = Cache.removeView(mediationManager.winner.mPartner.getPartnerName(), adSize.toString(), adUnitId);
                ChocolateLogger.d(LOG_TAG, "BannerCache. onViewDetachedFromWindow: " + mediationManager.winner.mPartner.getPartnerName() + " cache item removed: " + item);
            }

        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "onViewDetachedFromWindow: " + e);
        }
    }

    /**
     * Registers this banner for scroll, layout and attach events of the given view; failures are
     * logged and otherwise ignored.
     */
    public void attachViewListeners(View view) {
        try {
            ViewTreeObserver tree = view.getViewTreeObserver();
            tree.addOnScrollChangedListener(this);
            view.addOnLayoutChangeListener(this);
            view.addOnAttachStateChangeListener(this);
        } catch(Throwable t) {
            ChocolateLogger.e(LOG_TAG, "setBannerViewListeners exception: ", t);
        }
    }

    /**
     * Removes the same three listeners from the current winner view; with no winner it returns
     * silently.
     */
    private void removeBannerViewListeners() {
        try {
            View view = getBannerView();
            if (view == null) return;
            ViewTreeObserver tree = view.getViewTreeObserver();
            tree.removeOnScrollChangedListener(this);
            view.removeOnLayoutChangeListener(this);
            view.removeOnAttachStateChangeListener(this);

            ChocolateLogger.d(LOG_TAG, "removeBannerViewListeners() Removed listeners");
        } catch(Throwable t) {
            ChocolateLogger.e(LOG_TAG, "removeBannerViewListeners() Couldn't remove listeners: " + t);
        }
    }

    /**
     * Without a listener, the request is logged and dropped instead of queued. Otherwise expired
     * entries are purged, and if that removed the old head, the new head starts loading. The
     * request is then queued and starts at once only when it is the sole entry; later ones wait
     * for startNextRequest.
     */
    public void loadMediatedAd(AdRequest request, String adUnitId){
        if( listener == null ) {
            ChocolateLogger.e(LOG_TAG, "loadAdMediation.  cannot do mediation w/out setting listener");
            return;
        }

        adRequest = request;
        this.adUnitId = adUnitId;

        synchronized ( pendingRequests ) {
            Request head = pendingRequests.isEmpty() ? null : pendingRequests.get(0);
            purgeRequests(null);
            // Compares by identity: a changed first entry means the previous head expired, so its
            // successor must be started here or it would never load.
            if (head != null && !pendingRequests.isEmpty() && pendingRequests.get(0) != head) {
                pendingRequests.get(0).owner.loadMediation();
            }

            // With 11 or more entries already queued, the caller is told with reason 5 and nothing
            // is added.
            if(pendingRequests.size() > MAX_PENDING_REQUESTS){
                notifyBannerFailed(externalListener, 5);
                return;
            }
            pendingRequests.add( new Request(System.currentTimeMillis(), InternalBannerAd.this ));
            if(pendingRequests.size() == 1){
                loadMediation();
            }
        }
    }
    /**
     * Drops this banner's entries and any expired ones, then starts whichever banner is now at the
     * head.
     */
    private void startNextRequest(){
        synchronized ( pendingRequests ) {
            purgeRequests(InternalBannerAd.this);
            if (!pendingRequests.isEmpty()){
                Request next = pendingRequests.get(0);
                next.owner.loadMediation();
            }
        }

    }

    /**
     * Each load replaces the mediation manager with a new one, so the previous winner can no
     * longer be reached from this banner.
     */
    private void loadMediation(){
        mediationManager = new BannerMediationManager(context, this);
        if(prefetchOnly) {
            mediationManager.setPrefetch(prefetchOnly);
        }
        mediationManager.requestBanner(context, adRequest, adUnitId, listener);
    }

    /**
     * Walks backwards so that removing by index does not skip entries. Passing null removes only
     * entries older than three minutes, because no owner equals null; on any error the list stays
     * as far as the walk got.
     */
    private void purgeRequests(InternalBannerAd callerBanner){
        try {
            if (pendingRequests.size() > 0) {
                for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                    Request req = pendingRequests.get(i);
                    if (req.owner.equals(callerBanner))
                        pendingRequests.remove(i);
                    else if (System.currentTimeMillis() - req.timestamp > REQUEST_TIMEOUT_MS) {
                        pendingRequests.remove(i);
                    }
                }
            }
        } catch(Throwable t){
        }
    }

    /**
     * Reports the failure on the UI thread with no view.
     */
    private void notifyBannerFailed (final LVDOBannerAdListener listener, final int reason) {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onBannerAdFailed( null, adUnitId, reason);
            }
        });
    }

    /**
     * Intercepts mediation callbacks, logs them with the winner and auction id, then forwards each
     * to the caller's listener on the UI thread.
     */
    public class DecoratedListener implements LVDOBannerAdListener{
        public DecoratedListener(LVDOBannerAdListener listener){
            externalListener = listener;
        }

        @Override
        public void onBannerAdClicked(final View bannerView, final String adUnitId) {
            ChocolateLogger.d(LOG_TAG, "clicked: " + getWinningPartnerName() + " auction id: " + getAuctionId());
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (externalListener != null) {
                        externalListener.onBannerAdClicked(bannerView, adUnitId);
                    }
                }
            });
        }

        @Override
        public void onBannerAdClosed(final View arg0, final String adUnitId) {
            ChocolateLogger.d(LOG_TAG, "closed: " + getWinningPartnerName() + " auction id: " + getAuctionId());
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (externalListener != null) {
                        externalListener.onBannerAdClosed(arg0, adUnitId);
                    }
                }
            });
        }

        @Override
        public void onBannerAdFailed(final View bannerView, final String adUnitId, final int reason) {
            ChocolateLogger.d(LOG_TAG, "failed to load: " + ErrorCodes.getErrorDescription(reason));
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An exception from the caller's listener is swallowed so that
                    // startNextRequest still runs and the queue keeps moving.
                    try {
                        if (externalListener != null) {
                            externalListener.onBannerAdFailed(bannerView, adUnitId, reason);
                        }
                    } catch (Throwable ignored) {
                    }
                    startNextRequest();
                }
            });
        }

        @Override
        public void onBannerAdLoaded(View bannerView, String adUnitId) {

        }
    }
}
