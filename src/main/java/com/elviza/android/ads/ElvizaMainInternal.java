/*
 * Implements the calls behind the public facade. init starts the ElvizaInternal singleton at most
 * once, the test and debug switches write static fields of ElvizaInternal, and the segment,
 * user-id and purchase calls pass the context straight through to ElvizaInternal or
 * SegmentsABUtil. appContext is filled only by initAppContext and then kept for the rest of the
 * process. GetConfigNetworkJobThread reads it through getAppContext when it stores A/B test data,
 * so it is null there until initAppContext has run.
 */
package com.elviza.android.ads;

import android.content.Context;

import org.json.JSONObject;

/* Internal implementation behind the ElviZaAds methods */
class ElvizaMainInternal {
    private static final String TAG = "ElvizaMainInternal";

    // Library static variables
    private static Context appContext = null;

    // Constructor
    private ElvizaMainInternal() {
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Keeps the first non-null application context and ignores later ones, so the stored context
     * is never replaced; the logger, however, is configured from the given context on every call.
     */
    public static void initAppContext(Context context) {
        if (appContext == null && context != null && context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        }
        ChocolateLogger.initFromResources(context);
    }

    public static void setTotalInAppPurchases(Context context, float dollarAmount) {
        SegmentsABUtil.setTotalInAppPurchases2(context, dollarAmount);
    }

    public static void deleteAllCustomSegmentProperties(Context context) {
        ElvizaInternal.deleteAllCustomSegmentProperties2(context);
    }

    public static void deleteCustomSegmentProperty(Context context, String key) {
        ElvizaInternal.deleteCustomSegmentProperty2(context, key);
    }

    public static void init(Context context, String appHash, AdRequest adRequest) {

        // Checked before anything else, so BYPASS_ALL_ADS turns init into a logged no-op;
        // LIMITED_MEDIATION and null both continue.
        if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS) {
            ChocolateLogger.w(TAG, "automatedTestMode is BYPASS_ALL_ADS");
            return;
        }

        // A call made while an earlier init is still running, or after one has finished, is only
        // logged and does not start the singleton again.
        if (! ElvizaInternal.getInstance().isInitialized()
                && ! ElvizaInternal.getInstance().isInitializing()
        ) {
            // The callback ignores both outcomes, so whether initialization succeeded can only be
            // seen later through isInitialized.
            InitCallback initCallback = new InitCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(String reason) {

                }
            };
            ElvizaInternal.getInstance()
                    .init(
                      context,
                      appHash,
                      adRequest,
                      initCallback
                    );
        } else {
            ChocolateLogger.w(TAG, "init: already initialized or initializing");
        }
    }

    public static void setCustomSegmentProperty(Context context, String key, String value) {
        ElvizaInternal.setCustomSegmentProperty2(context, key, value);
    }

    public static void enableAdQualityTestMode(boolean enable) {
        ElvizaInternal.debugMode = enable;
    }

    public static String getCustomSegmentProperty(Context context, String key) {
        return ElvizaInternal.getCustomSegmentProperty2(context, key);
    }

    public static void enableTestAds (boolean enableTestAds) {
        ElvizaInternal.testMode = enableTestAds;
    }

    public static boolean isInitialized() {
        return ElvizaInternal.getInstance().isInitialized();
    }

    public static JSONObject getAllCustomSegmentProperties(Context context) {
        return ElvizaInternal.getAllCustomSegmentProperties2(context);
    }

    public static void setUserId(Context context, String userId) {
        SegmentsABUtil.setUserId2(context, userId);
    }

    @Deprecated
    public static void setLegacyFlag(boolean value) {
        // Writes ElvizaInternal.verboseLogging, which is a separate switch from
        // ChocolateLogger.enable.
        ElvizaInternal.verboseLogging = value;
    }

    public static boolean isTestModeEnabled() {
        return ElvizaInternal.testMode;
    }

    public static float getTotalInAppPurchases(Context context) {
        return SegmentsABUtil.getTotalInAppPurchases2(context);
    }

    public static String getUserId(Context context) {
        return SegmentsABUtil.getUserId2(context);
    }
}
