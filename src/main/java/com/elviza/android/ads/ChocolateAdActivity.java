/*
 * Runs one full-screen video ad. Intent extras choose the kind: a VPAID ad built from raw VAST
 * text, or a VAST ad from a parsed VAST parcel. onCreate makes the window immersive and creates
 * exactly one player, and the lifecycle callbacks forward pause, resume and destroy to whichever
 * player exists. Player callbacks and the static helpers turn ad progress into string events sent
 * as local broadcasts. Each closing path in this class broadcasts a final event before the
 * activity finishes, and for reward videos the back key is ignored until rewardGranted is set.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Full Screen ad player displays vast and vpaid ads
 */

public class ChocolateAdActivity extends Activity implements VPAIDPlayer.VPAIDAdStateListener {
    private static final String TAG = "ChocolateAdActivity";
    /**
     * Milliseconds a VPAID reward video must run before the back key is honoured;
     * startRewardCountdown passes it to a CountDownTimer, so 11 * 1000 gives an 11 second wait.
     */
    public static final int DEADSCREEN_TIMEOUT = 11 * 1000;


    private VASTXmlParser vastParser;
    private String vpaidAdData;
    /**
     * Set by the reward countdown or through setRewardGranted; while it is false a reward video
     * swallows the back key.
     */
    private boolean rewardGranted;
    private boolean rewardVideo;
    private String placement;

    private VASTPlayer vastPlayer;
    private VPAIDPlayer vpaidPlayer;


    /**
     * False until the first onResume, which directly follows onCreate while the player is only
     * starting; that call just sets the flag, so players are resumed only after a later pause.
     */
    private boolean resumed = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ChocolateLogger.i(TAG, "  onCreate  (loading ad)");

		// Hide the window title thing
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Sticky immersive mode hides the navigation bar and lets it reappear only briefly on a
		// swipe; onConfigurationChanged applies the same flags again.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        placement = getIntent().getStringExtra("extra_chocolate_ad_placement");
        rewardVideo = getIntent().getBooleanExtra("extra_ad_reward", false);
        // The extra_vast_data extra holds a String for VPAID and a Parcelable parser for VAST, so
        // this flag decides how it is read.
        final boolean isVPaid = getIntent().getBooleanExtra("extra_is_vpaid", false);


        if (isVPaid) {
            vpaidAdData = getIntent().getStringExtra("extra_vast_data");
        } else {
            vastParser = getIntent().getParcelableExtra("extra_vast_data");
        }

        if (isVPaid) {
            startVpaidAd();
            // Only the VPAID path starts the reward timer.
            startRewardCountdown();
        } else {
            loadVastAd();
        }
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sets the same immersive flags as onCreate after each configuration change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChocolateLogger.i(TAG, "  onResume");
        if (!resumed) {
            resumed = true;
            return;
        }

        if (vpaidPlayer != null) {
            vpaidPlayer.resumePlayer();
            return;
        }

        if(vastPlayer != null) {
            vastPlayer.handleResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ChocolateLogger.i(TAG, "  onPause");
        // onCreate creates only one of the two players, so at most one branch here or in onResume
        // and onDestroy acts.
        if(vastPlayer != null) {
            vastPlayer.handlePause();
            return;
        }
        if(vpaidPlayer != null) {
            vpaidPlayer.pausePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChocolateLogger.i(TAG, "  onDestroy");

        if(vastPlayer != null){
            vastPlayer.cleanup2();
        } else if (vpaidPlayer != null) {
            vpaidPlayer.destroyPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // A non-reward ad can be closed at any time; a reward video only once rewardGranted is
        // true, otherwise the press does nothing.
        if(!rewardVideo || rewardGranted) {
            super.onBackPressed();
            finishWithEvent("Close");
        }
    }

    @Override
    public void onVPAIDAdStateChanged(VPAIDPlayerConfig.VPAIDAdState adState) {
        ChocolateLogger.d(TAG, "onVPAIDAdStateChanged. adState: " + adState.name());

        // ad_session_in_progress reports the ad as loaded, error finishes with Fail, and every
        // other state ends the ad with Close.
        switch (adState) {
            case ad_session_in_progress:
                if (VPAIDPlayerConfig.forceLandscape) {
                    // Releases the landscape lock taken in startVpaidAd once the ad is running.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                broadcastEvent("Load");
                break;
            case error:
                finishWithEvent("Fail");
                break;
            default:
                finishWithEvent("Close");
        }
    }

    private void startVpaidAd() {
        if (VPAIDPlayerConfig.forceLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        vpaidPlayer = new VPAIDPlayer(ChocolateAdActivity.this);
        setContentView(vpaidPlayer);
        vpaidPlayer.setListeners(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAdEvent(ChocolateAdActivity.this, "Click");
            }
        });
        // Reward videos are made non-skippable.
        vpaidPlayer.setSkippable(!rewardVideo);
        vpaidPlayer.setWatermarkVisible(false);
        vpaidPlayer.setControlsVisible(false);
        vpaidPlayer.loadVastData(vpaidAdData); // load with raw vast data
        vpaidPlayer.startAd();
    }

    private void loadVastAd() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // -1 is RelativeLayout.TRUE, which switches the centring rule on.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(params);
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);

        // Maps VAST player callbacks to events: shown becomes Load, a click becomes Click, and
        // both failure and dismissal finish the activity with Close.
        final ChocolateFullScreenAdListener fullScreenListener = new ChocolateFullScreenAdListener() {
            @Override
            public void onInterstitialLoaded(ChocolateFullScreenAd fullScreenAd) {

            }

            @Override
            public void onInterstitialShown(ChocolateFullScreenAd fullScreenAd) {
                sendAdEvent(ChocolateAdActivity.this, "Load");
            }

            @Override
            public void onInterstitialFailed(ChocolateFullScreenAd inStreamAd, int statusCode) {
                closeWithEvent(ChocolateAdActivity.this, "Close");
            }

            @Override
            public void onInterstitialClicked(ChocolateFullScreenAd fullScreenAd) {
                sendAdEvent(ChocolateAdActivity.this, "Click");
            }

            @Override
            public void onInterstitialDismissed(ChocolateFullScreenAd fullScreenAd) {
                closeWithEvent(ChocolateAdActivity.this, "Close");
            }
        };

        vastPlayer = new VASTPlayer(this, vastParser, rewardVideo ? "rewardvideo" : "interstitial", AdSize.PREROLL_320_480, placement);
        container.addView(vastPlayer);

        // Any Throwable while wiring or starting playback finishes the activity with Fail, posted
        // to the UI thread.
        try{
            vastPlayer.setFullScreenAdListener(fullScreenListener);
            vastPlayer.playVideo(0L);
        } catch (Throwable ex) {
            ChocolateLogger.e(TAG, "loadVASTAd failed", ex);
            dispatchOnUiThread("Fail");
        }
    }

    /**
     * Static helpers let code holding this activity drive its private event and finish methods.
     */
    public static void closeWithEvent(ChocolateAdActivity activity,String adEvent) {
        activity.finishWithEvent(adEvent);
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setRewardGranted(ChocolateAdActivity activity,boolean rewardGranted) {
        return activity.rewardGranted = rewardGranted;
    }

    public static void sendAdEvent(ChocolateAdActivity activity, String adEvent) {
        activity.broadcastEvent(adEvent);
    }

    /**
     * Broadcasting before finish lets receivers learn the outcome; overridePendingTransition(0, 0)
     * removes the exit animation.
     */
    private void finishWithEvent(String adEvent) {
        broadcastEvent(adEvent);

        finish();
        overridePendingTransition(0, 0);
    }

    private void dispatchOnUiThread(final String adEvent) {
        ChocolateAdActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithEvent(adEvent);
            }
        });
    }

    /**
     * Receivers register for this action and read the event name from the
     * ChocolateLocalBroadcastMessage extra; LocalBroadcastManager keeps delivery inside the app
     * process.
     */
    private void broadcastEvent(String action) {
        Intent intent = new Intent("com.vdopia.ads.lw.CHOCOLATE_BROADCAST");
        intent.putExtra("ChocolateLocalBroadcastMessage", action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * For reward videos only: after DEADSCREEN_TIMEOUT, 11000 ms, onFinish marks the reward
     * granted, which unlocks the back key; ticks are ignored.
     */
    private void startRewardCountdown() {
        if(!rewardVideo){
            return;
        }

        CountDownTimer rewardTimer = new CountDownTimer(ChocolateAdActivity.DEADSCREEN_TIMEOUT, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ChocolateAdActivity.setRewardGranted(ChocolateAdActivity.this,true);
            }
        };

        rewardTimer.start();
    }
}
