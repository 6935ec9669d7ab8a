/*
 * Runs one end-to-end scenario on the real DownloadService and libtorrent: it writes random data
 * into the app's storage folder, builds a v1 .torrent for it, adds it through MainActivity as the
 * file chooser would return it, opens the detail screen by clicking the torrent's Downloads row
 * and then drives the screen's jobs in turn. The service works off the main thread, so every check
 * goes through waitFor, which keeps pumping Launcher until a condition holds. The steps share one
 * torrent in a fixed order, so each begins from the state the previous one left, such as the
 * recheck writing to the file at its moved path.
 */
package tormelin.torrdroid.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libtorrent4j.LibTorrent;
import org.libtorrent4j.TorrentBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.torrent.detail.FileListFragment;
import app.torrent.detail.PiecesFragment;
import app.torrent.detail.TorrentInfoFragment;
import app.torrent.detail.TorrentStatusFragment;
import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.DownloadListAdapter;
import tormelin.torrdroid.DownloadService;
import tormelin.torrdroid.DownloadsFragment;
import tormelin.torrdroid.Launcher;
import tormelin.torrdroid.MainActivity;
import tormelin.torrdroid.R;
import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentInfo;
import tormelin.torrdroid.TorrentManager;

/**
 * The detail screen opened from a Downloads row and joined to the real DownloadService and
 * libtorrent, on a torrent whose data is already on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentDetailServiceTest {
    /**
     * 3 * PIECE + 100 = 49252 bytes gives four pieces, the last holding 100 bytes, which is what
     * the pieces check expects.
     */
    private static final int PIECE = 16384;

    private static boolean nativeLoaded() {
        try {
            return LibTorrent.version() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * At most 600 rounds of a 20 ms pump and a 10 ms sleep; a condition still false afterwards
     * fails the assertion instead of hanging the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Launcher.pump(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Adds a .torrent file of the data through the main screen, as the file chooser returns it. */
    private static String addTorrent(MainActivity main, File data) throws Exception {
        // Built as v1 only, so the info hash read back from the same bytes is the one the service
        // reports.
        byte[] meta = new TorrentBuilder().path(data).pieceSize(PIECE).flags(TorrentBuilder.V1_ONLY)
                .generate().entry().bencode();
        File torrentFile = new File(main.getCacheDir(), "detail-test.torrent");
        try (FileOutputStream out = new FileOutputStream(torrentFile)) {
            out.write(meta);
        }
        // Request code 5 with a "return path" extra is the shape of the file chooser's answer to
        // the main screen.
        main.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("return path", torrentFile.getPath()));
        return org.libtorrent4j.TorrentInfo.bdecode(meta).infoHash().toHex();
    }

    private static TorrentDetailActivity openFromDownloadsRow(MainActivity main, String hash) throws Exception {
        // The Downloads page is shown so its list is laid out; the wait needs this torrent in the
        // first row, compared ignoring case, with a view holder bound before clicking it.
        DownloadListAdapter downloads = ((DownloadsFragment) main.pagerAdapter.getFragment(2)).adapter;
        main.viewPager.setCurrentItem(2);
        waitFor(() -> !downloads.items.isEmpty() && hash.equalsIgnoreCase(downloads.items.get(0).hash)
                && downloads.recyclerView.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder row = downloads.recyclerView.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        // Robolectric only records the started intent, so the detail activity is built here from
        // that intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TorrentDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(TorrentDetailActivity.class, started.intent).setup().get();
    }

    @Test
    public void jobsRunThroughDownloadServiceOnARealTorrent() throws Exception {
        assumeTrue(nativeLoaded());
        Application app = RuntimeEnvironment.getApplication();
        File data = new File(AppUtils.getStorageDir(app, 0), "detail-test.bin");
        byte[] bytes = new byte[3 * PIECE + 100];
        // A fixed seed keeps the data, and so the info hash, the same on every run.
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(bytes);
        }
        // a manager left by an earlier test in this JVM would read another application's data
        TorrentManager.instance = null;
        Launcher.bindServices(SearchService.class.getName(), DownloadService.class.getName());
        MainActivity main = (MainActivity) Launcher.launch(null);
        Launcher.pump(Duration.ofMillis(100));
        // Any dialog showing after launch is dismissed so later latest-dialog lookups find the
        // detail screen's own dialogs.
        Dialog welcome = ShadowDialog.getLatestDialog();
        if (welcome != null) {
            welcome.dismiss();
        }
        String hash = addTorrent(main, data);
        DownloadService service = (DownloadService) Launcher.services.get(DownloadService.class.getName());
        // The detail screen is opened only once the service's manager knows the hash.
        waitFor(() -> service.torrentManager.findTorrent(hash) != null);
        TorrentDetailActivity activity = openFromDownloadsRow(main, hash);

        // status, files and pieces: the check finds every piece of the data on disk
        waitFor(() -> activity.torrent != null && activity.torrent.status == 2);
        // The pieces map on page 3 must list four pieces, all found on disk by the check.
        waitFor(() -> {
            boolean[] pieces = ((PiecesFragment) activity.pagerAdapter.getFragment(3)).pieceMap.pieces;
            return pieces != null && pieces.length == 4 && pieces[0] && pieces[1] && pieces[2] && pieces[3];
        });
        TorrentStatusFragment status = (TorrentStatusFragment) activity.pagerAdapter.getFragment(1);
        assertTrue(status.downloadingView.getText().toString().endsWith("(100%)"));
        assertArrayEquals(new String[]{"detail-test.bin"}, activity.torrent.filePaths);
        assertEquals(bytes.length, activity.torrent.fileSizes[0]);

        // name, sequential, limit and file selection reach the torrent when saved
        TorrentInfoFragment info = (TorrentInfoFragment) activity.pagerAdapter.getFragment(0);
        info.nameEdit.setText("renamed");
        info.sequentialCheck.setChecked(true);
        // 64 KiB/s must arrive as a limit of 65536 bytes per second, and select-none as a false
        // priority for the only file.
        info.downloadLimitEdit.setText("64");
        FileListFragment files = (FileListFragment) activity.pagerAdapter.getFragment(2);
        files.selectNoneButton.performClick();
        activity.saveFab.performClick();
        waitFor(() -> {
            TorrentInfo torrent = service.torrentManager.getDownloader(hash);
            return "renamed".equals(torrent.getName()) && torrent.isSequential() && torrent.getDownloadLimit() == 64 * 1024
                    && !torrent.getFilePriorities()[0];
        });
        // The selection is restored and saved before the later steps.
        files.selectAllButton.performClick();
        activity.saveFab.performClick();

        // the magnet link comes from the service and is shared
        shadowOf(activity).clickMenuItem(R.id.action_share_magnet);
        Intent[] chooser = new Intent[1];
        waitFor(() -> {
            // Drains started intents until a chooser turns up, skipping any others; the
            // one-element array lets the lambda keep its result.
            for (Intent started; chooser[0] == null && (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
            }
            return chooser[0] != null;
        });
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("magnet:?xt=urn:btih:" + hash));

        // starting the finished torrent with seeding off asks to seed; yes starts it
        shadowOf(activity).clickMenuItem(R.id.action_start_pause);
        // Waits for an AlertDialog that has a message view, the shape of the seeding prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.seeding_prompt),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.torrent.started);

        // the storage moves to the folder picked in the chooser when saved
        File folder = new File(data.getParentFile(), "moved");
        folder.mkdirs();
        // Request code 1 with the folder path as the chooser would return it; the move happens on
        // save and is done when the file exists only at the new place and savePath has changed.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("return path", folder.getPath()));
        activity.saveFab.performClick();
        File moved = new File(folder, data.getName());
        waitFor(() -> moved.exists() && !data.exists() && folder.getPath().equals(activity.torrent.savePath));

        // a forced recheck finds the piece spoilt on disk
        try (RandomAccessFile file = new RandomAccessFile(moved, "rw")) {
            // Zeroes the first 100 bytes of the moved file, spoiling the first piece so the
            // recheck drops progress below 1.
            file.write(new byte[100]);
        }
        shadowOf(activity).clickMenuItem(R.id.action_force_recheck);
        waitFor(() -> service.torrentManager.getDownloader(hash).getProgress() < 1f);

        // remove with its files from the menu
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal with files deletes the moved file; the screen then finishes with result code 50.
        waitFor(() -> !moved.exists());
        assertEquals(50, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
