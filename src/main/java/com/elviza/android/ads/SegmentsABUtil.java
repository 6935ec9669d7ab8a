/*
 * Stores a user id and an in-app purchase total in the app's default SharedPreferences, and also
 * keeps the user id in a static cache. The setters write through apply() and log errors instead of
 * throwing. getUserId2 fills the cache lazily on a background thread, so the first read returns
 * null and later reads return the stored value once that load finishes.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.preference.PreferenceManager;

class SegmentsABUtil {

    private static final String        LOG_TAG                   = "SegmentsAB";

    private static final String        USER_ID_KEY               = "com.elviza.android.ads.userid";
    private static final String        TOTAL_IN_APP_PURCHASES_KEY = "com.vdopia.ads.lw.total-inapp-purchases";

    /**
     * Holds the not_initialized marker until the first getUserId2 call; after that, null means
     * either a load is pending or no id was stored.
     */
    private static String  cachedUserId;

    static {
        cachedUserId = "not_initialized";
    }

    public SegmentsABUtil() {
    }

    public static void setTotalInAppPurchases2(final Context context, final float totalInAppPurchases) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putFloat(TOTAL_IN_APP_PURCHASES_KEY, totalInAppPurchases)
                    .apply();
        }
        catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "setTotalInAppPurchases() failed", e);
        }
    }

    public static void setUserId2(final Context context, final String userId) {
        // The cache is updated before the preferences write, so getUserId2 returns the new id
        // immediately.
        SegmentsABUtil.cachedUserId = userId;
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(USER_ID_KEY, userId)
                    .apply();
        }
        catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "setUserId() failed", e);
        }
    }

    public static float getTotalInAppPurchases2(final Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getFloat(TOTAL_IN_APP_PURCHASES_KEY, 0.0f);
        }
        catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "getTotalInAppPurchases() failed", e);
            // A read failure falls back to 0.0f, the same value returned when nothing is stored.
            return 0.0f;
        }
    }

    public static String getUserId2(final Context context) {
        // If we have not initialized & cached the userId value, we load it in a background thread
        // from the shared prefs file and return null for the current call, and return the actual
        // value for all other calls.
        if (SegmentsABUtil.cachedUserId != null && SegmentsABUtil.cachedUserId.equals("not_initialized")) {
            // Replacing the marker before scheduling means later calls skip this branch and get
            // null until the load stores a value.
            SegmentsABUtil.cachedUserId = null;
            LVDOAdUtil.runOnBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        SegmentsABUtil.cacheUserId(PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID_KEY, null));
                    }
                    catch (Exception e) {
                        ChocolateLogger.e(LOG_TAG, "getUserId() failed", e);
                    }
                }
            });
        }
        return SegmentsABUtil.cachedUserId;
    }

    /**
     * Stores and returns the id; the background loader in getUserId2 calls it with the stored
     * value, which may be null.
     */
    public static String cacheUserId(String userId) {
        SegmentsABUtil.cachedUserId = userId;
        return userId;
    }

}
