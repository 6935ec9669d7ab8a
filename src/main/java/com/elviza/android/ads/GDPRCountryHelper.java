/*
 * Decides whether the device is in a GDPR country and caches the answer both in static fields and
 * in the default shared preferences, looking it up again at most once a day.
 */
package com.elviza.android.ads;

import helpers.MessageBuilder;

import android.content.Context;
import android.preference.PreferenceManager;

class GDPRCountryHelper {
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final String COUNTRY_CHECK_KEY = "com.elviza.android.ads.COUNTRY_CHECK_KEY";
    private static final String IS_GDPR_COUNTRY_KEY = "com.elviza.android.ads.IS_GDPR_COUNTRY";
    private static long lastCountryCheckTime = 0;
    private static boolean cachedGdprCountry = false;

    public static boolean isGDPRCountry(Context context) {
        try {
            // A time of zero means this process has not loaded the cache yet, so both values are
            // read from preferences. If nothing was stored, the time stays zero and the next check
            // recomputes at once.
            if (lastCountryCheckTime == 0) {
                lastCountryCheckTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(COUNTRY_CHECK_KEY, 0);
                cachedGdprCountry = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_GDPR_COUNTRY_KEY, false);
            }
            // Example: a check saved 25 hours ago exceeds 86,400,000 ms, so the country is looked
            // up again and the new time and result are saved; a check from 23 hours ago reuses the
            // cached answer.
            if (System.currentTimeMillis() - lastCountryCheckTime > ONE_DAY_MILLIS) {
                cachedGdprCountry = GDPRUtil.gdprCountries.contains(GDPRUtil.getCountryCode(context));
                lastCountryCheckTime = System.currentTimeMillis();
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong(COUNTRY_CHECK_KEY, lastCountryCheckTime)
                        .putBoolean(IS_GDPR_COUNTRY_KEY, cachedGdprCountry)
                        .apply();
            }
            return cachedGdprCountry;
        } catch (Throwable t) {
            MessageBuilder.logThrowable("isGDPRCountry failed: ", t, "GDPRCountryHelper");
            // If anything fails, the result is false and the cached answer is reset to false. The
            // check time is left unchanged, so the next call tries again.
            cachedGdprCountry = false;
            return false;
        }
    }
}
