/*
 * These Robolectric tests drive SearchService, the search-suggestion watcher and the save form
 * against a local stub of the torrent sites. configure starts the stub once into a shared static
 * field and points the remote settings at it, and every test depends on that. Most tests save a
 * watch row straight into the store, then search starts the service with a listener that records
 * each callback as a string. updated polls those strings for the row's update and rereads the row.
 * A test that searches twice must destroy the first controller, because search overwrites it.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.torrentsites.TorrentSitesServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SearchServiceTest {

    /**
     * Shared by all tests and started only once, so a test that sets down or adds to catalogue has
     * to undo it. configure resets down, and catalogue additions are removed in a finally block.
     */
    public static TorrentSitesServer sites;
    /**
     * Set by search and destroyed in tearDown; it stays null in tests that never call search.
     */
    private ServiceController<SearchService> controller;
    /**
     * The listener callbacks write to this list while the polling loop in updated reads it, so it
     * is a copy-on-write list. Entries look like "updated 7" or "download " plus an info hash.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** Starts the replacement sites once and points the remote settings at them, with extra values. */
    public static void configure(Map<String, String> extra) throws IOException {
        // Started lazily on first use, then reused by every later configure call.
        if (sites == null) sites = new TorrentSitesServer(0).start();
        // The site-down test sets this to true and never clears it, so each configure call turns
        // the sites back on.
        sites.down = false;
        // A fresh temporary file is written for each call and is deleted when the JVM exits.
        File file = File.createTempFile("remote", ".properties");
        file.deleteOnExit();
        sites.writeConfig(file, extra);
        // Set before fetch and activate so that those calls can pick up the file just written.
        System.setProperty("remote.config.file", file.getPath());
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
    }

    @Before
    public void setUp() throws IOException {
        // Each test begins with order "1". A test that needs other extras calls configure again
        // with a full map, which is why order "1" is repeated alongside restrictedKs.
        configure(Map.of("order", "1"));
    }

    @After
    public void tearDown() {
        // Destroys only the last controller; earlier ones are destroyed inside the test before the
        // next search.
        if (controller != null) controller.destroy();
    }

    /**
     * Inserts into the "data" table with updateTime 1 and active set, then reads the row back
     * through queryRecords, so the caller gets a ListItem with its new id. If the insert fails,
     * get(0) throws.
     */
    private ListItem save(String keyword, int type, int limit, boolean autoDownload) {
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("updateTime", 1);
        values.put("active", 1);
        values.put("autoDownload", autoDownload ? 1 : 0);
        values.put("type", type);
        values.put("downLimit", limit);
        TorrentStore store = TorrentStore.getInstance(RuntimeEnvironment.getApplication());
        long id = store.dbHelper.getWritableDatabase().insert("data", null, values);
        return store.queryRecords("_ID = ?", new String[]{String.valueOf(id)}).get(0);
    }

    /** Starts the service as MainActivity does and waits until it reports the watch's row updated. */
    private ListItem search(ListItem watch) throws InterruptedException {
        calls.clear();
        // Only create runs here; startCommand waits until the listener is in place, so no early
        // callback is lost.
        controller = Robolectric.buildService(SearchService.class, new Intent().putExtra("stopSelf", false)).create();
        controller.get().listener = new SearchService.SearchListener() {
            public void onSearchQueued(ListItem item) { calls.add("queued"); }
            public void onSearchStarted(ListItem item, Bundle extras) { calls.add("started"); }
            public void onDownloadStarted(ListItem item, DownloadItem download) { calls.add("download " + download.infoHash); }
            public void onResultsUpdated(ListItem item) { calls.add("updated " + item.id); }
        };
        // startId 1; the restart in the first test uses 2 on the same controller.
        controller.startCommand(0, 1);
        return updated(watch);
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, then throws. On success it rereads the
     * row, because the passed-in watch still holds the values from before the search.
     */
    private ListItem updated(ListItem watch) throws InterruptedException {
        TorrentStore store = TorrentStore.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 300; i++) {
            if (calls.contains("updated " + watch.id)) return store.queryRecords("_ID = ?", new String[]{String.valueOf(watch.id)}).get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("the watch was not searched");
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(ListItem row) {
        List<String> names = new ArrayList<>();
        // extra holds either a collection of results or a message string. This cast assumes
        // results, so a row holding a message would throw ClassCastException.
        for (TorrentItem t : (Collection<TorrentItem>) row.extra) names.add(t.name);
        return names;
    }

    @Test
    public void searchesASavedWatchAndStoresEightResultsSortedWithTheSizeLimit() throws Exception {
        ListItem row = search(save("nature sounds collection", 1, 25, false));

        // 12 hits: the five within 25 MB come first, the largest-seeded others fill up to eight,
        // and the list is sorted by seeds
        assertEquals(List.of("Nature Sounds Collection Vol 12", "Nature Sounds Collection Vol 11",
                "Nature Sounds Collection Vol 10", "Nature Sounds Collection Vol 5", "Nature Sounds Collection Vol 4",
                "Nature Sounds Collection Vol 3", "Nature Sounds Collection Vol 2", "Nature Sounds Collection Vol 1"), names(row));
        // A finished search leaves the row inactive, unlike the adult-content case below, which
        // stays active.
        assertTrue(!row.active);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(Shadows.shadowOf(nm).getNotification(1180279985));

        // a watch saved once that search has ended starts the service's search again
        ListItem next = save("adele hello", 1, 0, false);
        // Runs all pending work on the service handler's looper so the first search is fully
        // settled before the new watch is queued.
        Shadows.shadowOf(controller.get().handler.getLooper()).idle();
        calls.clear();
        controller.get().onSearchQueued(next);
        // Pops the intent that onSearchQueued issued, which shows a finished service starts itself
        // again rather than searching in place.
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("service started again", restart);
        controller.withIntent(restart).startCommand(0, 2);
        assertEquals(List.of("Adele Hello 2015 Single", "Adele Hello Live at the BBC 2016"), names(updated(next)));
    }

    @Test
    public void restrictedWordsAdultRowsAndOtherEpisodesAreLeftOutAndFormatWordsRankFirst() throws Exception {
        // With "bbc" restricted, the "Live at the BBC" hit that the first test finds for the same
        // keyword disappears, so the match ignores case.
        configure(Map.of("order", "1", "restrictedKs", "bbc"));
        assertEquals(List.of("Adele Hello 2015 Single"), names(search(save("adele hello", 1, 0, false))));
        controller.destroy();
        // Type 2 with "1x2" keeps only the S01E02 release and drops the other episodes.
        assertEquals(List.of("Sintel Show S01E02 720p HDTV x264"), names(search(save("Sintel Show 1x2", 2, 0, false))));
        controller.destroy();
        // a film without a format word comes after those with one, whatever its seeds
        assertEquals(List.of("Big Buck Bunny 2008 1080p BluRay x264", "Big Buck Bunny 2008 720p WEBRip",
                "Big Buck Bunny 2008 2160p 4K BluRay x265", "Big Buck Bunny 2008 CAM"), names(search(save("big buck bunny", 2, 0, false))));
        controller.destroy();
        // through the JSON endpoint, whose categories are numeric codes, eight films with a format
        // word fill the list before a film without one, though that one is listed first
        configure(Map.of("order", "B"));
        // Nine films: one without a format word, then eight with "1080p". The list holds eight, so
        // the eight with a format word take every slot.
        List<TorrentSitesServer.Entry> films = new ArrayList<>();
        films.add(new TorrentSitesServer.Entry("Elephants Dream 2006", 700L << 20, 50, 5, "video"));
        for (int i = 1; i <= 8; i++) films.add(new TorrentSitesServer.Entry("Elephants Dream 2006 Part " + i + " 1080p", 700L << 20, 50, 5, "video"));
        sites.catalogue.addAll(films);
        try {
            assertFalse(names(search(save("elephants dream", 2, 0, false))).contains("Elephants Dream 2006"));
        } finally {
            // Removed even if the assertion fails, so later tests search the original catalogue.
            sites.catalogue.removeAll(films);
        }
        controller.destroy();
        configure(Map.of("order", "1", "restrictedKs", "bbc"));
        ListItem adult = search(save("big buck bunny parody", 2, 0, false));
        // When the only hits are adult rows, extra holds this message instead of results, and the
        // row stays active so that it can be retried.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_result_adult_content), adult.extra);
        assertTrue(adult.active);
        // the safe-search prompt's retry, while the service still runs, finds the adult row
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("safe_search", false).commit();
        calls.clear();
        // Called directly while the service from the search above is still running, unlike the
        // restart in the first test.
        controller.get().onSearchQueued(adult);
        assertEquals(List.of("Big Buck Bunny XXX Parody 1080p"), names(updated(adult)));
    }

    @Test
    public void noHitsAndASiteDownGiveTheirOwnMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.result_no_torrents), search(save("no such torrent", 1, 0, false)).extra);
        controller.destroy();
        // Left set to true; the next configure call clears it.
        sites.down = true;
        assertEquals(app.getString(R.string.result_cant_reach_websites), search(save("adele hello", 1, 0, false)).extra);
    }

    @Test
    public void autoDownloadHandsTheFirstHitToTheDownloadService() throws Exception {
        ListItem row = search(save("big buck bunny 1080p", 2, 0, true));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.result_download_started), row.extra);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        DownloadItem item = started.getParcelableExtra("downloadItem");
        // The expected hash comes from the stub's first hit for a narrower query, which ties the
        // download to the top-ranked result.
        assertEquals(sites.find("big buck bunny 1080p bluray", null).get(0).infoHash, item.infoHash);
        assertTrue(calls.contains("download " + item.infoHash));
    }

    @Test
    public void typingThreeLettersFetchesSuggestionsThroughTheProxy() throws Exception {
        // These standard JVM proxy properties route plain-HTTP connections to the stub. They are
        // cleared in the finally block so that later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sites.port()));
        try {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1);
            SuggestionWatcher watcher = new SuggestionWatcher(adapter);
            // Two letters come first, then eight; the adapter is expected to fill only from the
            // longer text.
            watcher.onTextChanged("ad", 0, 0, 2);
            watcher.onTextChanged("adele he", 0, 0, 8);
            // Waits up to about 5 seconds, idling the main looper so that posted adapter updates
            // run.
            for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, adapter.getCount());
            assertEquals("adele hello 2015 single", adapter.getItem(0));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void savedWatchIsSearchedAndShownOnItsCardButAnEmptyKeywordSavesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.bindServices(SearchService.class.getName(), DownloadService.class.getName());
        FragmentActivity activity = Launcher.launch(null);
        ShadowLooper.idleMainLooper();
        SearchFragment page = null;
        // Scans every attached fragment for the search page; if there are several, the last one
        // wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) page = (SearchFragment) f;
        }
        View root = page.getView();
        TorrentStore store = TorrentStore.getInstance(app);
        int before = store.queryRecords(null, null).size();

        // A keyword of only spaces counts as missing: the save shows a toast and adds no row.
        page.searchBox.setText("  ");
        ((Spinner) root.findViewById(R.id.fileType)).setSelection(1);
        root.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.toast_keyword_missing), ShadowToast.getTextOfLatestToast());
        assertEquals(before, store.queryRecords(null, null).size());

        page.searchBox.setText("adele hello");
        ((Spinner) root.findViewById(R.id.fileType)).setSelection(1);
        ((Spinner) root.findViewById(R.id.retry_interval)).setSelection(2);
        root.findViewById(R.id.save).performClick();
        // Reads the row by its exact keyword; get(0) fails if the save stored nothing.
        ListItem saved = store.queryRecords("keyword = ?", new String[]{"adele hello"}).get(0);
        // Spinner positions are stored as they are: fileType position 1 and retry-interval
        // position 2 give 1 and 2.
        assertEquals(1, saved.fileType);
        assertEquals(2, saved.updateTime);
        assertEquals(app.getString(R.string.on_save), ShadowToast.getTextOfLatestToast());

        // the service started by the save searches the sites, and the history card shows the hits
        Launcher.pump(Duration.ZERO);
        // Page 0 of the pager is the history list; the search form is page 1.
        HistoryFragment history = (HistoryFragment) ((MainActivity) activity).pagerAdapter.getFragment(0);
        // Waits up to about 30 seconds for the first card's extra to turn from a message into
        // results.
        for (int i = 0; i < 300 && !(history.adapter.items.get(0).extra instanceof Collection); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Two hits, the same count the first test gets for this keyword.
        assertEquals(2, ((Collection<?>) history.adapter.items.get(0).extra).size());
    }

    @Test
    public void aNotifyOnlyWatchSavedAfterALimitedOneHasNoLimit() throws Exception {
        Launcher.bindServices(SearchService.class.getName(), DownloadService.class.getName());
        MainActivity activity = (MainActivity) Launcher.launch(null);
        ShadowLooper.idleMainLooper();
        SearchFragment page = (SearchFragment) activity.pagerAdapter.getFragment(1);
        View root = page.getView();
        // The first watch sets auto-download and a 15 limit. The second watch below changes only
        // the keyword and type.
        page.searchBox.setText("computer programming volume");
        ((Spinner) root.findViewById(R.id.fileType)).setSelection(1);
        ((CheckBox) root.findViewById(R.id.autoDownload)).setChecked(true);
        ((EditText) root.findViewById(R.id.downLimit)).setText("15");
        root.findViewById(R.id.save).performClick();
        page.searchBox.setText("LibreOffice 7");
        ((Spinner) root.findViewById(R.id.fileType)).setSelection(1);
        root.findViewById(R.id.save).performClick();

        TorrentStore store = TorrentStore.getInstance(RuntimeEnvironment.getApplication());
        // The second row stores 0, so the 15 typed for the earlier watch is not carried over.
        assertEquals(0, store.queryRecords("keyword = ?", new String[]{"LibreOffice 7"}).get(0).downLimit);
    }
}
