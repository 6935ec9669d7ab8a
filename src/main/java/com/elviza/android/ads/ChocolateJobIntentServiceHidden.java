/*
 * Runs background work for a triggering intent. It first makes sure the shared
 * ChocolateInternalNonActivity is initialised with the saved API key, waiting up to 45 seconds
 * with Thread.sleep on the calling thread. Then it throttles non-boot runs to one per 30 minutes
 * using a preference timestamp. When both gates pass and init succeeded, each partner group's
 * mediator is asked to prefetch native ads.
 */
package com.elviza.android.ads;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated
class ChocolateJobIntentServiceHidden {
    private static final String LOG_TAG = "ChocolateJobIntentServiceHidden";

    private static final String BG_TIMESTAMP_KEY = "com.vdopia.ads.lw.BG_TIMESTAMP";
    /**
     * 30 minutes equals 1,800,000 ms.
     */
    private static final long MIN_INTERVAL_MS = 1000 * 60 * 30; // 30-minutes

    /**
     * Returns 0 both when the key was never written and when reading fails, and 0 is treated as
     * "never checked".
     */
    private static long getLastBackgroundCheckTimestamp(final Context context) {
        long r = 0;
        try {
            r = PreferenceManager.getDefaultSharedPreferences(context).getLong(BG_TIMESTAMP_KEY, 0);
        } catch (Exception ex) {
            ChocolateLogger.e(LOG_TAG, "getLastBackgroundCheckTimestamp() failed", ex);
        }

        return r;
    }

    public static void doWork(Application application, final Context context, final Intent intent) {
        // First, always try to check if we should initialize.
        try {
            final String apiKey = LVDOAdUtil.loadApiKey(context);
            if (apiKey == null) {
                ChocolateLogger.e(LOG_TAG, "Cannot do any work until API KEY has been saved via init");
                return;
            }

            if (!LVDOAdUtil.isInternetAvailable(context)) {
                ChocolateLogger.d(LOG_TAG, "network not available, cannot do work.");
                return;
            }

            // An AtomicBoolean is used because, on the non-IO failure path, onError is posted to
            // the UI thread while this thread polls the flag. On the success, timeout and
            // retry-limit paths the callback runs synchronously, so the flag is already true here.
            final AtomicBoolean initDone = new AtomicBoolean(false);

            // Initialize each time if already not initialized.
            if (!ChocolateInternalNonActivity.getInstance().isInitialized() && !ChocolateInternalNonActivity.getInstance().isInitializing()) {
                ChocolateInternalNonActivity.getInstance().init(context, LVDOAdUtil.loadApiKey(context), new InitCallback() {
                    @Override
                    public void onError(String s) {
                        initDone.set(true);
                        ChocolateLogger.d(LOG_TAG, "Chocolate.init failed: " + s);
                    }

                    @Override
                    public void onSuccess() {
                        initDone.set(true);
                        ChocolateLogger.d(LOG_TAG, "Chocolate.init success");
                    }
                });

                // Wait for init to complete.
                int count = 0;
                // Stops after 45 polls whether or not init finished. Work then continues, and the
                // isInitialized check below decides whether anything is prefetched.
                while (initDone.get() == false && count < 45) { // 45 x 1-second intervals allows for a 45-second delay
                    ChocolateLogger.d(LOG_TAG, "Wait for init to complete");
                    Thread.sleep(1000);
                    count++;
                }
            }
        } catch (Exception e) {
            // Any exception here, including an interrupted sleep, is swallowed and the throttling
            // steps still run.
            ChocolateLogger.e(LOG_TAG, "Failed in boot completed: ", e);
        }

        boolean isBootCompletedEvent = false;
        try {
            // A null intent or null action throws inside the try and counts as not a boot event.
            isBootCompletedEvent = intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED);
        } catch (Exception e) {
            isBootCompletedEvent = false;
        }

        // The first non-boot run only records a timestamp. For example, with no stored time, the
        // run at time T writes T and returns, and work becomes possible after T plus 30 minutes.
        if (!isBootCompletedEvent && (getLastBackgroundCheckTimestamp(context) == 0)) {
            // It's too soon to do any checking if a screen event is not boot completed.
            // Wait until the next screen event.
            markBackgroundCheckTimestamp(context);
            ChocolateLogger.d(LOG_TAG, "Too soon. Wait until the next screen event.");
            return;
        }

        // For example, with a last check at T and now at T+20 min, 1,200,000 <= 1,800,000, so the
        // run returns. Boot events bypass both checks.
        if (!isBootCompletedEvent && (System.currentTimeMillis() - getLastBackgroundCheckTimestamp(context) <= MIN_INTERVAL_MS)) {
            ChocolateLogger.d(LOG_TAG, "Too soon to do any work.");
            return;
        }

        // Update the timestamp before doing any work.
        markBackgroundCheckTimestamp(context);

        // The timestamp is already renewed at this point, so a run that finds Chocolate
        // uninitialised still restarts the 30-minute wait.
        if (ChocolateInternalNonActivity.getInstance().isInitialized()) {
            ChocolateLogger.d(LOG_TAG, "Chocolate is initialized. Do work.");
            Map<String, List<Partner>> mediators = ChocolateInternalNonActivity.getInstance().getPartners();
            if (mediators == null || mediators.isEmpty()) {
                ChocolateLogger.e(LOG_TAG, "Chocolate is initialized. Mediators map is empty.");
                return;
            }

            try {
                // The first partner of each list picks the mediator type. A per-mediator failure
                // is caught inside the loop, but a null or empty list makes get(0) throw, which
                // the outer catch handles, ending the loop for the remaining keys.
                for (String key : mediators.keySet()) {
                    final List<Partner> partnerList = mediators.get(key);
                    final Mediator mediator = MediationPartnerFactoryUtil.createMediator(partnerList.get(0), context);

                    if (mediator != null) {
                        try {
                            mediator.nativePrefetch(context, partnerList);
                        } catch (Throwable throwable) {
                            ChocolateLogger.e(LOG_TAG, "mediator.nativePrefetch failed: " + MediatorUtils.getPartnerName(mediator), throwable);
                        }
                    }
                }
            } catch (Throwable throwable) {
                ChocolateLogger.e(LOG_TAG, "Background work failed: ", throwable);
            }
        } else {
            ChocolateLogger.d(LOG_TAG, "Chocolate is not initialized");
        }
    }

    private static void markBackgroundCheckTimestamp(Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(BG_TIMESTAMP_KEY, System.currentTimeMillis()).apply();
        } catch (Exception ex) {
            ChocolateLogger.e(LOG_TAG, "markBackgroundCheckTimeStamp() failed", ex);
        }
    }
}
