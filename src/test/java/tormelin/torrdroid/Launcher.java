package tormelin.torrdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.Properties;

/**
 * The app's start command (see the README): runs the app on Robolectric as Android starts it, the
 * manifest's application class and then its launcher activity, with the replacement servers from
 * stubs/ running on this machine and the remote settings file pointing at them, and prints what the
 * screen shows. Run it with {@code mvn -B -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @BeforeClass
    public static void startServers() throws Exception {
        Properties remoteConfig = new Properties();
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            remoteConfig.store(writer, "remote settings for this run");
        }
        System.setProperty("remote.config.file", file.getPath());
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("== " + activity.getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            titles.append(tab.isSelected() ? " [" + tab.getText() + "]" : " " + tab.getText());
        }
        System.out.println(titles);
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getView() != null) {
                System.out.println("-- " + ((PagedActivity.PageFragment) page).getScreenName() + " tab");
                print(page.getView());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            if (shown.isEmpty() && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty()) {
                System.out.println("   " + shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
