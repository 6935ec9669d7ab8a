/*
 * Exercises FileChooserDialog as a Robolectric activity on a small tree under external storage:
 * browsing and storage roots, making folders, deleting, copying and moving through a second
 * chooser's result, sharing and opening through the file provider, and picking a file or folder as
 * the result. Rows are read by laying out the RecyclerView and matching each child's path text, so
 * clicks go to real row views. Background copy and move tasks are waited out by polling the
 * activity's currentTask while idling the main looper.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test opens its own chooser on the root built in makeFiles, so tests that delete or move
 * files do not affect one another.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserDialogTest {

    /**
     * The chooser's start folder, holding the subfolder movies, a.torrent and notes.txt.
     */
    private File root;

    @Before
    public void makeFiles() throws Exception {
        // free space for the copy's check
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // The subfolder stays empty, which browsesFoldersAndStorages relies on when it expects
        // only the parent entry inside it.
        root = new File(Environment.getExternalStorageDirectory(), "chooser");
        assertTrue(new File(root, "movies").mkdirs());
        write(new File(root, "a.torrent"), "d4:infoe");
        write(new File(root, "notes.txt"), "hello");
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /**
     * setup() runs create, start and resume, so the list is filled before the test reads it.
     */
    private FileChooserDialog open(Intent intent) {
        return Robolectric.buildActivity(FileChooserDialog.class, intent).setup().get();
    }

    /**
     * The type extra selects the chooser's mode, e.g. FILE_BROWSE or DIR_CHOOSER_COPY, and path
     * its start folder.
     */
    private FileChooserDialog open(int type) {
        return open(new Intent(RuntimeEnvironment.getApplication(), FileChooserDialog.class)
                .putExtra("type", type).putExtra("path", root.getAbsolutePath()));
    }

    private static List<String> names(FileChooserDialog chooser) {
        RecyclerView list = chooser.findViewById(R.id.file_list);
        // RecyclerView creates child views only during layout, so the list is measured and laid
        // out at 1000 x 3000 px before the rows are read; rows beyond that height would not be
        // listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.path)).getText().toString());
        }
        return names;
    }

    private static View row(FileChooserDialog chooser, String name) {
        RecyclerView list = chooser.findViewById(R.id.file_list);
        // The index in names equals the child index, since both walk the same laid-out children.
        int i = names(chooser).indexOf(name);
        if (i < 0) fail(name + " not listed");
        return list.getChildAt(i);
    }

    /**
     * The cast holds for the appcompat dialogs the chooser shows for the folder name and delete
     * confirmation.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the copy or move task has posted its result. */
    private static void awaitTask(FileChooserDialog chooser) throws InterruptedException {
        // Polls at most 100 times with 100 ms sleeps, about 10 s, idling the main looper each time
        // so the task's posted result can clear currentTask.
        for (int i = 0; i < 100 && chooser.currentTask != null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(null, chooser.currentTask);
    }

    @Test
    public void browsesFoldersAndStorages() {
        FileChooserDialog chooser = open(FileChooserDialog.FILE_BROWSE);
        // The parent entry ".." is always the first row, ahead of the sorted files.
        assertEquals("..", names(chooser).get(0));
        assertTrue(names(chooser).containsAll(List.of("a.torrent", "movies", "notes.txt")));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), chooser.storageAdapter.getItemPath(0));

        row(chooser, "movies").performClick();
        assertEquals(new File(root, "movies"), chooser.currentDir);
        // Inside the empty movies folder the only row is "..".
        assertEquals(List.of(".."), names(chooser));
        row(chooser, "..").performClick();
        assertEquals(root, chooser.currentDir);
    }

    @Test
    public void mediaMountRefreshKeepsTheParentEntry() {
        FileChooserDialog chooser = open(FileChooserDialog.FILE_BROWSE);
        // A mount broadcast makes the chooser reload its list; the parent must still be entry 0
        // afterwards.
        chooser.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
        assertEquals(root.getParentFile(), chooser.files.get(0));
        assertEquals("..", names(chooser).get(0));
    }

    @Test
    public void createsAFolderAndRefusesAnEmptyName() {
        FileChooserDialog chooser = open(FileChooserDialog.FILE_BROWSE);
        chooser.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.link)).setText("");
        // An empty name leaves the chooser in root and shows the invalid_choose_dir toast; the
        // same button with "series" then creates the folder and enters it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(root, chooser.currentDir);
        assertEquals(chooser.getString(R.string.invalid_choose_dir), ShadowToast.getTextOfLatestToast());

        chooser.findViewById(R.id.fab).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.link)).setText("series");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(root, "series").isDirectory());
        assertEquals(new File(root, "series"), chooser.currentDir);
    }

    @Test
    public void deletesTheSelection() {
        FileChooserDialog chooser = open(FileChooserDialog.FILE_BROWSE);
        // A long click starts selection with that file; the menu actions below act on
        // selectedFiles.
        row(chooser, "notes.txt").performLongClick();
        assertTrue(chooser.selectedFiles.contains(new File(root, "notes.txt")));
        // The delete menu asks for confirmation; only the positive button deletes, after which the
        // row goes and the selection is emptied.
        Shadows.shadowOf(chooser).clickMenuItem(R.id.filemanager_delete_menu);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(root, "notes.txt").exists());
        assertFalse(names(chooser).contains("notes.txt"));
        assertTrue(chooser.selectedFiles.isEmpty());
    }

    @Test
    public void copiesAndMovesWithProgress() throws Exception {
        FileChooserDialog chooser = open(FileChooserDialog.FILE_BROWSE);
        File movies = new File(root, "movies");
        row(chooser, "notes.txt").performLongClick();
        Shadows.shadowOf(chooser).clickMenuItem(R.id.filemanager_copy_menu);
        // Copy opens a second chooser, typed DIR_CHOOSER_COPY, for the target folder; the test
        // feeds its result back through onActivityResult instead of running it.
        Intent target = Shadows.shadowOf(chooser).getNextStartedActivity();
        assertEquals(FileChooserDialog.DIR_CHOOSER_COPY, target.getIntExtra("type", 0));
        // The request code picks the operation: DIR_CHOOSER_COPY copies and FILE_MOVE moves, both
        // to the return path.
        chooser.onActivityResult(FileChooserDialog.DIR_CHOOSER_COPY, Activity.RESULT_OK,
                new Intent().putExtra("return path", movies.getAbsolutePath()));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.progressMove));
        awaitTask(chooser);
        assertTrue(new File(movies, "notes.txt").isFile());
        // A copy leaves the source in place.
        assertTrue(new File(root, "notes.txt").isFile());

        row(chooser, "a.torrent").performLongClick();
        Shadows.shadowOf(chooser).clickMenuItem(R.id.filemanager_move_menu);
        // A move removes the source, so a.torrent also leaves the root listing.
        chooser.onActivityResult(FileChooserDialog.FILE_MOVE, Activity.RESULT_OK,
                new Intent().putExtra("return path", movies.getAbsolutePath()));
        awaitTask(chooser);
        assertTrue(new File(movies, "a.torrent").isFile());
        assertFalse(new File(root, "a.torrent").exists());
        assertFalse(names(chooser).contains("a.torrent"));
    }

    @Test
    public void sharesAndOpensFilesThroughTheProvider() {
        FileChooserDialog chooser = open(FileChooserDialog.FILE_BROWSE);
        row(chooser, "notes.txt").performLongClick();
        Shadows.shadowOf(chooser).clickMenuItem(R.id.filemanager_share_menu);
        // The share intent arrives wrapped as EXTRA_INTENT in the started activity intent, and its
        // stream Uri is expected to come from the app's provider authority.
        Intent share = Shadows.shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("tormelin.torrdroid.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Back is pressed between the share and the plain click, and the click on notes.txt is
        // expected to open it with a text/plain view intent.
        chooser.onBackPressed();
        row(chooser, "notes.txt").performClick();
        Intent view = Shadows.shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void picksATorrentFile() {
        FileChooserDialog chooser = open(new Intent(RuntimeEnvironment.getApplication(), FileChooserDialog.class)
                .putExtra("type", FileChooserDialog.FILE_MOVE).putExtra("extension", "torrent")
                .putExtra("path", root.getAbsolutePath()));
        // With extension torrent only matching files are listed, so notes.txt is hidden while
        // folders and a.torrent remain.
        assertFalse(names(chooser).contains("notes.txt"));
        row(chooser, "a.torrent").performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        assertEquals(new File(root, "a.torrent").getAbsolutePath(),
                Shadows.shadowOf(chooser).getResultIntent().getStringExtra("return path"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void picksAFolder() {
        FileChooserDialog chooser = open(FileChooserDialog.DIR_CHOOSER_COPY);
        // A click in folder mode enters the folder; the OK menu then returns the current folder as
        // the return path and finishes.
        row(chooser, "movies").performClick();
        Shadows.shadowOf(chooser).clickMenuItem(R.id.filemanager_ok_menu);
        assertEquals(new File(root, "movies").getAbsolutePath(),
                Shadows.shadowOf(chooser).getResultIntent().getStringExtra("return path"));
        assertTrue(chooser.isFinishing());
    }
}
