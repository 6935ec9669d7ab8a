/*
 * Each log() call raises count by one and writes the new total to the debug log; the consent
 * manager is only held.
 */
package analytics;

import android.util.Log;

import consent.ConsentManager;

/**
 * Counts the app's usage marks (searches, site requests, consent answers, engine log lines) and
 * writes each to the log. MyApplication sets the instance.
 */
public final class Analytics {

    public static Analytics instance;

    public final ConsentManager consentManager;
    public int count;

    public Analytics(ConsentManager consentManager) {
        this.consentManager = consentManager;
    }

    /**
     * Synchronized so that calls from several threads never lose an increment.
     */
    public synchronized void log() {
        count++;
        Log.d("Analytics", "mark " + count);
    }
}
