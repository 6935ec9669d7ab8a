/*
 * Shows the Downloads tab's seeding prompt by launching the main activity with DownloadService
 * bound to a local Messenger, which records every message sent to it. It then gives the downloads
 * page the reply the service sends for a finished torrent while seeding is off. The tests press
 * the prompt's buttons and check the seeding preference and what reached the service.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The seeding prompt of the Downloads tab, against a service that records what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class SeedingPromptListenerTest {
    /**
     * 40 hex digits, the usual text form of a torrent info hash.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";

    private final List<Message> sent = new ArrayList<>();

    private AlertDialog prompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.bindServices(SearchService.class.getName());
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original once
                // handleMessage returns.
                sent.add(Message.obtain(msg));
            }
        });
        Intent bind = new Intent(app, DownloadService.class);
        // Binding DownloadService hands the activity this messenger's binder, so anything it sends
        // to the service ends up in sent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService.class), service.getBinder());
        MainActivity main = (MainActivity) Launcher.launch(null);
        Launcher.pump(Duration.ofMillis(100));
        Dialog welcome = ShadowDialog.getLatestDialog();
        // A dialog that may appear on launch is dismissed so that the next latest dialog is the
        // prompt.
        if (welcome != null) {
            welcome.dismiss();
        }
        // the service's answer to a start of a finished torrent while seeding is off
        Parcel parcel = Parcel.obtain();
        parcel.writeString(HASH);
        parcel.writeInt(2);
        parcel.writeString("done.iso");
        parcel.setDataPosition(0);
        // Message 32 with arg1 14 is the reply that the page turns into the seeding prompt.
        Message reply = Message.obtain(null, 32, 14, 0);
        reply.getData().putParcelable("state", new TorrentSummary(parcel));
        ((DownloadsFragment) main.pagerAdapter.getFragment(2)).replyMessenger.send(reply);
        Launcher.pump(Duration.ofMillis(100));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.seeding_prompt),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Clearing the list makes the tests count only what the button press sends.
        sent.clear();
        return prompt;
    }

    @Test
    public void yesTurnsSeedingOnAndStartsTheTorrentAgain() throws Exception {
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.pump(Duration.ofMillis(100));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("seeding", false));
        // Yes sends a single message 32 carrying the same hash, which starts the torrent again.
        assertEquals(1, sent.size());
        assertEquals(32, sent.get(0).what);
        assertEquals(HASH, sent.get(0).getData().getString("hash"));
    }

    @Test
    public void noLeavesSeedingOff() throws Exception {
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.pump(Duration.ofMillis(100));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("seeding", false));
        assertTrue(sent.isEmpty());
    }
}
