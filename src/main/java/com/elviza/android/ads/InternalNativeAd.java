package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Represents the inner workings of the NativeAd abstraction.<br>
 * <br>
 * NOTE: we get a lot of "noise" calls on the main thread from this class.<br>
 * In order to keep error logs to a known level, we have wrapped the internals
 * of the main thread uses with try/catch, to capture any errors that might arise.
 *
 */
class InternalNativeAd implements ChocolatePlatformAd, ViewTreeObserver.OnScrollChangedListener, View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
  private static final String logTag = "InternalNativeAd";

  /**
   * Shared by all native ads and guarded by locking on this list. Only the head request loads; the
   * rest wait for drainQueue.
   */
  private static final ArrayList<Request> pendingRequests = new ArrayList<Request>(16);
  /**
   * Compared with a strict greater than, so exactly 50 percent visible does not count.
   */
  private static final int impressionThreshold = 50;

  // upper bound for size of native pending request queue
  private static final int maxQueueSize = 10;

  // timeout for native request queue -- any request older than this gets purged.
  private static final long queueTimeoutMillis = 3 * 60 * 1000; // 3 minutes in ms.

  private Context context;
  private NativeAd nativeAd;
  private NativeAdMediationManager mediationManager;
  private NativeAdListener listener;
  private NativeAdListener decoratedListener;
  private boolean impressionCounted;
  private Integer priorityOverride;

  private boolean autoRender;
  private boolean attached;
  private boolean paused;
  private boolean resumed;

  public InternalNativeAd(Context context, NativeAd nativeAd) {
    this.context = context;
    this.nativeAd = nativeAd;
    ElvizaMainInternal.initAppContext(context);
  }

  public InternalNativeAd(Context context, NativeAd nativeAd, NativeAdListener listener) {
    this(context, nativeAd);
    this.listener = listener;
    if (listener != null) {
      decoratedListener = new DecoratedListener(this);
    }
  }

  public int getPriority() {
    // use priority override, if set
    if (priorityOverride != null) {
      return priorityOverride;
    }
    // second choice is to use mediationManager's priority if set
    return mediationManager != null ? mediationManager.priority : 0;
  }

  public void setPriorityOverride(int priorityOverride) {
    this.priorityOverride = priorityOverride;
  }

  public void setListener(NativeAdListener listener) {
    this.listener = listener;
    if (listener != null) {
      decoratedListener = new DecoratedListener(this);
    }
  }

  public void setAutoRender(boolean pAutoRender) {
    this.autoRender = pAutoRender;
  }

  /**
   * Attempts to pause the currently loaded native mediator.
   */
  public void pauseMediator() {
    if (mediationManager != null && mediationManager.mediator != null) {
      mediationManager.mediator.pauseAd();
    }
  }

  /**
   * Attempts to resume the currently loaded native mediator.
   */
  public void resumeMediator() {
    if (mediationManager != null && mediationManager.mediator != null) {
      mediationManager.mediator.resumeAd();
    }
  }

  /**
   * Purges timed-out entries first; a null owner matches no entry. The size check runs before
   * adding, so the queue can hold 11 entries; further requests fail with code 5 on the UI thread.
   */
  public void enqueue() {
    synchronized (pendingRequests) {
      // drain anything from the queue that was too old.
      Request head = pendingRequests.isEmpty() ? null : pendingRequests.get(0);
      removeFromQueue(null);
      if (head != null && !pendingRequests.isEmpty() && pendingRequests.get(0) != head) {
        pendingRequests.get(0).owner.initManager();
      }

      // check to see if we're at max size on the queue.
      // just fail the queued native.
      if (pendingRequests.size() > maxQueueSize) {
        notifyFailed(listener, 5);
        return;
      }

      // enqueue ourselves and start
      pendingRequests.add(new Request(System.currentTimeMillis(), this));
      // Only the request that makes the queue non-empty starts loading; later ones are started by
      // drainQueue.
      if (pendingRequests.size() == 1) {
        initManager();
      }
    }
  }

  /**
   * Computes the displayed percentage of the native ad view, counts the impression
   * once it is attached and visible enough, and pauses or resumes the mediator.
   *
   * @param source  event that fired the call.  used for log messages only
   */
  private void checkImpression(String source) {
    // nativeAd is itself the View being measured. Visibility defaults to 100 percent when the
    // parent is not a View.
    final View v = this.nativeAd;
    int percent = 100;
    if (v.getParent() instanceof View) {
      percent = LVDOAdUtil.getViewDisplayPercentage(v, (View) v.getParent());
    }

    // if not counted, and greater than 50 percent, count the impression.
    if (!impressionCounted && attached && (percent > impressionThreshold)) {
      impressionCounted = true;
      mediationManager.fireImpression(percent, source);
      ChocolateLogger.d(logTag, "checkImpression. source: " + source + " impression counted.");
    }

    // Attached but 50 percent or less visible leaves the pause and resume state unchanged.
    if (attached && (percent > impressionThreshold) && !resumed) {
      resumeAd();
    } else if (!attached && !paused) {
      pauseAd();
    }
  }

  /**
   * On a throwable the paused and resumed flags stay as they were, so the next check retries.
   */
  private void pauseAd() {
    try {
      pauseMediator();
      paused = true;
      resumed = false;
      ChocolateLogger.d(logTag, "native pause.  partner: " + getWinningPartnerName());
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "native pause failed: ", t);
    }
  }

  private void resumeAd() {
    try {
      resumeMediator();
      paused = false;
      resumed = true;
      ChocolateLogger.d(logTag, "native resume.  partner: " + getWinningPartnerName());
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "native resume failed: ", t);
    }
  }

  /**
   * Drains internal queue when previous ad fails or completes.
   */
  private void drainQueue() {
    // Runs after this ad loads or fails. It removes this ad's entries and stale ones, then starts
    // the new head.
    synchronized (pendingRequests) {
      // drain the old ones, just in case any came in while we were processing
      removeFromQueue(this);

      // if the queue still isnt empty, call init on the first one
      if (!pendingRequests.isEmpty()) {
        pendingRequests.get(0).owner.initManager();
      }
    }
  }

  /**
   * Removes any pending requests from the queue that belong to arg
   * and any that have timed out.
   *
   * @param owner caller
   */
  private void removeFromQueue(InternalNativeAd owner) {
    // Iterates backwards so removing index i never shifts entries not yet visited. The timeout is
    // 180,000 ms.
    try {
      if (pendingRequests.size() > 0) {
        for (int i = pendingRequests.size() - 1; i >= 0; i--) {
          Request r = pendingRequests.get(i);
          if (r.owner.equals(owner)) {
            pendingRequests.remove(i);
          } else if ((System.currentTimeMillis() - r.timestamp) > queueTimeoutMillis) {
            // this is once the owner has triggered a finish; the time this one has been in the queue is
            // ignored.
            // howeever, if the queued native has been in the queue longer than the timeout limit, we force
            // purge it here
            pendingRequests.remove(i);
          }
        }
      }
    } catch (Throwable t) {
      // swallow anything thrown here as it can cause us not to de-queue.
    }
  }

  /**
   * Each start creates a new manager. decoratedListener is null when no listener was supplied.
   */
  private void initManager() {
    mediationManager = new NativeAdMediationManager(context);
    if (autoRender) {
      mediationManager.setAutoRender(true);
    }
    mediationManager.loadNativeAd(context, nativeAd.adRequest, nativeAd.template, nativeAd.placement, decoratedListener);
  }

  private void notifyFailed(final NativeAdListener listener, final int errorCode) {
    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onNativeAdFailed(nativeAd.placement, errorCode);
        }
      }
    });
  }

  /**
   * Used for ad decoration.
   * Conforms to the external developer listener type, and proxies the
   * outer-most callbacks.
   *
   */
  public static class DecoratedListener implements NativeAdListener {

    /**
     * Moves every callback onto the UI thread and shields the SDK from exceptions thrown by the
     * external listener.
     */
    public InternalNativeAd ad;

    public DecoratedListener(InternalNativeAd ad) {
      this.ad = ad;
    }

    @Override
    public void onNativeAdLoaded(final View view, final String placementKey) {
      LVDOAdUtil.runOnUiThread(new InternalNativeAdLoadTask(this, view, placementKey));
    }

    @Override
    public void onNativeAdClicked(final String placementKey) {
      ChocolateLogger.d(logTag, "clicked: " + ad.getWinningPartnerName() + " auction id: " + ad.getAuctionId());
      LVDOAdUtil.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            InternalNativeAd.getListener(ad).onNativeAdClicked(placementKey);
          } catch (Throwable t) {
          }
        }
      });
    }

    @Override
    public void onNativeAdFailed(final String placementKey, final int errorCode) {
      ChocolateLogger.d(logTag, "failed to load: " + ErrorCodes.getErrorDescription(errorCode));
      LVDOAdUtil.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Any throwable, including a null external listener, is swallowed so the drain below
            // always runs.
            InternalNativeAd.getListener(ad).onNativeAdFailed(placementKey, errorCode);
          } catch (Throwable t) {
          }

          // this call fails -- we still need to drain the queue to
          // catch the next one
          ad.drainQueue();
        }
      });
    }
  }

  /**
   * Time-stamped request.  Used in queue from enqueue pattern.
   *
   */
  public static class Request {
    public long timestamp;
    public InternalNativeAd owner;

    public Request(long timestamp, InternalNativeAd owner) {
      this.timestamp = timestamp;
      this.owner = owner;
    }
  }

  /**
   * Ready as soon as a winning partner name exists; there is no expiry check for natives.
   */
  @Override
  public boolean isReady() {
    return !TextUtils.isEmpty(getWinningPartnerName());
  }

  @Override
  public String getWinningPartnerName() {
    return mediationManager != null ? mediationManager.getWinnerName() : "";
  }

  @Override
  public void destroyView() {
    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // A null manager or mediator throws here and is only logged, so the clear step still
          // runs.
          mediationManager.mediator.destroyNative();
        } catch (Exception e) {
          ChocolateLogger.e(logTag, "destroyView() failed 1", e);
        }

        try {
          if (mediationManager != null) {
            mediationManager.clear();
          }
        } catch (Exception e) {
          ChocolateLogger.e(logTag, "destroyView() failed 2", e);
        }
        mediationManager = null;
      }
    });
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    try {
      checkImpression("onLayoutChange");
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "onLayoutChange: ", t);
    }
  }

  @Override
  public void onScrollChanged() {
    try {
      checkImpression("onScrollChanged");
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "onScrollChanged: ", t);
    }
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    // Set first so checkImpression sees the new state even if the cache removal below throws.
    attached = true;
    try {
      if (mediationManager != null && mediationManager.mediator != null &&
              mediationManager.mediator.mPartner.getPartnerName() != null) {
        // Evicts this partner's cached view for the key made from NATIVE, the template and the
        // placement.
        View ad = Cache.removeView(mediationManager.mediator.mPartner.getPartnerName(), AdSize.NATIVE.toString() + nativeAd.template, nativeAd.placement);
        ChocolateLogger.d(logTag, "onViewAttachedToWindow: " + mediationManager.mediator.mPartner.getPartnerName() + " cache item removed: " + ad);
      }
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "onViewAttachedToWindow: ", t);
    }
    try {
      checkImpression("onViewAttachedToWindow");
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "onViewAttachedToWindow: ", t);
    }
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
    attached = false;
    try {
      if (mediationManager != null && mediationManager.mediator != null &&
              mediationManager.mediator.mPartner.getPartnerName() != null) {
        View ad = Cache.removeView(mediationManager.mediator.mPartner.getPartnerName(), AdSize.NATIVE.toString() + nativeAd.template, nativeAd.placement);
        ChocolateLogger.d(logTag, "onViewDetachedFromWindow: " + mediationManager.mediator.mPartner.getPartnerName() + " cache item removed: " + ad);
      }
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "onViewDetachedFromWindow: ", t);
    }
    try {
      checkImpression("onViewDetachedFromWindow");
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "onViewDetachedFromWindow: ", t);
    }
  }

  public static NativeAd getNativeAd(InternalNativeAd instance) {
    return instance.nativeAd;
  }

  public static NativeAdListener getListener(InternalNativeAd instance) {
    return instance.listener;
  }

  public static NativeAdMediationManager getMediationManagerOf(InternalNativeAd instance) {
    return instance.mediationManager;
  }

  public static NativeAdMediationManager setMediationManagerOf(InternalNativeAd instance, NativeAdMediationManager m) {
    instance.mediationManager = m;
    return instance.mediationManager;
  }

  public static void setViewListenersFor(InternalNativeAd instance, View v) {
    instance.setViewListeners(v);
  }

  public static void drainQueueFor(InternalNativeAd instance) {
    instance.drainQueue();
  }

  /**
   * Registers this object for scroll, layout and attach events; each one re-runs checkImpression.
   */
  private void setViewListeners(View v) {
    try {
      final ViewTreeObserver observer = v.getViewTreeObserver();
      observer.addOnScrollChangedListener(this);
      v.addOnLayoutChangeListener(this);
      v.addOnAttachStateChangeListener(this);
    } catch (Throwable t) {
      ChocolateLogger.e(logTag, "setViewListeners. exception: ", t);
    }
  }

  public String getAuctionId() {
    return (mediationManager != null && mediationManager.mediator != null) ? mediationManager.mediator.getAuctionId() : null;
  }
}
