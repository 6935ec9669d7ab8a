/*
 * Static helpers for the ad code: thread dispatch between the main looper and worker threads, an
 * API key cached in a static field and saved in default shared preferences, device and app facts,
 * and tracking calls that pass Mediator objects to TrackingHelper. fetchAdvertisingId stores the
 * advertising id in LVDOConstants.advertisingId, and getAdIdentifier reads it back, falling back
 * to ANDROID_ID while it is null. fetchApiKey runs loadApiKey, then setApiKey, then the callback,
 * so getApiKey and getCachedApiKey see the result afterwards. apiKey and appVersionCode are plain
 * static fields shared by every caller.
 */
package com.elviza.android.ads;

import helpers.MessageBuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final public class LVDOAdUtil {
    /**
     * Holds only static members; the private constructor blocks instantiation.
     */
    private LVDOAdUtil() {
    }

    private static final String LOG_TAG = "LVDOAdUtil";
    private static final String API_KEY_PREF_KEY = "com.vdopia.ads.lw.API_KEY";
    /**
     * One shared formatter; the pattern gives 19-character strings with zero-padded fields.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        // Runs once at class load, so every format call, getFormattedDate included, renders GMT
        // whatever the device time zone is.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static final String EVENT_FAIL = "Fail";
    public static final String EVENT_CLICK = "Click";
    public static final String EVENT_LOAD = "Load";
    public static final String EVENT_SHOWN_ERROR = "ShownError";
    public static final String EVENT_CLOSE = "Close";


    /**
     * BatteryManager.isCharging exists from API level 23; a null context throws before it is
     * reached.
     */
    public static boolean isCharging2(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm.isCharging();
    }

    /**
     * fetchApiKey calls exactly one of these methods per request, from onPostExecute.
     */
    public interface ApiKeyCallback {
        void onFoundApiKey(String apiKey);

        void onApiKeyNotFound();
    }

    /**
     * Prefers the id cached by fetchAdvertisingId; while that is null, ANDROID_ID is read instead.
     * Any exception gives a fixed marker string rather than propagating, but the ANDROID_ID lookup
     * itself may still return null.
     */
    public static String getAdIdentifier(Context context) {
        String identifier;
        try {
            identifier = LVDOConstants.advertisingId;
            if (identifier == null) {
                identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "getAdIdentifier failed", e);
            identifier = "fallback-error";
        }

        return identifier;
    }

    /**
     * Codes 0, 2 and 3 map to RESPONSE_EMPTY and 1 to MALFORMED_RESPONSE; any other value, such as
     * 4 or -1, maps to NON_SECURE.
     */
    public static LVDOConstants.LVDOAdStatus getAdStatus(int status) {
        switch (status) {
            case 0:
            case 2:
            case 3:
                return LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY;
            case 1:
                return LVDOConstants.LVDOAdStatus.MALFORMED_RESPONSE;
            default:
                return LVDOConstants.LVDOAdStatus.NON_SECURE;
        }
    }

    /**
     * Reads only the static field, never preferences; it stays null until setApiKey, saveApiKey or
     * a successful loadApiKey stores a key.
     */
    public static String getCachedApiKey() {
        return apiKey;
    }

    /**
     * Hashes the UTF-8 bytes of the input and returns 64 lowercase hex characters, two per digest
     * byte.
     */
    public static String sha256Hex(String string) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(string.getBytes("UTF-8"));
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0 to 255, so byte -1 becomes "ff" and not
            // "ffffffff".
            String Hex = Integer.toHexString(bytes[i] & 0xFF);
            // Values below 16, such as 0x0a, give one digit ("a"), so a leading zero keeps every
            // byte two characters wide.
            if (Hex.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(Hex);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads a raw resource into a string.
     *
     * @param context context
     * @param rawId   raw resource id
     * @return String
     */
    public static String readRawResource(Context context, int rawId) throws IOException {
        // Reads the stream in 4096-byte chunks and decodes each chunk with the platform default
        // charset.
        InputStream inputStream = context.getResources().openRawResource(rawId);
        StringBuilder builder = new StringBuilder();
        byte[] bytes = new byte[4096];
        int length;
        while ((length = inputStream.read(bytes)) != -1) {
            builder.append(new String(bytes, 0, length));
        }
        inputStream.close();
        return builder.toString();
    }

    /**
     * Process-wide key cache shared by setApiKey, saveApiKey, loadApiKey, getApiKey and
     * getCachedApiKey; null means no key is known yet.
     */
    private static String apiKey;

    /**
     * Same chunked read as readRawResource, but from the asset manager by name; a missing asset
     * makes open throw IOException to the caller.
     */
    public static String readAsset(Context context, String assetName) throws IOException {
        InputStream inputStream = context.getAssets().open(assetName);

        StringBuilder builder = new StringBuilder();
        byte[] bytes = new byte[4096];
        int length;
        while ((length = inputStream.read(bytes)) != -1) {
            builder.append(new String(bytes, 0, length));
        }
        inputStream.close();
        return builder.toString();
    }

    /**
     * Returns "" for a null request; otherwise returns the request's targeting string with a
     * geoType pair appended.
     */
    public static String appendGeoType(AdRequest adRequest, Context context) {
        if (adRequest == null) {
            return "";
        }

        String targetingParams = adRequest.buildTargetingParams();

        // "2" when neither is set, "1" when a location is set (it wins even if geo is also set),
        // "3" when only geo is set. Example: geo present and no location gives targeting +
        // "geoType=3".
        String geoType = "2";
        if (adRequest.getLocation() != null) {
            geoType = "1";
        } else if (adRequest.getGeo() != null) {
            geoType = "3";
        }

        try {
            // No separator is added here, so the pair follows buildTargetingParams' output
            // directly.
            targetingParams += ("geoType" + "=" + geoType);
        } catch (Exception e) {
            MessageBuilder.logException("", e, LOG_TAG);
        }

        return targetingParams;
    }

    /**
     * Reports prefetch as off for any context.
     */
    public static boolean isPrefetchEnabled(Context context) {
        return false;
    }

    /**
     * Replaces the cache, even with null, and returns the argument; nothing is written to
     * preferences (saveApiKey does that).
     */
    public static String setApiKey(String apiKey) {
        LVDOAdUtil.apiKey = apiKey;
        return apiKey;
    }

    /**
     * Same as runOnWorkerThread with Thread.NORM_PRIORITY.
     */
    public static Thread runOnBackgroundThread(Runnable r) {
        return runOnWorkerThread(r, Thread.NORM_PRIORITY);
    }

    /**
     * Off the main thread the runnable runs inline and the current thread is returned, so the
     * caller waits until it finishes and the priority is not applied. On the main thread a new
     * thread is started with the given priority.
     */
    public static Thread runOnWorkerThread(Runnable r, int priority) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                r.run();
            } catch (Exception ex) {
                ChocolateLogger.e(LOG_TAG, "runOnWorkerThread failed:", ex);
            }

            return Thread.currentThread();
        }

        // Wrapping means a Throwable inside the new thread is logged rather than ending it with an
        // uncaught exception.
        Runnable wrappedRunnable = wrapRunnable(r);

        Thread t = new Thread(wrappedRunnable);
        t.setPriority(priority);
        t.start();
        return t;
    }

    /**
     * Gives the visible part of the view as a percentage of its full area, truncated toward zero,
     * or 0 when nothing is visible.
     */
    public static int getViewDisplayPercentage(View view, View rootView) {

        Rect _Rect = new Rect();

        if (rootView != null)
            rootView.getHitRect(_Rect);

        // getLocalVisibleRect overwrites _Rect with the visible part in the view's own coordinates
        // and returns false when no part is visible.
        if (view.getLocalVisibleRect(_Rect)) {
            int ViewHeightFull = view.getHeight();
            double ViewWidthFull = view.getWidth();
            int top = _Rect.height();
            double left = _Rect.width();
            // The locals are reused: ViewWidthFull becomes the full area and ViewHeightFull the
            // visible area. Example: a 200x100 view showing 200x50 gives 10000 / 20000 * 100 = 50.
            ViewWidthFull = ViewWidthFull * ViewHeightFull;
            ViewHeightFull = top * (int) left;
            return Double.valueOf(((double) ViewHeightFull / (double) ViewWidthFull) * 100).intValue();
        }

        return 0;
    }

    /**
     * Returns null for a detached view; the cast throws ClassCastException when the parent is a
     * ViewParent that is not a View, as at the top of a window.
     */
    public static View getViewParent(View v) {
        return (View) v.getParent();
    }

    /**
     * Called on the main thread, the lookup runs on a new thread; called elsewhere, it runs inline
     * and blocks the caller, as runOnBackgroundThread does.
     */
    public static void fetchAdvertisingId(final Context context) {
        // Getting Android Advertising Id
        runOnBackgroundThread(new Runnable() {
            public void run() {

                // Once an id is cached it is kept for the life of the process and no new lookup is
                // made.
                if (TextUtils.isEmpty(LVDOConstants.advertisingId) == false) {
                    return;
                }

                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    LVDOConstants.advertisingId = idInfo.getId();
                    ChocolateLogger.d(LOG_TAG, "ADIDENTIFIER : " + LVDOConstants.advertisingId);
                } catch (Throwable t) {
                    MessageBuilder.logThrowable("Error getting Google Play Services AD ID: ", t, LOG_TAG);
                }
            }
        });
    }

    /**
     * Calls clear() on each mediator on the main thread, directly when already there and by
     * posting otherwise.
     */
    public static void clearResources2(final List<Mediator> mediators) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<Mediator> mlocal = mediators;
                if (mlocal == null) {
                    return;
                }
                for (int i = 0; i < mlocal.size(); i++) {
                    // Each clear has its own try, so one failure, or a null element's
                    // NullPointerException, is logged and the loop carries on with the rest.
                    try {
                        Mediator tempMediator = mlocal.get(i);
                        tempMediator.clear();
                    } catch (Exception ex) {
                        ChocolateLogger.e(LOG_TAG, "clearResources() failed", ex);
                    }
                }
            }
        });
    }

    /**
     * Synchronized on the class, so it is serialized with fireTrackEvent2 and expireMediators; a
     * null mediator is logged and nothing is sent.
     */
    public static synchronized void fireTrackEventForMeasure(Mediator mediator, String measure) {
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireTrackEvent(mediator == null) please investigate!");
            return;
        }
        TrackingHelper.sendMediatorTrackerWithPfr(ElvizaMainInternal.getAppContext(), mediator, measure);
    }

    /**
     * Same as fireTrackEventForMeasure, but uses sendMediatorTracker with no measure.
     */
    public static synchronized void fireTrackEvent2(Mediator mediator) {
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireTrackEvent(mediator == null) please investigate!");
            return;
        }
        TrackingHelper.sendMediatorTracker(ElvizaMainInternal.getAppContext(), mediator);
    }

    /**
     * Makes one pass over the list: AD_AVAILABLE becomes LOST, and a null status becomes TIMEOUT
     * or RESPONSE_EMPTY. Each changed mediator is reported to MediationStateManager with false and
     * added to one immediate batch; any other status is left alone and not sent. A null list
     * throws NullPointerException.
     */
    public static synchronized void expireMediators(List<Mediator> mediators, boolean isRewarded, String placement) {
        List<Mediator> expiredMediators = new ArrayList<>(16);

        for (int i = 0; i < mediators.size(); i++) {
            Mediator mediator = mediators.get(i);
            if (mediator.getAdStatus() == LVDOConstants.LVDOAdStatus.AD_AVAILABLE) {
                mediator.setAdStatus(LVDOConstants.LVDOAdStatus.LOST);
                MediationStateManager.updateState(MediatorUtils.getPartnerName(mediator), placement, false);
                expiredMediators.add(mediator);
                continue;
            }

            if (mediator.getAdStatus() == null) {
                mediator.setAdStatus(LVDOConstants.LVDOAdStatus.TIMEOUT);
                MediationStateManager.updateState(MediatorUtils.getPartnerName(mediator), placement, false);

                // The short-run cutoff is 35000 for rewarded and 6000 otherwise. Example: a
                // non-rewarded mediator at 4000 becomes RESPONSE_EMPTY and one at 7000 stays
                // TIMEOUT, while a rewarded one at 7000 becomes RESPONSE_EMPTY.
                if (isRewarded) {
                    if (mediator.getElapsedTime() < 35000) {
                        mediator.setAdStatus(LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY);
                    }
                } else if (mediator.getElapsedTime() < 6000) {
                    mediator.setAdStatus(LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY);
                }
                expiredMediators.add(mediator);
            }
        }

        // The batch is sent even when no mediator changed.
        TrackingHelper.sendBatchImmediate(ElvizaMainInternal.getAppContext(), expiredMediators);
    }

    /**
     * Current time in GMT, through the shared DATE_FORMAT.
     */
    public static String getFormattedDate() {
        Date date = new Date();
        return DATE_FORMAT.format(date);
    }

    public static void fireRewardAdCompleteTrack2(
            final Mediator mediator,
            String auctionId,
            String userIdentifier,
            String rewardName,
            String rewardAmount,
            final boolean isS2SEnabled
    ) {
        // With no mediator no URL can be built, so every argument is logged and nothing is sent.
        if (mediator == null) {
            StringBuilder debugStringBuilder= new StringBuilder();
            debugStringBuilder.append("fireRewardAdCompleteTrack() failed. uuuuuu.");

            debugStringBuilder.append(" mediator: ");
            debugStringBuilder.append(mediator);
            debugStringBuilder.append(" rewardedUserId: ");
            debugStringBuilder.append(userIdentifier);
            debugStringBuilder.append(" rewardedName: ");
            MessageBuilder.appendAll(debugStringBuilder, rewardName, " rewardedAmount: ", rewardAmount, " isS2SEnabled: ");
            debugStringBuilder.append(isS2SEnabled);

            ChocolateLogger.e("trklogs",debugStringBuilder.toString());

            return;
        }

        // The placement comes from the mediator itself, not from a parameter.
        String url = mediator.buildRewardCompleteUrl(auctionId, userIdentifier, rewardName, rewardAmount, mediator.getPlacement(), isS2SEnabled);
        ChocolateLogger.i(LOG_TAG,"fireRewardAdCompleteTrack. uuuuu. isS2SEnabled: "+ isS2SEnabled + " final url: "+ url);

        executeHttpGet(url, MediatorUtils.getPartnerName(mediator), "reward complete");
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Returns the cache when set; otherwise reads default shared preferences and caches any
     * non-null value found. Returns null when neither holds a key or the read throws.
     */
    public static String loadApiKey(Context context) {
        if (apiKey != null) {
            return apiKey;
        }
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // This local shadows the static field, hence the class-qualified assignment below.
            String apiKey = prefs.getString(API_KEY_PREF_KEY, null);
            if (apiKey != null) {
                LVDOAdUtil.apiKey = apiKey;
            }
            return apiKey;
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "getApiKey() failed", e);
        }
        return null;
    }

    public static void fetchApiKey(final Context context, final ApiKeyCallback callback) {
        // loadApiKey runs in doInBackground, and its result reaches onPostExecute.
        AsyncTask<Void, String> getApiKeyAT = new AsyncTask<Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return loadApiKey(context);
            }

            @Override
            public void onPostExecute(String apiKey) {
                // The loaded value is cached before the check, so the callback reports that same
                // value, and a null result takes the not-found branch.
                LVDOAdUtil.setApiKey(apiKey);
                if (LVDOAdUtil.getCachedApiKey() != null) {
                    callback.onFoundApiKey(LVDOAdUtil.getCachedApiKey());
                } else {
                    callback.onApiKeyNotFound();
                }
            }
        };
        getApiKeyAT.execute();
    }

    /**
     * Null until the first successful getAppVersionCode; a failure leaves it null, so the next
     * call tries again.
     */
    private static Long appVersionCode;
    public static final String LOCAL_BROADCAST_ACTION = "ChocolateLocalBroadcastMessage";

    /**
     * Returns the cached value when present; otherwise looks up the package info of the app
     * context.
     */
    public static long getAppVersionCode() {
        Long cachedVersionCode = appVersionCode;
        if (cachedVersionCode != null) {
            return cachedVersionCode;
        }

        try {
            Context context = ElvizaMainInternal.getAppContext();

            PackageInfo pi = ElvizaMainInternal.getAppContext().getPackageManager().getPackageInfo(context.getPackageName(), 1);

            // From API 28 the long version code is used; older releases read the int versionCode,
            // widened to long.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                appVersionCode = pi.getLongVersionCode();
            } else {
                appVersionCode = (long) pi.versionCode;
            }

            return appVersionCode;
        } catch (Exception e) {
            MessageBuilder.logException("getAppVersionCode failed: ", e, LOG_TAG);
            // 0 is returned for any failure, including a null app context, and it is not cached.
            return 0L;
        }
    }

    public static int getAdSoundResource() {
        return R.raw.ad_bg_sound;
    }

    /**
     * @return true if less than the threshold percentage of the maximum heap is still available.
     */
    public static boolean isLowMemory() {
        // Treats maxMemory as the ceiling and totalMemory, the heap reserved so far, as used.
        // Example: max 256 MB and total 253 MB gives about 1.17% free, below 1.5, so the result is
        // true; total 200 MB gives about 21.9%, so it is false.
        try {
            long avail = Runtime.getRuntime().maxMemory();
            long used = Runtime.getRuntime().totalMemory();
            float availPct = (1 - ((float) used / (float) avail)) * 100;

            boolean isLowMemory = availPct < LOW_MEMORY_THRESHOLD_PERCENT;
            ChocolateLogger.i(LOG_TAG, "memstat. avail: " + avail + " used: " + used + " avail%: " + availPct + " isLow: " + isLowMemory);
            return isLowMemory;
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "isLowMemory failed ", e);
        }
        return false;
    }

    /**
     * Catches Throwable, Errors included, so posted and new-thread work logs failures rather than
     * ending the thread.
     */
    private static Runnable wrapRunnable(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    ChocolateLogger.e(LOG_TAG, "wrapped runnable failed:", t);
                }
            }
        };
    }

    /**
     * On the main thread the runnable runs inline before this returns; elsewhere it is posted to
     * the main looper and runs later.
     */
    public static void runOnUiThread(Runnable r) {
        boolean isMainThread = Looper.getMainLooper() == Looper.myLooper();

        if (isMainThread == false) {
            new Handler(Looper.getMainLooper()).post(wrapRunnable(r));
        } else {
            try {
                r.run();
            } catch (Throwable t) {
                ChocolateLogger.e(LOG_TAG, "runOnUiThread failed", t);
            }
        }
    }

    /**
     * Always posts to the main looper, even when called from it, so the runnable runs no sooner
     * than delayMillis later.
     */
    public static void postDelayed(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(wrapRunnable(r), delayMillis);
    }

    /**
     * Returns 0 for null, non-numeric or out-of-range input such as "abc" or "3000000000", so a 0
     * result can't be told apart from "0".
     */
    public static int parseIntSafe(String str) {
        try {
            if (str != null) {
                return Integer.parseInt(str);
            }
        } catch (Throwable e) {
        }

        return 0;
    }

    /**
     * Queues an HttpGetRunnable for the URL on the WorkQueueManager singleton; the request runs
     * whenever the manager executes it.
     */
    public static void executeHttpGet(String url, String partnerName, String tracker) {
        ChocolateLogger.i(LOG_TAG, "executeHttpGet uuuuu. url: "+ url);
        WorkQueueManager manager = WorkQueueManager.getInstance();
        manager.execute(new HttpGetRunnable(manager, url, "insecure"));
    }

    /**
     * The in-memory key is set before the preferences write, so it is set even if the write
     * throws; apply() saves to disk without waiting.
     */
    public static void saveApiKey(Context context, String apiKey) {
        try {
            LVDOAdUtil.apiKey = apiKey;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(API_KEY_PREF_KEY, apiKey).apply();
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "saveApiKey() failed", e);
        }
    }

    /**
     * A null mediator is logged at debug level and dropped; otherwise the numeric partner fields
     * are turned into strings with + "" before sending.
     */
    public static void fireImpressionOrClickTrack2(Mediator mediator, String measure) {
        if (mediator == null) {
            ChocolateLogger.d("trklogs", "fireImpressionOrClickTrack() failed. mediator null.  please investigate.  measure: " + measure);
            return;
        }
        TrackingHelper.sendFullTracker(ElvizaMainInternal.getAppContext(), mediator.getPlacement(), measure, mediator.mPartner.getPartnerId(), mediator.mPartner.getBidPrice() + "", mediator.mPartner.getBidder(), mediator.mPartner.getPriority() + "", mediator.getElapsedTime() + "", mediator.getAdType(), mediator.getAuctionId());
    }

    /**
     * Percent of the maximum heap; isLowMemory compares its free share against it.
     */
    private static final float LOW_MEMORY_THRESHOLD_PERCENT = 1.5F;

    /**
     * Calls the static getAdvertisingIdInfo by reflection, with a null receiver, then getId on the
     * result. Lookup failures propagate, and a failure inside the call arrives wrapped in
     * InvocationTargetException.
     */
    private static String reflectAdvertisingId(Context context) throws Throwable {
        Method getAdvIdInfoMeth = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class);
        getAdvIdInfoMeth.setAccessible(true);
        Object adInfo = getAdvIdInfoMeth.invoke(null, context);
        Method getIdMeth = adInfo.getClass().getMethod("getId");
        Object idObj = getIdMeth.invoke(adInfo);
        return (String) idObj;
    }

    /**
     * Null gives ""; any other tag is prefixed with " TAG: ".
     */
    private static String formatTag(String tag) {
        if (tag == null) return "";
        return MessageBuilder.concat(" TAG: ", tag);
    }

    /**
     * Returns true if the user is currently on a tablet by reading the isTablet flag from /res/values/bools.xml
     */
    public static boolean isTablet(Context context) {
        // A null context or a missing isTablet resource gives false; the failure is logged.
        if (context == null) return false;
        try {
            boolean isTablet = context.getResources().getBoolean(com.elviza.android.ads.R.bool.isTablet);
            return isTablet;
        } catch (Throwable e) {
            MessageBuilder.logThrowable("Resources.NotFoundException isTablet : ", e, LOG_TAG);
        }

        return false;
    }

    /**
     * A null context gives "phone", because isTablet returns false for it.
     */
    public static String getDeviceType(Context context) {
        return isTablet(context) ? "tablet" : "phone";
    }

    /**
     * No null check here, unlike the neighbouring getters; the annotation suppresses the lint
     * warning about hardware ids.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName(Context context) {
        if (context == null) return "";

        String name = context.getString(context.getApplicationInfo().labelRes);

        ChocolateLogger.v("medlogs", "app name is .." + name);

        return name;
    }

    public static String getAppBundleId(Context context) {
        if (context == null) return "";

        // Read from the application context, so it is the app's package whatever kind of context
        // is passed.
        String name = context.getApplicationContext().getPackageName();
        ChocolateLogger.v("medlogs", "app bundle is .." + name);
        return name;
    }

    /**
     * Returns "" for a null context and "Unknown" when the package is not found; versionName
     * itself may be null.
     */
    public static String getAppVersionName(Context context) {
        if (context == null) return "";

        final PackageManager packageManager = context.getPackageManager();

        String version;
        try {
            PackageInfo pinfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ChocolateLogger.info(LOG_TAG, e);
            version = "Unknown";
        }

        return version;
    }

    /**
     * Null messages are dropped; all others go out at debug level.
     */
    public static void log(final String tag, String msg) {
        if (msg == null) {
            return;
        }
        ChocolateLogger.d(tag, msg);
    }

    /**
     * Returns "wifi", the mobile subtype name (for example "LTE"), "unknown" for other connected
     * types, and null when not connected or on any exception.
     */
    public static String getConnectionType(Context context) {
        try {
            // Check connection
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network's details decide the reported connection type.
            NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                ChocolateLogger.i(LOG_TAG, "getType: " + networkInfo.getType() + " getExtraInfo: " + networkInfo.getExtraInfo() + " getSubtypeName: " + networkInfo.getSubtypeName() +
                        " getState: " + networkInfo.getState() + " getTypeName: " + networkInfo.getTypeName());

                String connType = "unknown";
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connType = "wifi";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Concatenation turns a null subtype name into the string "null" rather than
                    // returning null.
                    connType = "" + networkInfo.getSubtypeName();
                }
                return connType;
            }
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "getInternetConnectionTypeString failed: ", e);
        }

        return null;
    }

    /**
     * True only when an active network exists and is connected; a null context logs a warning and
     * returns false.
     */
    public static boolean isInternetAvailable(Context context) {
        if (context == null) {
            ChocolateLogger.w(LOG_TAG, "context is null");
            return false;
        }
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();

        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "isInternetAvailable failed: ", e);
        }
        return false;
    }

    /**
     * Returns "" for null or empty input; otherwise the MD5 digest as 32 uppercase hex characters.
     */
    private static String md5Hex(String msg) {
        String digest = "";
        if ((msg == null) || (msg.length() <= 0))
            return digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(msg.getBytes(), 0, msg.length());
            // Signum 1 reads the digest as unsigned, and %032X restores leading zeros that
            // BigInteger drops, so a digest starting 0x0F keeps "0F".
            return String.format(Locale.US, "%032X", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            ChocolateLogger.info(LOG_TAG, e);
            return msg.substring(0, 32);
        }
    }
}
