package com.elviza.android.ads;

import android.view.View;

/**
 * Invokes 'on load' for the native programmer's callbacks.
 * Used by the InternalNativeAd class in a Runnable-driven flow.
 *
 */
class InternalNativeAdLoadTask implements Runnable {
  public final InternalNativeAd.DecoratedListener listener;
  public final String source;
  public final View view;

  public InternalNativeAdLoadTask(InternalNativeAd.DecoratedListener listener, View view, String source) {
    this.listener = listener;
    this.view = view;
    this.source = source;
  }

  /**
   * Listener exceptions are swallowed so the queue is always drained and the next queued native
   * can start.
   */
  @Override
  public void run() {
    try {
      InternalNativeAd.setViewListenersFor(listener.ad, view);
      InternalNativeAd.getListener(listener.ad).onNativeAdLoaded(view, source);
    } catch (Throwable t) {
    }

    // drain the queue
    InternalNativeAd.drainQueueFor(listener.ad);
  }
}
