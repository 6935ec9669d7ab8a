/*
 * Wraps FirebaseRemoteConfig with typed getters and registers the defaults from defaults() at
 * construction. It also keeps the default SharedPreferences, the same file AppPrefs returns, for
 * callers that store derived flags.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote settings: values come from Remote Config, with the defaults below where it has none.
 * Keys without a default read as "", false or 0; the site URL keys are among them, and their
 * callers then use their built-in addresses.
 */
public final class ConfigStore {

    /**
     * These are mutable process-wide statics; a write anywhere changes them for every reader.
     */
    public static long startupDelay = 2000L;
    public static long adDelayMillis = 1000L;

    public final SharedPreferences prefs;
    public final FirebaseRemoteConfig remoteConfig;

    public ConfigStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Registration is asynchronous, so a read made right after construction may not yet see
        // these defaults.
        remoteConfig.setDefaultsAsync(defaults());
    }

    static Map<String, Object> defaults() {
        Map<String, Object> d = new HashMap<>();
        // After a consent answer the welcome screen follows.
        d.put("showWelcome", true);
        // Downloads before the first rating prompt; "later" adds two more.
        d.put("ask_rating_after_default", 3);
        d.put("share_send_message", "Find and download torrents with this app: market://details?id=tormelin.torrdroid");
        return d;
    }

    public String getString(String key) {
        return remoteConfig.getString(key);
    }

    public boolean getBoolean(String key) {
        return remoteConfig.getBoolean(key);
    }

    public long getLong(String key) {
        return remoteConfig.getLong(key);
    }

    public int getInt(String key) {
        // The cast keeps only the low 32 bits, so a remote value outside int range wraps; a value
        // of 3 stays 3.
        return (int) remoteConfig.getLong(key);
    }
}
