/*
 * Records the fetch outcome as the trace's success metric, 1 or 0. Only after a successful fetch
 * does it chain an activation, and that activation's completion copies the flag into
 * SharedPreferences.
 */
package config;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.metrics.Trace;

/**
 * Ends a Remote Config fetch: activates the fetched values, keeps "gdprApplicable" in the
 * preferences that the consent helpers read, and stops the refresh trace.
 */
public final class ConfigRefreshListener implements OnCompleteListener<Void> {

    public final ConfigStore configStore;
    public final Trace trace;

    public ConfigRefreshListener(ConfigStore configStore, Trace trace) {
        this.configStore = configStore;
        this.trace = trace;
    }

    @Override
    public void onComplete(Task<Void> task) {
        trace.putMetric("success", task.isSuccessful() ? 1L : 0L);
        if (task.isSuccessful()) {
            configStore.remoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> activateTask) {
                    // This runs inside the activation callback, so getBoolean reads the activated
                    // value rather than the one in use before the fetch.
                    configStore.prefs.edit().putBoolean("gdprApplicable", configStore.getBoolean("gdprApplicable")).apply();
                }
            });
        }
        // Runs straight away, without waiting for the activation started above.
        trace.stop();
    }
}
