/*
 * Runs a singleton ad SDK startup and keeps small per-device counters in the default shared
 * preferences. The startup path runs init3, which stores the callback, request and key and checks
 * GDPR status, then initPostGdpr, which fetches the remote config on a worker thread with one
 * retry. fetchInitConfig then parses it into demand partners and flags, and initPartners starts
 * each mediator, reports success, and optionally prefetches ads and starts ad quality. initState,
 * callback, adRequest and retryCount are shared across those calls and threads. The static helpers
 * store custom segment properties, A/B test configs, session counts, and per-ad-unit impression
 * caps and pacing.
 */
package com.elviza.android.ads;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elviza.android.ads.quality.ElvizaAdQuality;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that owns the init state machine and the parsed config flags; the static helpers
 * beside it touch only preferences.
 */
class ElvizaInternal {
    private static final String TAG = "ElvizaInternal";
    private static final long initTimeoutMillis = 12000L;  //12s.  timeout and reset init state.
    /**
     * A new session is counted only when more than this much time has passed since the last
     * counted session start.
     */
    private static final long sessionTimeoutMillis = 1800000L; //30 minutes

    // prefs keys
    private static final String initTimestampKey = "com.vdopia.ads.lw.INIT_TIMESTAMP";
    /**
     * Every custom segment property lives in one JSON object, stored as a string under this single
     * key.
     */
    private static final String customSegmentPropsKey = "com.vdopia.ads.lw.CUSTOM_SEGMENT_PROPS";
    private static final String sessionCountKey = "com.vdopia.ads.lw.SESSION_COUNT";
    private static final String lastSessionKey = "com.vdopia.ads.lw.LAST_SESSION";
    /**
     * Each A/B test is stored under this prefix plus the test name, so tests with different names
     * never overwrite each other.
     */
    private static final String abTestKeyPrefix = "com.vdopia.ads.lw.AB_TEST_";

    // caps
    private static long hourMillis = 3600000;
    /**
     * Cap window for any interval type other than hour; the cap code picks between this and
     * hourMillis.
     */
    private static long dayMillis = 86400000;
    /**
     * Per-ad-unit preference keys are built as adUnitId plus a suffix, so each ad unit has its own
     * cap window start, count and last-impression time.
     */
    private static final String startTsSuffix = "_chocolate_start_ts";
    private static final String impressionCountSuffix = "_chocolate_impr_count";

    //pacing
    private static final String lastTsSuffix = "_last_chocolate_ts";

    /**
     * Moves from not_initialized to initializing when a fetch starts, then to initialized or
     * failed. It drops back to not_initialized before a retry or after a non-zero GDPR status.
     */
    public enum InitState {
        not_initialized,
        initializing,
        initialized,
        failed
    }

    /**
     * Read by the guard in initPostGdpr that stops a second concurrent init, and moved to failed
     * lazily by getInitState after the timeout.
     */
    private InitState initState = InitState.not_initialized;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ElvizaInternal instance = new ElvizaInternal();

    /**
     * Set on the worker thread when a fetch begins; it stays 0 until then, and both timeout checks
     * measure from it.
     */
    private long initStartTime;
    /**
     * Empty until a config fetch succeeds, then replaced by the parsed demand partner list.
     */
    private List<SspInitPartnerV4> partners = new ArrayList<>(20);
    /**
     * Only ever replaced by a non-null callback, so a later call that passes null keeps the
     * earlier caller's callback.
     */
    private InitCallback callback;
    private AdRequest adRequest;
    /**
     * Counts failed network fetches for the current init attempt; it is reset to 0 on success and
     * when the retry limit fails the init.
     */
    private int retryCount;
    /**
     * Static so the screen-on receiver is registered at most once per process, even if init
     * succeeds again.
     */
    private static boolean screenReceiverRegistered;

    public static boolean testMode, debugMode, verboseLogging;
    public static String appDomain, appName, appSiteDetail, appStoreUrl, category, publisherDomain, requester;
    /**
     * Keeps this default unless a config reports a US/CA location, in which case a background task
     * replaces it with the stored IAB value.
     */
    public static String usPrivacyString = "1---";

    /**
     * Filled from the config by parseInitConfigV4 (optBoolean, so missing means false), then read
     * by initPartners to choose prefetch and ad quality steps.
     */
    private boolean rewardedEnabled, interstitialEnabled, adQualityEnabled;
    public String country;
    private String adQualityKey;

    private ElvizaInternal() {
    }

    ;

    public static ElvizaInternal getInstance() {
        return instance;
    }

    /**
     * Public entry point; arguments that are null or empty do not clear values stored by an
     * earlier call.
     */
    public void init3(Context context, String apiKey, AdRequest adRequest, InitCallback callback) {
        ElvizaMainInternal.initAppContext(context);
        ChocolateLogger.d(TAG, "init() app version code: " + LVDOAdUtil.getAppVersionCode());
        if (callback != null) {
            this.callback = callback;
        }
        if (!TextUtils.isEmpty(apiKey)) {
            // The key is saved before the GDPR check, so it is stored even if init stops there.
            LVDOAdUtil.saveApiKey(context, apiKey);
        }
        if (adRequest != null) {
            this.adRequest = adRequest;
        }

        //app open
        try {
            // Only the construction is needed here. Any Throwable from it is logged and swallowed,
            // so init still goes on to the GDPR check.
            AppOpenManager appOpenManager = new AppOpenManager((Application) context.getApplicationContext());
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "AppOpenManager error", e);
        }

        GDPRUtil.checkGDPRStatus(context, new GDPRUtil.GDPRStatusListener() {
            @Override
            public void onGDPRStatus(int europeanUnionGDPRStatus) {
                // A non-zero status leaves the SDK not initialized and calls neither onSuccess nor
                // onError. Only status 0 goes on to the network fetch.
                if (europeanUnionGDPRStatus != 0) {
                    initState = InitState.not_initialized;
                } else {
                    initPostGdpr(context, apiKey, adRequest, callback);
                }
            }
        });
    }

    /**
     * Also reached from loadApiKeyAndInit and from its own retry path, both of which skip the GDPR
     * check. The retry guard is checked before the in-progress guard, so a call made after two
     * failed fetches reports the error right away.
     */
    private void initPostGdpr(final Context context, final String apiKey, final AdRequest adRequest, InitCallback callback) {
        ChocolateLogger.d(TAG, "initPostGDPR");
        ElvizaMainInternal.initAppContext(context);
        if (callback != null) {
            this.callback = callback;
        }
        LVDOAdUtil.saveApiKey(context, apiKey);
        if (adRequest != null) {
            this.adRequest = adRequest;
        }

        // Retry trace: the first IOException makes retryCount 1 and a second fetch runs. A second
        // IOException makes it 2, and that re-entry lands here, so at most two fetches are tried
        // before onError.
        if (retryCount >= 2) {
            retryCount = 0;
            initState = InitState.failed;
            if (this.callback != null) {
                this.callback.onError("init failed. please try again.");
            }
            return;
        }
        // Blocks a second concurrent init; the retry path clears the state to not_initialized
        // first, so its own re-entry is not blocked here.
        if (initState == InitState.initializing) {
            ChocolateLogger.w(TAG, "init alreadying initializing: " + apiKey);
            return;
        }
        initState = InitState.initializing;

        (new Thread() {
            @Override
            public void run() {
                // Timing starts inside the worker thread, so thread start-up delay is not counted
                // against the 12 s timeout.
                initStartTime = System.currentTimeMillis();
                try {
                    ChocolateLogger.d(TAG, "getInitConfig() retryCount: " + retryCount);
                    fetchInitConfig(context, apiKey);
                } catch (IOException e) {
                    retryCount++;
                    initState = InitState.not_initialized;
                    // Re-enters on this worker thread, and that call starts a new worker thread
                    // for the next attempt.
                    ElvizaInternal.this.initPostGdpr(context, apiKey, adRequest, ElvizaInternal.this.callback);  //recursive retry
                } catch (Throwable e) {
                    ChocolateLogger.e(TAG, "Chocolate.init() failed", e);
                    initState = InitState.failed;
                    // This error callback is posted to the UI thread, unlike the retry-limit and
                    // timeout errors, which call back on whatever thread detected them.
                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ElvizaInternal.this.callback != null) {
                                ElvizaInternal.this.callback.onError("init failed. please try again.");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Parsing errors, including a config with no demandPartners array, propagate to the worker
     * thread's Throwable catch and fail the init.
     */
    private void fetchInitConfig(final Context context, final String apiKey) throws Exception {
        String initConfigUrl = getInitConfigUrl(apiKey);
        String initConfig = new CachedHttpMessage(context, apiKey, initConfigUrl).getString();

        // A response that arrives more than 12 s after the fetch began is thrown away and the init
        // fails, even if the body is valid.
        if (System.currentTimeMillis() - initStartTime > initTimeoutMillis) {
            ChocolateLogger.e(TAG, "Chocolate.init() timed out: " + (System.currentTimeMillis() - initStartTime));
            initState = InitState.failed;
            if (callback != null) {
                callback.onError("init failed. please try again.");
            }
            return;
        }

        this.partners = parseInitConfigV4(context, initConfig);
        // Cleared only after the parse succeeds, so a later failure starts a fresh two-attempt
        // budget.
        retryCount = 0;
        initPartners(context, partners);
    }

    /**
     * Parses a format such as "banner|320x50" into type "banner" and a 320 by 50 size. A format
     * without "|" throws on the index 1 access, and the caller's catch skips that partner.
     */
    private static void setAdUnitTypeAdSize(Partner partner, String ad_format) {
        String[] ad_size = ad_format.split("\\|");
        partner.setAdUnitType(ad_size[0].trim()); //Set the adUnitType and ready for use
        String[] size = ad_size[1].split("x");
        // A size with no "x" gives only the type, and a zero width or height also leaves the
        // partner's size unset.
        if (size.length > 1) {
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            if (width != 0 && height != 0) {
                // On tablets a 320x50 banner is widened to 728x90; other sizes pass through
                // unchanged.
                if (width == 320 && height == 50 && LVDOAdUtil.isTablet(ElvizaMainInternal.getAppContext())) {
                    width = 728;
                    height = 90;
                }
                AdSize adSize = new AdSize(width, height);
                partner.setAdSize(adSize); //Set the adSize and ready for use
            }
        }
        ChocolateLogger.i(TAG, "setAdUnitTypeAdSize. partnerName: " + partner.getPartnerName() + " adUnitType: " + partner.getType() + " Size: " + partner.getImpliedSize());
    }

    @Deprecated
    public static Map<String, List<Partner>> parseInitConfigPartners(Context context, String initConfig) throws Exception {
        JSONObject initConfigJson = new JSONObject(initConfig);
        try {
            // Country and state are upper-cased, so "us"/"ca" match too. The preference read runs
            // later on a background thread, so usPrivacyString may still hold its old value when
            // this method returns.
            if (initConfigJson.has("StateCode") && initConfigJson.has("CountryCode")) {
                String countryCode = initConfigJson.getString("CountryCode").toUpperCase();
                String stateCode = initConfigJson.getString("StateCode").toUpperCase();
                if (countryCode.equals("US") && stateCode.equals("CA")) {
                    LVDOAdUtil.runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            Context appCtx = ElvizaMainInternal.getAppContext();
                            ElvizaInternal.usPrivacyString = PreferenceManager.getDefaultSharedPreferences(appCtx).getString("IABUSPrivacy_String", "1NNN");
                        }
                    });
                }
            }
            if (initConfigJson.has("AppSiteDetail")) {
                JSONObject appSiteDetailJson = initConfigJson.getJSONObject("AppSiteDetail");
                ElvizaInternal.appDomain = optNonNullString(appSiteDetailJson, "AppDomain");
                ElvizaInternal.appName = optNonNullString(appSiteDetailJson, "AppName");
                ElvizaInternal.appSiteDetail = optNonNullString(appSiteDetailJson, "AppSiteDetail");
                ElvizaInternal.appStoreUrl = optNonNullString(appSiteDetailJson, "AppStoreUrl");
                ElvizaInternal.category = optNonNullString(appSiteDetailJson, "Category");
                ElvizaInternal.publisherDomain = optNonNullString(appSiteDetailJson, "PublisherDomain");
                ElvizaInternal.requester = optNonNullString(appSiteDetailJson, "Requester");
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "parseInitConfig: ", e);
        }

        // Country data is handed off before the partner loop, so it is taken in even if every
        // partner entry fails.
        CountryFilter.ingest(context, initConfigJson);

        Map<String, List<Partner>> partnersMap = new HashMap<>();
        // Top-level values that are not JSON objects throw in getJSONObject and are skipped by the
        // per-entry catch.
        for (Iterator<String> iterator = initConfigJson.keys(); iterator.hasNext(); ) {
            try {
                JSONObject partnerObjJson = initConfigJson.getJSONObject(iterator.next());
                if (partnerObjJson.has("partner_name") && !partnerObjJson.getString("partner_name").equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
                    // In LIMITED_MEDIATION test mode only the two Google partners are kept, and
                    // every other partner is skipped with a log line.
                    if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION) {
                        if (
                                !partnerObjJson.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLE.toString()) &&
                                        !partnerObjJson.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLEADMOB.toString())
                        ) {
                            ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. SKIP: " + partnerObjJson.getString("partner_name"));
                            continue;
                        } else {
                            ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. KEEP: " + partnerObjJson.getString("partner_name"));
                        }
                    }
                    Partner partner = PartnerUtil.parsePartner(partnerObjJson);
                    setAdUnitTypeAdSize(partner, partnerObjJson.getString("ad_format"));
                    // Entries with the same partner name are added to one list, so one name can
                    // map to several ad units.
                    if (partnersMap.containsKey(partner.getPartnerName())) {
                        partnersMap.get(partner.getPartnerName()).add(partner);
                    } else {
                        List<Partner> partners = new ArrayList<>(64);
                        partners.add(partner);
                        partnersMap.put(partner.getPartnerName(), partners);
                    }
                }
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "parseInitConfig: ", e);
            }
        }
        return partnersMap;
    }

    /**
     * Reads the current config shape: app details, feature flags and a demandPartners array, with
     * one SspInitPartnerV4 per array entry.
     */
    private List<SspInitPartnerV4> parseInitConfigV4(Context context
            , String initConfig) throws Exception {
        JSONObject initConfigJson = new JSONObject(initConfig);
        try {
            if (initConfigJson.has("StateCode") && initConfigJson.has("CountryCode")) {
                String countryCode = initConfigJson.getString("CountryCode").toUpperCase();
                String stateCode = initConfigJson.getString("StateCode").toUpperCase();
                if (countryCode.equals("US") && stateCode.equals("CA")) {
                    LVDOAdUtil.runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            Context appCtx = ElvizaMainInternal.getAppContext();
                            ElvizaInternal.usPrivacyString = PreferenceManager.getDefaultSharedPreferences(appCtx).getString("IABUSPrivacy_String", "1NNN");
                        }
                    });
                }
            }
            if (initConfigJson.has("AppSiteDetail")) {
                JSONObject appSiteDetailJson = initConfigJson.getJSONObject("AppSiteDetail");
                appDomain = optNonNullString(appSiteDetailJson, "AppDomain");
                appName = optNonNullString(appSiteDetailJson, "AppName");
                appSiteDetail = optNonNullString(appSiteDetailJson, "AppSiteDetail");
                appStoreUrl = optNonNullString(appSiteDetailJson, "AppStoreUrl");
                category = optNonNullString(appSiteDetailJson, "Category");
                publisherDomain = optNonNullString(appSiteDetailJson, "PublisherDomain");
                requester = optNonNullString(appSiteDetailJson, "Requester");
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "parseInitConfig: ", e);
        }

        // The feature flags and key are set on this instance even if the privacy or app-detail
        // block above threw.
        interstitialEnabled = initConfigJson.optBoolean("isInterstitialEnabled");
        rewardedEnabled = initConfigJson.optBoolean("isRewardedEnabled");
        adQualityEnabled = initConfigJson.optBoolean("isAdQualityEnabled");
        adQualityKey = initConfigJson.optString("adQualityKey");
        this.country = initConfigJson.optString("country");

        List<SspInitPartnerV4> list = new ArrayList<>();

        // getJSONArray throws when demandPartners is missing, which fails the whole init. By
        // contrast, a bad single entry is only logged and skipped inside the loop.
        JSONArray partners = initConfigJson.getJSONArray("demandPartners");
        for (int i = 0; i < partners.length(); ++i) {
            try {
                JSONObject partnerObjJson = partners.getJSONObject(i);
                if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION) {
                    if (
                            !partnerObjJson.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLE.toString()) &&
                                    !partnerObjJson.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLEADMOB.toString())
                    ) {
                        ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. SKIP: " + partnerObjJson.getString("partner_name"));
                        continue;
                    } else {
                        ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. KEEP: " + partnerObjJson.getString("partner_name"));
                    }
                }

                SspInitPartnerV4 init = PartnerUtil.sspInitPartnerV4From(partnerObjJson);
                list.add(init);
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "parseInitConfig: ", e);
            }
        }
        return list;
    }

    /**
     * Calls each partner's mediator init in config order, then marks success. Only after that does
     * it register the screen receiver, start prefetch and start ad quality.
     */
    private void initPartners(Context context, List<SspInitPartnerV4> partners) {
        // An empty partner list marks init done and calls the success callback, but returns before
        // the success timestamp, receiver registration, prefetch and ad quality init.
        if (partners.isEmpty()) {
            ChocolateLogger.w(TAG, "No partners to initialize, but that's ok.");
            initState = InitState.initialized;
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        for (SspInitPartnerV4 sspPartner : partners) {
            // Partners with no matching mediator give null and are skipped; one mediator throwing
            // does not stop the others.
            Mediator mediator = MediationPartnerFactoryUtil.createMediatorV4(sspPartner, context);
            if (mediator != null) {
                try {
                    mediator.initV4(context, sspPartner);
                } catch (Throwable e) {
                    ChocolateLogger.e(TAG, "mediator.init failed: " + MediatorUtils.getMediatorName(mediator), e);
                }
            }
        }

        // The timestamp is written before the state flips and the success callback, so a callback
        // that reads it sees the new value.
        markSuccessTimestamp3(context);

        initState = InitState.initialized;
        // onSuccess runs on the calling thread, which here is the init worker thread, not the UI
        // thread.
        if (callback != null) {
            callback.onSuccess();
        }

        if (!screenReceiverRegistered) {
            // The flag is set before the attempt, so a failed registration is not retried on later
            // inits.
            screenReceiverRegistered = true;
            try {
                IntentFilter screenOnFilter = new IntentFilter();
                screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
                context.getApplicationContext().registerReceiver(new ScreenStateReceiver(), screenOnFilter);
            } catch (Throwable e) {
                ChocolateLogger.e(TAG, "failed to register receiver: ", e);
            }
        }

        // SSP v4 prefetch
        if (interstitialEnabled && rewardedEnabled) {
            InternalRewardedAd.prefetch(context, ensureAdRequest(context), null, new LVDORewardedAdListenerImpl() {
                @Override
                public void onPrefetchFinished() {
                    InternalInterstitialAd.prefetch(context, ensureAdRequest(context), null);
                }
            });
        } else if (rewardedEnabled) {
            InternalRewardedAd.prefetch(context, ensureAdRequest(context), null, new LVDORewardedAdListenerImpl());
        } else if (interstitialEnabled) {
            InternalInterstitialAd.prefetch(context, ensureAdRequest(context), null);
        }

        // init ad quality
        ChocolateLogger.e(TAG, "ad quality. isAdQualityEnabled: " + adQualityEnabled + " adQualityKey: " + adQualityKey);
        // Ad quality starts only when the flag is on and the key is non-empty; optString gives an
        // empty key when it is missing.
        if (adQualityEnabled && !TextUtils.isEmpty(adQualityKey)) {
            try {
                ElvizaAdQuality.initialize(adQualityKey, debugMode);
                ChocolateLogger.e(TAG, "ad quality initialized.  adQualityKey: " + adQualityKey);
            } catch (Throwable e) {
                ChocolateLogger.e(TAG, "ad quality init failed: ", e);
            }
        }
    }

    /**
     * Falls back to a fresh AdRequest without storing it, so each prefetch without a caller
     * request builds its own.
     */
    private AdRequest ensureAdRequest(Context context) {
        AdRequest req = adRequest;
        if (req == null) {
            req = new AdRequest(context);
        }
        return req;
    }

    /**
     * Returns the raw value untouched, but gives null for a missing or empty value or a literal
     * "null" in any case or padding. For example, " NULL " becomes null and " Shop " stays " Shop
     * ".
     */
    private static String optNonNullString(JSONObject initConfigJson, String name) {
        if (initConfigJson == null || name == null) {
            return null;
        }
        String result = initConfigJson.optString(name, null);
        if (!TextUtils.isEmpty(result)) {
            if (result.trim().toLowerCase().equals("null")) {
                return null;
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Stores wall-clock ms of the last successful init; apply writes asynchronously, and a failure
     * only logs.
     */
    private void markSuccessTimestamp3(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putLong(initTimestampKey, System.currentTimeMillis()).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "markSuccessTimestamp() failed", e);
        }
    }

    /**
     * Makes sure a default request exists, then inits from the stored key without a GDPR check.
     * Passing a null callback keeps any callback set by an earlier call.
     */
    public void loadApiKeyAndInit(final Context context) {
        if (adRequest == null) {
            adRequest = new AdRequest(context);
        }
        LVDOAdUtil.fetchApiKey(context, new LVDOAdUtil.ApiKeyCallback() {
            @Override
            public void onApiKeyNotFound() {
                ChocolateLogger.w(TAG, "onApiKeyNotFound");
            }

            @Override
            public void onFoundApiKey(String apiKey) {
                initPostGdpr(context, apiKey, adRequest, null);
            }
        });

    }

    /**
     * Read-modify-write of the whole property object; an empty key is ignored and a null value for
     * an existing key removes it.
     */
    public static void setCustomSegmentProperty2(Context context, String key, String value) {
        try {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(customSegmentPropsKey, null);
            JSONObject json = null;
            if (jsonString != null) {
                json = new JSONObject(jsonString);
            } else {
                json = new JSONObject();
            }
            // A null value for a key that is absent falls through to put. org.json put with null
            // removes a mapping, so this adds nothing.
            if (json.has(key) && value == null) {
                json.remove(key);
            } else {
                json.put(key, value);
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(customSegmentPropsKey, json.toString()).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "setCustomSegmentProperty() failed", e);
        }
    }

    public static String getCustomSegmentProperty2(Context context, String key) {
        try {
            String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(customSegmentPropsKey, null);
            if (jsonString == null) {
                return null;
            } else {
                JSONObject json = new JSONObject(jsonString);
                // Missing keys give null; non-string values are returned in their string form.
                return json.optString(key, null);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getCustomSegmentProperty() failed", e);
        }
        return null;
    }

    /**
     * Rewrites the stored object even when the key was absent, which turns a missing preference
     * into an empty "{}".
     */
    public static void deleteCustomSegmentProperty2(Context context, String key) {
        try {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(customSegmentPropsKey, null);
            JSONObject json = null;
            if (jsonString != null) {
                json = new JSONObject(jsonString);
            } else {
                json = new JSONObject();
            }
            if (json.has(key)) {
                json.remove(key);
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(customSegmentPropsKey, json.toString()).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "deleteCustomSegmentProperty() failed", e);
        }
    }

    public static void deleteAllCustomSegmentProperties2(Context context) {
        try {
            // Removes the preference itself, so getAllCustomSegmentProperties2 returns null
            // afterwards rather than an empty object.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(customSegmentPropsKey).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "deleteAllCustomSegmentProperties() failed", e);
        }
    }

    /**
     * Returns a newly parsed copy, so changes to it are not saved unless written back through the
     * setters.
     */
    public static JSONObject getAllCustomSegmentProperties2(Context context) {
        try {
            String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(customSegmentPropsKey, null);
            if (jsonString != null) {
                JSONObject json = new JSONObject(jsonString);
                return json;
            } else {
                return null;
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getAllCustomSegmentProperties() failed", e);
        }
        return null;
    }

    /**
     * A config whose "action" is "clear" deletes the stored test. Any other config is stored
     * whole, and a null config does nothing.
     */
    public static void setABTest2(Context context, String testName, JSONObject configJson) {
        if (configJson != null) {
            try {
                if (configJson.optString("action", "").equals("clear")) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove(abTestKeyPrefix + testName).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(abTestKeyPrefix + testName, configJson.toString()).apply();
                }
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "setABTest() failed", e);
            }
        }
    }

    /**
     * lastSession is updated only when a session is counted, so it marks a session start, not the
     * last activity. Calls at 0, 20 and 40 minutes count two sessions, at 0 and 40.
     */
    public static void incrementSession2(Context context) {
        try {
            long lastSession = PreferenceManager.getDefaultSharedPreferences(context).getLong(lastSessionKey, 0);
            if (System.currentTimeMillis() - lastSession > sessionTimeoutMillis) {
                int sessionCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(sessionCountKey, 0);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt(sessionCountKey, sessionCount + 1)
                        .putLong(lastSessionKey, System.currentTimeMillis())
                        .apply();
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "incrementSession() failed", e);
        }
    }

    public static int getSessionCount(Context context) {
        // Defaults to 1 before any session is recorded, which matches the value stored by the
        // first incrementSession2 call (0 plus 1).
        int sessionCount = 1;
        try {
            sessionCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(sessionCountKey, 1);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "incrementSession() failed", e);
        }
        return sessionCount;
    }

    public static JSONObject getABTest2(Context context, String testName) {
        try {
            String abTestString = PreferenceManager.getDefaultSharedPreferences(context).getString(abTestKeyPrefix + testName, null);
            if (abTestString == null) {
                return null;
            } else {
                return new JSONObject(abTestString);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getABTest() failed", e);
        }
        return null;
    }

    /**
     * Returns null when the ad may show, or the reason it is blocked. A disabled unit wins first,
     * then the cap, then pacing. Any Throwable is logged and treated as allowed.
     */
    public static LVDOConstants.LVDOAdStatus checkAdStatus(Context context, String adUnitId, MediationResponse.CapInterval capsIntervalType, int maxImpressions, int pacingInterval, boolean isEnabled) {
        if (!isEnabled) {
            return LVDOConstants.LVDOAdStatus.BLKED_AD_CONTROL;
        }
        try {

            // caps
            if (capsIntervalType != null && maxImpressions > 0) {
                long intervalMillis = (capsIntervalType == MediationResponse.CapInterval.hour) ? hourMillis : dayMillis;

                long startTs = PreferenceManager.getDefaultSharedPreferences(context).getLong(adUnitId + startTsSuffix, 0);
                // A window older than its interval no longer blocks, even if the stored count is
                // high; recordImpression2 resets it on the next impression.
                if (startTs > 0 && System.currentTimeMillis() - startTs < intervalMillis) {
                    if (PreferenceManager.getDefaultSharedPreferences(context).getInt(adUnitId + impressionCountSuffix, 0) >= maxImpressions) {
                        return LVDOConstants.LVDOAdStatus.BLKED_CAP;
                    }
                }
            }

            // pacing
            if (pacingInterval > 0) {
                long lastTs = PreferenceManager.getDefaultSharedPreferences(context).getLong(adUnitId + lastTsSuffix, 0);
                // pacingInterval is in minutes: 5 gives 300000 ms since the last recorded
                // impression. With no stored time, lastTs is 0 and the check passes.
                if (System.currentTimeMillis() - lastTs < (pacingInterval * 1000 * 60L)) {
                    return LVDOConstants.LVDOAdStatus.BLKED_PACING;
                }
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "shouldSkipAd() failed", e);
        }

        return null;
    }

    /**
     * Must run for each shown impression, or caps and pacing in checkAdStatus see stale counts.
     * The window starts at the first impression and is reset to count 1 once it has expired.
     */
    public static void recordImpression2(Context context, String adUnitId, MediationResponse.CapInterval capsIntervalType, int maxImpressions) {
        try {
            long now = System.currentTimeMillis();
            if (capsIntervalType != null && maxImpressions > 0) {
                long intervalMillis = (capsIntervalType == MediationResponse.CapInterval.hour) ? hourMillis : dayMillis;

                long startTs = PreferenceManager.getDefaultSharedPreferences(context).getLong(adUnitId + startTsSuffix, 0);
                if (startTs > 0) {
                    if (now - startTs < intervalMillis) {
                        int imprCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(adUnitId + impressionCountSuffix, 0);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(adUnitId + impressionCountSuffix, imprCount + 1).apply();
                    } else {
                        // An expired window restarts now with this impression as its first.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(adUnitId + startTsSuffix, now).putInt(adUnitId + impressionCountSuffix, 1).apply();
                    }
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(adUnitId + startTsSuffix, now).putInt(adUnitId + impressionCountSuffix, 1).apply();
                }
            }
            // The last-impression time is written even without caps, because pacing reads it on
            // its own.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(adUnitId + lastTsSuffix, now).apply();
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "recordImpression() failed", e);
        }
    }

    /**
     * Removes the count, window start and last time together, so the next checkAdStatus has
     * nothing to block on for this unit.
     */
    public static void clearImpressionData(Context context, String adUnitId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(adUnitId + impressionCountSuffix).remove(adUnitId + lastTsSuffix).remove(adUnitId + startTsSuffix).apply();
    }

    /**
     * Returns the stored count as is, even when its cap window has already expired.
     */
    public static int getImpressionCount(Context context, String adUnitId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(adUnitId + impressionCountSuffix, 0);
    }

    public boolean isInitialized() {
        return initState == InitState.initialized;
    }

    public boolean isInitializing() {
        return initState == InitState.initializing;
    }

    /**
     * Besides reading the state, this moves a stuck initializing state to failed once 12 s have
     * passed since the fetch began.
     */
    public InitState getInitState() {
        if (System.currentTimeMillis() - initStartTime > initTimeoutMillis && initState == InitState.initializing) {
            initState = InitState.failed;
        }
        return initState;
    }

    /**
     * The API key goes into the URL path as is, followed by a fixed SDK version segment.
     */
    public static String getInitConfigUrl(String apiKey) {
        return "https://init.sdkhost.example/adrerver/ssp/v4/getinitconfig/" + apiKey + "/5.0.4";
    }
}
