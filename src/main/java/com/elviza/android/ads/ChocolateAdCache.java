/*
 * Keeps fetched ads in a process-wide static map keyed by a caller string, storing the fetcher
 * task whose parsed result later lookups reuse. Hashtable synchronizes each call, and put replaces
 * any earlier entry for the same key.
 */
package com.elviza.android.ads;

import java.util.Hashtable;
import java.util.Map;

/**
 * In memory cache that stores fetched VAST/VPAID ads by key.
  */
final class ChocolateAdCache {
    public static final String TAG = "ChocolateAdCache";

    private static Map<String, ChocolateAdFetcherTask> cache = new Hashtable<>(10);

    public ChocolateAdCache() {
    }

    public static ChocolateAdFetcherTask getAd(String key) {
        ChocolateAdFetcherTask adTask = cache.get(key);

        ChocolateLogger.i(TAG, "get: " + key + " entry: " + adTask);

        return adTask;
    }

    public static void putAd(String key, ChocolateAdFetcherTask adTask) {
        ChocolateAdFetcherTask oldTask = cache.put(key, adTask);

        ChocolateLogger.i(TAG, "put: " + key + " ChocolateAdFetcherTask: " + adTask + " previous entry: " + oldTask);
    }

    /**
     * Removes the entry only when the mediator's partner name equals the Chocolate partner string;
     * otherwise it returns null and leaves the cache unchanged.
     */
    public static ChocolateAdFetcherTask removeAd(Mediator mediator, String key) {
        if (!MediatorUtils.getPartnerName(mediator).equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
            return null;
        }

        ChocolateAdFetcherTask entry = cache.remove(key);

        ChocolateLogger.i(TAG, "remove: " + key + " removed entry: " + entry);

        return entry;
    }
}
