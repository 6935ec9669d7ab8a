package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote settings: values come from Remote Config, with the defaults below where it has none.
 */
public final class ConfigStore {

    public static long startupDelay = 2000L;
    public static long adDelayMillis = 1000L;

    public final SharedPreferences prefs;
    public final FirebaseRemoteConfig remoteConfig;

    public ConfigStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(defaults());
    }

    static Map<String, Object> defaults() {
        Map<String, Object> d = new HashMap<>();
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
        return (int) remoteConfig.getLong(key);
    }
}
