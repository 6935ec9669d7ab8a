/*
 * Watches the activity and process lifecycles so that an app open interstitial is loaded and shown
 * whenever the app comes to the foreground. Constructing an instance registers it for both kinds
 * of callback on the given Application. Started and resumed activities, except WaitScreenActivity,
 * are kept weakly in ElvizaStateData.activityRef, and a destroyed tracked activity is cleared from
 * it. On each process ON_START, while ElvizaStateData.appOpenAdsEnabled is true, fetchAd may open
 * the wait screen and notify appOpenListener. It then loads an InterstitialAd for appOpenAdId and
 * shows it as soon as it loads; both a load and a failure broadcast the close-wait-screen action.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;

/**
 * Tracks the current activity and prepares an app open ad when the app comes to the foreground.
 */
class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleEventObserver {

    private static final String TAG = "AppOpenManager";

    private InterstitialAd interstitialAd;
    private final Application application;

    /**
     * Registration happens here, so every extra instance registers again and handles each
     * lifecycle event once more.
     */
    public AppOpenManager(Application myApplication) {
        this.application = myApplication;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private void sendCloseWaitScreenBroadcast() {
        // Sent through LocalBroadcastManager, so only receivers in this process that registered
        // this exact action string get it.
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("com.elviza.android.ads.CLOSE_WAIT_SCREEN"));
    }

    private void fetchAd() {
        // Checked once, up front. With a cached ad, the wait screen and onAppOpenAdLoading are
        // skipped, but the load below still runs.
        boolean hasCachedAd = InternalInterstitialAd.hasCachedAd(application, ElvizaStateData.appOpenAdId, true);
        ChocolateLogger.i(TAG, "fetchAd.  currentActivity: " + getCurrentActivity() + " hasCachedAd: " + hasCachedAd + " doShowAppOpenAdsWaitScreen: " + ElvizaStateData.appOpenFlag);
        if (ElvizaStateData.appOpenFlag && !hasCachedAd) {
            startWaitScreen();
        }
        if (ElvizaStateData.appOpenListener != null && !hasCachedAd) {
            ElvizaStateData.appOpenListener.onAppOpenAdLoading(ElvizaStateData.appOpenAdId);
        }
        // Each fetch replaces the field. The listener calls show() through the field, so it acts
        // on whichever ad was created most recently.
        interstitialAd = new InterstitialAd(application, new InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(String placementKey) {
                // close waitScreen
                sendCloseWaitScreenBroadcast();
                // The wait screen is closed first, then the ad is shown right away.
                interstitialAd.show();
            }

            @Override
            public void onInterstitialShown(String placementKey) {
                if (ElvizaStateData.appOpenListener != null) {
                    ElvizaStateData.appOpenListener.onAppOpenAdShowing(ElvizaStateData.appOpenAdId);
                }
            }

            @Override
            public void onInterstitialFailed(String placementKey, int errorCode) {
                // close waitScreen
                sendCloseWaitScreenBroadcast();
                if (ElvizaStateData.appOpenListener != null) {
                    ElvizaStateData.appOpenListener.onAppOpenAdFailed(ElvizaStateData.appOpenAdId, errorCode);
                }
            }

            @Override
            public void onInterstitialDismissed(String placementKey) {
                if (ElvizaStateData.appOpenListener != null) {
                    ElvizaStateData.appOpenListener.onAppOpenAdDismissed(ElvizaStateData.appOpenAdId);
                }
            }

            @Override
            public void onInterstitialClicked(String placementKey) {
                ChocolateLogger.i(TAG, "onInterstitialClicked");
            }
        });
        AdRequest request = new AdRequest(application);
        // Flags the request so that isAppOpenAdRequest() reports it as an app open request.
        request.setAppOpenAdRequest(true);
        interstitialAd.loadAd(request, ElvizaStateData.appOpenAdId);
    }

    private Activity getCurrentActivity() {
        // Returns null when no activity has been tracked, after onActivityDestroyed has cleared
        // the reference, or once the weak reference has been collected.
        return ElvizaStateData.activityRef != null ? (Activity) ElvizaStateData.activityRef.get() : null;
    }

    private void startWaitScreen() {
        // A live activity is used when one is available. Otherwise the Application context starts
        // the wait screen, and a non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an
        // activity.
        if (getCurrentActivity() != null && !getCurrentActivity().isFinishing() && !getCurrentActivity().isDestroyed()) {
            ChocolateLogger.i(TAG, "startWaitScreen via Activity: " + getCurrentActivity());
            Intent intent = new Intent(getCurrentActivity(), WaitScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCurrentActivity().startActivity(intent);
        } else {
            ChocolateLogger.w(TAG, "startWaitScreen via Application context");
            Intent intent = new Intent(application, WaitScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        ChocolateLogger.i(TAG, "onActivityStarted. save activity: " + activity);
        // WaitScreenActivity is excluded so that the tracked activity remains the app's own
        // screen.
        if (!(activity instanceof WaitScreenActivity)) { ElvizaStateData.activityRef = new WeakReference(activity); }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        ChocolateLogger.i(TAG, "onActivityResumed. save activity: " + activity);
        if (!(activity instanceof WaitScreenActivity)) { ElvizaStateData.activityRef = new WeakReference(activity); }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // no-op
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        ChocolateLogger.i(TAG, "onActivityDestroyed. activity: " + activity);
        try {
             // Only the tracked activity clears the reference; destroying any other activity
             // leaves it in place. Any exception here is just logged.
             if (ElvizaStateData.activityRef != null &&  ElvizaStateData.activityRef.get().equals(activity)) {
                 ElvizaStateData.activityRef.clear();
                 ElvizaStateData.activityRef = null;
                 ChocolateLogger.i(TAG, "onActivityDestroyed. activity removed: " + activity);
             }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "onActivityDestroyed error", e);
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        ChocolateLogger.i(TAG, "lifecycle Event: " + event);
        // The flag is read on every event, so changing appOpenAdsEnabled takes effect at the next
        // foreground without registering again.
        if (!ElvizaStateData.appOpenAdsEnabled) {
            return;
        }
        // ProcessLifecycleOwner sends ON_START when the app's first activity starts, that is, each
        // time the app returns to the foreground.
        if (event == Lifecycle.Event.ON_START) {
            fetchAd();
        }
    }

}
