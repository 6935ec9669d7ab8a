/*
 * Delivers a data message to the messaging service through the MESSAGING_EVENT intent, as Firebase
 * would, and checks that its title and text extras appear in a dialog over the running main
 * activity.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void dataMessageWithTitleAndTextShowsItsDialog() throws Exception {
        // The main activity must already be running, because the dialog is shown over it.
        BillingHelperTest.start();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Trackers updated")
                .putExtra("text", "Saved searches find more results now.")
                .putExtra("from", "sender-1");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // Lets the work the service posted run for 100 ms of scheduler time before the dialog is
        // looked up.
        Launcher.pump(Duration.ofMillis(100));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Trackers updated", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Saved searches find more results now.",
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }
}
