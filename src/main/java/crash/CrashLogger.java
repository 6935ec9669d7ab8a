/*
 * A single, eagerly created instance forwards each call to FirebaseCrashlytics.getInstance(),
 * fetched anew every time, so callers need no Crashlytics reference of their own.
 */
package crash;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's crash reporter: log lines, custom keys and non-fatal exceptions go to Crashlytics.
 */
public final class CrashLogger {

    private static final CrashLogger instance = new CrashLogger();

    public static CrashLogger getInstance() {
        return instance;
    }

    public void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
