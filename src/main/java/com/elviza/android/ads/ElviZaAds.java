/*
 * Gives apps one static entry point to the ad library. Each method either forwards to
 * ElvizaMainInternal, Cache, GDPRUtil or ChocolateLogger, or reads and writes the public static
 * fields of ElvizaStateData, so any setting made here applies to the whole process. The class
 * keeps only one value of its own, automatedTestMode. ElvizaMainInternal.init checks that value
 * before doing any work, so setAutomatedTestMode has to be called before init for it to matter.
 * requestAppOpenAds and setGoogleFamilyPolicyMode only record values and start no loading
 * themselves.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Public static entry point. Most calls forward to ElvizaMainInternal or read and write
 * ElvizaStateData.
 */
public final class ElviZaAds {

    /**
     * Kept in ElvizaStateData.googleFamilyPolicyMode, which starts as none.
     * setGoogleFamilyPolicyMode never stores null, so as long as the field is only set through
     * that method it always holds one of these three values.
     */
    public enum GoogleFamilyPolicyMode {
        app,
        mixed,
        none
    }

    public enum AutomatedTestMode {
        BYPASS_ALL_ADS,
        LIMITED_MEDIATION,
    }

    /**
     * Null means no automated mode. Only BYPASS_ALL_ADS is checked, in ElvizaMainInternal.init.
     */
    public static AutomatedTestMode automatedTestMode;

    // Constructor
    private ElviZaAds() {
    }

    public static void clearAdCache() {
        Cache.clearAll();
    }

    public static void deleteAllCustomSegmentProperties(Context context) {
        ElvizaMainInternal.deleteAllCustomSegmentProperties(context);
    }

    public static void deleteCustomSegmentProperty(Context context, String key) {
        ElvizaMainInternal.deleteCustomSegmentProperty(context, key);
    }

    /**
     * Sets ElvizaInternal.debugMode, which is a separate flag from the one set by enableTestAds;
     * isTestModeEnabled does not report it.
     */
    public static void enableAdQualityTestMode(boolean enable) {
        ElvizaMainInternal.enableAdQualityTestMode(enable);
    }

    public static void enableLogging(boolean value) {
        ChocolateLogger.enable(value);
    }

    public static void enableOrientationCache(boolean enable) {
        ElvizaStateData.orientationCacheEnabled = enable;
    }

    public static void enableTestAds(boolean enable) {
        ElvizaMainInternal.enableTestAds(enable);
    }

    /**
     * activityRef is a WeakReference, so this returns null in two cases: no activity was ever
     * recorded, or the recorded one has been garbage collected. Callers must handle null.
     */
    public static Activity getActivity() {
        if (ElvizaStateData.activityRef != null) {
            return ElvizaStateData.activityRef.get();
        }
        return null;
    }

    public static JSONObject getAllCustomSegmentProperties(Context context) {
        return ElvizaMainInternal.getAllCustomSegmentProperties(context);
    }

    public static AppOpenAdListener getAppOpenListener() {
        return ElvizaStateData.appOpenListener;
    }

    public static String getCustomSegmentProperty(Context context, String key) {
        return ElvizaMainInternal.getCustomSegmentProperty(context, key);
    }

    public static Integer getGDPRStatus() {
        return GDPRUtil.getStatus();
    }

    public static GoogleFamilyPolicyMode getGoogleFamilyPolicyMode() {
        return ElvizaStateData.googleFamilyPolicyMode;
    }

    public static float getTotalInAppPurchases(Context context) {
        return ElvizaMainInternal.getTotalInAppPurchases(context);
    }

    public static String getUserId(Context context) {
        return ElvizaMainInternal.getUserId(context);
    }

    /**
     * Builds a default AdRequest from the context, which has the same effect as calling the
     * three-argument init with a null request.
     */
    public static void init(Context context, String apiKey) {
        AdRequest request = new AdRequest(context);
        ElvizaMainInternal.init(context, apiKey, request);
    }

    /**
     * A null request is replaced by a default one, so ElvizaMainInternal.init always receives a
     * non-null AdRequest from this method.
     */
    public static void init(Context context, String apiKey, AdRequest request) {
        if (request == null) {
            request = new AdRequest(context);
        }
        ElvizaMainInternal.init(context, apiKey, request);
    }

    /**
     * This flag becomes true only through requestAppOpenAds; nothing in this class sets it back to
     * false.
     */
    public static boolean isAppOpenAdsEnabled() {
        return ElvizaStateData.appOpenAdsEnabled;
    }

    public static boolean isInitialized() {
        return ElvizaMainInternal.isInitialized();
    }

    public static boolean isOnlyNonPersonalizedAds() {
        return ElvizaStateData.onlyNonPersonalizedAds;
    }

    public static boolean isOrientationCacheEnabled() {
        return ElvizaStateData.orientationCacheEnabled;
    }

    /**
     * @return Whether adaptive banner ads are shown when available.
     */
    public static boolean isShowAdaptiveBannerAdsWhenAvailable() {
        return ElvizaStateData.adaptiveBannerAdsEnabled;
    }

    /**
     * Reports ElvizaInternal.testMode, the flag set by enableTestAds. While it is true,
     * CountryFilter allows every partner in every country.
     */
    public static boolean isTestModeEnabled() {
        return ElvizaMainInternal.isTestModeEnabled();
    }

    public static void requestAppOpenAds(String appOpenAdId,
      boolean appOpenFlag,
      AppOpenAdListener appOpenListener
    ) {
        // Only stores the request details; a second call overwrites the id, flag and listener from
        // the first.
        ElvizaStateData.appOpenAdsEnabled = true;
        ElvizaStateData.appOpenAdId = appOpenAdId;
        ElvizaStateData.appOpenListener = appOpenListener;
        ElvizaStateData.appOpenFlag = appOpenFlag;
    }

    /**
     * Sets the automated test mode. With BYPASS_ALL_ADS, init does nothing.
     * @param mode (BYPASS_ALL_ADS | LIMITED_MEDIATION)
     */
    public static void setAutomatedTestMode(AutomatedTestMode mode) {
        automatedTestMode = mode;
    }

    public static void setCustomSegmentProperty(Context context, String key, String value) {
        ElvizaMainInternal.setCustomSegmentProperty(context, key, value);
    }

    /**
     * Ignored when googleFamilyPolicyMode is null.
     */
    public static void setGoogleFamilyPolicyMode(
      GoogleFamilyPolicyMode googleFamilyPolicyMode,
      boolean onlyNonPersonalizedAds
    ) {
        if (googleFamilyPolicyMode == null) return;
        // The mode and onlyNonPersonalizedAds are written together, so onlyNonPersonalizedAds
        // changes only when a non-null mode is passed.
        ElvizaStateData.googleFamilyPolicyMode = googleFamilyPolicyMode;
        ElvizaStateData.onlyNonPersonalizedAds = onlyNonPersonalizedAds;
    }

    public static void setTotalInAppPurchases(Context context, float dollarAmount) {
        ElvizaMainInternal.setTotalInAppPurchases(context, dollarAmount);
    }

    public static void setUserId(Context context, String userId) {
        ElvizaMainInternal.setUserId(context, userId);
    }

    /**
     * Has no effect.
     */
    public static void showAdaptiveBannerAdsWhenAvailable(boolean adaptiveBannerAdsEnabled) {
    }
}
