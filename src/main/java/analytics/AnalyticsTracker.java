/*
 * Wraps a FirebaseAnalytics client made from the loader's context. The static track methods turn a
 * TorrentInfo into a bundle holding its hash and source, then send it through the shared instance.
 * That instance must therefore be set before any track method runs.
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import measurement.AssetLoader;

import tormelin.torrdroid.TorrentInfo;

/**
 * The app's analytics events, sent through Firebase Analytics. MyApplication sets the instance.
 */
public final class AnalyticsTracker {

    public static AnalyticsTracker instance;

    public final FirebaseAnalytics analytics;

    public AnalyticsTracker(AssetLoader loader) {
        analytics = FirebaseAnalytics.getInstance(loader.context);
    }

    public void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }

    /** The parameters of a download's events: its info hash and where it was added from. */
    public static Bundle createParams(TorrentInfo info) {
        Bundle params = new Bundle();
        params.putString("hash", info.getInfoHash());
        params.putString("source", info.getSource());
        return params;
    }

    public static void trackStart(TorrentInfo info) {
        instance.logEvent("download_start", createParams(info));
    }

    public static void trackStop(TorrentInfo info) {
        Bundle params = createParams(info);
        // The stop event also carries the torrent's error code, added to the common hash and
        // source.
        params.putInt("code", info.getErrorCode());
        instance.logEvent("download_stop", params);
    }
}
