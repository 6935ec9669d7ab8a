/*
 * Plays one VAST video ad that a VASTXmlParser describes, inside a FrameLayout with mute and skip
 * buttons laid over it. Playback fires the parser's tracking URLs and Open Measurement events, and
 * tells preroll, full-screen and native listeners when the ad is shown, clicked, completed,
 * skipped or failed. playVideo starts the OM session once, builds a fresh video view and starts
 * it. Its onPrepared callback adds the buttons and starts a 250 ms position poll; once past 499
 * ms, the poll fires the impression on the UI thread and starts a 500 ms progress task. That task
 * tracks quartiles and progress, and arms the skip button after the skip offset. Timer threads
 * reach player state through static accessors, and once-only flags keep each tracker from firing
 * twice for the same player.
 */
package com.elviza.android.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iab.omid.library.chocolateplatform.adsession.AdEvents;
import com.iab.omid.library.chocolateplatform.adsession.AdSession;
import com.iab.omid.library.chocolateplatform.adsession.AdSessionConfiguration;
import com.iab.omid.library.chocolateplatform.adsession.AdSessionContext;
import com.iab.omid.library.chocolateplatform.adsession.Owner;
import com.iab.omid.library.chocolateplatform.adsession.Partner;
import com.iab.omid.library.chocolateplatform.adsession.video.PlayerState;
import com.iab.omid.library.chocolateplatform.adsession.video.Position;
import com.iab.omid.library.chocolateplatform.adsession.video.VastProperties;
import com.iab.omid.library.chocolateplatform.adsession.video.VideoEvents;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the prepared, click, completion and error listener of every video view it
 * creates, and as the callback of its volume observer, so those components drive the whole ad
 * lifecycle.
 */
class VASTPlayer extends FrameLayout implements VolumeChangeListener,
        AbstractVideoAdsView.AbstractVideoViewPreparedListener, AbstractVideoAdsView.AbstractVideoViewClickListener,
        AbstractVideoAdsView.AbstractVideoViewCompletionListener, AbstractVideoAdsView.AbstractVideoViewErrorListener
{
    private static final String TAG = "VASTPlayer";

    private ImageView muteButton;
    private AbstractVideoAdsView videoView;
    /**
     * Volume on a one-decimal scale, set from onPrepared(int) and onVolumeChange; it is passed to
     * the OM start and volumeChange events.
     */
    private double adVolume;
    private TextView skipButton;
    private VASTXmlParser vastParser;
    private PrerollAdListener prerollListener;
    private ChocolateFullScreenAdListener fullScreenListener;
    private ChocoalteNativeAdListener nativeAdListener;
    private ChocolateBannerAd bannerAd;
    private CPMBidderListener bidderListener;
    /**
     * Substring checks on format ("banner", "rewardvideo") choose the layout and the skip offset;
     * an exact "banner" match mutes by default and turns off orientation events.
     */
    private String format, adUnitId;
    /**
     * completed and errored stop focus-driven pause and resume; paused makes the progress task
     * skip its ticks; videoStarted gates the OM session start and handleResume.
     */
    private boolean videoStarted, completed, errored, paused;
    /**
     * Set when focus is lost during playback, so that only a later focus gain restarts the video
     * and fires the resume event.
     */
    private boolean pendingResume;
    /**
     * Position in milliseconds captured by handlePause; handleResume seeks the rebuilt video view
     * to it.
     */
    private long savedPosition;
    private AdSize adSize;
    /**
     * -10 marks "no orientation recorded yet", so the first layout pass only records the
     * orientation and fires no player-state event.
     */
    private int lastOrientation = -10;
    /**
     * playbackTimer polls until playback is actually under way; progressTimer runs the
     * CountDownTimer task for quartiles and skip enabling.
     */
    private Timer playbackTimer, progressTimer;
    /**
     * The icon resource doubles as the mute state: the volume-off icon means muted, and the mute
     * click handler and handleResume both read it to decide what to do.
     */
    private int volumeIconRes = R.drawable.choc_volume_up_large_white_18dp;
    private VolumeContentObserver volumeObserver;
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Stores the ad parameters, sizes the view from the format, starts watching system settings
     * for volume changes and settles the skip offset before any playback.
     */
    public VASTPlayer(Context context, VASTXmlParser vastXmlParser, String fmt, AdSize size, String adUnitId)
    {
        super(context);
        // Banner formats get a fixed medium-rectangle size; every other format fills the parent's
        // width, wraps its height and is centred.
        if (fmt.contains("banner"))
            setLayoutParams(buildBannerLayoutParams());
        else
        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            setLayoutParams(lp);
        }
        adSize = size;
        this.adUnitId = adUnitId;
        format = fmt;
        vastParser = vastXmlParser;
        ChocolateLogger.i(TAG, "VASTPlayer constructed");
        // Registered on the application context with descendants included; cleanup unregisters it,
        // and focus loss and gain unregister and re-register it.
        volumeObserver = new VolumeContentObserver(getContext(), new Handler(), this);
        getContext().getApplicationContext().getContentResolver()
                .registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
        int priorityLevel = vastParser.getPriority();
        float priceCPM = vastParser.getPriceCPM();
        // setBidderListener reports the same priority and CPM when a listener is attached later.
        if (bidderListener != null)
        {
            bidderListener.onPriorityLevelUpdated(priorityLevel);
            bidderListener.onPriceCPMUpdated(priceCPM);
        }
        // Formats containing neither "banner" nor "rewardvideo" default to a seven-second skip
        // offset when the ad has none (e.g. an empty offset becomes "00:00:07"). Banner and reward
        // video formats get null, so onPrepared adds no skip button for them.
        if (!(fmt.contains("banner") || fmt.contains("rewardvideo")))
        {
            if (TextUtils.isEmpty(vastParser.getSkipOffset()))
                vastParser.setSkipOffset("00:00:07");
        }
        else
            vastParser.setSkipOffset(null);
    }
    /**
     * Rounds half up to one decimal: 7/15 ≈ 0.4667 becomes 0.5, and 0.25 becomes 0.3.
     */
    private double roundToOneDecimal(double d)
    {
        return BigDecimal.valueOf(d).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Always uses the medium-rectangle size, whatever adSize holds, and converts dp to pixels by
     * density with truncation; at density 1.5 this gives 450 x 375 px.
     */
    private RelativeLayout.LayoutParams buildBannerLayoutParams()
    {
        float density = getResources().getDisplayMetrics().density;
        AdSize size = AdSize.MEDIUM_RECTANGLE_300_250;
        float width = size.getWidth() * density;
        float height = size.getHeight() * density;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        return lp;
    }

    /**
     * Static entry point so the mute button's anonymous listener and delayed runnables can change
     * mute state.
     */
    public static void setMuted(VASTPlayer vp, boolean b)
    {
        vp.applyMute(b);
    }

    /**
     * Creates a new video view on every call and adds it as a child, with this player as all its
     * listeners. When an OM session exists, the view is registered as the measured ad view.
     */
    private void prepareVideo(String source)
    {
        RelativeLayout.LayoutParams videoLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        videoLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoView = AbstractVideoAdsView.create(getContext());
        videoView.getView().setLayoutParams(videoLP);
        videoView.setVideoPath(source);
        addView(videoView.getView());
        videoView.setOnClickListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        if (adSession != null)
        {
            adSession.registerAdView(videoView.getView());
            ChocolateLogger.i(TAG, "adSession.registerAdView");
        }
    }
    /**
     * Must run after prepareVideo, because applyMute uses videoView. Clicking toggles the mute
     * state: muted when the volume-up icon is showing, unmuted otherwise.
     */
    private void addMuteButton()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        muteButton = (ImageView) inflater.inflate(R.layout.choc_mute_button, null, false);
        FrameLayout.LayoutParams muteButtonFLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        muteButton.setLayoutParams(muteButtonFLP);
        addView(muteButton);
        // Declaring the button a friendly obstruction keeps it from counting against the ad view's
        // visibility in OM measurement.
        if (adSession != null)
            adSession.addFriendlyObstruction(muteButton);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mutes when the "volume up" icon is currently shown, otherwise unmutes
                setMuted(VASTPlayer.this, VASTPlayer.getVolumeIcon(VASTPlayer.this) == R.drawable.choc_volume_up_large_white_18dp);
            }
        });
        // Banner ads start muted; all other formats start with sound.
        applyMute(format.equals("banner"));
    }
    /**
     * Needs both videoView and muteButton to be non-null; the icon set here is the mute state that
     * other methods read back.
     */
    private void applyMute(boolean b)
    {
        if (b)
        {
            videoView.mute();
            volumeIconRes = R.drawable.choc_volume_off_large_white_18dp;
        }
        else
        {
            videoView.unmute();
            volumeIconRes = R.drawable.choc_volume_up_large_white_18dp;
        }
        muteButton.setImageResource(volumeIconRes);
    }
    /**
     * The OM session starts only before the first playback, so replays from handleResume reuse it.
     * A position of 0 or less starts from the beginning without seeking.
     */
    public void playVideo(long videoPlayPos)
    {
        if (!videoStarted)
            startOmSession();
        videoStarted = true;
        String videoSource = vastParser.getMediaFileUrl();
        prepareVideo(videoSource);
        if (videoPlayPos > 0)
            videoView.seekTo(videoPlayPos);
        videoView.start();
        ChocolateLogger.i(TAG, "  VASTPlayer playVastVideoAd position: " + videoPlayPos);
    }
    public void setNativeAdListener(ChocoalteNativeAdListener listener) { nativeAdListener = listener; }

    public void setBannerAd(ChocolateBannerAd ad) { bannerAd = ad; }
    public void setFullScreenAdListener(ChocolateFullScreenAdListener listener)
    {
        fullScreenListener = listener;
    }

    public void setPrerollAdListener(PrerollAdListener listener)
    {
        prerollListener = listener;
    }

    /**
     * Reports the parser's priority and CPM right away, so a listener attached after construction
     * still receives both values.
     */
    public void setBidderListener(CPMBidderListener listener)
    {
        bidderListener = listener;
        if (bidderListener != null)
        {
            bidderListener.onPriorityLevelUpdated(vastParser.getPriority());
            bidderListener.onPriceCPMUpdated(vastParser.getPriceCPM());
        }
    }

    /**
     * <ul>
     * <li>: cancels timers if any
     * <li>: finishes the OM ad session
     * <li>: unregisters the volume observer
     * <li>: stops playback of videoView
     * </ul>
     */

    public void cleanup()
    {
        // Each step guards against its own failure, and cancelTimers and releaseOmSession null
        // their fields. Calling cleanup again, for example on completion and then on detach,
        // therefore repeats no timer or session work.
        cancelTimers();
        releaseOmSession();
        if (volumeObserver != null)
        {
            try {getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);}
            catch (Throwable e) {ChocolateLogger.e(TAG, "cleanup()", e);}
        }
        if (videoView != null)
        {
            try {videoView.stopPlayback();}
            catch (Throwable e) {ChocolateLogger.e(TAG, "cleanup()", e);}
        }
    }
    public Bitmap getCurrentFrame()
    {
        // Null until playVideo has created a video view.
        return videoView != null ? videoView.getBitmap() : null;
    }

    /**
     * @return playback position saved by the last pause
     */
    public long getSavedPosition()
    {
        return savedPosition;
    }

    public boolean isPlaying2()
    {
        // False before any video view exists.
        return videoView != null && videoView.isPlaying();
    }

    /**
     * Only records the position and sets paused, which makes the progress task skip its ticks; the
     * video view itself is not paused here.
     */
    public void handlePause()
    {
        ChocolateLogger.i(TAG,
                " onPause currentPosition: " + savedPosition + " " + videoView + " hasVideoStarted: " + videoStarted);

        if (videoView != null)
        {
            try
            {
                savedPosition = videoView.getCurrentPosition();
            }
            catch (Exception e)
            {
                ChocolateLogger.e(TAG, "onPause", e);
            }
        }
        paused = true;
    }

    /**
     * Does nothing before the first playVideo. Otherwise it removes the old video view and builds
     * a new one that seeks to savedPosition. If the icon shows muted, mute is reapplied 100 ms
     * later. paused is cleared even when an exception was logged.
     */
    public void handleResume()
    {
        ChocolateLogger.i(TAG,
                " onResume currentPosition: " + savedPosition + " " + videoView + " hasVideoStarted: " + videoStarted);
        if (!videoStarted)
        {
            return;
        }
        try
        {
            if (videoView != null)
            {
                removeView(videoView.getView());
                playVideo(savedPosition);
                if (volumeIconRes == R.drawable.choc_volume_off_large_white_18dp)
                {
                    LVDOAdUtil.postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        setMuted(VASTPlayer.this, true);
                                    }
                                },
                            100L);

                    ChocolateLogger.i(TAG, " onResume currentPosition: " + savedPosition + " Should be muted");
                }
                else
                    ChocolateLogger.i(TAG, " onResume currentPosition: " + savedPosition + " Should not be muted");
            }
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "onResume", e);
        }
        paused = false;
    }
    /**
     * Pauses the current view directly, without saving the position or firing a pause event.
     */
    public void pauseActiveVideo()
    {
        if (videoView != null && videoView.isPlaying())
        {
            ChocolateLogger.i(TAG, " pauseActiveVideo");
            videoView.pause();
        }
    }
    /**
     * Restarts the current view directly when it is not playing; no resume event is fired.
     */
    public void resumeActiveVideo()
    {
        if (videoView != null && !videoView.isPlaying())
        {
            ChocolateLogger.i(TAG, " resumeActiveVideo");
            videoView.start();
        }
    }
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        ChocolateLogger.i(TAG, " onAttachedToWindow");
    }
    /**
     * Clicks do nothing unless the click-through URL starts with "http". Otherwise click trackers
     * fire (once per focus period), the listeners are told, and the URL opens in the in-app
     * browser activity.
     */
    @Override
    public void onClick(View v)
    {
        if (!isHttpUrl(vastParser.getClickThroughUrl()))
            return;
        trackClick();
        if (prerollListener != null)
            prerollListener.onPrerollAdClicked(this, adUnitId);
        if (fullScreenListener != null)
            fullScreenListener.onInterstitialClicked(null);
        if (bannerAd != null && nativeAdListener != null)
            nativeAdListener.onBannerAdClicked(bannerAd);
        try
        {
            ChocolateLogger.i(TAG, "LVDOConstants.URL_EXTRA: " + vastParser.getClickThroughUrl());
            Intent browserIntent = new Intent(getContext(), VDOBrowserActivity.class);
            // In test mode the browser gets a fixed URL in place of the ad's click-through.
            if (ElvizaMainInternal.isTestModeEnabled())
                browserIntent.putExtra("extra_url", "https://news.example/");
            else
                browserIntent.putExtra("extra_url", "" + vastParser.getClickThroughUrl());
            getContext().startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e)
        {
            ChocolateLogger.e(TAG, "BrowserActivity must be define in Manifest file" + e);
            // In case if activity not described in manifest we will use standard browser
            Uri videoLink = Uri.parse(vastParser.getClickThroughUrl());
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, videoLink);
            getContext().startActivity(browserIntent);
        }
    }
    /**
     * Only the first call fires the complete event and finishes the OM session; later steps run on
     * every call. Each step has its own try block, so a failure in one still lets the removal,
     * listener calls and cleanup that follow run.
     */
    @Override
    public void onCompletion()
    {
        ChocolateLogger.i(TAG, " onCompletion...");
        try
        {
            if (!completed)
            {
                completed = true;
                trackVideoEvent(6, "complete");
                releaseOmSession();
            }
        }
        catch (Exception e)
        {
            ChocolateLogger.w(TAG, "onCompletion.1: " + e);
        }

        try
        {
            if (skipButton != null)
                removeView(skipButton);
        }
        catch (Exception e)
        {
            ChocolateLogger.w(TAG, "onCompletion.2: " + e);
        }

        try
        {
            removeAllViews();
        }
        catch (Exception e)
        {
            ChocolateLogger.w(TAG, "onCompletion.3: " + e);
        }

        try
        {
            if (prerollListener != null)
                prerollListener.onPrerollAdCompleted(this, adUnitId);
        }
        catch (Exception e)
        {
            ChocolateLogger.w(TAG, "onCompletion.4: " + e);
        }

        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            catch (Exception e)
            {
                ChocolateLogger.w(TAG, "onCompletion.5: " + e);
            }
        }

        // The dismiss and close callbacks fire after cleanup, so timers and the session are
        // already stopped when listeners react.
        cleanup();
        if (fullScreenListener != null)
            fullScreenListener.onInterstitialDismissed(null);
        if (nativeAdListener != null)
            nativeAdListener.onBannerAdClosed(bannerAd);
    }
    /**
     * Releases the player when the view detaches from its window.
     */
    @Override
    public void onDetachedFromWindow()
    {
        ChocolateLogger.i(TAG, " onDetachedFromWindow");
        super.onDetachedFromWindow();
        // After this the OM session is finished and videoEvents is null, so later trackVideoEvent
        // calls fire only the VAST tracking URLs.
        cleanup();
    }
    /**
     * Timers are cancelled first, so no quartile or skip work runs after a failure. errored blocks
     * the focus-driven pause and resume. Returning true reports the error as handled to the video
     * view.
     */
    @Override
    public boolean onError(Exception e)
    {
        ChocolateLogger.e(TAG, "Playback failed for Ad: error..");
        cancelTimers();
        errored = true;

        try
        {
            if (videoView != null)
            {
                videoView.stopPlayback();
            }
        }
        catch (Exception ee)
        {
            ChocolateLogger.w(TAG, "onError.1: " + ee);
        }

        try
        {
            removeAllViews();
        }
        catch (Exception ee)
        {
            ChocolateLogger.w(TAG, "onError.2: " + ee);
        }

        try
        {
            if (prerollListener != null)
                prerollListener.onPrerollAdShownError(this, adUnitId);
        }
        catch (Exception ee)
        {
            ChocolateLogger.w(TAG, "onError.3: " + ee);
        }

        try
        {
            if (fullScreenListener != null)
                fullScreenListener.onInterstitialFailed(null, 3);
        }
        catch (Exception ee)
        {
            ChocolateLogger.w(TAG, "onError.4: " + ee);
        }
        return true;
    }
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        try
        {
            // Orientation events need an active OM session; without videoEvents the layout pass
            // does nothing more.
            if (videoEvents == null)
            {
                return;
            }

            if (format.equals("banner"))
                return;

            int orientation = getContext().getResources().getConfiguration().orientation;
            // The first pass only records the orientation. Later, a change to portrait fires event
            // 16 (PlayerState.NORMAL) and a change to anything else fires 11 (FULLSCREEN);
            // rotating portrait to landscape sends FULLSCREEN.
            if (lastOrientation != orientation)
            {
                if (lastOrientation != -10)
                {
                    if (isPortrait())
                    {
                        trackVideoEvent(16, "normalScreen");
                    }
                    else
                    {
                        trackVideoEvent(11, "fullscreen");
                    }
                }
                lastOrientation = getContext().getResources().getConfiguration().orientation;
            }
        }
        catch (Throwable t)
        {
            ChocolateLogger.e(TAG, "onLayout", t);
        }
    }
    private boolean isPortrait()
    {
        // Any orientation other than portrait, including undefined, counts as non-portrait and is
        // reported as full screen.
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    /**
     * Runs on every prepare, including the rebuilt view after handleResume. The skip button is
     * created once, only when a skip offset is set, and it gets no click listener until
     * CountDownTimer arms it.
     */
    @Override
    public void onPrepared()
    {
        if (!TextUtils.isEmpty(vastParser.getSkipOffset()))
        {
            if (skipButton == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                skipButton = (TextView) inflater.inflate(R.layout.choc_skip_button, null, false);
                FrameLayout.LayoutParams skipButtonFLP = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.RIGHT);
                skipButton.setLayoutParams(skipButtonFLP);

                addView(skipButton);
                if (adSession != null)
                    adSession.addFriendlyObstruction(skipButton);
            }
        }
        // The mute button is added on the first prepare. Later prepares bring it back above the new
        // video view and reapply the current mute state.
        if (muteButton == null)
            addMuteButton();
        else
        {
            muteButton.bringToFront();
            applyMute(volumeIconRes == R.drawable.choc_volume_off_large_white_18dp);
        }
        // Starts polling the position of the video,
        // that is so we can trigger events.

        ChocolateLogger.i(TAG, " mAdVideoView onPrepared()  playing: " + videoView.isPlaying()
                + "  curr pos: " + videoView.getCurrentPosition());
        // Replaces any earlier polling timer, so each prepare restarts the wait for real playback.
        startPositionPolling();
    }
    @Override
    public void onPrepared(int mediaVolume)
    {
        // Sets the starting volume from the media level; a level of 15 gives 1.0, and 9 gives 0.6.
        adVolume = roundToOneDecimal(mediaVolume / 15.0f);
        ChocolateLogger.i(TAG, "onPrepared adVolume: " + adVolume);
    }
    /**
     * Records the new volume and fires the volume change event.
     */
    @Override
    public void onVolumeChange(int currentLevel)
    {
        // A level of 3 gives 3/15 = 0.2. The OM volumeChange event and the VAST URLs for code 15
        // both fire.
        adVolume = roundToOneDecimal(currentLevel / 15.0f);
        trackVideoEvent(15, "volumeChanged");
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        ChocolateLogger.i(TAG, "onWindowFocusChanged hasWindowFocus: " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
        // Once the ad has been skipped, focus changes no longer pause or resume anything.
        if (!skipped)
        {
            if (hasWindowFocus)
            {
                // Resumes only when a pause from focus loss is pending and the ad has neither
                // completed nor failed.
                if (videoView != null && pendingResume && !completed && !errored)
                {
                    ChocolateLogger.i(TAG, " Resume currentPosition : " + savedPosition);
                    pendingResume = false;
                    if (!videoView.isPlaying())
                    {
                        videoView.start();
                        videoView.getView().requestFocus();
                    }
                    if (volumeObserver != null)
                        getContext().getApplicationContext().getContentResolver()
                                .registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
                    trackVideoEvent(10, "resume");
                }
            }
            else
            {
                // On focus loss during an unfinished ad, the pause event fires and the volume
                // observer stops, so volume changes while away are not tracked.
                if (videoView != null && !completed && !errored)
                {
                    ChocolateLogger.i(TAG, "Pause currentPosition : " + videoView.getCurrentPosition());
                    pendingResume = true;
                    trackVideoEvent(9, "pause");
                    if (videoView.isPlaying())
                    {
                        try {videoView.pause();}
                        catch (Throwable t) {ChocolateLogger.e(TAG, "", t);}
                    }
                    if (volumeObserver != null)
                    {
                        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
                    }
                }
            }
        }
        else
            ChocolateLogger.i(TAG, "Video has been skipped...");
        // Every focus gain re-arms click tracking, so a click after returning fires the click
        // trackers again.
        if (hasWindowFocus)
            clickTracked = false;
    }
    private boolean isHttpUrl(String url)
    {
        // The prefix check accepts both http and https; null gives false.
        return (url != null && url.startsWith("http"));
    }
    public static String resourceStringFor(VASTPlayer vp, int res, String def) { return vp.getResourceString(res, def); }

    /**
     * Falls back to def when the lookup throws, for example for an unknown resource id.
     */
    private String getResourceString(int res, String def)
    {
        String str = "";
        try
        {
            str = getResources().getString(res);
        }
        catch (Throwable t)
        {
            ChocolateLogger.e(TAG, "", t);
            str = def;
        }
        return str;
    }

    /**
     * Static accessors let the timer tasks and anonymous classes below read player state through
     * the player instance.
     */
    public static AbstractVideoAdsView getVideoView(VASTPlayer vp) { return vp.videoView; }
    public static String getAdUnitId(VASTPlayer vp) { return vp.adUnitId; }
    public static int getVolumeIcon(VASTPlayer vp) { return vp.volumeIconRes; }
    public static TextView getSkipButton(VASTPlayer vp) { return vp.skipButton; }
    public static Timer getPlaybackTimer(VASTPlayer vp) { return vp.playbackTimer; }
    public static void skip(VASTPlayer vp) { vp.skipVideo(); }
    public static void cancelTimersFor(VASTPlayer vp) { vp.cancelTimers(); }

    /**
     * Nulling the fields lets startProgressTimer create a new task later and makes repeated calls
     * harmless. Timer.cancel drops scheduled runs; a run already in progress still finishes.
     */
    private void cancelTimers()
    {
        try
        {
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;
            }

            if (playbackTimer != null)
            {
                playbackTimer.cancel();
                playbackTimer = null;
            }
        }
        catch (Throwable t)
        {
            ChocolateLogger.e(TAG, "", t);
        }
    }

    /**
     * Reached through the skip button once it is armed. Code 12 "close" has no OM case in
     * trackVideoEvent, so it fires only VAST URLs; 13 also sends the OM skipped event. skipped
     * then stops focus handling.
     */
    private void skipVideo()
    {
        cancelTimers();
        skipped = true;
        trackVideoEvent(12, "close");
        trackVideoEvent(13, "skip");
        if (skipButton != null)
            removeView(skipButton);
        if (videoView != null && videoView.isPlaying())
            videoView.stopPlayback();
        removeAllViews();
        if (prerollListener != null)
            prerollListener.onPrerollAdCompleted(this, adUnitId);
        if (fullScreenListener != null)
            fullScreenListener.onInterstitialDismissed(null);
        if (nativeAdListener != null)
            nativeAdListener.onBannerAdClosed(bannerAd);
    }

    public static void startProgress(VASTPlayer vp, int duration)
    {
        vp.startProgressTimer(duration);
    }

    /**
     * duration is in whole seconds. getProgressOffsetSeconds also receives the video length in
     * whole seconds (e.g. 30500 ms becomes 30) together with the skip offset string. No task
     * starts while duration is 0 or a progress timer already exists.
     */
    private void startProgressTimer(final int duration)
    {
        int skipOffsetDuration = vastParser.getProgressOffsetSeconds((int) videoView.getDuration() / 1000,
                vastParser.getSkipOffset());
        if (duration > 0)
        {
            if (progressTimer == null)
            {
                // The start tracker fires once per player, even when playback is rebuilt by
                // handleResume.
                if (!startTracked)
                {
                    startTracked = true;
                    trackVideoEvent(2, "start");
                }

                // checks every 0.5 second whether an event needs firing
                progressTimer = new Timer();
                progressTimer.schedule(new CountDownTimer(skipOffsetDuration, duration), 0, 500);
            }
        }
    }

    public static void trackQuartilesFor(VASTPlayer vp, long curPos, int duration)
    {
        vp.trackQuartiles(curPos, duration);
    }

    /**
     * Positions and durations are whole seconds, and thresholds use integer division. For a
     * 30-second ad they are 7, 15 and 22 (90/4), and each fires once. For a 3-second ad the
     * first-quartile threshold is 0, so it fires on the first tick.
     */
    private void trackQuartiles(long curPos, int docDuration)
    {
        if ((curPos >= (docDuration / 4)) && !firstQuartileTracked)
        {
            ChocolateLogger.i(TAG, "executeQuartileTracker start first q");
            firstQuartileTracked = true;
            trackVideoEvent(3, "First Quartile");
        }

        if ((curPos >= (docDuration / 2)) && !midpointTracked)
        {
            ChocolateLogger.i(TAG, "executeQuartileTracker start midpoint");
            midpointTracked = true;
            trackVideoEvent(4, "mid point");
        }

        if ((curPos >= (3 * docDuration) / 4) && !thirdQuartileTracked)
        {
            ChocolateLogger.i(TAG, "executeQuartileTracker start third q");
            thirdQuartileTracked = true;
            trackVideoEvent(5, "Third Quartile");
        }

        trackProgress(curPos, docDuration);
    }

    /**
     * Fires every click-tracking URL asynchronously, at most once until the next focus gain clears
     * clickTracked.
     */
    private void trackClick()
    {
        if (!clickTracked)
        {
            clickTracked = true;
            ChocolateLogger.i(TAG, "Start calling click tracker");
            if (vastParser != null)
            {
                List<String> clickTrackers = vastParser.getClickTrackingUrls();
                String[] clickTrackersAsArray = new String[clickTrackers.size()];
                clickTrackers.toArray(clickTrackersAsArray);
                new VASTTrackerHelper(getContext()).fireTrackersAsync(clickTrackersAsArray);
            }
        }
    }

    /**
     * First sends the matching OM event when a session exists, then fires the parser's VAST URLs
     * for the same code. Codes with no case below, such as 2 "start" and 12 "close", send no OM
     * event; the OM start comes from trackImpression. Both parts only log their failures.
     */
    private void trackVideoEvent(int eventType, String eventName)
    {
        if (videoEvents != null && adSession != null)
        {
            try
            {
                switch (eventType)
                {
                    case 9:
                        {
                            videoEvents.pause();
                            ChocolateLogger.i(TAG, "videoEvents.pause (onPause)");
                        }
                        break;
                    case 10:
                        {
                            videoEvents.resume();
                            ChocolateLogger.i(TAG, "videoEvents.resume (onResume)");
                        }
                        break;
                    case 3:
                        {
                            videoEvents.firstQuartile();
                            ChocolateLogger.i(TAG, "videoEvents.firstQuartile");
                        }
                        break;
                    case 4:
                        {
                            videoEvents.midpoint();
                            ChocolateLogger.i(TAG, "videoEvents.midpoint");
                        }
                        break;
                    case 5:
                        {
                            videoEvents.thirdQuartile();
                            ChocolateLogger.i(TAG, "videoEvents.thirdQuartile");
                        }
                        break;
                    case 13:
                        {
                            videoEvents.skipped();
                            ChocolateLogger.i(TAG, "videoEvents.skipped");
                        }
                        break;
                    case 6:
                        {
                            videoEvents.complete();
                            ChocolateLogger.i(TAG, " videoEvents.complete");
                        }
                        break;
                    case 15:
                        {
                            videoEvents.volumeChange((float)adVolume);
                            ChocolateLogger.i(TAG, " videoEvents.volumeChange adVolume: " + adVolume);
                        }
                        break;
                    case 11:
                        {
                            videoEvents.playerStateChange(PlayerState.FULLSCREEN);
                            ChocolateLogger.i(TAG, " videoEvents.playerStateChange fullscreen");
                        }
                        break;
                    case 16:
                        {
                            videoEvents.playerStateChange(PlayerState.NORMAL);
                            ChocolateLogger.i(TAG, " videoEvents.playerStateChange normal screen");
                        }
                        break;
                }
            }
            catch (Throwable t)
            {
                ChocolateLogger.e(TAG, "executeEventTracker failed", t);
            }
        }

        if (vastParser != null)
        {
            try
            {
                List<String> urlsToExecute = vastParser.getTrackingUrls(eventType);

                // An event with no tracking URLs just logs and returns.
                if (urlsToExecute.size() == 0)
                {
                    ChocolateLogger.i(TAG, "executeEventTracker. no corresponding event " + eventName);
                    return;
                }

                String[] eventTrackersAsArray = new String[urlsToExecute.size()];
                urlsToExecute.toArray(eventTrackersAsArray);

                new VASTTrackerHelper(getContext()).fireTrackersAsync(eventTrackersAsArray);
                ChocolateLogger.i(TAG, "executeEventTracker. event " + eventName);
            }
            catch (Exception e)
            {
                ChocolateLogger.i(TAG, "executeEventTracker : " + e);
            }
        }
    }
    /**
     * Progress trackers (code 14) fire on each tick whose whole-second position equals the
     * tracker's offset converted to seconds by the parser.
     */
    private void trackProgress(long curPos, int docDuration)
    {
        if (vastParser == null)
            return;
        for (Tracking tracking : vastParser.getTrackings())
        {
            String offset = tracking.getOffset();
            // 14: progress event
            if ((tracking.getEventType() == 14) &&
                    (curPos == vastParser.getProgressOffsetSeconds(docDuration, offset)))
            {
                ChocolateLogger.i(TAG, "Progress Tracker : " + tracking.getUrl());
                new VASTTrackerHelper(getContext()).fireTrackersAsync(tracking.getUrl());
            }
        }
    }
    /**
     * Set by skipVideo; onWindowFocusChanged checks it before pausing or resuming.
     */
    private boolean skipped;
    public static boolean isPaused(VASTPlayer vp) { return vp.paused; }

    /**
     * Starts only when the ad carries verification resources. It builds a native session context
     * from the bundled OM script and the ad's verification scripts, starts the session and sends a
     * loaded event marking the ad skippable, autoplay and standalone. A failure is only logged;
     * any field assigned before it stays set.
     */
    private void startOmSession()
    {
        if (!hasTrackingUrls())
            return;
        try
        {
            String partnerName = "Chocolateplatform";
            String partnerVersion = "5.0.4";
            Partner partner = Partner.createPartner(partnerName, partnerVersion);

            String omsdkJsServiceContent = LVDOAdUtil.readAsset(getContext(), "om/omsdk_v1.js");
            AdSessionContext adSessionContext = null;
            adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omsdkJsServiceContent,
                    vastParser.getVerificationScriptResources(), "");

            AdSessionConfiguration adSessionConfiguration =
                    AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, Owner.NATIVE,
                            false);
            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
            adEvents = AdEvents.createAdEvents(adSession);
            videoEvents = VideoEvents.createVideoEvents(adSession);

            // Start ad session
            adSession.start();

            // Only for video ads
            VastProperties vastProperties = VastProperties.createVastPropertiesForSkippableVideo(0.0f, true, Position.STANDALONE);
            videoEvents.loaded(vastProperties);

            ChocolateLogger.i(TAG, "startOMSession success");
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "startOMSession failed", e);
        }
    }

    /**
     * Nulling adSession and videoEvents turns later OM calls into no-ops, while VAST URL tracking
     * continues.
     */
    private void releaseOmSession()
    {
        try {
            if (adSession != null)
            {
                adSession.finish();
                adSession = null;
                videoEvents = null;
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "cleanup adSession.finish", e);
        }
    }

    /**
     * Checks whether the ad carries verification resources, which an OM session needs.
     */
    private boolean hasTrackingUrls()
    {
        boolean res = false;
        if (vastParser != null)
        {
            // True only when the parser lists at least one verification resource; false when there
            // is no parser.
            res = vastParser.getVerificationResources().size() > 0 ? true : false;
        }
        return res;
    }

    /**
     * Tracks quartiles and progress while the video plays and enables the skip button
     * once the skip offset has been reached.
     */
    class CountDownTimer extends TimerTask
    {
        /**
         * Seconds of playback after which the skip button becomes clickable.
         */
        private final int skipOffsetSecs;
        /**
         * Ad length in whole seconds, as used for the quartile thresholds.
         */
        private final int durationSecs;

        CountDownTimer(int skipOffsetDuration, int duration)
        {
            skipOffsetSecs = skipOffsetDuration;
            durationSecs = duration;
        }

        /**
         * Runs on the Timer thread every 500 ms and skips ticks while the player is paused. Once
         * playback reaches the skip offset (e.g. 7200 ms gives 7, which meets a 7-second offset),
         * it attaches the skip click handler on the UI thread. That handler is attached again on
         * each later tick.
         */
        @Override
        public void run()
        {
            if (VASTPlayer.isPaused(VASTPlayer.this))
                return;
            AbstractVideoAdsView view = VASTPlayer.getVideoView(VASTPlayer.this);
            if (view == null)
                return;
            long playedSecs = view.getCurrentPosition() / 1000;
            VASTPlayer.trackQuartilesFor(VASTPlayer.this, playedSecs, durationSecs);
            if (playedSecs >= skipOffsetSecs && VASTPlayer.getSkipButton(VASTPlayer.this) != null)
            {
                LVDOAdUtil.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TextView skipView = VASTPlayer.getSkipButton(VASTPlayer.this);
                        if (skipView != null)
                        {
                            skipView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    VASTPlayer.skip(VASTPlayer.this);
                                }
                            });
                        }
                    }
                });
            }
        }

    }

    /**
     * Polls every 250 ms until the position passes 499 ms, which is taken as playback having
     * really begun. The poll then cancels itself and does the impression work on the UI thread.
     */
    private void startPositionPolling()
    {
        if (playbackTimer != null)
            playbackTimer.cancel();
        playbackTimer = new Timer();
        playbackTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        long PLAY_STARTED = 499L; // ms

                        if (VASTPlayer.getVideoView(VASTPlayer.this) != null && VASTPlayer
                                .getVideoView(VASTPlayer.this).getCurrentPosition() > PLAY_STARTED)
                        {
                            try
                            {
                                if (VASTPlayer.getPlaybackTimer(VASTPlayer.this) != null)
                                    VASTPlayer.getPlaybackTimer(VASTPlayer.this).cancel();
                            }
                            catch (Exception e)
                            {
                                ChocolateLogger.w(TAG, "", e);
                            }

                            LVDOAdUtil.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    int duration = (int) VASTPlayer
                                            .getVideoView(VASTPlayer.this).getDuration()/1000;
                                    // Checked before fireImpression sets the flag, so
                                    // onPrerollAdShown fires only on the first real start, not on
                                    // starts after handleResume rebuilds the view.
                                    boolean firstShown = !impressionTracked;
                                    fireImpression(VASTPlayer.this);

                                    if (firstShown && VASTPlayer.getPrerollListener(VASTPlayer.this) != null)
                                        VASTPlayer.getPrerollListener(VASTPlayer.this).onPrerollAdShown(VASTPlayer.this,  VASTPlayer.getAdUnitId(VASTPlayer.this));

                                    if (VASTPlayer.getSkipButton(VASTPlayer.this) != null)
                                    {
                                        // Keeps the skip button above the video view, since a
                                        // rebuilt view is added after the button.
                                        VASTPlayer.getSkipButton(VASTPlayer.this).bringToFront();
                                    }

                                    ChocolateLogger.i(TAG,
                                            "Video ad playing? " + VASTPlayer.getVideoView(VASTPlayer.this).isPlaying() +
                                                    "  curr pos: " + VASTPlayer.getVideoView(VASTPlayer.this).getCurrentPosition());
                                    VASTPlayer.startProgress(VASTPlayer.this, duration);
                                }
                            });
                        }
                    }
                }, 0, 250);
    }

    public static void fireImpression(VASTPlayer vp)
    {
        vp.trackImpression();
    }

    /**
     * All three stay null when no OM session was started, and every OM call checks for that.
     */
    private AdSession adSession;
    private AdEvents adEvents;
    private VideoEvents videoEvents;
    /**
     * Once-only guards; clickTracked alone is reset, on each focus gain.
     */
    private boolean impressionTracked, startTracked, firstQuartileTracked, midpointTracked, thirdQuartileTracked,
            clickTracked;


    public static PrerollAdListener getPrerollListener(VASTPlayer vp) { return vp.prerollListener; }

    /**
     * Works only on the first call. It sends GET requests to each impression URL and the OM start
     * event with the duration in milliseconds and adVolume, then records the OM impression. The
     * full-screen listener's shown callback also fires only on that first call.
     */
    private void trackImpression()
    {
        ChocolateLogger.i(TAG, "Start calling impression tracker");
        if (!impressionTracked)
        {
            impressionTracked = true;
            if (vastParser != null)
            {
                List<String> impressionTrackers  = vastParser.getImpressionUrls();
                if(impressionTrackers !=null) {
                    ChocolateLogger.i(TAG, "list size: " + impressionTrackers.size());
                    for(String trackUrl: impressionTrackers)
                    LVDOAdUtil.executeHttpGet(trackUrl,"chocolate",null);
                }
                try
                {
                    if (videoEvents != null)
                    {
                        videoEvents.start(videoView.getDuration(), (float) adVolume);
                        ChocolateLogger.i(TAG, "videoEvents.start  adVolume: " + adVolume + " duration: " + videoView.getDuration());
                    }
                }
                catch (Throwable t)
                {
                    ChocolateLogger.e(TAG, "executeImpressionTracker videoEvents.start", t);
                }

                try
                {
                    if (adEvents != null)
                    {
                        adEvents.impressionOccurred();
                    }
                }
                catch (Exception e)
                {
                    ChocolateLogger.e(TAG, "executeImpressionTracker adEvents.impressionOccurred", e);
                }

            }
            if (fullScreenListener != null)
                fullScreenListener.onInterstitialShown(null);
        }
    }
}
