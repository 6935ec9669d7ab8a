/*
 * Checks what the application's start does under Robolectric: it builds the shared singletons and
 * applies the saved theme, every start removes the notification posted under id 2, and an install
 * whose required splits are missing stops before the app component is built. Night mode,
 * ApkCheck.status and AppComponent.instance are static and shared by every test in the process, so
 * each test restores them, in the @After method or in a finally block.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import analytics.AnalyticsTracker;
import config.AppComponent;
import splits.ApkCheck;
import analytics.Analytics;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @After
    public void reset() {
        // Night mode is held statically by AppCompatDelegate, so the dark setting forced below
        // would otherwise carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Clears the split-check result a test may have left behind, so the next start runs the
        // check again.
        ApkCheck.status.set(null);
    }

    @Test
    public void startSetsUpTheSingletonsAndTheTheme() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertNotNull(AppComponent.instance.config);
        assertNotNull(AnalyticsTracker.instance);
        assertNotNull(Analytics.instance);

        // commit writes synchronously, so the onCreate below already reads the dark theme value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("theme", app.getString(R.string.pref_theme_value_dark)).commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void eachStartClearsTheBackgroundNotification() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under id 2, the notification the start is expected to remove.
        manager.notify(2, new Notification());
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Robolectric.buildActivity(HowToUseActivity.class).setup();
        assertTrue(Shadows.shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void missingSplitsStopTheStart() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        // Marks the package as needing its splits through the Play metadata key; the shadow
        // package info has no such metadata until this is set.
        metaData.putBoolean("com.android.vending.splits.required", true);
        info.applicationInfo.metaData = metaData;
        ApkCheck.status.set(null);
        AppComponent kept = AppComponent.instance;
        // With the singleton nulled, a start that returns early leaves it null, which the
        // assertion below checks; finally puts it back for the other tests.
        AppComponent.instance = null;
        try {
            app.onCreate();
            assertNull(AppComponent.instance);
        } finally {
            AppComponent.instance = kept;
        }
    }
}
