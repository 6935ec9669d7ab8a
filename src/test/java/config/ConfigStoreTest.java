/*
 * Tests that ConfigStore takes values from the properties file named by the remote.config.file
 * system property, and that keys the file leaves out keep their defaults. refresh repeats the
 * start-up order of fetching and then activating through ConfigRefreshListener. It then drains the
 * main looper so the completion listener has run before any value is read.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.perf.FirebasePerformance;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearFile() {
        // The property is JVM-wide, so it is cleared after each test. Otherwise
        // withoutAFileTheDefaultsHold could pick up the previous test's file.
        System.clearProperty("remote.config.file");
    }

    /** What MainActivity does at start: fetch, and the refresh listener activates the values. */
    private static void refresh(ConfigStore store) {
        store.remoteConfig.fetch().addOnCompleteListener(
                new ConfigRefreshListener(store, FirebasePerformance.startTrace("remote_config_refresh")));
        // Without idling the main looper, the completion listener might not have run and the
        // fetched values would not yet be active.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fetchedValuesOverrideTheDefaults() throws IOException {
        File file = tmp.newFile("remote.properties");
        try (FileWriter w = new FileWriter(file)) {
            w.write("zooqleUrl=http://127.0.0.1:8080/search?q=\nshowWelcome=false\nmediation=5\n");
        }
        System.setProperty("remote.config.file", file.getPath());
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        refresh(store);

        assertEquals("http://127.0.0.1:8080/search?q=", store.getString("zooqleUrl"));
        assertFalse(store.getBoolean("showWelcome"));
        assertEquals(5, store.getInt("mediation"));
        // a key the file does not name keeps its default
        assertEquals(3, store.getInt("ask_rating_after_default"));
    }

    @Test
    public void withoutAFileTheDefaultsHold() {
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        refresh(store);

        assertTrue(store.getBoolean("showWelcome"));
        assertEquals(3, store.getInt("ask_rating_after_default"));
        // no default: the providers fall back to their built-in address
        assertEquals("", store.getString("TorlockUrl"));
        // A key without a default reads as "" from getString and false from getBoolean.
        assertFalse(store.getBoolean("usePirateBay"));
    }
}
