/*
 * Holds partner ads in two process-wide static tables, one for views and one for ad objects. Both
 * are keyed by partner name, size string and placement id joined with slashes. Ad objects are
 * wrapped with their store time and an optional time to live, and getAdObject discards an expired
 * entry when it is read. Views never expire and leave only on remove or clear.
 */
package com.elviza.android.ads;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

public class Cache {
    public static final String TAG = "Cache";
    /**
     * Hashtable is synchronized and rejects null values, so putView with a null view throws
     * NullPointerException. Example key: partner "A", size "320x50" and placement "p1" give
     * "A/320x50/p1". A null placement becomes "A/320x50/null".
     */
    private static final Map<String, View> viewCache = new Hashtable<>();
    private static final Map<String, Wrapper> adObjectCache = new Hashtable<>();

    public static void clearAll() {
        adObjectCache.clear();
        viewCache.clear();

        // clearAll also empties the preroll video cache, which clearAdObjects and clearViews leave
        // alone.
        InternalPreRollVideoAd.clearCache();
    }

    public static void clearAdObjects() {
        adObjectCache.clear();
    }

    public static void clearViews() {
        viewCache.clear();
    }

    public static int viewCount() {
        return viewCache.size();
    }

    public static Object getAdObject(String aPartnerName, String aSizeString, String aPlacementId) {
        Wrapper entry;
        entry = adObjectCache.get(aPartnerName + "/" + aSizeString + "/" + aPlacementId);
        if (entry != null) {
            // A ttl of 0 means the entry never expires. Example: a ttl of 60000 stored 61000 ms
            // ago gives diff 61000 > 60000, so the entry is removed and null returned. At exactly
            // 60000 it is still returned.
            if (entry.ttlMillis != 0) {
                long diff = System.currentTimeMillis() - entry.storedAt;
                if (diff > entry.ttlMillis) {
                    // time to live is expired.
                    ChocolateLogger.i(TAG, "get: " + aPartnerName + " entry: " + entry.value + " expired: " + entry.ttlMillis / 1000);
                    adObjectCache.remove(aPartnerName + "/" + aSizeString + "/" + aPlacementId);
                    return null;
                }
            }
        }

        ChocolateLogger.i(TAG, "get: " + aPartnerName + " entry: " + (entry != null ? entry.value : null));
        return entry != null ? entry.value : null;
    }

    public static View getView(String aPartnerName, String aSizeString, String aPlacementId) {
        View view;
        view = viewCache.get(aPartnerName + "/" + aSizeString + "/" + aPlacementId);
        ChocolateLogger.i(TAG, "get: " + aPartnerName + " entry: " + view);
        return view;
    }

    public static void putAdObject(String aPartnerName, String aSizeString, String aPlacementId, Object anAdObject) {
        // This form stores storedAt and ttl as 0, so the object never expires.
        Wrapper last = adObjectCache.put(aPartnerName + "/" + aSizeString + "/" + aPlacementId, new Wrapper(anAdObject, 0, 0));
        ChocolateLogger.i(TAG, "put: " + aPartnerName + " object: " + anAdObject + " previous entry: " + last);
    }

    public static void putAdObject(String aPartnerName, String aSizeString, String aPlacementId, Object anAdObject, long aTtlMillis) {
        Wrapper last = adObjectCache.put(aPartnerName + "/" + aSizeString + "/" + aPlacementId, new Wrapper(anAdObject, System.currentTimeMillis(), aTtlMillis));
        ChocolateLogger.i(TAG, "put: " + aPartnerName + " object: " + anAdObject + " previous entry: " + last);

    }

    public static void putView(String aPartnerName, String aSizeString, String aPlacementId, View aView) {
        View last = viewCache.put(aPartnerName + "/" + aSizeString + "/" + aPlacementId, aView);
        ChocolateLogger.i(TAG, "put: " + aPartnerName + " view: " + aView + " previous entry: " + last);
    }

    public static Object removeAdObject(String aPartnerName, String aSizeString, String aPlacementId) {
        // Returns the removed Wrapper itself, not its wrapped value, or null when no entry
        // existed.
        Wrapper entry = adObjectCache.remove(aPartnerName + "/" + aSizeString + "/" + aPlacementId);
        ChocolateLogger.i(TAG, "remove: " + aPartnerName + " removed entry: " + entry);
        return entry;
    }

    public static View removeView(String aPartnerName, String aSizeString, String aPlacementId) {
        View entry = viewCache.remove(aPartnerName + "/" + aSizeString + "/" + aPlacementId);
        ChocolateLogger.i(TAG, "remove: " + aPartnerName + " removed entry: " + entry);
        return entry;
    }

    /**
     * Ad object entry: storedAt is wall-clock millis at put time and ttlMillis is the lifetime,
     * with 0 meaning unlimited.
     */
    public static class Wrapper {
        public Object value;

        public long storedAt;

        public long ttlMillis;

        public Wrapper(Object aValue, long aStoredAt, long aTtlMillis) {
            value = aValue;
            storedAt = aStoredAt;
            ttlMillis = aTtlMillis;
        }
    }
}
