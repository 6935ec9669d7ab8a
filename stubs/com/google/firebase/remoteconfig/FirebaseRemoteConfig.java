// Stand-in for Firebase Remote Config. Google's server is replaced by a local properties file named
// by the system property "remote.config.file": its values override the defaults that the app sets.
// Without the property (or the file) the defaults hold. The file is read when the instance is made
// (as the last activated values) and again on each fetch(); activate() applies what was fetched.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class FirebaseRemoteConfig {

    public static final String FILE_PROPERTY = "remote.config.file";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active;
    private Map<String, String> fetched;

    private FirebaseRemoteConfig() {
        active = readFile();
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch() {
        // Rereads the file on every call; the library's fetch() is held back by a minimum fetch
        // interval.
        Map<String, String> values = readFile();
        synchronized (this) {
            fetched = values;
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null) return Tasks.forResult(false);
        boolean changed = !fetched.equals(active);
        active = fetched;
        fetched = null;
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            // A non-numeric active value gives 0 here, whereas the library then falls back to the
            // default value.
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim();
        // Only true or 1 count here; the library also takes t, yes, y and on, in any case.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static Map<String, String> readFile() {
        Map<String, String> values = new HashMap<>();
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.isEmpty()) return values;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            Log.w("FirebaseRemoteConfig", "cannot read " + path, e);
            return values;
        }
        for (String name : props.stringPropertyNames()) values.put(name, props.getProperty(name));
        return values;
    }
}
