/*
 * Drives real downloads through DownloadService the way the app talks to it: a bound Messenger for
 * commands and a reply Messenger whose Handler thread queues every answer. Each test seeds a file
 * from a second local session (seed), adds it with AddTorrentTask (add), then polls the service's
 * SQLite row, the engine's TorrentHandle or the file system with waitFor until the expected state
 * appears. The engine singletons are shared process-wide state, so resetEngine runs both before
 * and after each test. Most checks are bounded by TIMEOUT_S.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libtorrent4j.AlertListener;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.AlertType;
import org.libtorrent4j.alerts.TorrentAlert;
import org.libtorrent4j.swig.settings_pack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.torrent.SessionManager;
import ipc.TorrentOps;
import stubs.tracker.LocalTracker;

/**
 * The download jobs through DownloadService as the app binds it: a second libtorrent session on
 * this machine seeds a file and is found through the local tracker; both sessions listen on
 * 127.0.0.1 only, without DHT, LSD, UPnP or NAT-PMP.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Upper bound, in seconds, for every waitFor, reply and latch wait in this class; 64 KiB/s
     * seeds of 4 MiB need about 64 s and so are still running when a test pauses them.
     */
    private static final long TIMEOUT_S = 60;

    private Application app;
    private LocalTracker tracker;
    private org.libtorrent4j.SessionManager seeder;
    private ServiceController<DownloadService> service;
    private Messenger serviceMessenger;
    private HandlerThread replyThread;
    /**
     * Filled from replyThread and drained by reply(); a LinkedBlockingQueue so the Handler thread
     * and the test thread can share it without extra locking.
     */
    private final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private Messenger replyMessenger;
    private File storage;
    /**
     * The bytes, torrent and encoded metainfo of the most recent seed() call; each later call
     * overwrites all three.
     */
    private byte[] payload;
    private TorrentInfo torrent;
    private byte[] torrentBytes;

    /**
     * Order matters: the engine is reset first, storage and fake free space are set before the
     * session and service start, and the service is created only after the app's SessionManager
     * has started with the loopback-only settings.
     */
    @Before
    public void setUp() throws Exception {
        // When the native library does not load, JUnit skips the test here, before tracker is
        // assigned, which tearDown relies on.
        Assume.assumeTrue("libtorrent4j's native library loads only on x86_64", nativeLoads());
        resetEngine();
        app = RuntimeEnvironment.getApplication();
        storage = new File(app.getCacheDir(), "storage");
        // commit() writes synchronously, so the service created below already reads this storage
        // path.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("storage_path", storage.getAbsolutePath()).commit();
        storage.mkdirs();
        // Robolectric's StatFs reports nothing for unregistered paths; registering 1 << 20 free
        // blocks for both directories makes free-space checks pass unless a test overrides them.
        for (File dir : new File[]{storage, app.getCacheDir()}) {
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
        }
        tracker = new LocalTracker();
        SessionManager.getInstance(app).start(new SessionParams(localSettings()));
        service = Robolectric.buildService(DownloadService.class).create();
        // Binds directly through onBind, so the commands go to this controller's service instance
        // and not to one Robolectric would start on its own.
        serviceMessenger = new Messenger(service.get().onBind(new Intent(app, DownloadService.class)));
        replyThread = new HandlerThread("replies");
        replyThread.start();
        // Replies arrive on replyThread rather than the main looper, which Robolectric only runs
        // when the test idles it, so they are received while the test thread blocks.
        replyMessenger = new Messenger(new Handler(replyThread.getLooper(), msg -> {
            // The Looper recycles a Message once handleMessage returns, so a copy is queued
            // instead of the original.
            Message copy = Message.obtain(msg);
            replies.add(copy);
            return true;
        }));
    }

    /**
     * Releases the seeder, tracker, both threads and the engine so the next test starts with fresh
     * singletons and no sessions still bound to loopback ports.
     */
    @After
    public void tearDown() {
        // A null tracker means setUp stopped at the assumption, so none of the fields below were
        // set.
        if (tracker == null) return;
        if (seeder != null) seeder.stop();
        tracker.stop();
        replyThread.quit();
        service.get().handler.getLooper().quit();
        resetEngine();
    }

    /** Drops the engine's singletons, which other tests' services may have made for their app. */
    private static void resetEngine() {
        // The session is stopped before the reference is dropped so its native session does not
        // outlive the test.
        if (SessionManager.instance != null) SessionManager.instance.stop();
        SessionManager.instance = null;
        TorrentManager.instance = null;
        TorrentStore.instance = null;
        DatabaseHelper.instance = null;
    }

    /**
     * Adds a magnet with only the info hash, a display name and the tracker, so the client must
     * fetch the metadata from the seeder before downloading.
     */
    @Test
    public void magnetLinkArrivesWhole() throws Exception {
        seed("payload.bin", 3 << 20, 0);
        // The announce URL is URI-encoded because it carries its own ':' and '/' inside the tr
        // parameter.
        String magnet = "magnet:?xt=urn:btih:" + torrent.infoHash().toHex() + "&dn=payload.bin&tr="
                + Uri.encode(tracker.announceUrl());
        DownloadItem item = add(Uri.parse(magnet));
        assertDownloadedWhole(item.infoHash);
    }

    @Test
    public void torrentFileArrivesWhole() throws Exception {
        seed("payload.bin", 3 << 20, 0);
        DownloadItem item = add(Uri.fromFile(torrentFile()));
        assertDownloadedWhole(item.infoHash);
    }

    /**
     * The 64 KiB/s limit keeps the 4 MiB download running for about 64 s, long enough to pause it
     * mid-way; the limit is then lifted so the resumed run finishes quickly.
     */
    @Test
    public void pauseAndResume() throws Exception {
        seed("payload.bin", 4 << 20, 64 << 10);
        DownloadItem item = add(Uri.fromFile(torrentFile()));
        TorrentOps.subscribe(replyMessenger, serviceMessenger, 2, item.infoHash);
        TorrentManager manager = manager();
        waitFor("the download to start", () -> manager.findDownloader(item.infoHash) != null
                && manager.findDownloader(item.infoHash).getBytesDownloaded() > 0);

        // Registered before the toggle so the TORRENT_PAUSED alert cannot fire before the listener
        // exists.
        CountDownLatch paused = pauseHandled(item.infoHash);
        TorrentOps.toggleStartPause(replyMessenger, serviceMessenger, item.infoHash);
        // The toggle answers with MSG_PAUSE_RESUME; arg1 6 is what the test expects after a pause
        // and 1 after a start.
        assertEquals("paused", 6, reply(TorrentOps.MSG_PAUSE_RESUME).arg1);
        waitFor("the pause", () -> manager.findDownloader(item.infoHash) == null);
        assertTrue(paused.await(TIMEOUT_S, TimeUnit.SECONDS));
        // Stored status 0 after a pause; elsewhere 2 marks a finished row and -1 (from status())
        // no row at all.
        assertEquals(0, status(item.infoHash));

        // Lifted only after the pause so the first run cannot finish before it is paused.
        seeder.find(torrent.infoHash()).setUploadLimit(0);
        TorrentOps.toggleStartPause(replyMessenger, serviceMessenger, item.infoHash);
        assertEquals("started", 1, reply(TorrentOps.MSG_PAUSE_RESUME).arg1);
        waitFor("the download to finish", () -> status(item.infoHash) == 2);
        assertArrayEquals(payload, Files.readAllBytes(dataFile(item.infoHash).toPath()));
    }

    @Test
    public void limitSavedWhileStoppedReachesTheHandle() throws Exception {
        seed("payload.bin", 2 << 20, 64 << 10);
        DownloadItem item = add(Uri.fromFile(torrentFile()));
        TorrentManager manager = manager();
        waitFor("the download to start", () -> handle(item.infoHash) != null && handle(item.infoHash).status().totalDone() > 0);
        CountDownLatch paused = pauseHandled(item.infoHash);
        TorrentOps.toggleStartPause(replyMessenger, serviceMessenger, item.infoHash);
        waitFor("the stop", () -> manager.findDownloader(item.infoHash) == null);
        assertTrue(paused.await(TIMEOUT_S, TimeUnit.SECONDS));

        // the detail screen's download limit message
        Message limit = Message.obtain(null, 0x00200000, 1 << 20, 0);
        limit.getData().putString("hash", item.infoHash);
        // Sent while the torrent is stopped and no downloader exists; the check after the restart
        // proves the saved limit of 1 << 20 bytes/s was applied to the new handle.
        serviceMessenger.send(limit);
        seeder.find(torrent.infoHash()).setUploadLimit(0);
        TorrentOps.toggleStartPause(replyMessenger, serviceMessenger, item.infoHash);
        waitFor("the download to finish", () -> status(item.infoHash) == 2);
        // Read after completion, so the limit is checked on the handle the resumed run created.
        assertEquals(1 << 20, handle(item.infoHash).getDownloadLimit());
        assertArrayEquals(payload, Files.readAllBytes(dataFile(item.infoHash).toPath()));
    }

    @Test
    public void fileTickedAgainWhileStoppedIsDownloaded() throws Exception {
        seed("payload.bin", 2 << 20, 64 << 10);
        DownloadItem item = add(Uri.fromFile(torrentFile()));
        waitFor("the download to start", () -> handle(item.infoHash) != null && handle(item.infoHash).status().totalDone() > 0);
        CountDownLatch paused = pauseHandled(item.infoHash);
        // Unticking the only file is expected to stop the torrent and mark the row finished
        // (status 2), though only part of the payload has arrived.
        selectFiles(item.infoHash, false);
        waitFor("the stop with no file ticked", () -> status(item.infoHash) == 2);
        assertTrue(paused.await(TIMEOUT_S, TimeUnit.SECONDS));

        selectFiles(item.infoHash, true);
        // Ticking the file again brings the row back to stopped (status 0), from which a toggle
        // starts it.
        waitFor("the file ticked again", () -> status(item.infoHash) == 0);
        seeder.find(torrent.infoHash()).setUploadLimit(0);
        TorrentOps.toggleStartPause(replyMessenger, serviceMessenger, item.infoHash);
        waitFor("the download to finish", () -> status(item.infoHash) == 2);
        assertArrayEquals(payload, Files.readAllBytes(dataFile(item.infoHash).toPath()));
    }

    /** The files tab's save. */
    private void selectFiles(String hash, boolean... selected) throws Exception {
        // Carries one boolean per file in the torrent, under the keys the service reads: the hash
        // and the priorities array.
        Message msg = Message.obtain(null, 0x01000000);
        msg.getData().putString("hash", hash);
        msg.getData().putBooleanArray("priorities", selected);
        serviceMessenger.send(msg);
    }

    @Test
    public void downloadsRowShowsTheServicesFigures() throws Exception {
        seed("payload.bin", 4 << 20, 64 << 10);
        DownloadItem item = add(Uri.fromFile(torrentFile()));
        // the Downloads tab, opened as the download notification opens it, binds this service
        Launcher.bindServices(SearchService.class.getName());
        // Makes the activity's bindService for this intent return the test's own service binder,
        // so the Downloads tab reads the same service and manager the download runs in.
        Intent bind = new Intent(app, DownloadService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, DownloadService.class), service.get().onBind(bind));
        // Extra page 2 selects the Downloads tab, fetched below as fragment 2 of the pager.
        MainActivity activity = (MainActivity) Launcher.launch(new Intent().putExtra("page", 2));
        DownloadListAdapter adapter = ((DownloadsFragment) activity.pagerAdapter.getFragment(2)).adapter;

        // running: it downloads from the seeder and uploads nothing
        waitFor("the download bar", () -> {
            DownloadListAdapter.DownloadViewHolder running = row(adapter, item.infoHash);
            return running != null && running.downProgressBar.getProgress() > 0;
        });
        DownloadListAdapter.DownloadViewHolder running = row(adapter, item.infoHash);
        assertEquals(0, running.upProgressBar.getProgress());
        assertEquals(AppUtils.formatSize(0), running.uploadedView.getText().toString());
        assertNotEquals(AppUtils.formatSize(0), running.downloadedView.getText().toString());

        // stopped: the figures the service stored
        running.pauseButton.performClick();
        // The manager's stored DownloadItem object; the lambda below reads its fields on every
        // poll and so sees the values saved at the stop.
        DownloadItem stored = manager().findTorrent(item.infoHash);
        waitFor("the stopped row", () -> {
            DownloadListAdapter.DownloadViewHolder stopped = row(adapter, item.infoHash);
            // Waits for the row to be bound to a stopped TorrentStats and to show the stored
            // downloaded figure, so the asserts below read the stopped row and not the running
            // one.
            return stopped != null && !((TorrentStats) stopped.item).started && stored.downloaded > 0
                    && stopped.downloadedView.getText().toString().equals(AppUtils.formatSize(stored.downloaded));
        });
        DownloadListAdapter.DownloadViewHolder stopped = row(adapter, item.infoHash);
        // The bar shows progress as a whole percentage; the cast truncates, so a stored progress
        // of 0.375 gives 37.
        assertEquals((int) (stored.progress * 100), stopped.downProgressBar.getProgress());
        assertEquals(0, stopped.upProgressBar.getProgress());
    }

    /** The Downloads tab's row of the hash once the main looper has run, or null. */
    private static DownloadListAdapter.DownloadViewHolder row(DownloadListAdapter adapter, String hash) {
        // Runs the main looper for 50 ms first so pending adapter updates are bound before the
        // lookup.
        Launcher.pump(Duration.ofMillis(50));
        return (DownloadListAdapter.DownloadViewHolder) adapter.recyclerView
                .findViewHolderForAdapterPosition(adapter.indexOfHash(hash));
    }

    /**
     * Covers removal of a finished torrent keeping its data, a repeated removal, and removal of a
     * running one deleting its data, in that order in one service.
     */
    @Test
    public void removeWithAndWithoutFiles() throws Exception {
        seed("kept.bin", 1 << 20, 0);
        DownloadItem kept = add(Uri.fromFile(torrentFile()));
        waitFor("the download to finish", () -> status(kept.infoHash) == 2);
        // Waits for the .resume file so the removal below is also expected to delete it along with
        // the other per-torrent files.
        waitFor("the resume data", () -> new File(app.getFilesDir(), kept.infoHash + ".resume").exists());
        File keptData = dataFile(kept.infoHash);
        // The last argument chooses whether downloaded data is deleted: false keeps keptData, true
        // deletes deletedData.
        TorrentOps.removeTorrent(replyMessenger, serviceMessenger, kept.infoHash, false);
        waitFor("the row to go", () -> status(kept.infoHash) == -1);
        waitFor("the torrent's files to go", () -> !new File(app.getFilesDir(), kept.infoHash + ".torrent").exists()
                && !new File(app.getFilesDir(), kept.infoHash + ".settings").exists());
        assertTrue("files kept", keptData.exists());
        waitFor("the stopped torrent to leave the session", () -> handle(kept.infoHash) == null);
        // a second remove of the same torrent finds no row; the service goes on
        TorrentOps.removeTorrent(replyMessenger, serviceMessenger, kept.infoHash, false);

        // a running download is removed through the session
        seed("deleted.bin", 4 << 20, 64 << 10);
        DownloadItem deleted = add(Uri.fromFile(torrentFile()));
        TorrentManager manager = manager();
        waitFor("the download to start", () -> manager.findDownloader(deleted.infoHash) != null
                && manager.findDownloader(deleted.infoHash).getBytesDownloaded() > 0);
        File deletedData = dataFile(deleted.infoHash);
        // This torrent still has a live downloader, so removal goes through the running session
        // rather than the stored row alone.
        TorrentOps.removeTorrent(replyMessenger, serviceMessenger, deleted.infoHash, true);
        waitFor("the row to go", () -> status(deleted.infoHash) == -1);
        waitFor("the files to go", () -> !deletedData.exists()
                && !new File(app.getFilesDir(), deleted.infoHash + ".torrent").exists()
                && !new File(app.getFilesDir(), deleted.infoHash + ".resume").exists());
    }

    /**
     * Five torrents at 64 KiB/s stay unfinished for the whole check, so each must be actively
     * running, not paused by libtorrent's queue.
     */
    @Test
    public void fiveTorrentsAddedAtOnceAllRun() throws Exception {
        String[] hashes = new String[5];
        for (int i = 0; i < hashes.length; i++) {
            seed("payload" + i + ".bin", 2 << 20, 64 << 10);
            hashes[i] = add(Uri.fromFile(torrentFile())).infoHash;
        }
        for (String hash : hashes) {
            waitFor("bytes for " + hash, () -> handle(hash) != null && handle(hash).status().totalDone() > 0);
        }
        Thread.sleep(3000); // libtorrent's queue runs each second here
        for (String hash : hashes) {
            // Tests the PAUSED bit of each handle's flags; a queued torrent would have it set by
            // the auto-manager.
            assertFalse("paused: " + hash, handle(hash).status().flags().and_(TorrentFlags.PAUSED).non_zero());
        }
    }

    /**
     * Looks the hash up in the app's session; null when that session holds no such torrent.
     */
    private static TorrentHandle handle(String hash) {
        return SessionManager.instance.find(Sha1Hash.parseHex(hash));
    }

    @Test
    public void restartQueuesUnfinishedTorrentsAgain() throws Exception {
        seed("payload.bin", 2 << 20, 0);
        // a row left running (status 1) by a process that died before the download finished
        File copy = new File(app.getFilesDir(), torrent.infoHash().toHex() + ".torrent");
        // The .torrent is placed under the app's files directory as hash.torrent, where the app's
        // other tests find per-torrent files.
        Files.copy(torrentFile().toPath(), copy.toPath());
        DownloadItem item = new DownloadItem(app, copy);
        TorrentStore.getInstance(app).insertTorrent(item);
        // Sets the row's count column to 1, the running status, directly in SQLite.
        TorrentStore.getInstance(app).dbHelper.getWritableDatabase()
                .execSQL("update torrents set count = 1 where infoHash = ?", new Object[]{item.infoHash});

        // the process restarts: a new manager reads the rows, and the sticky service gets no intent
        service.get().handler.getLooper().quit();
        // Dropping the manager makes the new service build a fresh one that reads the rows from
        // the database.
        TorrentManager.instance = null;
        service = Robolectric.buildService(DownloadService.class).create();
        // A null intent is what a sticky service receives when the system restarts it; the test
        // expects the row with status 1 to be started again and finish (status 2).
        service.get().onStartCommand(null, 0, 1);
        waitFor("the download to finish", () -> status(item.infoHash) == 2);
        assertArrayEquals(payload, Files.readAllBytes(dataFile(item.infoHash).toPath()));
    }

    /**
     * Zero free and available blocks on the storage path make the start fail before any download
     * begins.
     */
    @Test
    public void noFreeSpaceStopsTheStartWithANotification() throws Exception {
        seed("payload.bin", 1 << 20, 0);
        // Overrides the 1 << 20 free blocks registered in setUp for storage only; the cache
        // directory keeps its space.
        ShadowStatFs.registerStats(storage, 1 << 20, 0, 0);
        TorrentOps.subscribe(replyMessenger, serviceMessenger, 2, null);
        add(Uri.fromFile(torrentFile()));
        // The test expects arg1 13 on MSG_PAUSE_RESUME from the subscription made just above,
        // whose null hash is passed for a torrent not yet added.
        assertEquals("no free space", 13, reply(TorrentOps.MSG_PAUSE_RESUME).arg1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fetched by the notification id the test expects for this error, then checked by title.
        Notification n = Shadows.shadowOf(nm).getNotification(303407601);
        assertNotNull(n);
        assertEquals(app.getString(R.string.notif_title_no_free_space), n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Neither input reaches the service: the task returns null, a toast names the error, no
     * service start is recorded and the manager's list stays empty.
     */
    @Test
    public void badMagnetAndNonTorrentFileEndInTheAppsError() throws Exception {
        // The hash in this magnet is four hex digits, not a whole info hash.
        assertNull(run(new AddTorrentTask(Uri.parse("magnet:?xt=urn:btih:1234&dn=x"), activity(), callback(), null)));
        assertEquals(app.getString(R.string.toast_invalid_torrent), ShadowToast.getTextOfLatestToast());

        File notTorrent = new File(app.getCacheDir(), "notes.torrent");
        Files.write(notTorrent.toPath(), "just some text".getBytes());
        // The file has the .torrent name but plain text content, so it ends in a different toast
        // from the bad magnet.
        assertNull(run(new AddTorrentTask(Uri.fromFile(notTorrent), activity(), callback(), null)));
        assertEquals(app.getString(R.string.toast_download_failed), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertEquals(0, manager().torrentList.size());
    }

    // Adds the uri as the app does and hands the started service its intent.
    private DownloadItem add(Uri uri) throws Exception {
        // The last constructor argument is non-null here; the failing cases in the test above pass
        // null.
        DownloadItem item = run(new AddTorrentTask(uri, activity(), callback(), "test"));
        assertNotNull("added", item);
        // Robolectric only records startService calls; this takes the recorded intent, consuming
        // it, and checks it targets DownloadService.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Delivers that intent to the already created service, as the system would after the start
        // call.
        service.withIntent(started).startCommand(0, 1);
        return item;
    }

    /**
     * Checks the stored status, the byte-for-byte payload, the .torrent and .resume files and a
     * notification titled download_complete, in that order.
     */
    private void assertDownloadedWhole(String hash) throws Exception {
        waitFor("the download to finish", () -> status(hash) == 2);
        assertArrayEquals(payload, Files.readAllBytes(dataFile(hash).toPath()));
        assertTrue(new File(app.getFilesDir(), hash + ".torrent").exists());
        waitFor("the resume data", () -> new File(app.getFilesDir(), hash + ".resume").exists());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the complete notification", () -> {
            for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
                if (app.getString(R.string.download_complete).equals(
                        n.extras.getCharSequence(Notification.EXTRA_TITLE))) return true;
            }
            return false;
        });
    }

    /**
     * Calls doInBackground and onPostExecute on the test thread instead of executing the task, so
     * the result is ready when run returns.
     */
    private DownloadItem run(AddTorrentTask task) {
        DownloadItem item = task.doInBackground(false);
        task.onPostExecute(item);
        // Runs what onPostExecute posted to the main looper, such as toasts and the service start.
        ShadowLooper.idleMainLooper();
        return item;
    }

    /**
     * A fresh, bare Activity for each task, so no app screen is involved.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    /**
     * Empty callbacks: the tests check the task's return value, toasts and the started service
     * instead.
     */
    private AddTorrentTask.AddTorrentCallback callback() {
        return new AddTorrentTask.AddTorrentCallback() {
            @Override
            public void onFileError() {
            }

            @Override
            public void onTorrentReady(DownloadItem torrent) {
            }
        };
    }

    /**
     * Polls up to TIMEOUT_S until the service's torrentManager field is non-null, then returns it.
     */
    private TorrentManager manager() throws InterruptedException {
        waitFor("the manager", () -> service.get().torrentManager != null);
        return service.get().torrentManager;
    }

    /**
     * Counts down once the app's own alert listener, added before this one, has handled the
     * torrent's pause, so that no late save of the stopped run rewrites what the test changes next.
     */
    private static CountDownLatch pauseHandled(String hash) {
        // Counts down once, on the first paused alert for this hash; later alerts change nothing.
        CountDownLatch handled = new CountDownLatch(1);
        // The listener stays on the session for the rest of the test.
        SessionManager.instance.addListener(new AlertListener() {
            @Override
            public int[] types() {
                return new int[] {AlertType.TORRENT_PAUSED.swig()};
            }

            @Override
            public void alert(Alert<?> alert) {
                if (((TorrentAlert<?>) alert).handle().infoHash().toHex().equals(hash)) {
                    handled.countDown();
                }
            }
        });
        return handled;
    }

    /** The stored status of the hash's row, -1 without a row. */
    private int status(String hash) {
        // The row's count column holds its status, e.g. 2 once finished, as the tests compare it.
        try (Cursor c = TorrentStore.getInstance(app).dbHelper.getReadableDatabase().query("torrents",
                new String[]{"count"}, "infoHash = ?", new String[]{hash}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * Builds the data path from the row's directory and fileName columns; asserts the row exists
     * first.
     */
    private File dataFile(String hash) {
        try (Cursor c = TorrentStore.getInstance(app).dbHelper.getReadableDatabase().query("torrents",
                new String[]{"directory", "fileName"}, "infoHash = ?", new String[]{hash}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new File(c.getString(0), c.getString(1));
        }
    }

    /**
     * Rewrites the latest seed's torrentBytes into the cache directory under the torrent's name
     * each call, so several seeds in one test get separate files.
     */
    private File torrentFile() throws Exception {
        File file = new File(app.getCacheDir(), torrent.name() + ".torrent");
        Files.write(file.toPath(), torrentBytes);
        return file;
    }

    /** Seeds a file of the given size from a second session, at most uploadLimit bytes/s (0: no limit). */
    private void seed(String name, int size, int uploadLimit) throws Exception {
        // All seeded files share this directory, which is also the seeder's save path, so it finds
        // the data already present and goes straight to seeding.
        File dir = new File(app.getCacheDir(), "seed");
        dir.mkdirs();
        File file = new File(dir, name);
        payload = new byte[size];
        // Seeding Random with the size makes the payload the same on every run for the same size.
        new Random(size).nextBytes(payload);
        Files.write(file.toPath(), payload);
        // a single-file torrent: 64 KiB pieces, each with its SHA-1
        int pieceLength = 1 << 16;
        // Each 20-byte SHA-1 digest is appended as 20 chars; ISO-8859-1 maps every byte to the
        // char of the same value, e.g. a 3 MiB payload gives 48 pieces and 960 chars.
        StringBuilder pieces = new StringBuilder();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The last piece is shorter when size is not a multiple of 64 KiB, hence the Math.min.
        for (int offset = 0; offset < size; offset += pieceLength) {
            sha1.update(payload, offset, Math.min(pieceLength, size - offset));
            // digest() also resets the MessageDigest, so each piece is hashed on its own.
            pieces.append(new String(sha1.digest(), StandardCharsets.ISO_8859_1));
        }
        Map<String, Object> info = new HashMap<>();
        info.put("name", file.getName());
        info.put("length", (long) size);
        info.put("piece length", (long) pieceLength);
        info.put("pieces", pieces.toString());
        Map<String, Object> metainfo = new HashMap<>();
        metainfo.put("announce", tracker.announceUrl());
        metainfo.put("info", info);
        // The TorrentInfo is decoded from the same bytes torrentFile() later writes, so the info
        // hash the test expects matches the one the app computes.
        torrentBytes = Bencode.encode(metainfo);
        torrent = TorrentInfo.bdecode(torrentBytes);
        // One seeder session per test, reused by later seed() calls; it keeps seeding earlier
        // torrents too.
        if (seeder == null) {
            seeder = new org.libtorrent4j.SessionManager(false);
            seeder.start(new SessionParams(localSettings()));
        }
        // Blocks below until the seeder's handle reports SEEDING, so adds never start before a
        // peer is ready.
        seeder.download(torrent, dir);
        TorrentInfo seeded = torrent;
        waitFor("the seeder", () -> {
            TorrentHandle th = seeder.find(seeded.infoHash());
            return th != null && th.status().state() == TorrentStatus.State.SEEDING;
        });
        // a per-torrent limit, as the session's limits leave local peers out
        seeder.find(seeded.infoHash()).setUploadLimit(uploadLimit);
    }

    private static SettingsPack localSettings() {
        SettingsPack settings = new SettingsPack();
        // Port 0 lets the system pick a free port on loopback, so the two sessions never clash.
        settings.listenInterfaces("127.0.0.1:0");
        settings.setEnableDht(false);
        settings.setEnableLsd(false);
        settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.allow_multiple_connections_per_ip.swigValue(), true);
        // One-second reconnect and auto-manage intervals keep the waits short; the sleep in
        // fiveTorrentsAddedAtOnceAllRun relies on the second one.
        settings.setInteger(settings_pack.int_types.min_reconnect_time.swigValue(), 1);
        settings.setInteger(settings_pack.int_types.auto_manage_interval.swigValue(), 1);
        return settings;
    }

    /**
     * Returns the first queued reply with this what; replies of other kinds taken on the way are
     * dropped, so a later call cannot find them.
     */
    private Message reply(int what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_S);
        while (System.currentTimeMillis() < deadline) {
            // The 100 ms poll lets the deadline be rechecked even when no reply arrives.
            Message msg = replies.poll(100, TimeUnit.MILLISECONDS);
            if (msg != null && msg.what == what) return msg;
        }
        fail("no reply " + what);
        return null;
    }

    /**
     * Checks the condition before the deadline, so one that becomes true on the last poll still
     * passes; polls every 100 ms for up to TIMEOUT_S.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_S);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    private static boolean nativeLoads() {
        try {
            // Catches Throwable because a failing native load surfaces as an Error such as
            // UnsatisfiedLinkError, not an Exception.
            return new SettingsPack().swig() != null;
        } catch (Throwable e) {
            return false;
        }
    }
}
