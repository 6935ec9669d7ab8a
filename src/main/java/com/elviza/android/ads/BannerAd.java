/*
 * Hosts a banner view inside a FrameLayout and replaces it on a timer. The constructor reads the
 * placement and size from XML attributes and builds the first LVDOBannerAd, whose events
 * adListener passes on to the app's BannerAdListener. Attach, resume and regained window focus
 * call startRefreshTimer with lastRefreshTime, so only the rest of the current interval is waited.
 * Detach, pause, lost focus and destroyView cancel the timer. When the timer ends, refreshAd loads
 * a fresh view only if the banner counts as visible; otherwise it sets refreshPending and the next
 * scroll event retries.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class BannerAd extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {
    private static final String TAG = "FSBannerAd";
    /**
     * The view currently hosted. A successful refresh replaces it with the view that just loaded,
     * so later pause, resume, destroy and refresh-seconds queries go to the newest view.
     */
    private LVDOBannerAd adView;

    private BannerAdListener bannerAdListener;
    private AdRequest adRequest;
    private String placement;
    private AdSize adSize;
    private CountDownTimer refreshTimer;
    /**
     * Set when a refresh finds the banner hidden. onScrollChanged clears it and retries the
     * refresh once the banner shows again.
     */
    private boolean refreshPending;
    /**
     * Wall-clock millis at which the current refresh interval began. It is 0 until the first timer
     * start, and startRefreshTimer treats 0 as "start the interval now".
     */
    private long lastRefreshTime;
    /**
     * True after the window lost focus, so only a focus gain that follows a loss restarts the
     * timer.
     */
    private boolean focusLost;


    public BannerAd(Context context) {
        this(context, null);
    }

    public BannerAd(Context c, AttributeSet attrs) {
        super(c, attrs);
        // preload stays enabled if the attributes could not be read
        boolean doPreload = true;
        // The TypedArray must be recycled, which the finally block does even when reading fails.
        TypedArray arr = c.getTheme().obtainStyledAttributes(attrs, R.styleable.BannerAd, 0, 0);
        try {
            // get extra properties
            placement = arr.getString(R.styleable.BannerAd_ElviZaAdPlacement);
            // An unset size attribute yields -1 and falls to the default branch, which uses 320x50
            // with preload off. Values 0, 1 and 2 pick the three sizes with preload on.
            int sz = arr.getInteger(R.styleable.BannerAd_ElviZaAdSize, -1);
            switch (sz) {
                case 0:
                    adSize = AdSize.BANNER_320_50;
                    doPreload = true;
                    break;
                case 1:
                    adSize = AdSize.MEDIUM_RECTANGLE_300_250;
                    doPreload = true;
                    break;
                case 2:
                    adSize = AdSize.LEADERBOARD_728_90;
                    doPreload = true;
                    break;
                default:
                    adSize = AdSize.BANNER_320_50;
                    doPreload = false;
            }
        } catch (Throwable t) {
            // Errors are only logged, and construction continues with whatever placement and size
            // were read before the failure.
            ChocolateLogger.e(TAG, "BannerAd(Context context, AttributeSet attrs) failed: " + t);
        } finally {
            arr.recycle();
        }
        // Runs after the attributes are read because the first ad view is built with adSize.
        setupAdView(c, doPreload);
    }

    /**
     * Creates the first hosted view with adListener, so its events reach bannerAdListener.
     */
    private void setupAdView(Context c, boolean aDoPreload) {
        adView = new LVDOBannerAd(c, adSize, adListener);

        if (aDoPreload) {
            if (adRequest == null) {
                new AdRequest(c);
            }
        }
    }

    /**
     * Starts or restarts the timer.
     *
     * @param aFocusLost time of the last refresh, or 0 to start a new refresh interval now.
     */
    private void startRefreshTimer(long aFocusLost) {
        if (aFocusLost == 0) {
            lastRefreshTime = System.currentTimeMillis();
        }

        // Cancelling first keeps repeated calls from attach, resume and focus changes from running
        // two timers at once.
        cancelRefreshTimer();

        // Ad refresh is not enabled
        if (!isRefreshEnabled()) {
            ChocolateLogger.i(TAG, "startRefreshTimer.  refresh not enabled: " + getBannerAdRefreshSeconds());
            return;
        }

        long timeSinceLastRefresh = aFocusLost;
        // If we haven't refreshed yet, timeSinceLastRefresh is 0, so we keep it at 0
        if (aFocusLost != 0) {
            timeSinceLastRefresh = System.currentTimeMillis() - aFocusLost;
        }


        // figure out how much time is leftover so we can use that
        // as our timer
        // refresh seconds
        int initialDelay = getBannerAdRefreshSeconds() * 1000;
        // The value is in milliseconds. Example: 30 refresh seconds and a last refresh 12 s ago
        // give 30000 - 12000 = 18000 ms. A last refresh 40 s ago gives -10000, which triggers an
        // immediate refresh below.
        long initialDelaySeconds = initialDelay - timeSinceLastRefresh;


        // Ticks every second but only onFinish acts. Its refresh failures are caught and logged
        // inside the timer callback.
        refreshTimer = new CountDownTimer(initialDelaySeconds, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                try {
                    refreshAd();
                } catch (Throwable t) {
                    ChocolateLogger.e(TAG, "onFinish.  refresh failed: " + t);
                }
            }
        };


        // refresh right away if the interval has already passed
        if (initialDelaySeconds < 0) {
            // Runs synchronously on the caller's thread and starts no timer. The load or fail
            // callback of the new view starts the next interval.
            refreshAd();
        } else {
            ChocolateLogger.i(TAG, "startRefreshTimer: " + initialDelaySeconds / 1000);
            refreshTimer.start();
        }
    }

    /**
     * Cancels the refresh timer.
     */
    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            ChocolateLogger.i(TAG, "cancelRefreshTimer");
            refreshTimer.cancel();
        }
    }

    /**
     * Counts the banner as visible when more than half of it shows inside its parent, or when it
     * is attached but its parent is not a View. Any exception counts as hidden. Example: 50% gives
     * false and 51% gives true.
     */
    private boolean isVisible() {
        try {


            if (!isAttachedToWindow()) {
                ChocolateLogger.i(TAG, "isVisible: not attached to window");
                return false;
            }

            // Then check to see if banner is on screen
            int percent = 0;
            // See if banner is attached to a parent view
            if (getParent() instanceof View) {
                View view = (View) getParent();
                if (view == null) {
                    // Banner is not on screen
                    ChocolateLogger.i(TAG, "isVisible parent null. return not visible.");
                    return false;
                }

                percent = LVDOAdUtil.getViewDisplayPercentage(this, (View) getParent());
                if (percent > 50) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }

        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "isVisible: " + t);
            return false;
        }
    }

    /**
     * A hidden banner returns without restarting the timer, so no further timed refresh happens
     * until a scroll makes it visible and clears refreshPending.
     */
    private void refreshAd() {


        if (!isVisible()) {
            ChocolateLogger.i(TAG, "refresh. not visible. do not refresh.");
            refreshPending = true;
            return;
        }

        ChocolateLogger.i(TAG, "refreshing new ad...");

        // Each refresh builds a new ad view with the current adSize. Its click and close events go
        // to the same bannerAdListener as the hosted view. Once loaded, it replaces the hosted view.
        final LVDOBannerAd refreshAdView = new LVDOBannerAd(getContext());
        refreshAdView.setAdSize(adSize);
        refreshAdView.setAdListener(new LVDOBannerAdListener() {
            @Override
            public void onBannerAdLoaded(View view, String aPlacementId) {
                // Destroys the old view, then makes the new one current and shows the loaded view
                // as the only child.
                adView.destroyView();
                adView = refreshAdView;
                removeAllViews();
                addView(view);
                // start a new refresh interval
                startRefreshTimer(0);
            }

            @Override
            public void onBannerAdClosed(View view, String aPlacementId) {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerAdClosed(BannerAd.this, aPlacementId);
                }
            }

            @Override
            public void onBannerAdClicked(View view, String aPlacementId) {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerAdClicked(BannerAd.this, aPlacementId);
                }
            }

            // Failures of a refresh view are not passed to bannerAdListener; only a new interval
            // is started.
            @Override
            public void onBannerAdFailed(View view, String aPlacementId, int aErrorCode) {
                // start a new refresh interval
                startRefreshTimer(0);
            }
        });

        // One AdRequest is created lazily and reused for every refresh.
        if (adRequest == null) {
            adRequest = new AdRequest(getContext());
        }
        refreshAdView.loadAd(adRequest, placement);
    }

    /**
     * Both bounds are exclusive: 10 disables refresh, 11 enables it, 999 enables it and 1000
     * disables it.
     */
    private boolean isRefreshEnabled() {
        // refresh only when the refresh seconds are within (10, 1000)
        return getBannerAdRefreshSeconds() > 10 && getBannerAdRefreshSeconds() < 1000;
    }

    /**
     * Read from the current adView, so after a refresh the newly loaded view's setting governs the
     * next interval.
     */
    private int getBannerAdRefreshSeconds() {
        return adView.getBannerAdRefreshSeconds();
    }

    /**
     * The timer is cancelled even if destroying the view throws, because that exception is caught
     * and logged first.
     */
    public void destroyView() {
        try {
            adView.destroyView();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "destroyView", e);
        }

        cancelRefreshTimer();
        ChocolateLogger.i(TAG, "destroyView. refresh timer cancelled");

    }

    public AdSize getAdSize() {
        return adSize;
    }

    public String getWinningPartnerName() {
        return adView.getWinningPartnerName();
    }

    public boolean isAdaptiveBannerAd() {

        return adView != null && adView.isAdAvailable();

    }

    public void loadAd(AdRequest request) {
    }

    public void loadAd(AdRequest request, String placementId) {
    }

    /**
     * Listener for the view created in setupAdView. It passes all four events on with this
     * BannerAd as the source, and drops them when no BannerAdListener is set. Refresh views use
     * their own listener instead.
     */
    private final LVDOBannerAdListener adListener = new LVDOBannerAdListener() {

        @Override
        public void onBannerAdLoaded(View bannerAdView, String aPlacementId) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdLoaded(BannerAd.this, aPlacementId);
            }
        }

        @Override
        public void onBannerAdClosed(View bannerAdView, String aPlacementId) {

            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdClosed(BannerAd.this, aPlacementId);
            }


        }

        @Override
        public void onBannerAdClicked(View bannerAdView, String aPlacementId) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdClicked(BannerAd.this, aPlacementId);
            }


        }

        @Override
        public void onBannerAdFailed(View bannerAdView, String aPlacementId, int aErrorCode) {

            if (BannerAd.this.bannerAdListener != null) {
                bannerAdListener.onBannerAdFailed(BannerAd.this, aPlacementId, aErrorCode);
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        ChocolateLogger.i(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        try {
            // Scroll events are how a deferred refresh is retried. Registration errors are
            // ignored.
            getViewTreeObserver().addOnScrollChangedListener(this);
        } catch (Throwable e) {
        }

        // Passing lastRefreshTime resumes the interval where it stood. On the first attach the
        // value is 0, so a full interval begins.
        startRefreshTimer(lastRefreshTime);
    }

    @Override
    public void onDetachedFromWindow() {
        ChocolateLogger.i(TAG, "onDetachedFromWindow. refresh timer cancelled");
        super.onDetachedFromWindow();

        try {
            getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch (Throwable e) {
        }

        // Detaching always stops the timer, so no refresh runs while the banner is off the window.
        cancelRefreshTimer();
    }

    public void onPause() {
        try {
            adView.onPause();
        } catch (Exception e) {
            ChocolateLogger.i(TAG, "onPause", e);
        }

        // Cancels after pausing the view; onResume restarts the timer with the remaining time.
        cancelRefreshTimer();
    }

    /**
     * Call when the hosting activity resumes.
     */
    public void onResume() {

        try {
            adView.onResume();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "onResume", e);
        }

        // Uses the stored start time, so time spent paused counts toward the interval. If the
        // interval has already passed, the refresh happens immediately.
        startRefreshTimer(lastRefreshTime);
    }

    @Override
    public void onScrollChanged() {
        try {
            // Only a refresh that refreshAd deferred is retried. The flag is cleared before
            // refreshing, so a banner that is hidden again sets it anew.
            if (isVisible() && refreshPending) {
                refreshPending = false;
                refreshAd();
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "onScrollChanged: " + t);
        }
    }


    /**
     * Stops the refresh timer while the window has no focus and restarts it when focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        ChocolateLogger.i(TAG, "onWindowFocusChanged: " + hasWindowFocus + " isVisible: " + isVisible());

        // Only a focus gain after a recorded loss restarts the timer, using the remaining time
        // from lastRefreshTime.
        if (hasWindowFocus) {
            if (focusLost) {
                focusLost = false;
                startRefreshTimer(lastRefreshTime);
            }
        } else {
            focusLost = true;
            cancelRefreshTimer();
        }
    }


    public void setAdSize(AdSize adSize) {
        // Stored here for future refresh views and also passed to the current view.
        this.adSize = adSize;
        adView.setAdSize(adSize);
    }

    public void setBannerAdListener(BannerAdListener aListener) {
        bannerAdListener = aListener;
    }
}
