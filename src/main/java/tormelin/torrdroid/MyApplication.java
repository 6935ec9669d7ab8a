/*
 * Sets up the process at application start: it checks the installed APKs, then creates the shared
 * analytics, config and consent singletons, applies the saved theme and gives WebView a separate
 * data folder for secondary processes. It also observes the process lifecycle, cancelling
 * notification 2 whenever the app comes to the foreground. The database helper is closed on
 * terminate.
 */
package tormelin.torrdroid;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.atomic.AtomicReference;

import analytics.AnalyticsTracker;
import appcompat.ThemeHelper;
import config.AppComponent;
import config.ConfigStore;
import consent.ConsentManager;
import measurement.AssetLoader;
import notification.NotificationHelper;
import splits.ApkCheck;
import splits.ApkChecker;
import splits.PackageSource;
import analytics.Analytics;

public class MyApplication extends Application implements DefaultLifecycleObserver {

	public MarkerInterface mainActivity;

	@Override
	public final void onCreate() {
		AtomicReference<Boolean> status = ApkCheck.status;
		PackageManager packageManager = getPackageManager();
		PackageSource packageSource = new PackageSource(this, packageManager);
		ApkChecker apkChecker = new ApkChecker(this, Runtime.getRuntime(), packageSource, ApkCheck.status);
		// When APKs are missing, only an analytics event is logged and the method returns before
		// super.onCreate, so no singleton, theme or lifecycle observer is set up.
		if (apkChecker.isMissingApks()) {
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			firebaseAnalytics.logEvent("missingApks", null);
			return;
		}
		super.onCreate();
		AssetLoader assetLoader = new AssetLoader(this);
		// Singletons are created only when still null, so a repeated onCreate in the same process
		// keeps the existing instances.
		if (AnalyticsTracker.instance == null) {
			AnalyticsTracker.instance = new AnalyticsTracker(assetLoader);
		}

		// Set theme before any activity is created
		String theme = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"theme", getString(R.string.pref_theme_value_default));
		// Any saved value other than light or dark, such as the default, leaves the night mode
		// unchanged.
		if (theme.equals(getString(R.string.pref_theme_value_light))) {
			ThemeHelper.applyTheme(AppCompatDelegate.MODE_NIGHT_NO);
		} else if (theme.equals(getString(R.string.pref_theme_value_dark))) {
			ThemeHelper.applyTheme(AppCompatDelegate.MODE_NIGHT_YES);
		}

		// From API 28 on, WebView data cannot be shared between processes, so each non-main
		// process gets a data folder suffixed with its process name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getProcessName();
			String packageName = getPackageName();
			if (!packageName.equals(processName))
				WebView.setDataDirectorySuffix(processName);
		}

		ConfigStore configStore = new ConfigStore(this);
		if (AppComponent.instance == null) {
			AppComponent.instance = new AppComponent(configStore, 3);
		}

		ConsentManager consentManager = new ConsentManager();
		if (Analytics.instance == null) {
			Analytics.instance = new Analytics(consentManager);
		}

		// Registers for process-wide start and stop, which makes onStart run each time the app as
		// a whole enters the foreground.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	@Override
	public final void onStart(LifecycleOwner owner) {
		NotificationHelper notificationHelper = new NotificationHelper(this);
		// Cancels the untagged notification with id 2.
		notificationHelper.notificationManager.cancel(null, 2);
	}

	@Override
	public final void onTerminate() {
		// The platform calls onTerminate only in emulated processes, so this close cannot be
		// relied on for real devices.
		DatabaseHelper.getInstance(this).close();
		super.onTerminate();
	}

}
