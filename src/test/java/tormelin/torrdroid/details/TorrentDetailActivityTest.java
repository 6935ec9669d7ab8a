package tormelin.torrdroid.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.torrent.detail.FileListFragment;
import app.torrent.detail.TorrentInfoFragment;
import app.torrent.detail.TorrentStatusFragment;
import tormelin.torrdroid.DownloadService;
import tormelin.torrdroid.R;
import tormelin.torrdroid.TorrentSnapshot;

/** The detail screen against the Messenger protocol of DownloadService, with a recording service. */
@RunWith(RobolectricTestRunner.class)
public class TorrentDetailActivityTest {
    /**
     * Forty hex characters, the length of a hex SHA-1 info hash.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";

    /**
     * Kept in arrival order; sent(int) searches it from the end.
     */
    private final List<Message> sent = new ArrayList<>();
    private TorrentDetailActivity activity;

    @Before
    public void openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg after handleMessage returns, clearing its fields, so a
                // copy is kept instead.
                sent.add(Message.obtain(msg));
            }
        });
        // Any bind to DownloadService is answered with this messenger's binder, so no real service
        // starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.getBinder());
        Intent intent = new Intent(app, TorrentDetailActivity.class).putExtra("infoHash", HASH);
        activity = Robolectric.buildActivity(TorrentDetailActivity.class, intent).setup().get();
        // Runs the service connection callback and the messages the screen sends on connecting.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A snapshot of a torrent whose accessors all answer zero, filled in by the caller. */
    static TorrentSnapshot snapshot() throws Exception {
        // Picks the public constructor taking one interface argument; get() throws
        // NoSuchElementException if there is none.
        Constructor<?> ctor = Arrays.stream(TorrentSnapshot.class.getConstructors())
                .filter(c -> c.getParameterCount() == 1 && c.getParameterTypes()[0].isInterface()).findFirst().get();
        Class<?> info = ctor.getParameterTypes()[0];
        // Each method of the interface answers the default of its primitive return type, read from
        // a one-element array of that type (0 for int, 0L for long, false for boolean), and null
        // for objects and void.
        Object zero = Proxy.newProxyInstance(info.getClassLoader(), new Class<?>[]{info},
                (p, m, a) -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                        ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
        TorrentSnapshot s = (TorrentSnapshot) ctor.newInstance(zero);
        s.hash = HASH;
        s.name = "ubuntu.iso";
        s.savePath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // 4 << 20 is 4194304 bytes; the two file sizes, 4194204 and 100, add up to it.
        s.totalSize = 4 << 20;
        s.filePaths = new String[]{"ubuntu.iso", "readme.txt"};
        s.fileSizes = new long[]{(4 << 20) - 100, 100};
        s.filePriorities = new boolean[]{true, true};
        // Four pieces of 1 << 20 bytes cover the total size, and two of the four flags are set to
        // match completedPieces.
        s.pieces = new boolean[]{true, false, true, false};
        s.pieceCount = 4;
        s.completedPieces = 2;
        s.pieceLength = 1 << 20;
        return s;
    }

    private void receive(int what, int arg1, TorrentSnapshot state) throws Exception {
        // arg2 is always 0 here; a null state is stored as a null parcelable, which the
        // unknown-hash test relies on.
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.getData().putParcelable("state", state);
        // Only queued on the screen's handler; the idle below is what delivers it.
        activity.replyMessenger.send(msg);
        idle();
    }

    private Message sent(int what) {
        // Newest first, so after several saves the latest message of a kind is checked; null when
        // none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).what == what) return sent.get(i);
        }
        return null;
    }

    private void save() {
        activity.saveFab.performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void subscribesForItsHashAndShowsStatus() throws Exception {
        // On opening, the screen sends a message with what 0x40, arg1 2, its hash and its own
        // reply messenger.
        Message subscribe = sent(0x40);
        assertEquals(2, subscribe.arg1);
        assertEquals(HASH, subscribe.getData().getString("hash"));
        assertEquals(activity.replyMessenger, subscribe.replyTo);

        TorrentSnapshot s = snapshot();
        s.progress = 0.5f;
        s.uploaded = 2 << 20;
        s.downloaded = 3 << 20;
        s.downloadRate = 2048;
        s.uploadRate = 1024;
        s.seeds = 3;
        s.leechers = 7;
        s.shareRatio = 1.5f;
        s.timeLeft = 90;
        receive(0x40, 0, s);

        assertEquals("ubuntu.iso", activity.toolbar.getTitle().toString());
        TorrentStatusFragment status = (TorrentStatusFragment) activity.pagerAdapter.getFragment(1);
        // Progress 0.5 is shown as "(50%)", and the pieces line starts with completedPieces 2 of
        // pieceCount 4.
        assertTrue(text(status.downloadingView), text(status.downloadingView).endsWith("(50%)"));
        assertEquals("3", text(status.seedsView));
        assertEquals("7", text(status.leechersView));
        assertEquals("1.5", text(status.shareRatioView));
        assertTrue(text(status.speedView).contains("2"));
        assertFalse(text(status.etaView).isEmpty());
        assertTrue(text(status.piecesView).startsWith("2 of 4"));
    }

    @Test
    public void unknownHashClosesTheScreenWithResultTwo() throws Exception {
        // A 0x80 message with no state finishes the screen with result code 2.
        receive(0x80, 0, null);
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void filesTabListsFilesAndSendsTheSelection() throws Exception {
        receive(0x40, 0, snapshot());
        FileListFragment files = (FileListFragment) activity.pagerAdapter.getFragment(2);
        RecyclerView list = files.fileList;
        // A RecyclerView creates its rows only once measured and laid out; 480 by 800 pixels fits
        // both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        // The second row is the 100-byte readme.txt.
        View row = list.getChildAt(1);
        assertEquals("readme.txt", text(row.findViewById(R.id.fileItem)));
        assertTrue(text(row.findViewById(R.id.sizeView)).contains("100"));

        // Selection changes send nothing until save; the priorities array then holds one flag per
        // file in filePaths order.
        files.selectNoneButton.performClick();
        save();
        assertArrayEquals(new boolean[]{false, false}, sent(0x1000000).getData().getBooleanArray("priorities"));

        // Laid out again after select-none so the child rows are rebound before one checkbox is
        // ticked.
        list.layout(0, 0, 480, 800);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.fileItem)).setChecked(true);
        save();
        assertArrayEquals(new boolean[]{false, true}, sent(0x1000000).getData().getBooleanArray("priorities"));

        files.selectAllButton.performClick();
        save();
        assertArrayEquals(new boolean[]{true, true}, sent(0x1000000).getData().getBooleanArray("priorities"));
    }

    @Test
    public void piecesViewFillsDonePieces() {
        PiecesView view = new PiecesView(activity, null);
        view.setPieces(new boolean[]{true, false, true});
        // Width is fixed at 300 and height left unspecified, as a standalone view outside any
        // layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        List<Integer> colours = new ArrayList<>();
        // The canvas records the paint colour of each drawRect call instead of drawing, giving one
        // rectangle per piece in order.
        view.onDraw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        int done = activity.getColor(R.color.pieceHighlight);
        int empty = activity.getColor(R.color.spinnerGrey);
        assertEquals(Arrays.asList(done, empty, done), colours);
    }

    @Test
    public void infoTabCopiesHashSharesMagnetAndAddsTrackers() throws Exception {
        receive(0x40, 0, snapshot());
        TorrentInfoFragment info = (TorrentInfoFragment) activity.pagerAdapter.getFragment(0);
        assertEquals(HASH, text(info.hashView));
        // A long click on the hash copies it to the clipboard.
        info.hashView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(HASH, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_share_magnet);
        idle();
        // Sharing asks the service for the link with the hash; the test answers on the message's
        // replyTo with a "magnet" string, and the screen then starts a chooser whose wrapped
        // intent carries that text.
        Message ask = sent(0x2000000);
        assertEquals(HASH, ask.getData().getString("hash"));
        Message reply = Message.obtain(null, 0x2000000);
        reply.getData().putString("magnet", "magnet:?xt=urn:btih:" + HASH);
        ask.replyTo.send(reply);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("magnet:?xt=urn:btih:" + HASH, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_add_trackers);
        idle();
        AlertDialog trackers = dialog();
        ((EditText) trackers.findViewById(R.id.link)).setText("udp://a.org:80, http://b.org/announce;;udp%3A%2F%2Fa.org%3A80");
        trackers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("udp://a.org:80", "http://b.org/announce"),
                sent(0x4000000).getData().getStringArrayList("trackers"));
    }

    @Test
    public void editsAreSentOnlyWhenSaved() throws Exception {
        receive(0x40, 0, snapshot());
        TorrentInfoFragment info = (TorrentInfoFragment) activity.pagerAdapter.getFragment(0);
        assertEquals("ubuntu.iso", text(info.nameEdit));
        info.nameEdit.setText("renamed");
        info.sequentialCheck.setChecked(true);
        info.downloadLimitEdit.setText("100");
        info.uploadLimitEdit.setText("50");
        idle();
        // Edits alone send nothing; they only make the save button visible.
        assertNull(sent(0x100000));
        assertEquals(View.VISIBLE, activity.saveFab.getVisibility());

        save();
        assertEquals("renamed", sent(0x100000).getData().getString("name"));
        assertEquals(1, sent(0x80000).arg1);
        // Limits typed in KiB go out in bytes in arg1: 100 becomes 102400 and 50 becomes 51200;
        // sequential goes out as arg1 1.
        assertEquals(100 * 1024, sent(0x200000).arg1);
        assertEquals(50 * 1024, sent(0x400000).arg1);
        assertEquals(activity.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
        // The save path did not change, so no 0x800000 message is sent.
        assertNull(sent(0x800000));
    }

    @Test
    public void moveIsSavedAndCanBeCancelled() throws Exception {
        receive(0x40, 0, snapshot());
        String target = activity.getCacheDir().getPath();
        // Request code 1 with a "return path" extra is how the folder chooser answers; the path
        // shows at once but is sent only on save.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("return path", target));
        TorrentInfoFragment info = (TorrentInfoFragment) activity.pagerAdapter.getFragment(0);
        assertEquals(target, text(info.pathView));
        save();
        assertEquals(target, sent(0x800000).getData().getString("savePath"));

        TorrentSnapshot moving = snapshot();
        moving.status = 4;
        moving.movePath = target;
        moving.progress = 0.25f;
        // Status 4 with a move path shows the moving layout, and progress 0.25 becomes 25 on the
        // bar.
        receive(0x80, 0, moving);
        assertEquals(View.VISIBLE, info.movingLayout.getVisibility());
        assertEquals(25, info.moveProgress.getProgress());
        info.cancelMoveButton.performClick();
        idle();
        Message cancel = sent(0x400);
        assertEquals(HASH, cancel.getData().getString("hash"));
        // The test answers the cancel with arg1 11, after which the screen toasts that the move
        // was cancelled.
        cancel.replyTo.send(Message.obtain(null, 0x400, 11, 0));
        idle();
        assertEquals(activity.getString(R.string.toast_move_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forceRecheckIsSentUnlessChecking() throws Exception {
        TorrentSnapshot checking = snapshot();
        checking.status = 7;
        // While the snapshot has status 7 the recheck is refused with a toast and nothing is sent.
        receive(0x40, 0, checking);
        shadowOf(activity).clickMenuItem(R.id.action_force_recheck);
        idle();
        assertNull(sent(0x8000000));
        assertEquals(activity.getString(R.string.alert_recheck_in_progress), ShadowToast.getTextOfLatestToast());

        // A fresh snapshot has status 0 from the zero proxy, and then the recheck goes out with
        // the hash.
        receive(0x80, 0, snapshot());
        shadowOf(activity).clickMenuItem(R.id.action_force_recheck);
        idle();
        assertEquals(HASH, sent(0x8000000).getData().getString("hash"));
    }

    @Test
    public void removeWithFilesFromTheMenu() throws Exception {
        receive(0x40, 0, snapshot());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();
        AlertDialog confirm = dialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Message remove = sent(0x100);
        assertEquals(HASH, remove.getData().getString("hash"));
        assertTrue(remove.getData().getBoolean("withFiles"));
        assertEquals(50, shadowOf(activity).getResultCode());
        assertEquals(HASH, shadowOf(activity).getResultIntent().getStringExtra("infoHash"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seedingPromptTurnsSeedingOnAndStartsAgain() throws Exception {
        TorrentSnapshot done = snapshot();
        done.status = 2;
        receive(0x40, 0, done);
        shadowOf(activity).clickMenuItem(R.id.action_start_pause);
        idle();
        assertEquals(HASH, sent(0x20).getData().getString("hash"));
        // Counts the messages so far, so only what the prompt's yes sends is checked.
        int before = sent.size();

        // A 0x20 reply with arg1 14 makes the screen show the seeding prompt; yes stores seeding
        // as true and sends exactly one more message with the hash.
        receive(0x20, 14, done);
        AlertDialog prompt = dialog();
        assertEquals(activity.getString(R.string.seeding_prompt), text(prompt.findViewById(android.R.id.message)));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("seeding", false));
        assertEquals(before + 1, sent.size());
        assertEquals(HASH, sent.get(before).getData().getString("hash"));
    }
}
