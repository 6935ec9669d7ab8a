package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import measurement.AssetLoader;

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
}
