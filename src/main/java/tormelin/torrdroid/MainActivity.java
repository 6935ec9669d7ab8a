/*
 * Runs the app's three-page screen (history, search, downloads) and routes work between those
 * pages. Incoming intents, the file pickers and the add-link and browse dialogs start
 * AddTorrentTask or searches, and the callbacks come back here to update the pages by fixed index.
 * A main-looper handler moves those updates and delayed steps onto the UI thread, and onDestroy
 * clears it so that queued work stops. onCreate builds the pages, the notification channels,
 * billing and the ad setup from remote config bits, then runs StartupTask off the UI thread. It
 * then asks for storage permission and starts the consent or welcome flow only once that request
 * is settled, while rating, share, feedback and update prompts follow shared-preference counters
 * and remote config flags.
 */
package tormelin.torrdroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdColonyFactory;
import app.ads.AdConfig;
import app.ads.AdProvider;
import app.ads.AdProviderBase;
import app.ads.BaseAd;
import app.ads.ExitDialogController;
import app.ads.WaterfallProvider;
import analytics.AnalyticsTracker;
import config.ConfigRefreshListener;
import config.ConfigStore;
import crash.CrashLogger;
import crash.CrashlyticsIdListener;
import config.AppComponent;
import nativead.NativeAdProvider;
import rating.ReviewFlowListener;
import app.torrent.SessionManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import tormelin.torrdroid.ads.house.HouseAdFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements several callback interfaces so that the fragments, the search service,
 * AddTorrentTask, the billing helper and the update manager all report back to this one activity.
 * Most of those reports end up on the history page at index 0 or the downloads page at index 2.
 */
public class MainActivity extends PagedActivity implements MarkerInterface,
        GdprHelper.GdprCallback, InstallStateUpdatedListener, AddTorrentTask.AddTorrentCallback,
        SearchService.SearchListener, DownloadsFragment.DownloadsHost, BillingHelper.BillingListener {
    /**
     * onCreate adds the pages in the order history, search, downloads, so every getFragment(0) and
     * getFragment(2) cast in this class depends on that order staying the same.
     */
    public TabsAdapter pagerAdapter;
    public AppBarLayout appBarLayout;
    /**
     * Built on the main looper in onCreate and set to null in onDestroy. Code that may run late,
     * such as StartupTask.onPostExecute, checks it for null before posting.
     */
    public volatile Handler handler;
    public Toolbar toolbar;
    public ViewPager viewPager;
    public FloatingActionMenu fabMenu;
    public ViewGroup adContainer;
    /**
     * Stays null when billing reports the ads as already removed, and startAds then goes straight
     * to the welcome dialog.
     */
    public AdConfig adConfig;
    /**
     * Holds the banner, interstitial and native ads that onDestroy releases. It is null when ads
     * are removed or after destroy, and onBackPressed then finishes directly instead of showing
     * the exit dialog.
     */
    public ExitDialogController adManager;
    public AppUpdateManager appUpdateManager;
    public BillingHelper billingHelper;
    public SearchService searchService;
    /**
     * Set once onResume has started the search service, so later resumes do not start it again. It
     * belongs to this instance and starts false again when the activity is recreated.
     */
    public boolean searchServiceStarted;
    /**
     * Read from the billing helper once in onCreate. It decides whether any ad objects are built
     * and which menu items onPrepareOptionsMenu shows.
     */
    public boolean adsRemoved;

    @Override
    public final AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    @Override
    public final int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public final PagedActivity.PageFragment getPage(int index) {
        return (PageFragment) pagerAdapter.getFragment(index);
    }

    @Override
    public final ViewPager getViewPager() {
        return viewPager;
    }

    public final ViewGroup getAdContainer() {
        // The container is looked up and made visible on the first call only; later calls return
        // the cached view, so the first call is what reveals the ad area.
        if (adContainer == null) {
            adContainer = findViewById(R.id.adViewContainer);
            adContainer.setVisibility(View.VISIBLE);
        }
        return adContainer;
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        // Only install status 11 is acted on: the user is told the update is downloaded, and the
        // OK button hands action 1 to SelectionActionListener. Every other status is ignored.
        switch (state.installStatus()) {
            case 11: {
                DialogInterface.OnClickListener listener = new SelectionActionListener(this, 1);
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.update_downloaded))
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            }
        }
    }

    public final void startAds() {
        // Writes the defaults from the preferences screen without overwriting stored values,
        // because the readAgain flag is false.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        GdprHelper gdprHelper = null;
        // With ads removed there is no consent step, only the one-time welcome dialog.
        if (adConfig == null) {
            showInstructions();
            return;
        }
        // Mediation 5 and mediation 3 each get their own consent helper; any other value leaves
        // gdprHelper null and falls through to the welcome dialog. When a consent dialog is shown,
        // the welcome dialog is not shown from here.
        switch (AppComponent.instance.config.getInt("mediation")) {
            case 5:
                gdprHelper = new AdColonyConsent(this, this);
                break;
            case 3:
                gdprHelper = new AppodealConsent(this, this);
                break;
        }
        if (gdprHelper != null && gdprHelper.shouldShowGdpr()) {
            gdprHelper.showDialog();
        } else {
            showInstructions();
        }
    }

    @Override
    public final void onSearchQueued(ListItem watch) {
        // The fragment update goes through the main-looper handler, so it runs on the UI thread
        // whichever thread the search service calls from. A ResetPagerRunnable follows 1500 ms
        // later.
        handler.post(() -> ((HistoryFragment) pagerAdapter.getFragment(0)).onSearchQueued(watch));
        handler.postDelayed(new ResetPagerRunnable(this), 1500L);
    }

    @Override
    public final void onDownloadStarted(ListItem watch, DownloadItem torrent) {
        // The history row is updated on the UI thread, and the torrent's info hash is written to
        // the crash log as an automatic download.
        handler.post(new DeactivateRunnable((HistoryFragment) pagerAdapter.getFragment(0), watch, torrent));

        CrashLogger.getInstance().log(torrent.infoHash + " was autoDownloaded");
    }

    public void onAddLinkClick(View view) {
        // Each of the three floating-menu actions closes the menu with animation before it opens
        // its dialog or picker, and each logs its own analytics event.
        fabMenu.close(true);
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("add_link_pressed", null);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.add_link_dialog, null);
        EditText link = dialogView.findViewById(R.id.link);
        String paste = null;
        ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // a plain-text clip is taken only when it parses as a supported link, otherwise the clip's uri is used
        readClipboard:
        {
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    CharSequence clipText = item.getText();
                    if (clipText != null) {
                        String clipString = clipText.toString();
                        try {
                            Uri clipUri = Uri.parse(clipString);
                            if (clipUri != null) {
                                String scheme = clipUri.getScheme();
                                // Example: "magnet:?xt=..." has the scheme magnet and is pasted.
                                // Plain words with no scheme, or an ftp link, are not pasted, and
                                // the break below keeps the clip's uri from being tried.
                                if (!TextUtils.isEmpty(scheme) && scheme.matches("magnet|http|https|file|content")) {
                                    paste = clipString;
                                }
                                // Uri.parse returns a Uri for any non-null string, so once the
                                // clip has text this break is reached. The item uri below is read
                                // only for clips that carry no text.
                                break readClipboard;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break readClipboard;
                        }
                    }
                    Uri itemUri = item.getUri();
                    if (itemUri != null) {
                        paste = itemUri.toString();
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(paste)) {
            link.setText(paste);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // AddLinkClickListener is given the EditText itself, so it reads whatever is in the field
        // when OK is pressed, not the pasted value.
        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, new AddLinkClickListener(this, link))
                .setNegativeButton(R.string.cancel, new DismissDialogListener())
                .show();
    }

    public void onAddTorrentClick(final View view) {
        fabMenu.close(true);
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("add_torrent_pressed", null);
        Intent intent;
        // From Android 11 the system document picker is used and reports back with request code 8.
        // Older versions use the app's own FileChooserDialog with request code 5, and
        // onActivityResult tells the two apart by those codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("torrent"));
            Uri downloadUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                Intent sti = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
                Uri uri = sti.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                // The primary volume's tree uri becomes a document uri by swapping its /root/
                // segment for /document/. Appending %3ADownload, an encoded ":Download", makes the
                // picker open in that volume's Download folder.
                downloadUri = Uri.parse(uri.toString().replace("/root/", "/document/") + "%3ADownload");
            }
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, downloadUri);
            startActivityForResult(intent, 8);
        } else {
            intent = new Intent(this, FileChooserDialog.class);
            intent.putExtra("type", 1);
            String dir = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The Downloads folder is offered only if it exists or can be created; otherwise
                // the chooser gets a null path extra.
                if (file.exists() || file.mkdirs()) {
                    dir = file.getAbsolutePath();
                }
            }
            intent.putExtra("path", dir);
            intent.putExtra("extension", "torrent");
            startActivityForResult(intent, 5);
        }
    }

    @Override
    public final void onAttachFragment(Fragment fragment) {
        // This runs for each fragment that is attached, including ones the FragmentManager
        // restores after recreation, so callbacks and host are set even on fragments that onCreate
        // did not build.
        if (fragment instanceof HistoryFragment) {
            HistoryFragment historyFragment = (HistoryFragment) fragment;
            historyFragment.callbacks = this;
        }
        if (fragment instanceof DownloadsFragment) {
            ((DownloadsFragment) fragment).host = this;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch that lands on top of an existing task finishes at once, so only the task-root
        // instance sets up the pages and services. onDestroy still runs for the finished instance,
        // with its fields still null.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        FirebaseAnalytics.getInstance(getApplication());
        setContentView(R.layout.activity_main);
        // ServiceObserverAdapter receives changes to the view model's serviceLiveData for the
        // lifetime of this activity.
        new ViewModelProvider(this).get(SearchViewModel.class).serviceLiveData.observe(this, new ServiceObserverAdapter(this));
        toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        appBarLayout = (AppBarLayout) toolbar.getParent();
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.tabHighlightColor));

        viewPager = findViewById(R.id.viewPager);
        // The order of addFragment sets each tab's index: 0 history, 1 search, 2 downloads.
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new HistoryFragment(), getString(R.string.tab_history));
        pagerAdapter.addFragment(new SearchFragment(), getString(R.string.search));
        pagerAdapter.addFragment(new DownloadsFragment(), getString(R.string.tab_downloads));
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page within range of the current one, so
        // swiping never tears a page down.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        // The handler must exist before handleIntent and createAdForType below: the first may send
        // it a message, and the second hands it to the mediation 5 ad builder.
        handler = new Handler(Looper.getMainLooper(), new MessageHandler(this));
        ConfigStore configStore = AppComponent.instance.config;
        Trace trace = FirebasePerformance.startTrace("remote_config_refresh");
        // The fetch completes asynchronously, and ConfigRefreshListener receives the trace started
        // here. Values read from configStore later in this method are whatever it holds at that
        // moment.
        configStore.remoteConfig.fetch().addOnCompleteListener(new ConfigRefreshListener(configStore, trace));

        // Notification channels exist only from Android 8. Posted notifications must name one of
        // the ids Search, Download, Download complete or No free space, and creating a channel
        // that already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String name = getString(R.string.search);
            String description = getString(R.string.nf_desc_search);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("Search", name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);

            String dwnChannelName = getString(R.string.tab_downloads);
            String dwnChannelDesc = getString(R.string.nf_desc_downloads);
            // The Download channel is low importance with sound, lights and vibration turned off;
            // No free space below is the only channel at high importance.
            mChannel = new NotificationChannel("Download", dwnChannelName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(dwnChannelDesc);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);

            String completeChannelName = getString(R.string.download_complete);
            String completeChannelDesc = getString(R.string.ch_desc_dwn_compl);
            mChannel = new NotificationChannel("Download complete", completeChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(completeChannelDesc);
            notificationManager.createNotificationChannel(mChannel);

            String noSpaceName = getString(R.string.ch_name_nfs);
            String noSpaceDesc = getString(R.string.ch_desc_nfs);
            mChannel = new NotificationChannel("No free space", noSpaceName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(noSpaceDesc);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Passing true lets the launch intent choose the starting tab through its page extra.
        handleIntent(getIntent(), true);
        fabMenu = findViewById(R.id.fam);
        fabMenu.setClosedOnTouchOutside(true);

        // The helper observes this lifecycle and its connection is started before adFree is read,
        // so adsRemoved holds what the helper knows at that moment.
        BillingHelper.Config billingConfig = new BillingHelper.Config(this);
        billingConfig.listener = this;
        BillingHelper helper = new BillingHelper(billingConfig);
        getLifecycle().addObserver(helper);
        BillingHelper.startConnection(helper);
        billingHelper = helper;
        // The assignment inside the condition stores adsRemoved, and the ad setup below runs only
        // when it is false.
        if (!(adsRemoved = helper.adFree)) {
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            AdConfig.AdConfigBuilder builder = new DefaultAdConfigBuilder();
            // each bit of ads_policy switches one ad feature
            long policy = AppComponent.instance.config.getInt("ads_policy");
            builder.bannerEnabled = (0x20L & policy) == 0L;
            builder.testMode = false;
            boolean firstBitSet;
            if ((1L & policy) != 0L) {
                firstBitSet = true;
            } else {
                firstBitSet = false;
            }
            builder.nativeEnabled = firstBitSet;
            builder.interstitialEnabled = firstBitSet;
            builder.fullScreen = (policy & 8L) != 0L;
            int mediation = AppComponent.instance.config.getInt("mediation");
            // Only mediation values 3, 5, 7 and 8 are copied; any other value keeps the builder's
            // default.
            if (mediation == 3 || mediation == 5 || mediation == 7 || mediation == 8) {
                builder.mediation = mediation;
            }
            // Full screen follows orientation: portrait gives true and landscape gives false.
            builder.fullScreen = !landscape;
            adConfig = new AdConfig(builder);
            // getAdContainer is called here only to reveal the ad area when banners are on.
            if (adConfig.bannerEnabled) {
                getAdContainer();
            }
            // The provider is built first, then initialized with the controller that owns it;
            // onDestroy later clears that controller.
            AdProvider provider = createAdForType(adConfig.mediation);
            ExitDialogController controller = new ExitDialogController();
            controller.activity = this;
            controller.config = adConfig;
            controller.provider = provider;
            provider.initialize(controller);
            adManager = controller;
        }
        // StartupTask does its preference, session and analytics work off the UI thread and
        // schedules the rating prompt when it finishes.
        new StartupTask().execute();
        // When a rationale dialog or permission request is under way, startAds waits for
        // onRequestPermissionsResult; otherwise it runs now.
        if (!requestStoragePermission(false)) {
            startAds();
        }
        ((MyApplication) getApplication()).mainActivity = this;

        // Updates are checked only when the inAppUpdates flag is on. Otherwise appUpdateManager
        // stays null, and onDestroy allows for that.
        if (AppComponent.instance.config.getBoolean("inAppUpdates")) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            if (appUpdateInfoTask != null) {
                // An available update downloads in the background; onStateUpdate offers to
                // install it.
                appUpdateInfoTask.addOnSuccessListener(info -> {
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        // The install-state listener is registered only once an update is found,
                        // and the flexible flow uses request code 7.
                        appUpdateManager.registerListener(this);
                        try {
                            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, 7);
                        } catch (IntentSender.SendIntentException e) {
                            CrashLogger.getInstance().recordException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs once for each onCreate that gets past the task-root check, doing preference and
     * torrent-session work on a background thread instead of the UI thread.
     */
    public final class StartupTask extends AsyncTask<Void, Void, Void> {

        @Override
        public final Void doInBackground(Void... voids) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplicationContext());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // onDestroy sets closedCorrectly to true and each start sets it back to false. Finding
            // it false therefore means the last run did not reach onDestroy, or that this is the
            // first run, since the default is false; all leftover notifications are then
            // cancelled.
            if (!prefs.getBoolean("closedCorrectly", false)) {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }
            // Cleared for this run; only onDestroy sets it back to true.
            prefs.edit().putBoolean("closedCorrectly", false).apply();
            SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
            // startSession runs only while sessionManager.swig() returns null.
            if (sessionManager.swig() == null) {
                sessionManager.startSession();
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The app instance id is requested only while crashlytics_id_set is false, and
            // CrashlyticsIdListener is given these same preferences.
            if (!prefs.getBoolean("crashlytics_id_set", false)) {
                analytics.getAppInstanceId().addOnCompleteListener(new CrashlyticsIdListener(prefs));
            }
            return null;
        }

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final void onPostExecute(Void result) {
            // Skipped when the activity is finishing or onDestroy has already cleared the handler.
            // Otherwise the rating prompt appears ConfigStore.startupDelay milliseconds later.
            if (!isFinishing() && handler != null) {
                handler.postDelayed(MainActivity.this::showRatingPrompt, ConfigStore.startupDelay);
            }
        }
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, getIntent returns the new intent, which onSaveInstanceState later
        // clears of its data.
        setIntent(intent);
        handleIntent(intent, false);
    }

    public final void handleIntent(Intent intent, boolean scrollToPage) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                // The link type is "torrent" for file and content uris and the uri's own scheme
                // otherwise; for example, a magnet: uri gives "magnet" and an https: uri gives
                // "https".
                Runnable addTorrent = () -> new AddTorrentTask(uri, this, this,
                        "file".equals(scheme) || "content".equals(scheme) ? "torrent" : scheme)
                        .execute();
                // Until the downloads page has its full list the add waits, so that list's reply
                // cannot drop the row.
                ((DownloadsFragment) pagerAdapter.getFragment(2)).runWhenBound(addTorrent);
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A hash extra opens that download's details on the next resume. If the intent was
                // relaunched from recents, the extras instead go to the handler like any others.
                final String hash = extras.getString("hash");
                if (hash != null && (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & intent.getFlags()) == 0) {
                    getLifecycle().addObserver(new DefaultLifecycleObserver() {
                        @Override
                        public void onResume(LifecycleOwner owner) {
                            // Opens the details once; a later resume, such as the return from
                            // them, opens nothing.
                            owner.getLifecycle().removeObserver(this);
                            DownloadsFragment downloadsFragment =
                                    (DownloadsFragment) pagerAdapter.getFragment(2);
                            ObserverRunnable openDetails = new ObserverRunnable(MainActivity.this, hash);
                            downloadsFragment.runWhenBound(openDetails);
                        }
                    });
                    Bundle params = new Bundle();
                    params.putBoolean("opened", true);
                    AnalyticsTracker.instance.logEvent("appBackgroundNotificationClick", params);
                } else {
                    // Extras that do not open details go to MessageHandler as message 0 on the
                    // main looper.
                    handler.obtainMessage(0, extras).sendToTarget();
                }
            }
            if (scrollToPage) {
                // Without a page extra, the search tab at index 1 is shown.
                int page = intent.getIntExtra("page", 1);
                viewPager.setCurrentItem(page);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With the data cleared, a later handleIntent on this same intent finds no uri and does
        // not add its torrent again.
        getIntent().setData(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!searchServiceStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager activityManager =
                        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                boolean foreground = false;
                List<ActivityManager.RunningAppProcessInfo> processes =
                        activityManager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (info.pid == Process.myPid()) {
                            // Lower importance values mean more important, so only a process at
                            // IMPORTANCE_FOREGROUND or better passes. Newer platform versions can
                            // refuse startService from the background, so a resume before the app
                            // counts as foreground leaves the flag false and the next resume tries
                            // again.
                            if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                foreground = true;
                                break;
                            }
                        }
                    }
                }
                if (foreground) {
                    startService(new Intent(this, SearchService.class));
                    searchServiceStarted = true;
                }
            } else {
                // Before Android 9 the service is started on the first resume without any check.
                startService(new Intent(this, SearchService.class));
                searchServiceStarted = true;
            }
        }
    }

    public final boolean requestStoragePermission(boolean userActionRequired) {
        // From Android 11 no write permission is requested and false is returned, so startAds runs
        // at once; false is also returned when the permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale applies, a dialog explains first and StoragePermissionClickListener
            // takes over from there. Otherwise the system request goes out directly with code 1,
            // which onRequestPermissionsResult handles.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new StoragePermissionClickListener(this);
                View content = LayoutInflater.from(this).inflate(R.layout.title_text_layout, null);
                TextView title = content.findViewById(R.id.title);
                TextView text = content.findViewById(R.id.text);
                title.setText(R.string.title_permission_needed);
                text.setText(R.string.message_permission_needed);
                new AlertDialog.Builder(this)
                        .setView(content)
                        .setPositiveButton(R.string.ok, listener)
                        .show();
            } else {
                // userActionRequired is true only when called from onFileError, and only then does
                // the toast appear before the request.
                if (userActionRequired) {
                    Toast.makeText(this, R.string.message_permission_needed, Toast.LENGTH_LONG)
                            .show();
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            // A return of true means onCreate does not call startAds; the permission result path
            // calls it instead.
            return true;
        }
        return false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // startAds runs for code 1 whether the permission was granted or denied.
            case 1: {
                startAds();
            }
        }
    }

    public final void shareApp() {
        // The shared text comes from the share_send_message config value, and the system chooser
        // is titled with share_with.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT,
                AppComponent.instance.config.getString("share_send_message"));
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, getString(R.string.share_with)));
    }

    @SuppressLint("InflateParams")
    public final void showFeedbackDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.feedback_form, null);
        RecyclerView options = view.findViewById(R.id.options);
        options.setLayoutManager(new LinearLayoutManager(this));
        options.setAdapter(new OptionsAdapter(this));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Button submit = view.findViewById(R.id.submit);
        submit.setOnClickListener(new FeedbackClickListener(this, options, dialog));
        dialog.show();
        // Clearing these flags after show lets the dialog window take focus and bring up the soft
        // keyboard for its text input.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public final void showRatingPrompt() {
        // Every counter and flag read here lives in ratingPreferenceFile; downloadCount is
        // compared with the thresholds below.
        SharedPreferences prefs = getSharedPreferences("ratingPreferenceFile", Context.MODE_PRIVATE);
        boolean ratingShown = prefs.getBoolean("ratingShown", false);
        int askAfter = prefs.getInt("askFeedbackAfter",
                AppComponent.instance.config.getInt("ask_rating_after_default"));
        int downloadCount = prefs.getInt("downloadCount", 0);
        // Example: with askFeedbackAfter unset and ask_rating_after_default at 3, a user with 3
        // downloads and no rating shown takes the rating path. At 2 downloads the share prompt is
        // considered instead.
        if (!ratingShown && downloadCount >= askAfter) {
            if (AppComponent.instance.config.getBoolean("showInAppReview")) {
                SharedPreferences ratingPrefs = getSharedPreferences("ratingPreferenceFile", Context.MODE_PRIVATE);
                long lastAsked = ratingPrefs.getLong("lastAskedForRating", 0L);
                long askInterval = AppComponent.instance.config.getInt("askRatingAfterTimeMillis");
                // A lastAsked of 0 means never asked. Example: with an interval of 604800000 and
                // the last request two days ago, no review flow starts this time.
                if (lastAsked == 0L || System.currentTimeMillis() - lastAsked >= askInterval) {
                    ReviewManager reviewManager = ReviewManagerFactory.create(this);
                    reviewManager.requestReviewFlow()
                            .addOnCompleteListener(new ReviewFlowListener(this, reviewManager, ratingPrefs));
                }
            } else {
                SharedPreferences ratingPrefs = getSharedPreferences("ratingPreferenceFile", Context.MODE_PRIVATE);
                int count = ratingPrefs.getInt("downloadCount", 0);
                View content = LayoutInflater.from(this).inflate(R.layout.rate_prompt, null);
                ((TextView) content.findViewById(R.id.text)).setText(R.string.rate_prompt_message);
                Button yes = content.findViewById(R.id.yes);
                Button no = content.findViewById(R.id.no);
                Button later = content.findViewById(R.id.later);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(content);
                AlertDialog dialog = builder.show();
                yes.setOnClickListener(new RatePromptYesListener(this, ratingPrefs, dialog));
                no.setOnClickListener(new RatePromptNoListener(this, ratingPrefs, dialog));
                // The later button also gets the download count read above, along with the
                // preferences and the dialog.
                later.setOnClickListener(new RatePromptLaterListener(this, ratingPrefs, count, dialog));
            }
        } else {
            // The share prompt needs show_share on, no earlier share prompt, at least
            // shareAskAfter downloads (4 unless another value is stored) and a share_message that
            // is neither empty nor "none".
            int shareAskAfter = prefs.getInt("shareAskAfter", 4);
            boolean sharePromptShown = prefs.getBoolean("sharePromptShown", false);
            if (AppComponent.instance.config.getBoolean("show_share")
                    && !sharePromptShown && downloadCount >= shareAskAfter) {
                SharedPreferences ratingPrefs = getSharedPreferences("ratingPreferenceFile", Context.MODE_PRIVATE);
                String message = AppComponent.instance.config.getString("share_message");
                if (!TextUtils.isEmpty(message) && !message.equals("none")) {
                    View content = LayoutInflater.from(this).inflate(R.layout.share_prompt, null);
                    ((TextView) content.findViewById(R.id.title)).setText(R.string.share_settings);
                    ((TextView) content.findViewById(R.id.text)).setText(message);
                    Button yes = content.findViewById(R.id.yes);
                    Button no = content.findViewById(R.id.no);
                    Button later = content.findViewById(R.id.later);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(content);
                    AlertDialog dialog = builder.create();
                    yes.setOnClickListener(new SharePromptClickListener(this, ratingPrefs, dialog));
                    no.setOnClickListener(new SharePromptNoListener(this, ratingPrefs, dialog));
                    later.setOnClickListener(new SharePromptLaterListener(this, ratingPrefs, dialog));
                    dialog.show();
                }
            }
        }
    }

    public final void showInstructions() {
        // getPreferences reads this activity's own preference file, not the default preferences
        // used elsewhere in this class.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        boolean instructionsShown = prefs.getBoolean("instructions_seen", false);
        if (!instructionsShown) {
            View content = LayoutInflater.from(this).inflate(R.layout.title_text_layout, null);
            TextView title = content.findViewById(R.id.title);
            TextView text = content.findViewById(R.id.text);
            title.setText(R.string.welcome_title);
            text.setText(R.string.welcome_message);
            Spannable welcomeText = (Spannable) text.getText();
            Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_help_black_24dp);
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            image.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                    R.color.helpColor), PorterDuff.Mode.SRC_ATOP);
            // The icon replaces the second-to-last character of welcome_message: for a
            // 40-character text the span covers index 38 only, so the message needs at least two
            // characters.
            welcomeText.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BOTTOM),
                    welcomeText.length() - 2, welcomeText.length() - 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The welcome button goes through FocusSearchListener. On dismiss,
            // DismissActionListener receives this activity's preferences and 0.
            builder.setPositiveButton(R.string.welcome_button, new FocusSearchListener(this))
                    .setView(content)
                    .setOnDismissListener(new DismissActionListener(prefs, 0))
                    .show();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // The remove-ads item is shown only while ads are on. The games item becomes visible only
        // with ads on and showGameIcon true, and nothing here hides it again.
        menu.findItem(R.id.remove_ads).setVisible(!adsRemoved);
        if (!adsRemoved && ((ConfigStore) AppComponent.instance.config).getBoolean("showGameIcon")) {
            menu.findItem(R.id.play_games).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_files:
                // File browsing starts at the storage_path preference and falls back to
                // AppUtils.getWritableDir.
                final String path = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("storage_path", AppUtils.getWritableDir(this));
                Intent intent = new Intent(this, FileChooserDialog.class);
                intent.putExtra("type", FileChooserDialog.FILE_BROWSE);
                intent.putExtra("path", path);
                startActivity(intent);
                return true;
            case R.id.remove_ads:
                // Once the purchase is made, the same item shows the stored order id, if there is
                // one.
                if (adsRemoved) {
                    String orderId = getSharedPreferences(
                            "adPreferencesFile", Context.MODE_PRIVATE)
                            .getString("orderId", null);
                    if (orderId != null) {
                        AppUtils.buildMessageDialog(this,
                                String.format("Order id:\n\n%s", orderId));
                    }
                } else {
                    BillingHelper helper = billingHelper;
                    // No purchase flow starts without loaded sku details. A disconnected service,
                    // an already owned item and any other failure each show their own message; an
                    // OK response shows nothing here.
                    if (helper.skuDetails == null) {
                        helper.showMessage(R.string.error_billing_launch);
                    } else {
                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setSkuDetails(helper.skuDetails)
                                .build();
                        BillingResult result = helper.billingClient.launchBillingFlow(helper.activity, params);
                        int responseCode = result.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                helper.showMessage(R.string.alert_billing_item_already_owned);
                            } else if (responseCode != BillingClient.BillingResponseCode.OK) {
                                helper.showMessage(R.string.error_billing_launch);
                            }
                        } else {
                            helper.showMessage(R.string.alert_billing_service_disconnected);
                        }
                    }
                }
                return true;
            case R.id.play_games:
                String gameUrl = getString(R.string.houseAdUrl);
                AppUtils.openUrl(this, gameUrl);
                AnalyticsTracker.instance.logEvent("game_click", null);
                return true;
            case R.id.share:
                shareApp();
                return true;
            case R.id.action_settings:
                // Settings opens with request code 0, and a result code of 3 from it makes
                // onActivityResult recreate this activity.
                startActivityForResult(new Intent(this, SettingsActivity.class), 0);
                return true;
            case R.id.rate:
                String appName = getPackageName();
                // The store app is tried first through the market scheme. If no app handles that,
                // the same intent is retried with the store's web address, and a second failure is
                // not caught.
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appName));
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException anf) {
                    anf.printStackTrace();
                    rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                    startActivity(rateIntent);
                }
                return true;
            case R.id.feedback:
                showFeedbackDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        // Each ad the controller holds is released and dropped, and the controller's reference to
        // this activity is cleared.
        ExitDialogController controller = adManager;
        if (controller != null) {
            BaseAd bannerAd = controller.banner;
            if (bannerAd != null) {
                bannerAd.release();
                controller.banner = null;
            }
            BaseAd interstitialAd = controller.interstitial;
            if (interstitialAd != null) {
                interstitialAd.release();
                controller.interstitial = null;
            }
            BaseAd exitAd = controller.nativeAd;
            if (exitAd != null) {
                exitAd.release();
                controller.nativeAd = null;
            }
            controller.activity = null;
            adManager = null;
        }
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(this);
        }
        pagerAdapter = null;
        viewPager = null;
        appBarLayout = null;
        toolbar = null;
        // Marks a normal shutdown for StartupTask's check at the next start.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("closedCorrectly", true)
                .apply();
        if (searchService != null) {
            // The listener is detached only if it still points at this activity, so a newer
            // activity that has taken over the service keeps its own.
            if (searchService.listener == this) {
                searchService.listener = null;
            }
            searchService = null;
        }
        if (handler != null) {
            // Pending posts, such as the rating prompt and the delayed switch to the downloads
            // page, are dropped. With the handler null, StartupTask.onPostExecute schedules
            // nothing.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        MyApplication app = (MyApplication) getApplication();
        // The application's reference is cleared only if it still points here, by the same rule as
        // the search listener.
        if (app.mainActivity == this) {
            app.mainActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the provider for one mediation number and recurses once per entry for the waterfall.
     */
    public final AdProvider createAdForType(int mediation) {
        if (mediation == 5) {
            ViewGroup adContainer = getAdContainer();
            AdProviderBase.Builder adColonyBuilder = new AdColonyFactory.AdColonyBuilder(this, adContainer);
            adColonyBuilder.adUnitId = getString(R.string.adcolonyMainActivityBanner);
            adColonyBuilder.handler = handler;
            return adColonyBuilder.create();
        } else if (mediation == 3) {
            ViewGroup adContainer = getAdContainer();
            NativeAdProvider.Builder nativeAdBuilder =
                    new NativeAdProvider.Builder(this, adContainer);
            nativeAdBuilder.banner = adConfig.bannerEnabled;
            nativeAdBuilder.adUnitId = "MainActivityBanner";
            boolean fullScreen = adConfig.fullScreen;
            nativeAdBuilder.layoutType = fullScreen ? "NativeFull" : "NativeHalf";
            nativeAdBuilder.fullScreen = fullScreen;
            return nativeAdBuilder.create();
        } else if (mediation == 8) {
            // Example: "3,5" gives a native provider followed by a mediation 5 provider, and
            // "3,8,5" skips the 8. For "3,x", parsing x throws and the waterfall gets an empty
            // list.
            String waterfallArray = AppComponent.instance.config.getString("waterfall");
            List<AdProvider> providers;
            try {
                String[] tokens = waterfallArray.split(",");
                providers = new ArrayList<>(tokens.length);
                for (String token : tokens) {
                    int type = Integer.parseInt(token);
                    // A nested waterfall would read this same list again without end.
                    if (type != 8) {
                        providers.add(createAdForType(type));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.getInstance().recordException(e);
                providers = Collections.emptyList();
            }
            return new WaterfallProvider(this, providers);
        } else {
            // Mediation 7 and every other number fall back to the house ad provider.
            ViewGroup adContainer = getAdContainer();
            return new HouseAdFactory.Builder(this, adContainer).create();
        }
    }

    @Override
    public final void onBackPressed() {
        // The current page handles the back press first; then the exit dialog or finish follows in
        // every case.
        Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment instanceof PageFragment) {
            ((PageFragment) fragment).onBackPressed();
        }
        if (adManager != null) {
            adManager.showExitDialog();
        } else {
            finish();
        }
    }

    @Override
    public final void onFileError() {
        // A failed file operation asks for storage permission again, with the explanatory toast.
        requestStoragePermission(true);
    }

    @Override
    public final void onTorrentReady(DownloadItem torrent) {
        // After onDestroy viewPager is null, so a late callback does nothing.
        if (torrent != null && viewPager != null) {
            DownloadListAdapter adapter = ((DownloadsFragment) pagerAdapter.getFragment(2)).adapter;
            if (adapter != null) {
                TorrentSummary item = new TorrentStats(torrent);
                // A torrent whose hash is already listed is not added twice, but the delayed page
                // switch below still happens.
                if (adapter.indexOfHash(item.hash) < 0) {
                    adapter.items.add(0, item);
                    // When the list was empty before, the whole list is refreshed instead of a
                    // single insertion.
                    if (adapter.items.size() == 1) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemInserted(0);
                    }
                    adapter.recyclerView.scrollToPosition(0);
                }
            }
            // The downloads page is shown 1.6 s after the torrent is listed.
            handler.postDelayed(() -> viewPager.setCurrentItem(2), 1600L);
        }
    }

    @Override
    public final void onSearchStarted(ListItem watch, Bundle resultsMap) {
        // OpenItemRunnable receives the item and its results bundle on the UI thread.
        handler.post(new OpenItemRunnable(this, watch, resultsMap));
    }

    @Override
    public final void onResultsUpdated(ListItem watch) {
        handler.post(() -> ((HistoryFragment) pagerAdapter.getFragment(0)).onResultsUpdated(watch));
    }

    public void onBrowseTorrentsClick(View view) {
        fabMenu.close(true);
        FirebaseAnalytics.getInstance(getApplicationContext())
                .logEvent("browse_torrents_pressed", null);
        View content = LayoutInflater.from(this)
                .inflate(R.layout.add_link_dialog, null);
        // The add-link layout is reused for browsing: its field becomes a plain text query with a
        // search action key.
        AutoCompleteTextView query = content.findViewById(R.id.link);
        query.setHint(R.string.hint_browse_torrents);
        query.setInputType(InputType.TYPE_CLASS_TEXT);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ArrayAdapter<String> suggestions = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1);
        query.setAdapter(suggestions);
        // Suggestions load into this adapter while the user types.
        query.addTextChangedListener(new SuggestionWatcher(suggestions));
        ActionDialogListener listener =
                new ActionDialogListener(this, query, 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content)
                .setPositiveButton(R.string.search, listener)
                .setNegativeButton(R.string.cancel, new DismissClickListener2());
        AlertDialog dialog = builder.create();
        // Pressing search on the keyboard goes through the same ActionDialogListener as the
        // dialog's button, with action 1.
        TextView.OnEditorActionListener submitListener =
                new SubmitOnEditorAction(listener, dialog);
        query.setOnEditorActionListener(submitListener);
        dialog.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 5 comes from FileChooserDialog with a path in "return path"; code 8 comes from
            // the system picker with a uri. Both add a torrent of type "torrent".
            case 5: {
                if (data != null) {
                    String path = data.getStringExtra("return path");
                    if (path != null) {
                        FirebaseAnalytics.getInstance(getApplicationContext())
                                .logEvent("add_torrent_ok", null);
                        new AddTorrentTask(Uri.fromFile(new File(path)),
                                this, this, "torrent").execute();
                    }
                }
                break;
            }
            case 8: {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        new AddTorrentTask(uri, this, this, "torrent").execute();
                    }
                }
                break;
            }
            default: {
                // Any other request, including settings with code 0, recreates the activity when
                // the result code is 3, then passes on to the superclass.
                if (resultCode == 3) {
                    recreate();
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Adds nothing to AdConfig.AdConfigBuilder; onCreate sets its fields directly before building
     * AdConfig.
     */
    public static final class DefaultAdConfigBuilder extends AdConfig.AdConfigBuilder {
    }
}
