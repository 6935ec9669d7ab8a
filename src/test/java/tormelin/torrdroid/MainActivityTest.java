package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";

    @Before
    public void services() throws Exception {
        Launcher.bindServices(SearchService.class.getName(), DownloadService.class.getName());
    }

    private static MainActivity start(Intent intent) throws Exception {
        MainActivity activity = (MainActivity) Launcher.launch(intent);
        Launcher.pump(Duration.ofMillis(100));
        return activity;
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Launcher.pump(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static DownloadListAdapter downloads(MainActivity activity) {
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
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(tabs.getTabAt(1).isSelected());

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.welcome_title),
                ((TextView) welcome.findViewById(R.id.title)).getText().toString());
        welcome.dismiss();
        Launcher.pump(Duration.ofMillis(100));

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
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));

        activity.onAddLinkClick(null);
        AlertDialog dialog = latestAlert();
        EditText field = dialog.findViewById(R.id.link);
        assertEquals(link, field.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> !downloads(activity).items.isEmpty());
        assertEquals(HASH, downloads(activity).items.get(0).hash.toLowerCase());
        Launcher.pump(Duration.ofSeconds(2));
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void bareHashBecomesMagnetLink() throws Exception {
        MainActivity activity = start(null);
        activity.onAddLinkClick(null);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.link)).setText(HASH);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> !downloads(activity).items.isEmpty());
        assertEquals(HASH, downloads(activity).items.get(0).hash.toLowerCase());
    }

    @Test
    public void viewIntentWithMagnetLinkAddsIt() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + HASH));
        MainActivity activity = start(view);

        waitFor(() -> !downloads(activity).items.isEmpty());
        assertEquals(HASH, downloads(activity).items.get(0).hash.toLowerCase());
    }

    @Test
    public void addTorrentFileUsesTheSystemPickerFromAndroid11() throws Exception {
        MainActivity activity = start(null);
        activity.onAddTorrentClick(null);
        ShadowActivity.IntentForResult pick =
                Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(8, pick.requestCode);
    }

    @Test
    public void toolbarMenuOpensBrowserShareSettingsAndRate() throws Exception {
        MainActivity activity = start(null);
        ShadowActivity shadow = Shadows.shadowOf(activity);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_files));
        Intent files = shadow.getNextStartedActivity();
        assertEquals(FileChooserDialog.class.getName(), files.getComponent().getClassName());
        assertEquals(3, files.getIntExtra("type", 0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND,
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(),
                settings.intent.getComponent().getClassName());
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
        options.measure(0, 0);
        options.layout(0, 0, 1000, 2000);
        Button submit = dialog.findViewById(R.id.submit);

        // nothing checked: nothing is logged and the form stays open
        submit.performClick();
        assertTrue(dialog.isShowing());

        View row = options.getLayoutManager().findViewByPosition(1);
        ((CheckBox) row.findViewById(R.id.option)).setChecked(true);
        ((EditText) row.findViewById(R.id.details)).setText("slow start");
        submit.performClick();
        assertFalse(dialog.isShowing());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.startsWith("event feedback") && item.msg.contains("slow start");
        }
        assertTrue(logged);
    }
}
