/*
 * Drives the main screen end to end under Robolectric, with real SearchService and DownloadService
 * instances bound through Launcher for each test. Every test starts the launcher activity with
 * start(), acts through the same handlers and views a user would, and then checks tabs, dialogs,
 * toasts, started intents or list rows. Because results arrive asynchronously, waitFor alternates
 * main-looper time with real sleeps until a condition holds. saveWatch and addMagnet chain these
 * steps to create a History card or a Downloads row and return its view holder. Stored torrents
 * outlive a test, so each test works with its own hash.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import tormelin.torrdroid.details.TorrentDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // each test adds its own torrent: the torrent store outlives a test
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    /**
     * Each value is 40 hex characters, so magnet links and bare-hash input built from them have
     * the usual info-hash form.
     */
    private static final String HASH2 = "89abcdef0123456789abcdef0123456789abcdef";
    private static final String HASH3 = "fedcba9876543210fedcba9876543210fedcba98";
    private static final String HASH4 = "1111111111111111111111111111111111111111";
    private static final String HASH5 = "2222222222222222222222222222222222222222";
    private static final String HASH6 = "3333333333333333333333333333333333333333";
    private static final String HASH7 = "4444444444444444444444444444444444444444";
    private static final String HASH8 = "5555555555555555555555555555555555555555";
    private static final String HASH9 = "6666666666666666666666666666666666666666";

    /**
     * Each test gets newly made service instances, bound before start() launches the activity so
     * that its binds reach them.
     */
    @Before
    public void services() throws Exception {
        Launcher.bindServices(SearchService.class.getName(), DownloadService.class.getName());
    }

    /**
     * Runs onDestroy on this test's services, even after a failure, before the next test makes its
     * own.
     */
    @After
    public void stopServices() {
        Launcher.stopServices();
    }

    /**
     * The 100 ms pump delivers any service starts from the launch and runs the main-thread work it
     * posted, such as showing the welcome dialog.
     */
    private static MainActivity start(Intent intent) throws Exception {
        MainActivity activity = (MainActivity) Launcher.launch(intent);
        Launcher.pump(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Polls at most 300 times; each round advances the main looper by 20 ms and sleeps 10 ms of
     * real time so work on other threads can move on, which allows about 6 s of looper time and 3
     * s of sleep in total.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Launcher.pump(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a timeout ends in an AssertionError instead of
        // passing quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Fails with ClassCastException when the newest dialog is not an androidx AlertDialog.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on top; its listener runs from the main looper. */
    private static void press(int button) {
        latestAlert().getButton(button).performClick();
        // 50 ms lets the click's follow-up tasks on the main looper run before the caller checks
        // the result.
        Launcher.pump(Duration.ofMillis(50));
    }

    private static DownloadListAdapter downloads(MainActivity activity) {
        // Pager page 2 is the Downloads tab, as the first test asserts.
        return ((DownloadsFragment) activity.pagerAdapter.getFragment(2)).adapter;
    }

    @Test
    public void startsOnSearchTabWithThreeTitledTabsAndWelcomeOnce() throws Exception {
        MainActivity activity = start(null);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("History", tabs.getTabAt(0).getText());
        assertEquals("Search", tabs.getTabAt(1).getText());
        assertEquals("Downloads", tabs.getTabAt(2).getText());
        // Item 1 is Search, so the app opens on the middle tab.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(tabs.getTabAt(1).isSelected());

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.welcome_title),
                ((TextView) welcome.findViewById(R.id.title)).getText().toString());
        welcome.dismiss();
        // The pump lets the dismissal finish before the second launch.
        Launcher.pump(Duration.ofMillis(100));

        // The second launch creates no dialog: the latest dialog is still the dismissed welcome
        // object.
        start(null);
        assertEquals(welcome, ShadowDialog.getLatestDialog());
    }

    @Test
    public void addLinkPrefillsFromClipboardAndListsTheTorrentFirst() throws Exception {
        MainActivity activity = start(null);
        ShadowDialog.getLatestDialog().dismiss();
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = "magnet:?xt=urn:btih:" + HASH + "&dn=linux.iso";
        // The clip is set before the dialog opens, and the field is read right after opening with
        // nothing in between.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));

        // The handler is called directly rather than from a click, so no view is passed.
        activity.onAddLinkClick(null);
        AlertDialog dialog = latestAlert();
        EditText field = dialog.findViewById(R.id.link);
        assertEquals(link, field.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> downloads(activity).indexOfHash(HASH) >= 0);
        // Index 0 means the new torrent sits at the top of the list.
        assertEquals(0, downloads(activity).indexOfHash(HASH));
        // Two seconds of looper time let the pager turn to the Downloads tab, item 2, after the
        // add.
        Launcher.pump(Duration.ofSeconds(2));
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void bareHashBecomesMagnetLink() throws Exception {
        MainActivity activity = start(null);
        activity.onAddLinkClick(null);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.link)).setText(HASH2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> downloads(activity).indexOfHash(HASH2) >= 0);
        assertEquals(0, downloads(activity).indexOfHash(HASH2));
    }

    @Test
    public void viewIntentWithMagnetLinkAddsIt() throws Exception {
        MainActivity activity = start(null);
        // the launch task is singleTask: a link opened while the app runs comes as a new intent
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + HASH3)));

        waitFor(() -> downloads(activity).indexOfHash(HASH3) >= 0);
        assertEquals(0, downloads(activity).indexOfHash(HASH3));
    }

    @Test
    public void coldStartByMagnetLinkKeepsItsRow() throws Exception {
        // the service answers the Downloads page's list request only after a quick add is done
        Handler service = ((DownloadService) Launcher.services.get(DownloadService.class.getName())).handler;
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        // It must be posted before the launch so that the launch's requests queue behind it; the
        // test can only finish if this handler's looper is not the main looper, because pumping
        // the main looper would otherwise run the await and hang.
        service.post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + HASH9)));
        // Half a second of real time lets the activity's requests reach the stalled handler before
        // it is released.
        Thread.sleep(500);
        release.countDown();
        // The handler runs messages in order, so answered counts down only after everything queued
        // during the stall has been handled.
        service.post(answered::countDown);
        answered.await();
        waitFor(() -> downloads(activity).indexOfHash(HASH9) >= 0);
        // The extra second lets any later list answer arrive; the row must still be first
        // afterwards.
        Launcher.pump(Duration.ofSeconds(1));
        assertEquals(0, downloads(activity).indexOfHash(HASH9));
    }

    @Test
    public void addTorrentFileUsesTheSystemPickerFromAndroid11() throws Exception {
        MainActivity activity = start(null);
        // A mounted primary emulated volume is added so the picker's initial location can be built
        // from it.
        Shadows.shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                        "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());
        activity.onAddTorrentClick(null);
        ShadowActivity.IntentForResult pick =
                Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(8, pick.requestCode);
        // The initial URI points at the volume's Download folder, with its colon URL-encoded as
        // %3A.
        assertTrue(pick.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)
                .toString().endsWith("%3ADownload"));

        // reading a .torrent file needs libtorrent's native library
        assumeTrue(libtorrentLoaded());
        File torrent = new File(activity.getCacheDir(), "a.torrent");
        byte[] pieces = new byte[20];
        try (FileOutputStream out = new FileOutputStream(torrent)) {
            // A bencoded single-file torrent: an outer dictionary holds info, whose keys length 1,
            // name a.txt, piece length 16384 and pieces come in the sorted order bencode requires;
            // pieces is declared as 20 bytes, which the next write supplies.
            out.write(("d4:infod6:lengthi1e4:name5:a.txt12:piece lengthi16384e6:pieces20:")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(pieces);
            // The two e's close the info dictionary and then the outer one.
            out.write("ee".getBytes(StandardCharsets.US_ASCII));
        }
        // Robolectric matches the result to the pick by its intent, so the activity receives
        // request code 8 together with a file URI to the written torrent.
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(torrent)));
        // Once the file has been read, its name, a.txt, shows in the first row.
        waitFor(() -> !downloads(activity).items.isEmpty()
                && "a.txt".equals(downloads(activity).items.get(0).name));
    }

    private static boolean libtorrentLoaded() {
        try {
            org.libtorrent4j.LibTorrent.version();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Test
    public void toolbarMenuOpensBrowserShareSettingsAndRate() throws Exception {
        MainActivity activity = start(null);
        ShadowActivity shadow = Shadows.shadowOf(activity);

        // getNextStartedActivity takes the oldest unread start, so these checks have to run in the
        // order the items are selected.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_files));
        Intent files = shadow.getNextStartedActivity();
        assertEquals(FileChooserDialog.class.getName(), files.getComponent().getClassName());
        // 0 is only the default when the type extra is missing; the menu item must have put 3
        // there.
        assertEquals(3, files.getIntExtra("type", 0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must contain the market link to this package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=tormelin.torrdroid"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(),
                settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 0.
        assertEquals(0, settings.requestCode);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.rate));
        Intent rate = shadow.getNextStartedActivity();
        assertEquals("market://details?id=tormelin.torrdroid", rate.getDataString());
    }

    @Test
    public void feedbackFormLogsTheCheckedOptions() throws Exception {
        MainActivity activity = start(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        AlertDialog dialog = latestAlert();
        RecyclerView options = dialog.findViewById(R.id.options);
        // The dialog's list is measured and laid out by hand at 1000 by 2000 pixels; without this,
        // findViewByPosition finds no row.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 2000);
        Button submit = dialog.findViewById(R.id.submit);

        // nothing checked: nothing is logged and the form stays open
        submit.performClick();
        assertTrue(dialog.isShowing());

        // Position 1 is the second option in the list.
        View row = options.getLayoutManager().findViewByPosition(1);
        ((CheckBox) row.findViewById(R.id.option)).setChecked(true);
        ((EditText) row.findViewById(R.id.details)).setText("slow start");
        submit.performClick();
        assertFalse(dialog.isShowing());
        boolean logged = false;
        // The test passes if any line under the FirebaseAnalytics tag starts with "event feedback"
        // and carries the typed details.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.startsWith("event feedback") && item.msg.contains("slow start");
        }
        assertTrue(logged);
    }

    /** Saves a watch from the Search tab, as a user does, and returns its History card. */
    private static SearchHistoryAdapter.SearchCardHolder saveWatch(MainActivity activity, String keyword) {
        // Page 1 is the Search tab; page 0 is History.
        SearchFragment search = (SearchFragment) activity.pagerAdapter.getFragment(1);
        View form = search.getView();
        search.searchBox.setText(keyword);
        ((Spinner) form.findViewById(R.id.retry_interval)).setSelection(1);
        ((Spinner) form.findViewById(R.id.fileType)).setSelection(1);
        form.findViewById(R.id.save).performClick();
        HistoryFragment history = (HistoryFragment) activity.pagerAdapter.getFragment(0);
        // A new watch is listed first, so waiting for item 0 to have the keyword also covers
        // watches saved earlier in the same test.
        waitFor(() -> history.adapter.items.size() > 0
                && keyword.equals(history.adapter.items.get(0).keyword));
        // the list is laid out again before its cards are used
        Launcher.pump(Duration.ofMillis(200));
        // findViewHolderForAdapterPosition only returns a holder that is already bound, which is
        // why the pump above comes first.
        return (SearchHistoryAdapter.SearchCardHolder)
                history.adapter.recyclerView.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void savedWatchShowsOnTheHistoryTab() throws Exception {
        MainActivity activity = start(null);
        SearchHistoryAdapter.SearchCardHolder card = saveWatch(activity, "debian netinst");
        assertEquals("debian netinst", card.titleInput.getText().toString());
        // the pager turns to the History tab after the search is queued
        Launcher.pump(Duration.ofSeconds(2));
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void editedCardIsSaved() throws Exception {
        MainActivity activity = start(null);
        SearchHistoryAdapter.SearchCardHolder card = saveWatch(activity, "ubuntu");
        card.editButton.performClick();
        // Edit mode makes the done button visible.
        assertEquals(View.VISIBLE, card.doneButton.getVisibility());
        card.titleInput.setText("ubuntu server");
        // Interval position 0 is refused with a toast; position 3 is then accepted and stored as
        // updateTime 3.
        card.updateTimeSpinner.setSelection(0);
        // an interval must be chosen
        card.doneButton.performClick();
        assertEquals(activity.getString(R.string.updateIntervalError), ShadowToast.getTextOfLatestToast());
        card.updateTimeSpinner.setSelection(3);
        card.doneButton.performClick();
        assertEquals(activity.getString(R.string.toast_search_field_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("ubuntu server", card.item.keyword);
        assertEquals(3, card.item.updateTime);
        // After saving, the interval spinner is hidden again.
        assertEquals(View.GONE, card.updateTimeSpinner.getVisibility());
    }

    @Test
    public void cardIsDeletedAfterConfirmation() throws Exception {
        MainActivity activity = start(null);
        SearchHistoryAdapter.SearchCardHolder card = saveWatch(activity, "fedora");
        HistoryFragment history = (HistoryFragment) activity.pagerAdapter.getFragment(0);
        // The item is kept so the list can be checked for that same object after the card has been
        // used.
        ListItem watch = card.item;
        card.deleteButton.performClick();
        // The negative button cancels and the watch stays; the positive button below removes it.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(history.adapter.items.contains(watch));
        card.deleteButton.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(history.adapter.items.contains(watch));
    }

    @Test
    public void multiSelectDeletesTheSelectedCards() throws Exception {
        MainActivity activity = start(null);
        SearchHistoryAdapter.SearchCardHolder kept = saveWatch(activity, "arch");
        // arch's item is captured now, because after the second save the new watch takes position
        // 0.
        ListItem arch = kept.item;
        SearchHistoryAdapter.SearchCardHolder card = saveWatch(activity, "gentoo");
        HistoryFragment history = (HistoryFragment) activity.pagerAdapter.getFragment(0);
        // A long click starts selection mode with the pressed card selected, so the title shows a
        // count of 1.
        card.itemView.performLongClick();
        Launcher.pump(Duration.ofMillis(100));
        assertNotNull(history.actionMode);
        assertEquals(activity.getString(R.string.items_selected, 1), history.actionMode.getTitle());
        // The action-mode callback is invoked directly with a menu item carrying deleteAll's id,
        // and the delete waits for the confirmation pressed next.
        history.actionModeCallback.onActionItemClicked(history.actionMode, new RoboMenuItem(R.id.deleteAll));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(history.adapter.items.contains(card.item));
        assertTrue(history.adapter.items.contains(arch));
    }

    @Test
    public void searchIconSearchesTheWebForTheKeyword() throws Exception {
        MainActivity activity = start(null);
        SearchHistoryAdapter.SearchCardHolder card = saveWatch(activity, "mint");
        card.searchIconButton.performClick();
        Intent web = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        // The web search query is the keyword followed by " torrent".
        assertEquals("mint torrent", web.getStringExtra(SearchManager.QUERY));
    }

    /** Adds a magnet link with the floating menu and returns its row on the Downloads tab. */
    private static DownloadListAdapter.ItemViewHolder addMagnet(MainActivity activity, String hash) {
        activity.onAddLinkClick(null);
        ((EditText) latestAlert().findViewById(R.id.link)).setText("magnet:?xt=urn:btih:" + hash);
        // press pumps the looper so the dialog's positive listener runs before polling starts.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> downloads(activity).indexOfHash(hash) >= 0);
        Launcher.pump(Duration.ofMillis(200));
        // The row is found by hash instead of being assumed at a fixed index.
        return (DownloadListAdapter.ItemViewHolder) downloads(activity).recyclerView
                .findViewHolderForAdapterPosition(downloads(activity).indexOfHash(hash));
    }

    @Test
    public void downloadRowOpensDetailsAndIsDeletedAfterConfirmation() throws Exception {
        MainActivity activity = start(null);
        DownloadListAdapter.ItemViewHolder row = addMagnet(activity, HASH4);
        row.itemView.performClick();
        // Details are started for a result, with the row's hash as the infoHash extra.
        Intent details = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TorrentDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(HASH4, details.getStringExtra("infoHash"));

        row.itemView.findViewById(R.id.delete).performClick();
        ((CheckBox) latestAlert().findViewById(R.id.checkbox)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // -1 from indexOfHash means the row is gone.
        assertEquals(-1, downloads(activity).indexOfHash(HASH4));
    }

    @Test
    public void notificationTapOpensDetailsOnceAndNotOnReturn() throws Exception {
        // Built directly rather than through Launcher.launch, with the page and hash extras that a
        // notification tap carries; page 2 is Downloads.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page", 2).putExtra("hash", HASH);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        ShadowActivity shadow = Shadows.shadowOf(main.get());
        // peek leaves the start in place so the next line can take it and check it.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(HASH, shadow.getNextStartedActivityForResult().intent.getStringExtra("infoHash"));
        // back from the details the main screen stays
        main.pause().stop().restart().start().resume();
        // After the restart cycle and half a second, no further details start is recorded, so the
        // same intent's extras are not acted on a second time.
        Launcher.pump(Duration.ofMillis(500));
        assertEquals(null, shadow.getNextStartedActivityForResult());
    }

    @Test
    public void multiSelectDeletesTheSelectedDownloads() throws Exception {
        MainActivity activity = start(null);
        addMagnet(activity, HASH5);
        addMagnet(activity, HASH6);
        addMagnet(activity, HASH7);
        DownloadsFragment fragment = (DownloadsFragment) activity.pagerAdapter.getFragment(2);
        RecyclerView list = fragment.adapter.recyclerView;
        // A long click on HASH6's row starts selection with one item.
        list.findViewHolderForAdapterPosition(fragment.adapter.indexOfHash(HASH6)).itemView.performLongClick();
        Launcher.pump(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.items_selected, 1), fragment.actionMode.getTitle());
        // a tap in selection mode selects instead of opening the details
        list.findViewHolderForAdapterPosition(fragment.adapter.indexOfHash(HASH7)).itemView.performClick();
        assertEquals(activity.getString(R.string.items_selected, 2), fragment.actionMode.getTitle());
        // null shows that the tap started no activity.
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
        // the menu is inflated once, however often the mode is refreshed
        assertEquals(1, countItems(fragment.actionMode.getMenu(), R.id.deleteAll));

        // deleteAll goes straight to the mode's callback and is then confirmed.
        fragment.multiSelect.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.deleteAll));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(-1, downloads(activity).indexOfHash(HASH6));
        assertEquals(-1, downloads(activity).indexOfHash(HASH7));
        // HASH5 was never selected and stays.
        assertTrue(downloads(activity).indexOfHash(HASH5) >= 0);
    }

    /**
     * Counts only top-level items with the id; submenus are not searched.
     */
    private static int countItems(Menu menu, int id) {
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            count += menu.getItem(i).getItemId() == id ? 1 : 0;
        }
        return count;
    }

    @Test
    public void cardListsTheFoundTorrentsAndDownloadsOne() throws Exception {
        // The search service is configured before start(), ahead of the watch's first search.
        SearchServiceTest.configure(Collections.singletonMap("order", "1"));
        MainActivity activity = start(null);
        saveWatch(activity, "Adele Hello");
        HistoryFragment history = (HistoryFragment) activity.pagerAdapter.getFragment(0);
        // The card's item holds a Collection in extra once results have arrived; until then the
        // wait goes on.
        waitFor(() -> history.adapter.items.get(0).extra instanceof Collection);
        Launcher.pump(Duration.ofMillis(200));
        SearchHistoryAdapter.SearchCardHolder card = (SearchHistoryAdapter.SearchCardHolder)
                history.adapter.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, card.torrentList.getVisibility());
        SearchResultsAdapter results = (SearchResultsAdapter) card.torrentList.getAdapter();
        assertTrue(results.getCount() > 0);
        TorrentItem first = (TorrentItem) results.getItem(0);
        assertTrue(first.name.contains("Adele Hello"));

        // getView with a null convertView builds a fresh row for the first result, and its
        // download button is clicked.
        results.getView(0, null, card.torrentList).findViewById(R.id.downloadButton).performClick();
        // The chosen torrent becomes the first download row, matched by name.
        waitFor(() -> !downloads(activity).items.isEmpty()
                && first.name.equals(downloads(activity).items.get(0).name));
        // the watch has found what it looked for
        assertFalse(history.adapter.items.get(0).active);
    }

    @Test
    public void rowPausesAndResumesItsDownload() throws Exception {
        // a download runs in libtorrent's native library
        assumeTrue(libtorrentLoaded());
        MainActivity activity = start(null);
        DownloadListAdapter.ItemViewHolder row = addMagnet(activity, HASH8);
        // Each poll looks up the row's current item by hash again, so the check sees whatever
        // object the adapter holds at that moment.
        waitFor(() -> ((TorrentStats) downloads(activity).getItem(downloads(activity).indexOfHash(HASH8))).started);
        row.itemView.findViewById(R.id.pause).performClick();
        waitFor(() -> !((TorrentStats) downloads(activity).getItem(downloads(activity).indexOfHash(HASH8))).started);
        // The same pause button toggles: a second click resumes the download.
        row.itemView.findViewById(R.id.pause).performClick();
        waitFor(() -> ((TorrentStats) downloads(activity).getItem(downloads(activity).indexOfHash(HASH8))).started);
    }

    @Test
    public void browseTorrentsSearchesTheWebAndBlankInputIsRefused() throws Exception {
        MainActivity activity = start(null);
        activity.onBrowseTorrentsClick(null);
        AlertDialog dialog = latestAlert();
        EditText query = dialog.findViewById(R.id.link);
        // the keyboard's search key submits the dialog
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With an empty field, the search key is refused with a toast and the dialog stays open.
        assertEquals(activity.getString(R.string.toast_keyword_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        query.setText("ubuntu");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With text, the dialog closes and starts a web search for the text plus " torrent".
        assertFalse(dialog.isShowing());
        Intent web = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("ubuntu torrent", web.getStringExtra(SearchManager.QUERY));

        // an empty link is refused too
        activity.onAddLinkClick(null);
        ((EditText) latestAlert().findViewById(R.id.link)).setText("  ");
        press(AlertDialog.BUTTON_POSITIVE);
        // A field holding only spaces gets the same invalid-link toast as an empty one.
        assertEquals(activity.getString(R.string.toast_invalid_link), ShadowToast.getTextOfLatestToast());
    }
}
