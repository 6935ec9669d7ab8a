/*
 * A RelativeLayout that fetches a VAST response for a banner placement and plays it inline with
 * either VPAIDPlayer or VASTPlayer, depending on the parsed response. loadAd starts the fetch; on
 * completion it sets ready, usesVpaid and either vastUrl or parser, then reports priority, CPM and
 * the load to listeners. Playback starts when the view is attached to a window. Scroll and focus
 * changes then pause or resume it according to whether more than half the view is visible.
 * bannerAdListener sits between the players and the caller's listener, clearing ready on failure
 * or close.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

@SuppressLint({"NewApi", "ViewConstructor"})
class ChocolateBannerAd extends RelativeLayout implements VPAIDPlayer.VPAIDAdStateListener,
        ChocolatePlatformAd,
        ViewTreeObserver.OnScrollChangedListener {

  private static final String TAG = "ChocolateNativeAd";

  // Set when fetching completes and cleared on failure, close and destroyView. It gates
  // scroll-driven pause and resume, and VAST playback.
  private boolean ready;

  private AdSize adSize;
  private String zoneId;
  private VASTXmlParser parser;
  private ChocoalteNativeAdListener listener;
  private ChocolateAdFetcherTask fetcherTask;
  private boolean usesVpaid;
  private VPAIDPlayer vpaidPlayer;
  private VASTPlayer vastPlayer;
  private String vastUrl;
  // Layout changes happen repeatedly, so this keeps the scroll listener from being registered on
  // the parent more than once.
  private boolean scrollListenerAdded;
  // The first VAST start plays from zero; later attaches resume from the player's saved position.
  private boolean vastStarted;

  public ChocolateBannerAd(Context context, AdSize size, String zoneId) {
    super(context);

    this.zoneId = zoneId;
    this.adSize = size;

    initLayout();

    // At construction the view has no parent yet, so the scroll listener is registered from the
    // first layout pass where a parent is found.
    addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        addScrollListener(v);
      }
    });
  }

  private void initLayout() {
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    setBackgroundColor(Color.WHITE);
  }

  // Given to VASTPlayer and used for VPAID clicks and state changes. It forwards each event to the
  // caller's listener when one is set.
  private ChocoalteNativeAdListener bannerAdListener = new ChocoalteNativeAdListener() {
    @Override
    public void onBannerAdLoaded(View view) {
      // No implementation necessary
    }

    @Override
    public void onBannerAdFailed(View view, int errorCode) {
      try {
        // The Throwable is caught so the failure still reaches the caller's listener and ready is
        // still cleared.
        removeAllViews();
      } catch (Throwable ex) {
        ChocolateLogger.e(TAG, "onBannerLoadAdFailed", ex);
      }
      if (listener != null) {
        listener.onBannerAdFailed(view, errorCode);
      }
      ready = false;
    }

    @Override
    public void onBannerAdClicked(View view) {
      if (listener != null) {
        listener.onBannerAdClicked(view);
      }
    }

    @Override
    public void onBannerAdClosed(View view) {
      if (listener != null) {
        listener.onBannerAdClosed(view);
      }
      ready = false;

    }
  };

  // Playback resumes only when the view is shown and more than 50% visible; at exactly 50.0 it
  // pauses. Both actions require ready.
  @Override
  public void onScrollChanged() {
    try {
      final View parent = LVDOAdUtil.getViewParent(this);
      float percentage = LVDOAdUtil.getViewDisplayPercentage(this, parent);
      if (isShown() && percentage > 50.0f) {
        if (ready) {
          resumeActiveVideo();
        }
      } else {
        if (ready) {
          pauseActiveVideo();
        }
      }
    } catch (Exception ex) {
      ChocolateLogger.e(TAG, "Exception in Scrolling : ", ex);
    }
  }

  private void addScrollListener(View currentView) {
    if (currentView != null) {
      final View parent = LVDOAdUtil.getViewParent(currentView);
      if (parent != null && !scrollListenerAdded) {
        scrollListenerAdded = true;
        ViewTreeObserver observer = parent.getViewTreeObserver();
        observer.addOnScrollChangedListener(this);
        ChocolateLogger.d(TAG, "added scroll changed wrappedBannerAdListener");
      }
    }
  }

  // VPAID is paused only while its session is in progress, and VAST only while its video is
  // playing.
  private void pauseActiveVideo() {
    try {
      if (usesVpaid) {
        if (vpaidPlayer != null &&
                vpaidPlayer.getAdState() == VPAIDPlayerConfig.VPAIDAdState.ad_session_in_progress) {
          vpaidPlayer.pauseAd();
        }
      } else {
        if (vastPlayer != null && vastPlayer.isVideoPlaying()) {
          vastPlayer.pauseActiveVideo();
        }
      }
    } catch (Exception ex) {
      ChocolateLogger.e(TAG, "pauseActiveVideo", ex);
    }
  }

  // Does nothing while ready is false. onComplete does not call this, so VAST playback begins on
  // an attach that happens after loading finishes.
  private void playVastAd() {
    if (ready && !vastStarted) {
      ChocolateLogger.d(TAG, "playVASTAd; calling playVastAdFromPosition");
      vastStarted = true;
      playVastAdFromPosition(0l);
    } else if (ready && vastPlayer != null) {
      ChocolateLogger.d(TAG, "playVASTAd; resuming");
      playVastAdFromPosition(vastPlayer.getSavedPosition());
    }
  }

  // A new VASTPlayer is built from the stored parser on every call. removeAllViews before addView
  // keeps a single player child in the layout.
  private void playVastAdFromPosition(long position) {
    if (vastPlayer != null) {
      vastPlayer.removeAllViews();
    }
    ChocolateLogger.d(TAG, "playVastAdFromPosition");
    vastPlayer = new VASTPlayer(getContext(),
            parser,
            "banner",
            adSize,
            zoneId);
    vastPlayer.setBannerAd(this);
    vastPlayer.setNativeAdListener(bannerAdListener);
    removeAllViews();
    addView(vastPlayer);
    vastPlayer.playVideo(position);
  }

  // Creates a fresh player on every call. It is set for inline autoplay with no close button, and
  // clicks are routed through bannerAdListener with this view as the source.
  private void startVpaidAd() {
    vpaidPlayer = new VPAIDPlayer(getContext());
    vpaidPlayer.setAdListeners(this, new OnClickListener() {
      @Override
      public void onClick(View v) {
        bannerAdListener.onBannerAdClicked(ChocolateBannerAd.this);
      }
    });
    vpaidPlayer.setFullscreen(false);
    vpaidPlayer.setAutoPlay(true);
    vpaidPlayer.setShowCloseButton(false);
    vpaidPlayer.setVastUrl(vastUrl);
    removeAllViews();
    addView(vpaidPlayer);
    vpaidPlayer.startAd();
  }

  // usesVpaid stays false until loading completes, so an attach before then takes the VAST path.
  // Any Throwable from starting playback is reported as error code 3.
  @Override
  public void onAttachedToWindow() {
    ChocolateLogger.d(TAG, "onAttachedToWindow (top level) this: "
        + this);
    super.onAttachedToWindow();
    try {
      if (usesVpaid) {
        startVpaidAd();
      } else {
        playVastAd();
      }
    } catch (Throwable ex) {
      ChocolateLogger.e(TAG, "onAttachedToWindow (top level) FAILED: ", ex);
      if (listener != null) {
        listener.onBannerAdFailed(this, 3);
      }
    }
  }

  // Cancels a fetch still in flight. Players are released only by destroyView.
  @Override
  public void onDetachedFromWindow() {
    ChocolateLogger.d(TAG, "onDetachedFromWindow");
    super.onDetachedFromWindow();
    if (fetcherTask != null) {
      fetcherTask.cancel(true);
    }
  }

  // Gaining focus resumes playback only when the view is shown and more than 50% visible; losing
  // focus always pauses.
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    ChocolateLogger
        .d(TAG, "onWindowFocusChanged..." + hasWindowFocus);
    if (hasWindowFocus) {
      final View parent = LVDOAdUtil.getViewParent(this);
      if (parent != null) {
        if (isShown()) {
          int playerWindowVisiblePercent = LVDOAdUtil
              .getViewDisplayPercentage(this, parent);
          if (playerWindowVisiblePercent > 50) {
            ChocolateLogger.d(TAG, "onWindowFocusChanged more than 50%; should resume");
            resumeActiveVideo();
          }
        }
      }
    } else {
      if (!hasWindowFocus) {
        ChocolateLogger.d(TAG, "onWindowFocusChanged; lost focus, should pause");
        pauseActiveVideo();
      }
    }
    super.onWindowFocusChanged(hasWindowFocus);
  }

  private void resumeActiveVideo() {
    try {
      if (usesVpaid) {
        if (vpaidPlayer != null &&
                vpaidPlayer.getAdState() == VPAIDPlayerConfig.VPAIDAdState.ad_session_in_progress) {
          vpaidPlayer.resumeAd();
        }
      } else {
        if (vastPlayer != null) {
          vastPlayer.resumeActiveVideo();
        }
      }
    } catch (Exception ex) {
      ChocolateLogger.e(TAG, "resumeActiveVideo", ex);
    }
  }

  // Error, completion and cancellation are all handled as a close, which clears ready and notifies
  // the caller.
  @Override
  public void onVPAIDAdStateChanged(VPAIDPlayerConfig.VPAIDAdState adState) {
    ChocolateLogger.d(TAG,"onVPAIDAdStateChanged. adState: " + adState.name());
    switch (adState) {
      case error:
      case completed:
      case cancelled:
        bannerAdListener.onBannerAdClosed(ChocolateBannerAd.this);
        break;
      default:
        break;
    }
  }

  // Prefers the VPAID player whenever one has been created. Unlike pauseActiveVideo, it checks no
  // playback state first.
  public void pausePlayback() {
    if (vpaidPlayer != null) {
      vpaidPlayer.pauseAd();
    } else {
      if (vastPlayer != null) {
        vastPlayer.handlePause();
      }
    }

  }

  public void resumePlayback() {
    if (vpaidPlayer != null) {
      vpaidPlayer.resumePlayback();
    } else {
      if (vastPlayer != null) {
        vastPlayer.handleResume();
      }
    }
  }

  // Inside onComplete, the name listener refers to the CPMBidderListener parameter, which shadows
  // the field; the caller's ad listener is reached through ChocolateBannerAd.this.listener.
  // Neither listener is null-checked there. In test mode the given URL is replaced with a fixed
  // test string before loading.
  public void loadAd(String url,
      ChocoalteNativeAdListener adListener, final CPMBidderListener listener) {
    this.listener = adListener;
    fetcherTask = new ChocolateAdFetcherTask(getContext(),
        "banner",
        new ChocolateAdFetcherTask.VastXmlParserListener() {
          @Override
          public void onComplete(VASTXmlParser xmlParser) {
            ready = true;
            usesVpaid = xmlParser.isVpaid;
            if (usesVpaid) {
              vastUrl = xmlParser.vpaidUrl;
            } else {
              parser = xmlParser;
            }
            listener.onPriorityLevelUpdated(xmlParser.getPriorityLevel());
            listener.onPriceCPMUpdated(xmlParser.getPriceCPM());
            ChocolateBannerAd.this.listener.onBannerAdLoaded(ChocolateBannerAd.this);
          }

          @Override
          public void onFailed(int errorCode) {
            ChocolateBannerAd.this.listener.onBannerAdFailed(ChocolateBannerAd.this, errorCode);
          }
        });
    if (ElvizaInternal.isInTestMode) {
      url = "test vast 4";
    }
    fetcherTask.loadVast(url);
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  @Override
  public void destroyView() {
    ChocolateLogger.d(TAG, "destroyView");
    // ready is cleared first, so later scroll callbacks no longer drive the players. The player
    // references are kept after release.
    ready = false;
    try {
      if (vpaidPlayer != null) {
        vpaidPlayer.destroy();
      }
      if (vastPlayer != null) {
        vastPlayer.releaseResources();
      }
    } catch (Exception ex) {
      ChocolateLogger.e(TAG, "destroyView", ex);
    }
  }

  @Override
  public String getWinningPartnerName() {
    return LVDOConstants.PARTNER.CHOCOLATE.toString();
  }

}
