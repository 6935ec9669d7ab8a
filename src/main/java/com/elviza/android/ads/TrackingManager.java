/*
 * Sends at most one pending tracking post per run, and no more than once every 30 minutes.
 * scheduleTracking hands the work to a worker thread with the application context, and runTracking
 * forwards to sendPendingAuctions. That method first checks and stamps a timestamp in the default
 * shared preferences. Then, while holding the TrackingDb instance's lock, it posts a payload to
 * the first stored item's URL and clears the whole store on HTTP 200.
 */
package com.elviza.android.ads;

import helpers.MessageBuilder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import org.json.JSONObject;

class TrackingManager {

    private static final String LAST_TRACKER_TS_KEY = "com.vdopia.ads.lw.LAST_TRACKER_TS";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the minimum gap between two sends.
     */
    private static final long MIN_INTERVAL_MS = 30 * 60 * 1000;
    private static final String LOG_TAG = "TrackerManager";

    public TrackingManager() {
    }

    public static void scheduleTracking(final Context context) {
        LVDOAdUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Only the application context reaches the worker task, not the caller's own
                // context.
                runTracking(context.getApplicationContext());
            }
        }, 1);
    }

    public static void runTracking(Context context) {
        sendPendingAuctions(context);
    }

    private static void sendPendingAuctions(Context context) {

        try {
            final long lastTrackCheckTS = PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_TRACKER_TS_KEY, 0);
            final long now = System.currentTimeMillis();
            final long diff = now - lastTrackCheckTS;
            // Example: a stamp of 1,000,000 and now at 2,000,000 give a diff of 1,000,000, below
            // 1,800,000, so the run stops. A stored 0 (never run) passes for any current clock,
            // while a clock set behind the stamp gives a negative diff and also skips.
            if (diff < MIN_INTERVAL_MS) {
                //too soon
                ChocolateLogger.d(LOG_TAG, "onHandleWork: checked too soon.  wait some more.");
                return;
            } else {
                //ok now
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // The stamp is written before any post, so a failed or non-200 send still waits
                // the full interval before the next try.
                editor.putLong(LAST_TRACKER_TS_KEY, System.currentTimeMillis()).apply();
            }
        } catch (final Throwable t) {
            // A failure here is only logged, and the send below still runs without the interval
            // check.
            MessageBuilder.logFailure("onHandleWork. failed to check LAST_TRACKER_TS: ", t, LOG_TAG);
        }

        try {
            // Locking on the shared database instance lets only one caller send at a time.
            synchronized (TrackingDb.getInstance(context)) {
                //1 at a time
                List<TrackingDb.Auction> auctions = TrackingDb.getInstance(context).getAllAuctions();
                if (auctions == null || auctions.isEmpty()) {
                    ChocolateLogger.d(LOG_TAG, "onHandleWork: no tracking work to do (111)");
                    return;
                } else if (auctions.get(0).items == null || auctions.get(0).items.isEmpty()) {
                    ChocolateLogger.d(LOG_TAG, "onHandleWork: no tracking work to do (222)");
                    return;
                }

                //send next auction
                String url = auctions.get(0).items.get(0).url;
                JSONObject payload = TrackingHelper.buildPayload(context);
                HttpMessage msg = new HttpMessage(url);
                HttpMessage.HttpResponse res = msg.post(payload.toString());
                ChocolateLogger.d(LOG_TAG, "onHandleWork: tracking result: " + res);
                if (res.statusCode == 200) {
                    // One 200 deletes every stored auction, not just the one whose URL was posted;
                    // any other status keeps them for a later run.
                    TrackingDb.getInstance(context).deleteAllAuctions();
                    ChocolateLogger.i(LOG_TAG, "posted tracker (3): " + url + " -> " + payload.toString());
                }
            }
        } catch (final Throwable t) {
            ChocolateLogger.e(LOG_TAG, "onHandleWork() failed", t);
        }
    }

}
