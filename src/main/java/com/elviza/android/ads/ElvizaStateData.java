/*
 * Holds library-wide settings as mutable static fields that ElviZaAds writes and reads. The
 * initial values here are the defaults an app gets until it calls the matching setter.
 */
package com.elviza.android.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

/* Shared elviza state data */
class ElvizaStateData {

    // Library static variables
    public static boolean orientationCacheEnabled = true;
    public static boolean adaptiveBannerAdsEnabled = false;

    public static boolean appOpenAdsEnabled = false;
    public static AppOpenAdListener appOpenListener;
    public static boolean appOpenFlag   = false;
    public static String appOpenAdId;

    /**
     * A weak reference, so the stored activity can still be collected; readers then get null.
     */
    public static WeakReference<Activity> activityRef;
    public static ElviZaAds.GoogleFamilyPolicyMode googleFamilyPolicyMode = ElviZaAds.GoogleFamilyPolicyMode.none;
    public static boolean onlyNonPersonalizedAds;

    // Constructor
    private ElvizaStateData() {

    }
}
