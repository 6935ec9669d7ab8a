/*
 * Keeps a local price point store in step with a remote price list, syncing at most once per 24
 * hours. checkForUpdates uses syncInProgress so only one background run of checkForUpdatesBlocking
 * happens at a time. That run first fetches only the remote version. When that version is newer
 * than the one saved in shared preferences, it downloads the full list, parses it with
 * parsePricePoints and replaces the store's contents. The last check time is cached in
 * lastCheckTime and saved in preferences, so both entry points skip work inside the interval,
 * while isReady and getPricePoint serve callers from the store.
 */
package com.elviza.android.ads.tam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.HttpMessage;
import com.elviza.android.ads.LVDOAdUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class TAMPricePointService {

    private static final String TAG = "PricePointService";
    private static final String LAST_CHECK_KEY = "elviza_last_pp_check";
    private static final String DB_VERSION_KEY = "elviza_pp_db_vers";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
     */
    private static final long CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000;

    /**
     * checkForUpdates sets this with compareAndSet before starting a background task, and
     * onPostExecute clears it; a second caller during a run only logs a warning.
     */
    private static final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    /**
     * True from the moment a newer remote version is found until the end of
     * checkForUpdatesBlocking, so isReady reports false while the store is cleared and refilled.
     */
    private static final AtomicBoolean dbUpdating = new AtomicBoolean(false);
    /**
     * Null until loaded from preferences or set after a successful check; once non-null,
     * checkForUpdates can return without touching preferences.
     */
    public static Long lastCheckTime = null;

    /**
     * versionOnly true requests just the version object; false requests the full list whose
     * pricePoints array parsePricePoints reads.
     */
    private static String buildUrl(boolean versionOnly) {
        return "https://serve.pubapp.network/adserver/ssp/prices/" +
                LVDOAdUtil.getApiKey() +
                "?versionOnly=" +
                (versionOnly ? "true" : "false");
    }

    public static boolean isReady(Context context) {
        // An empty store, as before the first successful sync, also gives false.
        return !dbUpdating.get() && !TAMPricePointDb.getInstance(context).isUpdating() && (TAMPricePointDb.getInstance(context).getCount() > 0);
    }

    public static AtomicBoolean getSyncInProgress() {
        return syncInProgress;
    }

    public static TAMPricePointDb.PricePoint getPricePoint(Context context, String adaptiveSlot) {
        // A null or empty slot returns null without opening the store; otherwise the same slot
        // string is passed as both lookup arguments.
        if (adaptiveSlot == null || adaptiveSlot.isEmpty()) {
            return null;
        }
        return TAMPricePointDb.getInstance(context).getPricePointBy(adaptiveSlot, adaptiveSlot);
    }

    private static long getLastCheckTime(SharedPreferences prefs) {
        // Preferences are read only on the first call; a missing key yields 0, which is always
        // older than a day, so the first sync proceeds.
        if (lastCheckTime != null) {
            ChocolateLogger.i(TAG, "getLastPricePointCheck. optimized.");
            return lastCheckTime;
        }

        ChocolateLogger.i(TAG, "getLastPricePointCheck. first time.");
        lastCheckTime = prefs.getLong(LAST_CHECK_KEY, 0);
        return lastCheckTime;
    }

    public static void checkForUpdates(Context context) {
        // Fast path on the in-memory time only; while lastCheckTime is null this falls through and
        // the blocking method loads it from preferences.
        if (lastCheckTime != null && (System.currentTimeMillis() - lastCheckTime < CHECK_INTERVAL_MS)) {
            ChocolateLogger.i(TAG, "checkForUpdates.  already checked within 1 day.  optimized.");
            return;
        }

        if (syncInProgress.compareAndSet(false, true)) {
            new AsyncTask<Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    checkForUpdatesBlocking(context);
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    syncInProgress.set(false);
                }
            }.execute();
        } else {
            ChocolateLogger.w(TAG, "checkForUpdates already in progress..");
        }
    }

    public static void checkForUpdatesBlocking(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long prevCheck = getLastCheckTime(prefs);

        // Example: last check at T and now T+23h gives 82,800,000 < 86,400,000, so return; at
        // T+25h the sync proceeds.
        if (System.currentTimeMillis() - prevCheck < CHECK_INTERVAL_MS) {
            ChocolateLogger.i(TAG, "checkForUpdatesBlocking.  already checked within 1 day.");
            return;  // sync at most once a day
        }

        try {
            ChocolateLogger.i(TAG, "checkForUpdatesBlocking.. checking remote..");
            HttpMessage message = new HttpMessage(buildUrl(true));
            // A network error, bad JSON or a missing "version" throws into the catch, leaving the
            // saved version and check time unchanged, so a later call retries.
            JSONObject versionCheck = new JSONObject(message.getString());
            int remoteVersion = versionCheck.getInt("version");
            int prevVersion = prefs.getInt(DB_VERSION_KEY, 0);

            // The saved default of 0 means any positive remote version triggers a full download on
            // a fresh install.
            if (prevVersion < remoteVersion) { // check if update needed
                dbUpdating.set(true);
                ChocolateLogger.i(TAG, "checkForUpdates.. updating to newer pp version..");
                message = new HttpMessage(buildUrl(false));
                JSONObject remoteList = new JSONObject(message.getString());
                // deleteAll runs before parsePricePoints is evaluated, so a parse failure leaves
                // the store empty and the version unsaved, and the next sync downloads again.
                TAMPricePointDb.getInstance(context).deleteAll();
                TAMPricePointDb.getInstance(context).insertPricePoints(parsePricePoints(remoteList), 0);
                // The version is saved only if rows were inserted; an empty remote list keeps the
                // old version so a later run retries.
                if (TAMPricePointDb.getInstance(context).getCount() > 0) {
                    prefs.edit().putInt(DB_VERSION_KEY, remoteVersion).commit();
                }
                ChocolateLogger.i(TAG, "checkForUpdates.. updated to pp version: " + remoteVersion);
            } else {
                ChocolateLogger.i(TAG, "checkForUpdates.. already in sync. version: " + remoteVersion);
            }

            if (TAMPricePointDb.getInstance(context).getCount() > 0) { // record the check only once the db holds price points
                lastCheckTime = System.currentTimeMillis();
                prefs.edit().putLong(LAST_CHECK_KEY, lastCheckTime).commit();
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "checkForUpdates failed", e);
        }

        // Reached after both success and a caught exception, so isReady can report true again.
        dbUpdating.set(false);
    }

    /**
     * Expects {"pricePoints":[{"key","encodedKey","price"},...]}, with price narrowed from double
     * to float; a missing field throws JSONException, which is rethrown unchecked.
     */
    private static List<TAMPricePointDb.PricePoint> parsePricePoints(JSONObject pricePointJson) {
        try {
            JSONArray pricePointArray = pricePointJson.getJSONArray("pricePoints");
            List<TAMPricePointDb.PricePoint> points = new ArrayList<>(pricePointArray.length());

            for (int i = 0; i < pricePointArray.length(); ++i) {
                JSONObject pp = pricePointArray.getJSONObject(i);
                TAMPricePointDb.PricePoint point = new TAMPricePointDb.PricePoint(
                        pp.getString("key"),
                        pp.getString("encodedKey"),
                        (float) pp.getDouble("price")
                );
                points.add(point);
            }

            ChocolateLogger.i(TAG, "#price points ingested: " + points.size());
            return points;
        } catch (Throwable t) {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler's
            // need for a return path.
            throw sneakyThrow(t);
        }
    }

    public TAMPricePointService() {
    }

    // rethrows a checked throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
