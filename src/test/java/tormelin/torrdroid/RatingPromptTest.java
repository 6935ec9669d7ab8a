/*
 * Drives the rating and share prompts by writing a download count into the prompt's preference
 * file, then sending the downloads page message 2048, as the service does when a download
 * finishes. Each test gives its remote config values as key and value pairs, and tearDown resets
 * them. The tests check the count at which each prompt appears and what yes, no and later write
 * back: a shown flag, the next threshold, or Integer.MAX_VALUE so that no count reaches it, along
 * with the store or share intent each button starts.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import config.ConfigStore;

/** The rating and share prompts that MainActivity shows once downloads finish. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private MainActivity activity;
    /**
     * The "ratingPreferenceFile" preferences, which hold the download count, the thresholds and
     * the shown flags.
     */
    private SharedPreferences prefs;

    private void start(String... remoteConfig) throws Exception {
        // Remote config is set before the activity starts, so the activity reads these values.
        BillingHelperTest.remoteConfig(remoteConfig);
        activity = BillingHelperTest.start();
        prefs = activity.getSharedPreferences("ratingPreferenceFile", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Clearing the file property, then fetching and activating again, brings the remote config
        // back to its defaults for the next test.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activate();
    }

    /** The downloads page hears from the service that a download finished; returns a new dialog. */
    private Dialog downloadFinished(int downloadCount) throws Exception {
        // Writing the count directly means the prompt logic sees this number without any real
        // downloads.
        prefs.edit().putInt("downloadCount", downloadCount).commit();
        // Keeping the previous dialog lets the return tell a new prompt from one left over from an
        // earlier call.
        Dialog before = ShadowDialog.getLatestDialog();
        DownloadsFragment page = (DownloadsFragment) activity.pagerAdapter.getFragment(2);
        page.replyMessenger.send(Message.obtain(null, 2048));
        // The prompt comes after the ad delay, so the pump runs 100 ms past it.
        Launcher.pump(Duration.ofMillis(ConfigStore.adDelayMillis + 100));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Returns null when no new dialog appeared or when the new one is already closed.
        return latest != before && latest.isShowing() ? latest : null;
    }

    @Test
    public void ratingPromptComesAtTheConfiguredCountAndYesOpensTheStore() throws Exception {
        start("ask_rating_after_default", "5");
        // With a threshold of 5, a count of 4 shows nothing.
        assertNull(downloadFinished(4));
        Dialog prompt = downloadFinished(5);
        assertEquals(activity.getString(R.string.rate_prompt_message),
                ((TextView) prompt.findViewById(R.id.text)).getText().toString());
        prompt.findViewById(R.id.yes).performClick();
        assertTrue(prefs.getBoolean("ratingShown", false));
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=tormelin.torrdroid", store.getDataString());
    }

    @Test
    public void ratingNoNeverAsksAgainAndOpensTheFeedbackForm() throws Exception {
        start("ask_rating_after_default", "5");
        downloadFinished(5).findViewById(R.id.no).performClick();
        // No count reaches Integer.MAX_VALUE, so even 50 finished downloads bring no prompt.
        assertEquals(Integer.MAX_VALUE, prefs.getInt("askFeedbackAfter", 0));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        assertNull(downloadFinished(50));
    }

    @Test
    public void ratingLaterAsksAgainTwoDownloadsLater() throws Exception {
        start("ask_rating_after_default", "5", "show_rating_repeatedly", "true");
        downloadFinished(5).findViewById(R.id.later).performClick();
        // Later at count 5 sets the next threshold to 5 + 2 = 7 and leaves ratingShown false, so
        // count 6 shows nothing and count 7 shows the prompt again.
        assertEquals(7, prefs.getInt("askFeedbackAfter", 0));
        assertFalse(prefs.getBoolean("ratingShown", false));
        assertNull(downloadFinished(6));
        assertNotNull(downloadFinished(7).findViewById(R.id.later));
    }

    private Dialog sharePrompt(String... remoteConfig) throws Exception {
        start(remoteConfig);
        // Marking the rating prompt as shown leaves the share prompt as the only one in play.
        prefs.edit().putBoolean("ratingShown", true).commit();
        // With these settings the share prompt first appears at count 4: count 3 shows nothing.
        assertNull(downloadFinished(3));
        Dialog prompt = downloadFinished(4);
        assertEquals("Tell your friends", ((TextView) prompt.findViewById(R.id.text)).getText().toString());
        return prompt;
    }

    @Test
    public void shareYesSharesTheApp() throws Exception {
        sharePrompt("show_share", "true", "share_message", "Tell your friends",
                "share_send_message", "Find torrents with this app").findViewById(R.id.yes).performClick();
        assertTrue(prefs.getBoolean("sharePromptShown", false));
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Find torrents with this app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareNoNeverAsksAgain() throws Exception {
        sharePrompt("show_share", "true", "share_message", "Tell your friends").findViewById(R.id.no).performClick();
        assertTrue(prefs.getBoolean("sharePromptShown", false));
        assertEquals(Integer.MAX_VALUE, prefs.getInt("shareAskAfter", 0));
    }

    @Test
    public void shareLaterCountsFromTheShareThreshold() throws Exception {
        Dialog prompt = sharePrompt("show_share", "true", "share_message", "Tell your friends",
                "show_share_repeatedly", "true");
        // the rating prompt's own threshold plays no part in the share prompt's
        prefs.edit().putInt("askFeedbackAfter", 10).commit();
        prompt.findViewById(R.id.later).performClick();
        // Later at count 4 gives 4 + 2 = 6, not 10 + 2, and the next two calls confirm that 5
        // stays quiet and 6 asks.
        assertEquals(6, prefs.getInt("shareAskAfter", 0));
        assertFalse(prefs.getBoolean("sharePromptShown", false));
        assertNull(downloadFinished(5));
        assertNotNull(downloadFinished(6));
    }
}
