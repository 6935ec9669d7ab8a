/*
 * Records which network and ad type pairs have a request in flight, in one static map shared by
 * every caller. Marking a pair stores the current time, and clearing it removes the entry. A check
 * treats an entry older than 45 seconds as stale: it removes the entry and reports false. Every
 * map access locks on the map itself. clearAdRequestInProgress2 clears each mediator's partner
 * through the same setter.
 */
package com.elviza.android.ads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class maintains the mediation state across the ad lifecycle.
 */
final class MediationStateManager
{
    private static final String TAG = "MediationStateManager";

    // Requests older than this are no longer treated as in progress.
    private static final long IN_PROGRESS_TIMEOUT_MS = 45 * 1000L;

    /**
     * Keys are the network name joined directly to the ad type with no separator. A null part
     * becomes the text "null" in the key.
     */
    private static Map<String, Long> inProgressRequests = new HashMap<>(128);

    public MediationStateManager()
    {
    }

    /**
     * Marking the same pair again overwrites its time and restarts its 45 second window.
     */
    public static void setAdRequestInProgress2(String networkName, String adType, boolean isInProgress)
    {
        synchronized (inProgressRequests)
        {
            if (isInProgress)
            {
                ChocolateLogger.d(TAG, "setAdRequestInProgress(true) " + networkName + adType);
                inProgressRequests.put(networkName + adType, System.currentTimeMillis());
            }
            else
            {
                ChocolateLogger.d(TAG, "setAdRequestInProgress(false) " + networkName + adType);
                inProgressRequests.remove(networkName + adType);
            }
        }
    }

    /**
     * A null or empty list does nothing. A mediator without a partner gives a null name, so the
     * key cleared is "null" plus the ad type. An exception ends the loop, so mediators after the
     * failing one stay marked.
     */
    public static void clearAdRequestInProgress2(List<Mediator> matchedMediators, String adType)
    {
        if (matchedMediators == null || matchedMediators.isEmpty())
        {
            return;
        }

        try
        {
            for (int i = 0; i < matchedMediators.size(); i++)
            {
                Mediator mediator = matchedMediators.get(i);
                setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), adType, false);
                ChocolateLogger.e(TAG, "clearAdRequestInProgress() " + MediatorUtils.getPartnerName(mediator) + " adType: " + adType);
            }
        }
        catch (Exception ex)
        {
            ChocolateLogger.e(TAG, "clearAdRequestInProgress() failed: ", ex);
        }
    }

    public static boolean isAdRequestInProgress(String networkName, String adType)
    {
        synchronized (inProgressRequests)
        {
            Long lastTime = inProgressRequests.get(networkName + adType);
            if (lastTime == null)
            {
                ChocolateLogger.d(TAG, "isAdRequestInProgress(false) " + networkName + adType);
                return false;
            }

            long diff = System.currentTimeMillis() - lastTime;
            // The test is strictly greater. An entry marked at 1000 ms and checked at 46000 ms is
            // 45000 ms old and still in progress; checked at 46001 ms it is 45001 ms old and gets
            // removed.
            if (diff > IN_PROGRESS_TIMEOUT_MS)
            {
                inProgressRequests.remove(networkName + adType);
                ChocolateLogger.d(TAG, "isAdRequestInProgress(false) timeout: " + networkName + adType);
                return false;
            }
            ChocolateLogger.d(TAG, "isAdRequestInProgress(true) " + networkName + adType);
            return true;
        }
    }
}
