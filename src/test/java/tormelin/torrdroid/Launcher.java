package tormelin.torrdroid;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubs.houseads.HouseAdServer;
import stubs.torrentsites.TorrentSitesServer;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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
        TorrentSitesServer sites = new TorrentSitesServer(0).start();
        HouseAdServer houseAds = new HouseAdServer(new File("stubs/stubs/houseads"));
        Map<String, String> extra = new HashMap<>();
        extra.put("houseAdBannerAssetUrl", houseAds.url("banner.png"));
        extra.put("houseAdNativeAssetUrl", houseAds.url("native.png"));
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        sites.writeConfig(file, extra);
        System.setProperty("remote.config.file", file.getPath());
        // the keyword suggestions go to a fixed http address, answered by the sites server
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sites.port()));
    }

    /** The app's services, made on first use as Android makes them for a bind or a start. */
    public static final Map<String, Service> services = new HashMap<>();

    /**
     * Makes the services that the app binds, so that a bind connects to the real service as on
     * Android (Robolectric alone connects binds to nothing).
     */
    public static void bindServices(String... names) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        for (String name : names) {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            services.put(name, service);
            Intent bind = new Intent(app, type);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(app, type), service.onBind(bind));
        }
    }

    /** Destroys the services made by bindServices, as Android does when the app ends. */
    public static void stopServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Delivers the intents that the app started services with, then runs what is due. */
    public static void pump(Duration time) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        int startId = 0;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Service service = services.get(started.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(started, 0, ++startId);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Starts the manifest's launcher activity with the given intent, or the launch intent. */
    public static FragmentActivity launch(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            launch = intent.setComponent(launch.getComponent());
        }
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void run() throws Exception {
        bindServices("tormelin.torrdroid.SearchService", "tormelin.torrdroid.DownloadService");
        FragmentActivity activity = launch(null);
        pump(Duration.ofSeconds(3));

        System.out.println("== " + activity.getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            titles.append(tab.isSelected() ? " [" + tab.getText() + "]" : " " + tab.getText());
        }
        System.out.println(titles);
        TabsAdapter pages = (TabsAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
        for (Fragment page : pages.fragments) {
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
