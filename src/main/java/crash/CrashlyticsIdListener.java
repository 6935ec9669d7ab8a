/*
 * Handles the completed task that yields the analytics app instance id.
 */
package crash;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Gives Crashlytics the analytics app instance id as user id, once: crashlytics_id_set is saved
 * when it has been set.
 */
public final class CrashlyticsIdListener implements OnCompleteListener<String> {

    public final SharedPreferences prefs;

    public CrashlyticsIdListener(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onComplete(Task<String> task) {
        // A failed task or a null id leaves both the user id and the saved flag untouched.
        if (task.isSuccessful() && task.getResult() != null) {
            FirebaseCrashlytics.getInstance().setUserId(task.getResult());
            prefs.edit().putBoolean("crashlytics_id_set", true).apply();
        }
    }
}
