/*
 * Drives the settings screen under Robolectric: each test opens SettingsActivity, finds its
 * preference fragment, changes preferences the way a user would and checks the stored preferences,
 * the shown summaries and, where a session was started, the settings of SessionManager.instance.
 * The helpers type, choose and check each change one preference and then idle the main looper, so
 * the screen's change listeners have run before any assertion. openSettings skips every test when
 * the native library cannot load, and stopSession stops and clears the static session so no test
 * inherits one from an earlier test.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.swig.libtorrent;
import org.libtorrent4j.swig.settings_pack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import app.torrent.SessionManager;

/** The settings screen builds the libtorrent session manager, whose native library exists for x86_64 only. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The application's default preferences, read directly to see what the screen stored and in
     * which type.
     */
    private SharedPreferences prefs;
    private SettingsActivity activity;
    /**
     * Set by open(); reopening the screen replaces it, so references taken before a reopen point
     * at the old fragment.
     */
    private SettingsActivity.SettingsFragment fragment;

    /**
     * Any Throwable, including a failed native link, counts as not loaded, so assumeTrue turns it
     * into a skipped test rather than an error.
     */
    private static boolean nativeLoaded() {
        try {
            return libtorrent.version() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    @Before
    public void openSettings() {
        // The assumption comes first, so a skipped test leaves prefs and activity null;
        // stopSession still runs and copes with a null instance.
        assumeTrue("libtorrent's native library did not load", nativeLoaded());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        open();
    }

    @After
    public void stopSession() {
        // SessionManager.instance is static and outlives a test, so it is stopped and cleared here
        // for the next test to start from no session.
        if (SessionManager.instance != null) {
            SessionManager.instance.stop();
            SessionManager.instance = null;
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is added by a pending transaction; without running it, findFragmentById
        // could return null.
        activity.getFragmentManager().executePendingTransactions();
        fragment = (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** Types into an edit preference and confirms its dialog. */
    private void type(String key, String text) {
        EditTextPreference preference = (EditTextPreference) pref(key);
        preference.getEditText().setText(text);
        // A positive click only records which button closed the dialog; the dismiss that follows
        // is what makes the preference store the edit text and notify its listener.
        preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
        preference.onDismiss(null);
        // Lets any work the listeners posted to the main looper run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void choose(String key, String value) {
        ((ListPreference) pref(key)).setValue(value);
        ShadowLooper.idleMainLooper();
    }

    private void check(String key, boolean checked) {
        ((TwoStatePreference) pref(key)).setChecked(checked);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only valid after a test has started the session; with no instance this throws a
     * NullPointerException.
     */
    private static SettingsPack session() {
        return SessionManager.instance.settings();
    }

    /**
     * Integer settings are addressed by the swig value of their key.
     */
    private static int intSetting(settings_pack.int_types key) {
        return session().getInteger(key.swigValue());
    }

    @Test
    public void changedSettingsReachTheRunningSession() {
        // The session runs before any preference changes, so each change must be pushed into the
        // live session.
        SessionManager.getInstance(activity).startSession();

        type("max_dl_speed", "100");
        type("max_ul_speed", "50");
        // The typed limits are in KiB/s and the session holds bytes per second: 100 becomes 102400
        // and 50 becomes 51200, while the summary keeps the typed text.
        assertEquals(100 * 1024, session().downloadRateLimit());
        assertEquals(50 * 1024, session().uploadRateLimit());
        assertEquals("100", pref("max_dl_speed").getSummary());

        choose("encrypt_conn", activity.getString(R.string.pref_encrypt_value_forced));
        // Forced encryption on connections sets the incoming policy to pe_forced; unchecking
        // encrypt_out then sets the outgoing policy to pe_disabled.
        assertEquals(settings_pack.enc_policy.pe_forced.swigValue(), intSetting(settings_pack.int_types.in_enc_policy));
        check("encrypt_out", false);
        assertEquals(settings_pack.enc_policy.pe_disabled.swigValue(), intSetting(settings_pack.int_types.out_enc_policy));
        choose("encrypt_conn", activity.getString(R.string.pref_encrypt_value_disabled));
        // Choosing disabled both greys out encrypt_in and sets the incoming policy to pe_disabled.
        assertFalse(pref("encrypt_in").isEnabled());
        assertEquals(settings_pack.enc_policy.pe_disabled.swigValue(), intSetting(settings_pack.int_types.in_enc_policy));

        // Proxy values are not applied as they are typed: proxy_apply becomes enabled after edits,
        // pushes type, port and host to the session when clicked, and is disabled again
        // afterwards.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref("proxy_settings"));
        choose("proxy_type", activity.getString(R.string.pref_proxy_type_socks5_value));
        type("proxy_address", "127.0.0.1");
        type("proxy_port", "1080");
        assertTrue(pref("proxy_apply").isEnabled());
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref("proxy_apply"));
        assertEquals(settings_pack.proxy_type_t.socks5.swigValue(), intSetting(settings_pack.int_types.proxy_type));
        assertEquals(1080, intSetting(settings_pack.int_types.proxy_port));
        assertEquals("127.0.0.1", session().getString(settings_pack.string_types.proxy_hostname.swigValue()));
        assertFalse(pref("proxy_apply").isEnabled());
    }

    @Test
    public void portIsKeptAsANumberAndReachesTheSession() {
        SessionManager.getInstance(activity).startSession();
        check("randomize_port", false);
        // With randomize_port off, the session listens on the stored port, 6881 before anything is
        // typed.
        assertEquals(SessionManager.listenEndpoints(6881), session().listenInterfaces());

        type("port", "6890");
        // getInt would throw ClassCastException if the port were stored as a String, so this
        // proves the typed text is kept as an int.
        assertEquals(6890, prefs.getInt("port", -1));
        assertEquals(SessionManager.listenEndpoints(6890), session().listenInterfaces());

        check("randomize_port", true);
        // With randomize_port on, the listen endpoints follow the separately stored random_port
        // instead of port.
        assertEquals(SessionManager.listenEndpoints(prefs.getInt("random_port", -1)), session().listenInterfaces());

        // The screen opens again on the stored number.
        open();
        // The reopened screen shows the stored int 6890 as its summary, and an empty entry leaves
        // that stored value unchanged.
        assertEquals("6890", pref("port").getSummary());
        type("port", "");
        assertEquals(6890, prefs.getInt("port", -1));
    }

    /**
     * No session is started here, so the limits only reach the preferences and summaries.
     */
    @Test
    public void limitsWithoutASessionOnlyChangeTheSummary() {
        type("max_dl_speed", "0");
        type("max_ul_speed", "20");
        // A limit of 0 shows the default summary text instead of the number, while 20 is shown and
        // stored as the string "20".
        assertEquals(activity.getString(R.string.rate_limit_summary_default), pref("max_dl_speed").getSummary());
        assertEquals("20", pref("max_ul_speed").getSummary());
        assertEquals("20", prefs.getString("max_ul_speed", null));
    }

    @Test
    public void darkThemeAppliesAndBackReportsIt() {
        // The night mode recreates the screen on the next looper turn, which is left unrun here.
        ((ListPreference) pref("theme")).setValue(activity.getString(R.string.pref_theme_value_dark));
        // The default night mode changes at once, before the recreation that the test never lets
        // run.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(activity.getString(R.string.pref_theme_dark), pref("theme").getSummary());
        activity.onBackPressed();
        // Back finishes with result code 3 and leaves SettingsActivity.themeChanged false.
        assertEquals(3, Shadows.shadowOf(activity).getResultCode());
        assertFalse(SettingsActivity.themeChanged);
        // The default night mode is process-wide, so it is restored for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void aboutEntryOpensTheAboutScreen() {
        // Clicking how_to_use starts AboutActivity.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref("how_to_use"));
        assertEquals(AboutActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiOnlyIsBroadcastToTheApp() {
        check("wifi_only", true);
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked; it is limited to the app's own package.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("tormelin.torrdroid.WIFI_SETTINGS_CHANGED", last.getAction());
        assertEquals(activity.getPackageName(), last.getPackage());
        assertTrue(prefs.getBoolean("wifi_only", false));
    }

    @Test
    public void folderPickedInTheChooserBecomesTheStorageFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "downloads");
        // mkdirs returns false when the folder already exists, so this needs a storage directory
        // without it.
        assertTrue(folder.mkdirs());
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), pref("storage_path"));
        Intent request = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(FileChooserDialog.class.getName(), request.getComponent().getClassName());

        // The chooser is built from the intent the screen started plus a path extra; its OK item
        // sets the result intent, which is handed back to the fragment by hand with request code
        // 1.
        FileChooserDialog chooser = Robolectric.buildActivity(FileChooserDialog.class,
                request.putExtra("path", folder.getAbsolutePath())).setup().get();
        Shadows.shadowOf(chooser).clickMenuItem(R.id.filemanager_ok_menu);
        fragment.onActivityResult(1, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());

        // The picked path is both stored and shown as the summary.
        assertEquals(folder.getAbsolutePath(), prefs.getString("storage_path", null));
        assertEquals(folder.getAbsolutePath(), pref("storage_path").getSummary());
    }
}
