/*
 * A single shared instance fetches the init config for an API key, groups the parsed partners by
 * key and initialises one mediator per group. It tracks progress in InitState and reports through
 * a stored InitCallback. init() blocks re-entry, runs fetchInitConfig on the calling thread and
 * retries by recursion after an IOException. fetchInitConfig discards a response that arrived
 * after the timeout, and initMediators runs each group's mediator init and records a success
 * timestamp. The background worker reads getPartners() and isInitialized() to decide what to
 * prefetch.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Is a singleton.
 */
@Deprecated
class ChocolateInternalNonActivity {
    private static final String LOG_TAG = "ChocolateInternalNonActivity";

    public enum InitState {
        not_initialized,
        initializing,
        initialized,
        failed
    }

    /**
     * The timeout is checked only after the response arrives and does not abort the request. For
     * example, a fetch taking 8000 ms gives elapsed 8000 > 7000, so the state becomes failed and
     * the response is thrown away.
     */
    private static final long INIT_TIMEOUT_MS = 7 * 1000; // 7 seconds

    /**
     * Kept across calls. A later init with a null callback reuses the one already stored.
     */
    private InitCallback callback;
    private InitState state = InitState.not_initialized;

    private static final String INIT_TIMESTAMP_KEY = "com.vdopia.ads.lw.INIT_TIMESTAMP_NON_ACTIVITY";

    private static ChocolateInternalNonActivity INSTANCE = new ChocolateInternalNonActivity();

    /**
     * Counts attempts that ended in IOException. It is reset to 0 after a response is parsed and
     * when the retry limit is hit.
     */
    private int retryCount;

    /**
     * Replaced as a whole by each parsed config. Until then it is the empty map made in the
     * constructor.
     */
    private Map<String, List<Partner>> partnersByKey;

    private ChocolateInternalNonActivity() {
        partnersByKey = new HashMap<>(60);
    }

    public static ChocolateInternalNonActivity getInstance() {
        return INSTANCE;
    }

    private long initStartTime;

    private void markSuccessTimestamp(final Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(INIT_TIMESTAMP_KEY, System.currentTimeMillis()).apply();
        } catch (Exception ex) {
            ChocolateLogger.e(LOG_TAG, "markSuccessTimestamp() failed", ex);
        }
    }

    /**
     * Exceptions from the HTTP call or parsing propagate to init(), which treats IOException as
     * retryable and anything else as a failure.
     */
    private void fetchInitConfig(final Context context, final String chocolateApiKey) throws Exception {

        // The URL embeds the API key followed by a fixed version path segment.
        String getInitConfigUrl = "https://ads.example/adrerver/ssp/v4/getinitconfig/" + chocolateApiKey + "/5.0.4";
        CachedHttpMessage message = new CachedHttpMessage(context, chocolateApiKey, getInitConfigUrl);
        final String response = message.getString();
        final long elapsed = System.currentTimeMillis() - initStartTime;
        if (elapsed > INIT_TIMEOUT_MS) {
            ChocolateLogger.e(LOG_TAG, "Chocolate.init() timed out: " + (System.currentTimeMillis() - initStartTime));
            this.state = InitState.failed;

            if (callback != null) {
                callback.onError("init failed. please try again.");
            }
        } else {
            final Map<String, List<Partner>> partnersMap = ElvizaInternal.parseInitConfigPartners(context, response);
            this.partnersByKey = partnersMap;

            // Initialize each mediator with its partners
            retryCount = 0;

            initMediators(context, partnersMap);
        }
    }

    /**
     * With an empty map the state becomes initialized and the callback is called, but no timestamp
     * is saved.
     */
    private void initMediators(final Context context, final Map<String, List<Partner>> partnersMap) {
        if (partnersMap.size() == 0) {
            ChocolateLogger.w(LOG_TAG, "No partners to initialize, but that's ok.");
            state = InitState.initialized;
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // For each group, the first partner decides which mediator is created, and the whole list
        // is passed to its init. Groups with a null or empty list, or no mediator, are skipped. A
        // throwing mediator is logged and does not stop the others.
        for (final String partnerNameUpscaled : partnersMap.keySet()) {
            final List<Partner> partnerList = partnersMap.get(partnerNameUpscaled);

            if (partnerList != null && partnerList.size() > 0) {
                List<Partner> partnersToUse = partnerList;

                final Mediator mediator = MediationPartnerFactoryUtil.createMediator(partnerList.get(0), context);
                if (mediator != null) {
                    try {
                        mediator.init(context, partnersToUse);
                    } catch (Throwable throwable) {
                        ChocolateLogger.e(LOG_TAG, "mediator.init failed: " + MediatorUtils.getPartnerName(mediator), throwable);
                    }
                }
            }
        }
        // Written even if some mediator inits threw, since those errors were caught above.
        markSuccessTimestamp(context);
        state = InitState.initialized;

        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Saves a non-empty key, stores the callback, enforces the retry limit, then fetches the
     * config synchronously.
     */
    public void init(final Context context, final String chocolateApiKey, final InitCallback callback) {
        if (!TextUtils.isEmpty(chocolateApiKey)) {
            LVDOAdUtil.saveApiKey(context, chocolateApiKey);
        }

        ChocolateLogger.d(LOG_TAG, "init()");
        if (callback != null) {
            this.callback = callback;
        }

        // Trace: the first call gets an IOException and sets retryCount to 1, then recurses. The
        // second call gets an IOException, sets it to 2 and recurses. The third call sees 2 here
        // and fails, so there are two fetch attempts in total.
        if (retryCount >= 2) {
            retryCount = 0;
            state = InitState.failed;
            if (this.callback != null) {
                this.callback.onError("init failed. please try again.");
            }
            return;
        }

        // Only the initializing state blocks, and it does so without calling back. An already
        // initialized or failed instance fetches again.
        if (state == InitState.initializing) {
            ChocolateLogger.w(LOG_TAG, "init alreadying initializing: " + chocolateApiKey);
            return;
        }

        // The timeout clock restarts on every attempt, retries included.
        initStartTime = System.currentTimeMillis();
        state = InitState.initializing;
        try {
            ChocolateLogger.d(LOG_TAG, "getInitConfig() retryCount: " + retryCount);
            fetchInitConfig(context, chocolateApiKey);
        } catch (IOException e) {
            retryCount++;
            // Resetting to not_initialized lets the recursive call get past the initializing
            // guard.
            state = InitState.not_initialized;
            init(context, chocolateApiKey, this.callback);
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "Chocolate.init() failed", e);
            state = InitState.failed;
            // Only this error is posted to the UI thread, and it uses the stored callback. The
            // timeout and retry-limit errors run on the calling thread.
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ChocolateInternalNonActivity.this.callback != null) {
                        ChocolateInternalNonActivity.this.callback.onError("init failed. please try again.");
                    }
                }
            });
        }
    }

    public Map<String, List<Partner>> getPartners() {
        return partnersByKey;
    }

    public boolean isInitialized() {
        return this.state == InitState.initialized;
    }

    public boolean isInitializing() {
        return this.state == InitState.initializing;
    }
}
