package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class that performs most of the actual work with interstitials on behalf of
 * LVDOInterstitialAd.
 */
class InternalInterstitialAd  implements ChocolatePlatformAd {
  private static final String logTag = "InternalInterstitialAd";

  private final Context context;
  private final LVDOInterstitialAd ad;
  private InterstitialMediationManager mediationManager;
  private String placementKey;

  private long expiryTime;
  private boolean showing;
  private final LVDOInterstitialAdListener listener;
  private LVDOInterstitialAdListener forwardingListener;

  // specifies if the ad is already prefetched.
  private static boolean prefetched;

  // simple throttle to prevent re-request if the current ad has not finished loading within this time.
  private static long lastRequestTime;

  // specifies the current screen orientation.  if orientation changes, cache is invalidated.
  private int orientation;

  // Keeps cached ads on a per placement basis, orientation-specific.
  private static final Map<String,LVDOInterstitialAd> adCache = new Hashtable<String,LVDOInterstitialAd>();

  public InternalInterstitialAd(Context context, LVDOInterstitialAdListener listener, LVDOInterstitialAd ad) {
    ElvizaMainInternal.initAppContext(context);
    this.ad = ad;
    this.context = context;
    // Captured once here; loadAdInternal re-reads the orientation before each cache lookup, so
    // this value can lag behind a rotation.
    this.orientation = context.getResources().getConfiguration().orientation;
    this.listener = listener;
  }

  /**
   * Builds the listener handed to mediation. It reports the public wrapper ad rather than the
   * callback's ad argument, and restarts a prefetch after dismissal or failure so the next load
   * can be served from the cache.
   */
  private void setupListener(final boolean appOpenAdRequest) {
    forwardingListener = new LVDOInterstitialAdListener() {
      @Override
      public void onInterstitialLoaded(LVDOInterstitialAd ad, String placementId) {
        if (expiryTime == 0) {
          startExpiryTimer();
        }
        if (listener != null) {
          listener.onInterstitialLoaded(InternalInterstitialAd.this.ad, placementId);
        }
      }

      @Override
      public void onInterstitialDismissed(LVDOInterstitialAd ad, String placementId) {
        // no longer throttling requests
        lastRequestTime = 0;

        // notify the external developers
        if (listener != null) {
          // Passes the outer LVDOInterstitialAd so external code always sees the object it
          // created, never an internal prefetch ad.
          listener.onInterstitialDismissed(InternalInterstitialAd.this.ad, placementId);
        }

        // prefetch the next ad.
        final String ppid = placementId;

        // Reuses the current manager's request so the prefetch asks for the same settings. Falls
        // back to a fresh AdRequest when no manager exists yet, for example after a GDPR
        // rejection.
        AdRequest request = (mediationManager != null ? mediationManager.adRequest : new AdRequest(context));
        prefetch(context, request, ppid);
      }

      @Override
      public void onInterstitialFailed(LVDOInterstitialAd ad, String placementId, int errorCode) {
        // no longer throttling requests
        lastRequestTime = 0;

        // notify external developers
        if (listener != null) {
          listener.onInterstitialFailed(InternalInterstitialAd.this.ad, placementId, errorCode);
        }

        // prefetch the next ad.
        final String ppid = placementId;

        // Failures also prefetch, so a retry after an error can be served from the cache.
        AdRequest request = (mediationManager != null ? mediationManager.adRequest : new AdRequest(context));
        prefetch(context, request, ppid);
      }

      @Override
      public void onInterstitialClicked(LVDOInterstitialAd ad, String placementId) {
        if (listener != null) {
          listener.onInterstitialClicked(InternalInterstitialAd.this.ad, placementId);
        }
      }

      @Override
      public void onInterstitialShown(LVDOInterstitialAd ad, String placementId) {
        if (listener != null) {
          listener.onInterstitialShown(InternalInterstitialAd.this.ad, placementId);
        }
      }
    };
  }

  /**
   * Returns true if an interstitial ad is cached for the given placement key in the current orientation.
   *
   * @param pPlacementKey  lookup key
   * @return true if the cache holds an ad for the key.
   */
  public static boolean hasCachedAd(Context context, String pPlacementKey, boolean isAppOpenAdRequest) {
    // Reads orientation at call time. With orientation caching enabled, an ad cached before a
    // rotation is not found afterwards.
    int orientation = context.getResources().getConfiguration().orientation;
    String cacheKey = buildCacheKey(pPlacementKey, orientation, isAppOpenAdRequest);
    return adCache.containsKey(cacheKey);
  }

  /**
   * Builds a cache key for this ad.
   * Cache key format is "interstitial/placementKey/orientation", unless orientation caching is disabled.</br>
   *
   * @param pPlacementKey  placement key to cache this ad against.  This value combined with the current screen orientation (perhaps) determines the cache key.
   * @param orientation    the orientation that this ad was loaded in.
   * @param isAppOpenAdRequest     True if this request is an App Open add request, false otherwise.
   * @return String denoting the cache key to use when caching this ad.
   */
  private static String buildCacheKey(String pPlacementKey, int orientation, boolean isAppOpenAdRequest) {
    // Example: placement "home", orientation 2, orientation caching on, app-open request gives
    // "interstitial/home/2/appOpenAd". With caching off and a normal request it gives
    // "interstitial/home".
    StringBuilder b = new StringBuilder("interstitial/" + pPlacementKey);

    if (ElvizaStateData.isOrientationCacheEnabled) {
      b.append('/').append(orientation);
    }

    if (isAppOpenAdRequest) {
      b.append("/appOpenAd");
    }
    return b.toString();
  }

  /**
   * Attempts to locate a cached interstitial ad given the key info (and orientation).
   *
   * @param pPlacementKey         lookup key
   * @param orientation   The current device orientation.
   * @param isAppOpenAdRequest    True if this request is an App Open add request, false otherwise.
   * @return the ad.
   */
  private static LVDOInterstitialAd findCachedAd(String pPlacementKey, int orientation, boolean isAppOpenAdRequest) {
    String key = buildCacheKey(pPlacementKey, orientation, isAppOpenAdRequest);
    return adCache.get(key);
  }

  /**
   * Removes a cached interstitial ad given the key info (and orientation).
   *
   * @param pPlacementKey         lookup key
   * @param orientation   The current device orientation.
   * @param isAppOpenAdRequest    True if this request is an App Open add request, false otherwise.
   */
  private static void removeCachedAd(String pPlacementKey, int orientation, boolean isAppOpenAdRequest) {
    String key = buildCacheKey(pPlacementKey, orientation, isAppOpenAdRequest);
    adCache.remove(key);
  }

  /**
   * Puts an interstitial ad object into the cache.
   *
   * @param ad            the ad to cache.
   * @param pPlacementKey         Placement key to cache the ad against.
   * @param orientation   The current device orientation.
   * @param isAppOpenAdRequest    True if this request is an App Open add request, false otherwise.
   */
  private static void putCache(LVDOInterstitialAd ad, String pPlacementKey, int orientation, boolean isAppOpenAdRequest) {
    String key = buildCacheKey(pPlacementKey, orientation, isAppOpenAdRequest);
    adCache.put(key, ad);
  }

  /**
   * Attempts to pre-fetch an interstitial for the given placementId.
   *
   * @param context   my context
   * @param request   the request to fetch with
   * @param placementId the placement key
   */
  public static void prefetch(final Context context, final AdRequest request, final String placementId) {
    // Set before the load is posted. loadAdInternal reads it to skip the RECYCLED event for cached
    // ads and clears it on every fresh network load.
    prefetched = true;

    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ChocolateLogger.d(logTag, "interstitial prefetch.  isAppOpenAdRequest: " + request.isAppOpenAdRequest());
        final int orientation = context.getResources().getConfiguration().orientation;
        LVDOInterstitialAd cacheAd = getCachedAd(placementId, orientation, request.isAppOpenAdRequest());
        // A ready cached ad is kept only if its winning partner is still enabled for this request.
        // Otherwise a new load is started for the same key.
        if (cacheAd != null && cacheAd.isReady()) {
          if (request.isPartnerEnabled(cacheAd.getWinningPartnerName())) {
            ChocolateLogger.d(logTag, "prefetch. interstitial ad already in cache: " + cacheAd.getWinningPartnerName() + " key: " + InternalInterstitialAd.cacheKeyFor(placementId, context.getResources().getConfiguration().orientation, request.isAppOpenAdRequest()));
            return;
          } else {
            ChocolateLogger.d(logTag, "prefetch. " + cacheAd.getWinningPartnerName() + " in cache, but not qualified in partner list");
          }
        }

        // Throwaway listener for the background load. Only onInterstitialLoaded is overridden;
        // other callbacks keep the LVDOInterstitialAdListenerImpl behaviour.
        LVDOInterstitialAdListener nonce = new LVDOInterstitialAdListenerImpl() {

          @Override
          public void onInterstitialLoaded(LVDOInterstitialAd ad, String placementId) {
            // not used.  leaving as a no-op
          }
        };

        // Built with a null listener, so results reach only the nonce listener passed to loadAd.
        LVDOInterstitialAd ad = new LVDOInterstitialAd(context, null);
        ad.setMediationManager(new InterstitialMediationManager(context, ad));
        ad.getMediationManager().setPrefetch(true);
        ad.getMediationManager().loadAd(context, request, placementId, nonce);
      }
    });
  }

  /**
   * Attempts to locate an interstitial ad from the pre-fetch cache.
   *
   * @param pPlacementKey given placement id
   * @param orientation orientation to lookup
   * @return the cached ad.
   */
  public static LVDOInterstitialAd getCachedAd(String pPlacementKey, int orientation, boolean isAppOpenAdRequest) {
    return findCachedAd(pPlacementKey, orientation, isAppOpenAdRequest);
  }

  public static void cacheAd(LVDOInterstitialAd ad, String pPlacementKey, int orientation, boolean isAppOpenAdRequest) {
    putCache(ad, pPlacementKey, orientation, isAppOpenAdRequest);
  }

  /**
   * Returns the cache key used for the current interstitial ad.
   *
   * @param pPlacementKey placement id
   * @param orientation orientation
   * @param isAppOpenAdRequest True if this request is an App Open add request, false otherwise.
   * @return the key
   */
  public static String cacheKeyFor(String pPlacementKey, int orientation, boolean isAppOpenAdRequest) {
    return buildCacheKey(pPlacementKey, orientation, isAppOpenAdRequest);
  }

  /**
   * Loads the interstitial ad if GDPR API results in user Consent.
   *
   * @param request request to use for the ad fetch.
   * @param placementId the placement key
   */
  public void load(final AdRequest request, final String placementId) {
    // Must run before the GDPR check so the rejection branch below has a forwardingListener to
    // report through.
    setupListener(request.isAppOpenAdRequest());

    GDPRUtil.checkGDPRStatus(context, new GDPRUtil.GDPRStatusListener() {

      @Override
      public void onGDPRStatus(int status) {
        // Only status 0 continues to the load. Any other status fails with code 12 and sends a
        // GDPR tracker instead.
        if (status == 0) {
          loadAfterConsent(InternalInterstitialAd.this, request, placementId);
        } else {
          if (forwardingListener != null) {
            forwardingListener.onInterstitialFailed(ad, placementId, 12);
          }
          TrackingHelper.sendGdprTracker(context, status);
        }
      }

    });
  }

  private void loadAdInternal(AdRequest request, String placementId) {
    // lastRequestTime is static, so this 2000 ms window spans all interstitial instances. Example:
    // last request at 10,000 ms, new call at 11,500 ms gives 1,500, so the call fails with code 5.
    // The dismiss and fail callbacks reset it to 0.
    if (System.currentTimeMillis() - lastRequestTime > 2000L) {
      //NOTE: this is to throttle ad load if it occupied too much time (>2sec) to return any result.
      lastRequestTime = System.currentTimeMillis();

      // if this ad is already loaded, skip
      if (isReady()) {
        // isReady() being true guarantees mediationManager and its mediator are non-null for the
        // tracking call.
        if (forwardingListener != null) {
          LVDOAdUtil.fireTrackEventForMeasure(mediationManager.mediator, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
          forwardingListener.onInterstitialLoaded(ad, placementId);
        }
        return;
      }

      // check the cache first.  if found, forward the on loaded ad.
      orientation = context.getResources().getConfiguration().orientation;
      LVDOInterstitialAd cacheAd = getCachedAd(placementId, orientation, request.isAppOpenAdRequest());
      // A cache hit is used only when a forwardingListener exists to receive onInterstitialLoaded.
      if (cacheAd != null && cacheAd.isReady() && forwardingListener != null) {
        ChocolateLogger.d(logTag, "loadAd. found cached ad: " + cacheAd.getWinningPartnerName() + " key: " + cacheKeyFor(placementId, orientation, request.isAppOpenAdRequest()));
        if (request.isPartnerEnabled(cacheAd.getWinningPartnerName())) {
          // Takes over the cached ad's manager and expiry, then removes the cache entry so one
          // prefetched ad is handed out only once.
          mediationManager = cacheAd.getMediationManager();
          mediationManager.setListener(forwardingListener);
          expiryTime = cacheAd.getExpiryTime();
          showing = false;
          removeCachedAd(placementId, orientation, request.isAppOpenAdRequest());
          Mediator m = mediationManager.mediator;
          // The cached mediator was built with the prefetch context; it now uses this instance's
          // context.
          m.mContext = context;
          // RECYCLED is fired only when no prefetch has been started since the last fresh load.
          if (!prefetched) {
            LVDOAdUtil.fireTrackEventForMeasure(m, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
          }
          forwardingListener.onInterstitialLoaded(ad, placementId);
          return;
        }
      }

      // Stored only on the fresh-load path; show() reports its failures with this key.
      this.placementKey = placementId;

      // reset prefetch flag
      prefetched = false;
      showing = false;
      // Zero means no expiry until startExpiryTimer sets a deadline; isExpired treats 0 as never
      // expiring.
      expiryTime = 0;
      mediationManager = new InterstitialMediationManager(context, ad);
      mediationManager.loadAd(context, request, placementId, forwardingListener);
      return;
    }

    // throttled: fail this duplicate fast request.
    if (listener != null) {
      // Code 5 marks a request made inside the throttle window.
      listener.onInterstitialFailed(ad, placementId, 5);
    }
  }

  public static void loadAfterConsent(InternalInterstitialAd instance, AdRequest request, String placementId) {
    instance.loadAdInternal(request, placementId);
  }

  /**
   * Sets the internal interstitial ad manager.
   *
   * @param mediationManager mediation manager
   */
  public void setMediationManager(InterstitialMediationManager mediationManager) {
    this.mediationManager = mediationManager;
  }

  /**
   * Gets the current interstitial ad manager.
   *
   * @return mediation manager
   */
  public InterstitialMediationManager getMediationManager() {
    return mediationManager;
  }

  /**
   * Allows the current ad to pause callbacks from the underlying mediator/partner.
   */
  public void pauseMediator() {
    // Partner exceptions are logged and swallowed so pausing never propagates to the caller.
    if (mediationManager != null) {
      try {
        mediationManager.pause();
      } catch (Exception e) {
        ChocolateLogger.e(logTag, "pause() failed", e);
        // catch-all
      }
    }
  }

  @Override
  public void destroyView() {
    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Posted to the UI thread. A ready ad keeps its manager so it can still be shown; only
        // unready ones are cleared and detached.
        if (!isReady() && mediationManager != null) {
          try {
            mediationManager.clear();
          } catch (Exception e) {
            ChocolateLogger.e(logTag, "mediationManager.clear() failed ", e);
          }
          setMediationManagerOf(InternalInterstitialAd.this, null);
        }
      }
    });
  }

  /**
   * Allows the current ad to resume callbacks from the underlying mediator/partner.
   */
  public void resumeMediator() {
    if (mediationManager != null) {
      try {
        mediationManager.resume();
      } catch (Exception e) {
        ChocolateLogger.e(logTag, "resume() failed", e);
        // catch-all
      }
    }
  }

  public void startExpiryTimer() {
    // 60 minutes is 3,600,000 ms, so an ad started at time T expires after T + 3,600,000.
    long toMs = TimeUnit.MINUTES
        .toMillis(60L);
    expiryTime = (System.currentTimeMillis() + toMs);
  }

  public long getExpiryTime() {
    return this.expiryTime;
  }

  /**
   * True if the ad is ready to be shown, false otherwise.
   *
   * @return true if the ad is ready to be shown, false otherwise.
   */
  @Override
  public boolean isReady() {
    boolean retval = false;
    try {
      // All conditions must hold; any exception yields false. The showing flag keeps an ad on
      // screen from being reported ready again.
      retval = mediationManager != null && mediationManager.mediator != null && mediationManager.mediator.isAdReadyToShow() && !isExpired() && !TextUtils.isEmpty(getWinningPartnerName()) && !showing;
    } catch (Exception e1) {
      ChocolateLogger.e(logTag, "isReady() failed: ", e1);
    }
    return retval;
  }

  @Override
  public String getWinningPartnerName() {
    return mediationManager != null ? mediationManager.getWinnerName() : "";
  }

  /**
   * Returns true if the interstitial ad has expired beyond the expiry time
   * window.
   *
   * @return true if the ad has expired
   */
  private boolean isExpired() {
    // Strictly greater than, so the ad is still valid at the exact expiry millisecond.
    return expiryTime != 0 && System.currentTimeMillis() > expiryTime;
  }

  /**
   * To show Interstitial ads.
   */
  public void show() {
    // showing is cleared only when a load runs, so a second show() on the same ad fails with code
    // 7.
    if (showing) {
      // already showing, fail the show
      if (forwardingListener != null) {
        forwardingListener.onInterstitialFailed(ad, placementKey,
            7);
      }
      return;
    }

    // An empty winner name means nothing was loaded; this falls through to the code 3 failure
    // below.
    if (!TextUtils.isEmpty(getWinningPartnerName())) {
      // before showing, check to see if TTL has expired.  if so, notify.
      if (isExpired()) {
        // notify the mediation manager that the ad expired.
        mediationManager.onAdExpired();
        if (forwardingListener != null) {
          forwardingListener.onInterstitialFailed(ad, placementKey,
              11);
        }
        return;
      }

      try {
        // Set before showAd so a re-entrant show() takes the code 7 path.
        showing = true;
        mediationManager.showAd();
        return;
      } catch (Exception e) {
        // fall below and notify
        ChocolateLogger.e(logTag, "show() interstitial failed", e);
      }
    }

    ChocolateLogger.e(logTag, "Could not show interstitial ad.  winning partner -> " + getWinningPartnerName());
    if (forwardingListener != null) {
      forwardingListener.onInterstitialFailed(ad, placementKey,
          3);
    }
  }

  public static LVDOInterstitialAd getAd(InternalInterstitialAd instance) {
    return instance.ad;
  }

  public static InterstitialMediationManager getMediationManagerFrom(InternalInterstitialAd instance) {
    return instance.mediationManager;
  }

  public static LVDOInterstitialAdListener getForwardingListener(InternalInterstitialAd instance) {
    return instance.forwardingListener;
  }

  public static Context getContext(InternalInterstitialAd instance) {
    return instance.context;
  }

  public static int getOrientation(InternalInterstitialAd instance) {
    return instance.orientation;
  }

  /**
   * Static, so this changes the throttle for every interstitial instance; 0 lifts it immediately.
   */
  public static long setLastRequestTime(long ms) {
    lastRequestTime = ms;
    return lastRequestTime;
  }

  public static LVDOInterstitialAdListener getListener(InternalInterstitialAd instance) {
    return instance.listener;
  }

  public static InterstitialMediationManager setMediationManagerOf(InternalInterstitialAd instance, InterstitialMediationManager im) {
    instance.mediationManager = im;
    return instance.mediationManager;
  }
}
