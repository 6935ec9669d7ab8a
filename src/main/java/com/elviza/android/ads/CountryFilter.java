package com.elviza.android.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each demand partner's supported country codes in memory, backed by the default shared
 * preferences so the lists survive a process restart.
 */
class CountryFilter {

    private static final String TAG = "CountryFilter";

    private static final String PREF_KEY_PREFIX = "fscn_";
    private static final String SUPPORTED_COUNTRIES_KEY = "supportedCountries";

    // static members
    public static Hashtable<String, Set<String>> partnerCountries;

    /*
     * Reads the "supportedCountries" list of every entry in "demandPartners", keyed by the
     * partner's "name", and caches each list in the default shared preferences.
     */
    public static void ingest(Context context, JSONObject jResponse) {
        // The map is replaced before any checks, so a response without "demandPartners" leaves it
        // empty. Preferences written earlier are not removed, and they are not reloaded while the
        // map is non-null.
        partnerCountries = new Hashtable<>(20); // start with enough for 20 partners..
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            if (!jResponse.has("demandPartners")) {
                /* No demand partners in the response - nothing to ingest. */
                return;
            }
            JSONArray dps = jResponse.getJSONArray("demandPartners");
            for (int i = 0; i < dps.length(); i++) {
                JSONObject dp = dps.getJSONObject(i);
                // The workflow is this:
                // 1. See if we have supported countries set in the response:
                //    a. if not null, simply use the array as the country list when filtering.
                //    b. if null, dont try to filter any country, since supported countries are not
                //      required for an adapter, and not all of them have the list.

                if (dp.has("supportedCountries")) {
                    JSONArray countriesArray = dp.getJSONArray("supportedCountries");
                    // An empty list adds no entry, so the partner is treated as allowed
                    // everywhere.
                    if (countriesArray.length() > 0) {
                        Set<String> countriesSet = new HashSet<>();
                        for (int j = 0; j < countriesArray.length(); j++) {
                            countriesSet.add(countriesArray.getString(j));
                        }
                        // A missing "name" throws and ends the whole loop. Partners stored before
                        // it stay stored.
                        partnerCountries.put(dp.getString("name"), countriesSet);
                        prefs.edit().putStringSet(PREF_KEY_PREFIX + dp.getString("name"
                               ), countriesSet).apply();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops ingestion at that partner, leaving earlier entries in place.
            ChocolateLogger.e(TAG, "ingest failed", e);
        }
    }

    public static boolean isPartnerAllowed(Context context, String partnerName) {
        return isPartnerAllowedInCountry(context, partnerName, null);
    }

    /**
     * A null country means the device's first locale country. Test mode allows every partner.
     */
    public static boolean isPartnerAllowedInCountry(Context context, String partnerName, String country) {
        if (ElviZaAds.isTestModeEnabled()) {
            return true;
        }
        // Rebuilds the map from every "fscn_" preference key, e.g. "fscn_abc" becomes partner
        // "abc".
        if (partnerCountries == null) {
            /* Nothing ingested in this process yet: re-ingest from the cached preferences */
            partnerCountries = new Hashtable<> (20);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> partnerCountryCodes = prefs.getAll();
            for(String key : partnerCountryCodes.keySet()) {
                if (key.startsWith(PREF_KEY_PREFIX)) {
                    partnerCountries.put(
                      key.substring(PREF_KEY_PREFIX.length()),
                      prefs.getStringSet(key, new HashSet<String>())
                    );
                }
            }
            ChocolateLogger.w(
              TAG,
              "static partner countries was cleared out. re-ingested. size: "
              + partnerCountries.size()
            );
        }

        try {
            if (country == null) {
                // Locale country codes are normally uppercase, such as "US".
                country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            }
            if (partnerCountries.containsKey(partnerName)) {
                // Exact, case-sensitive match against the ingested strings.
                return partnerCountries.get(partnerName).contains(country);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "isCountrySupported failed", e);
        }
        /* Partners without a country list, or a failed lookup, count as supported. */
        return true;
    }

}
