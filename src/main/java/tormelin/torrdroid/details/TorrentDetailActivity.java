/*
 * Shows one torrent's details in four tabs and lets the user edit its settings, talking to
 * DownloadService through Messengers. The service is bound in onStart and unbound in onStop; on
 * connect the activity subscribes for the torrent's info hash, and replies reach
 * TorrentMessageHandler. The handler passes each TorrentSnapshot to applyTorrentState, which
 * stores it in torrent and refreshes the info, status, files and pieces fragments. Fragment edits
 * call back through DetailHost, which sets the two changed flags and shows the save button.
 * onClick then sends only the settings that differ from the snapshot, each keyed by the torrent
 * hash.
 */
package tormelin.torrdroid.details;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import config.AppComponent;

import tormelin.torrdroid.DownloadService;
import tormelin.torrdroid.R;
import tormelin.torrdroid.TorrentException;
import tormelin.torrdroid.ads.house.HouseAdFactory;
import tormelin.torrdroid.DismissClickListener;
import tormelin.torrdroid.TabsAdapter;
import tormelin.torrdroid.DialogDismissListener;
import tormelin.torrdroid.DetailDismissListener;
import tormelin.torrdroid.TorrentSnapshot;
import tormelin.torrdroid.TorrentSummary;
import tormelin.torrdroid.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import crash.CrashLogger;

import app.ads.AdConfig;
import app.ads.AdColonyFactory;
import app.ads.AdProvider;
import app.ads.AdProviderBase;
import app.ads.BannerAd;
import app.ads.BaseAd;
import app.ads.ExitDialogController;
import app.ads.WaterfallProvider;

import nativead.NativeAdProvider;

import config.ConfigStore;

import ipc.TorrentOps;

import base.BaseActivity;

import app.torrent.detail.DetailHost;
import app.torrent.detail.ExitDialogListener;
import app.torrent.detail.AddTrackersListener;
import app.torrent.detail.RemoveTorrentListener;
import app.torrent.detail.SeedingYesListener;
import app.torrent.detail.SeedingNoListener;
import app.torrent.detail.TorrentInfoFragment;
import app.torrent.detail.PiecesFragment;
import app.torrent.detail.FileListFragment;
import app.torrent.detail.TorrentStatusFragment;
import app.torrent.detail.FileListAdapter;

/**
 * Tab fragments reach this activity through the DetailHost callbacks, and the save button routes
 * here through View.OnClickListener.
 */
public class TorrentDetailActivity extends BaseActivity
    implements DetailHost, View.OnClickListener {

    public static final int DEFAULT_TAB_INDEX = 0;

    /**
     * Built only inside the ad setup block of onCreate, so it stays null whenever that block is
     * skipped.
     */
    public AdConfig adConfig;
    /**
     * Set by the first unexpected disconnect, so that a further disconnect is treated as a crash
     * instead of a reason to rebind.
     */
    public boolean reconnecting;
    /**
     * Channel to the bound service, set in onServiceConnected and cleared on disconnect. Each send
     * site checks it for null and silently skips the command while it is unset.
     */
    public Messenger serviceMessenger;
    /**
     * Read from the launching intent; it names the torrent in the subscription and in the result
     * returned when no state is found.
     */
    public String infoHash;
    /**
     * The latest snapshot from the service, null until the first state message arrives. The menu
     * actions guard against that with reportMissingState, and onClick updates this object in place
     * before re-applying it.
     */
    public TorrentSnapshot torrent;
    public Toolbar toolbar;
    public FloatingActionButton saveFab;
    public TabsAdapter pagerAdapter;
    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Set by onTorrentChanged and cleared after saving; together with prioritiesChanged it decides
     * whether back asks to save first.
     */
    public boolean infoChanged;
    public boolean prioritiesChanged;

    public Handler adHandler;
    public ExitDialogController adController;
    public ViewGroup adViewContainer;
    /**
     * Handed to the service as the reply target, so every answer is delivered to
     * TorrentMessageHandler on the thread that created it.
     */
    public Messenger replyMessenger = new Messenger(new TorrentMessageHandler());

    public static final class DetailAdConfigBuilder extends AdConfig.AdConfigBuilder {
    }

    /**
     * Dispatches service replies by message.what. Most of them carry a "state" snapshot that is
     * applied before arg1 picks a toast or dialog.
     */
    public final class TorrentMessageHandler extends Handler {
        public static final int defaultWhat = 0;
        /**
         * Listeners given this handler, such as the seeding ones, can reach the enclosing activity
         * through this field.
         */
        public final TorrentDetailActivity activity = TorrentDetailActivity.this;

        @Override
        public final void handleMessage(Message message) {
            // onDestroy sets pagerAdapter to null, so replies that arrive after teardown are
            // dropped here instead of touching released fragments.
            if (TorrentDetailActivity.this.isFinishing() || pagerAdapter == null) {
                return;
            }
            Bundle data = message.getData();
            if (data != null) {
                // The bundle holds app Parcelables such as TorrentSnapshot. Unparcelling them needs
                // the app's class loader rather than the framework default.
                data.setClassLoader(TorrentSummary.class.getClassLoader());
            }
            switch (message.what) {
                case DownloadService.MSG_STOP_ALL:
                    TorrentDetailActivity.this.finish();
                    break;
                case TorrentOps.MSG_PAUSE_RESUME:
                    applyTorrentState((TorrentSnapshot) data.getParcelable("state"));
                    // arg1 is a result code for the pause or resume request. Codes without a case
                    // show nothing, while the state has already been applied above.
                    switch (message.arg1) {
                        case 1:
                            showToast(R.string.torrent_started);
                            break;
                        case 2:
                            showToast(R.string.queued_message);
                            break;
                        case 3:
                            showToast(R.string.queue_is_full);
                            break;
                        case 4:
                            showToast(R.string.message_stopped_wifi);
                            // a Wi-Fi stop is reported as a stop as well
                        case 6:
                            showToast(R.string.torrent_stopped);
                            break;
                        case 5:
                            showToast(R.string.torrent_start_fail);
                            break;
                        case 7:
                            showToast(R.string.toast_wait);
                            break;
                        // Code 10 needs an acknowledgement, so it uses a dialog with an OK button
                        // instead of a toast.
                        case 10:
                            AlertDialog.Builder dialog = new AlertDialog.Builder(TorrentDetailActivity.this);
                            dialog.setMessage(R.string.alert_files_moving);
                            dialog.setPositiveButton(R.string.ok, new DetailDismissListener(1));
                            dialog.show();
                            break;
                        case 12:
                            showToast(R.string.toast_download_complete);
                            break;
                        case 13:
                            showToast(R.string.no_free_space);
                            break;
                        // Code 14 asks a yes or no question about seeding; the answer is handled
                        // by the two listeners.
                        case 14:
                            AlertDialog.Builder seedingDialog = new AlertDialog.Builder(TorrentDetailActivity.this);
                            seedingDialog.setMessage(R.string.seeding_prompt);
                            // `this` here is the handler, not the activity.
                            seedingDialog.setPositiveButton(R.string.yes, new SeedingYesListener(this));
                            seedingDialog.setNegativeButton(R.string.no, new SeedingNoListener(this));
                            seedingDialog.show();
                            break;
                        default:
                            break;
                    }
                    break;
                // Only arg1 values 11 and 9 produce feedback; any other value is ignored.
                case TorrentOps.MSG_CAN_PAUSE:
                    int reason = message.arg1;
                    if (reason == 11) {
                        showToast(R.string.toast_move_cancelled);
                    } else if (reason == 9) {
                        showToast(R.string.toast_move_cannot_cancel);
                    }
                    break;
                case TorrentOps.MSG_DOWNLOAD_COMPLETE:
                    showToast(R.string.toast_download_complete);
                    break;
                // Reads the same bundle through message.getData(), whose class loader was already
                // set above.
                case TorrentOps.MSG_SEEDS_CHANGED:
                    applyTorrentState((TorrentSnapshot) message.getData().getParcelable("state"));
                    // Codes 0 and 1 are silent. Unlike the pause and resume branch, an unlisted
                    // code falls to the default and reports a generic start failure.
                    switch (message.arg1) {
                        case 0:
                        case 1:
                            break;
                        case 4:
                            showToast(R.string.queued_message);
                            break;
                        case 5:
                            showToast(R.string.queue_is_full);
                            break;
                        case 7:
                            showToast(R.string.torrent_start_fail_NFS);
                            break;
                        case 8:
                            showToast(R.string.bad_file);
                            break;
                        case 13:
                            showToast(R.string.toast_invalid_torrent);
                            break;
                        default:
                            showToast(R.string.torrent_start_fail);
                            break;
                    }
                    break;
                // Answer to the share request sent from the menu. An empty or missing magnet shows
                // a toast; otherwise the link is offered as plain text through the system chooser.
                case DownloadService.MSG_GET_MAGNET:
                    String magnet = data.getString("magnet");
                    Context context = TorrentDetailActivity.this;

                    if (TextUtils.isEmpty(magnet)) {
                        Toast.makeText(context, R.string.magnet_unavailable, Toast.LENGTH_LONG).show();
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, magnet);
                        shareIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(shareIntent, null));
                    }
                    break;
                // Any other what value is treated as a plain state update. If it carries no
                // snapshot, the service no longer knows the torrent, so the activity records the
                // error and finishes.
                default:
                    if (message.arg1 == 9) {
                        showToast(R.string.toast_move_cannot_cancel);
                    }

                    TorrentSnapshot state = (TorrentSnapshot) data.getParcelable("state");

                    if (state == null) {
                        CrashLogger.getInstance().recordException(new TorrentException("torrent state not found"));
                        CrashLogger.getInstance().log("torrent state not found for infohash = " + infoHash);

                        Intent intent = new Intent();
                        intent.putExtra("infoHash", infoHash);
                        // Result code 2 with the hash lets the caller learn which torrent was
                        // missing; onCreate uses the same code when no hash was passed.
                        setResult(2, intent);

                        TorrentDetailActivity.this.finish();
                    } else {
                        applyTorrentState(state);
                    }
                    break;
            }
        }
    }

    /**
     * Binding happens in onStart, so a connection arrives each time the activity becomes visible.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {

            serviceMessenger = new Messenger(service);
            // Registers replyMessenger for updates about infoHash. Until the first reply arrives,
            // torrent stays null.
            TorrentOps.subscribe(replyMessenger, serviceMessenger, 2, infoHash);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The platform calls this only when the service's process goes away, not on
            // unbindService, so a disconnect here is unexpected. The first one rebinds, and once
            // reconnecting is set a later one records the error and throws.
            serviceMessenger = null;
            if (reconnecting) {
                RuntimeException e = new RuntimeException("DownloadService has crashed");
                CrashLogger.getInstance().recordException(e);
                throw e;
            } else {
                reconnecting = true;
                bindService(new Intent(TorrentDetailActivity.this, DownloadService.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    };

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torrent_detail);
        Intent intent = getIntent();

        // The hash is required; without it the activity returns result code 2 and stops before
        // building any views.
        infoHash = intent.getExtras().getString("infoHash");
        if (infoHash == null) {
            CrashLogger.getInstance().log("No infohash found");
            setResult(2);
            finish();
            return;
        }
        toolbar = findViewById(R.id.toolbar);
        // The hash serves as a placeholder title until applyTorrentState replaces it with the
        // torrent name.
        toolbar.setTitle(infoHash);
        getDelegate().setSupportActionBar(toolbar);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.tabHighlightColor));

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());

        // Tab order fixes the indices that applyTorrentState, onClick and onActivityResult use
        // with getFragment: 0 info, 1 status, 2 files, 3 pieces. getTabTitle and getTabName must
        // follow the same order.
        pagerAdapter.addFragment(new TorrentInfoFragment(), getTabTitle(0));
        pagerAdapter.addFragment(new TorrentStatusFragment(), getTabTitle(1));
        pagerAdapter.addFragment(new FileListFragment(), getTabTitle(2));
        pagerAdapter.addFragment(new PiecesFragment(), getTabTitle(3));

        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 pages on each side keeps all four fragments attached, so applyTorrentState
        // can update every tab no matter which one is showing.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }

            @Override
            public final void onPageSelected(int position) {
                // Reports the selected tab to analytics as a screen, named by getTabName.
                FirebaseAnalytics.getInstance(TorrentDetailActivity.this).setCurrentScreen(TorrentDetailActivity.this, getTabName(position), null);
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The save button starts hidden until an edit callback shows it, and each click saves the
        // pending changes.
        saveFab = findViewById(R.id.saveFab);
        saveFab.setOnClickListener(this);

        getSharedPreferences("adPreferencesFile", MODE_PRIVATE).getBoolean("ad_free", false);
        // ad loading is switched off
        if (false) {
            adHandler = new Handler();
            AppComponent component = AppComponent.instance;

            final AdConfig.AdConfigBuilder builder = new DetailAdConfigBuilder();

            // Ad flags come from bits of the ads_policy value: ads are on when bit 0x20 is clear
            // and native ads when bit 0x10 is set. For a policy of 0x10, both are true.
            long policy = ((ConfigStore) component.config).getInt("ads_policy");

            builder.adEnabled = (0x20L & policy) == 0L;
            builder.exitDialogEnabled = false;
            builder.nativeEnabled = (policy & 0x10L) != 0L;
            builder.bannerEnabled = false;
            builder.interstitialEnabled = false;

            final int mediation = ((ConfigStore) component.config).getInt("mediation");

            // Only these mediation values are accepted; any other value leaves the builder's own
            // default.
            if (mediation == 3 || mediation == 5 || mediation == 7 || mediation == 8) {
                builder.mediation = mediation;
            }

            adConfig = new AdConfig(builder);
            // Looking up the container also makes it visible, so it is done only when ads are
            // enabled.
            if (adConfig.adEnabled) {
                getAdContainer();
            }

            AdConfig detailConfig = adConfig;
            AdProvider provider = createAdFactory(detailConfig.mediation);

            // The controller keeps the activity, config and provider; onDestroy releases its ads
            // and clears the activity, and onBackPressed uses it to show the exit dialog.
            ExitDialogController adController = new ExitDialogController();
            adController.activity = this;
            adController.config = detailConfig;
            adController.provider = provider;
            provider.initialize(adController);

            this.adController = adController;

        }

    }

    /**
     * Maps a mediation value to an ad provider: 5 gives AdColony, 8 a waterfall, 3 a native
     * provider, and any other value the house ad factory. Each branch except the waterfall asks
     * getAdContainer for the view the ads go into.
     */
    public final AdProvider createAdFactory(final int source) {
        if (source == 5) {
            ViewGroup adContainer = getAdContainer();
            AdProviderBase.Builder builder_ = new AdColonyFactory.AdColonyBuilder(this, adContainer);
            builder_.adUnitId = getString(R.string.adcolonyDetailActivityBanner);
            builder_.zoneId = getString(R.string.adcolonyDownloadsInterstitial);
            builder_.handler = adHandler;
            return builder_.build();
        } else if (source == 8) {
            // The waterfall is a comma-separated list of mediation values, each built through this
            // method in the listed order. For example "3,5" yields a native provider followed by
            // an AdColony provider.
            String waterfall = ((ConfigStore) AppComponent.instance.config).getString("waterfall");
            List<AdProvider> factories;
            try {
                String[] split = waterfall.split(",");
                factories = new ArrayList<>(split.length);
                for (String s : split) {
                    factories.add(createAdFactory(Integer.parseInt(s)));

                }

            } catch (Exception e) {
                // Any failure while parsing the list or building a provider discards the partial
                // list, leaving a waterfall with no providers.
                e.printStackTrace();
                CrashLogger.getInstance().recordException(e);
                factories = Collections.emptyList();
            }
            return new WaterfallProvider(this, factories);
        } else if (source == 3) {
            ViewGroup adContainer;
            adContainer = getAdContainer();

            NativeAdProvider.Builder builder_ = new NativeAdProvider.Builder(this, adContainer);
            // Banner loading follows the ads flag of the config built in onCreate, so adConfig
            // must already be set before this runs.
            builder_.banner = this.adConfig.adEnabled;

            builder_.adUnitId = "TorrentDetailActivityBanner";

            builder_.zoneId = "BackpressInterstitial";

            return builder_.build();
        } else {
            // Fallback for every other value, including 7 and values outside the accepted set.
            ViewGroup adContainer = getAdContainer();
            HouseAdFactory.Builder b = new HouseAdFactory.Builder(this, adContainer);
            return b.build();
        }
    }

    /**
     * Screen names for analytics, fixed and not translated. An index outside 0 to 3 throws, as
     * getTabTitle does.
     */
    private String getTabName(int position) {
        switch (position) {
            case 0:
                return "INFO";
            case 1:
                return "STATUS";
            case 2:
                return "FILES";
            case 3:
                return "PIECES";
        }
        throw new IllegalArgumentException("No tab for index " + position);
    }

    /**
     * Translated tab labels, in the same order in which onCreate adds the fragments.
     */
    public final String getTabTitle(int position) {
        switch (position) {
            case 0:
                return getString(R.string.tab_info);
            case 1:
                return getString(R.string.tab_status);
            case 2:
                return getString(R.string.tab_files);
            case 3:
                return getString(R.string.tab_pieces);
        }
        throw new IllegalArgumentException("No tab for index " + position);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail_activity, menu);
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu call in applyTorrentState, so the start and
     * pause icon follows the latest snapshot.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int iconResId = R.drawable.ic_play_arrow_white_24dp;
        // Checks run in order: status 7 wins over started, and status 5 is considered only when
        // the torrent is not started. With no snapshot yet, the play icon is shown.
        if (torrent != null) {
            if (torrent.status == 7) {
                iconResId = R.drawable.ic_pan_tool_white_24dp;
            } else if (torrent.started) {
                iconResId = R.drawable.ic_pause_white_24dp;
            } else if (torrent.status == 5) {
                iconResId = R.drawable.ic_remove_from_queue_white_24dp;
            }
        }
        menu.findItem(R.id.action_start_pause).setIcon(iconResId);
        menu.findItem(R.id.action_force_recheck).setVisible(true);
        return true;
    }

    /**
     * Every branch except home falls through to the superclass call at the end; the torrent
     * commands act only once a snapshot exists.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // The entered text is read by AddTrackersListener when OK is pressed; this method does
            // not parse it.
            case R.id.action_add_trackers:
                View dialog = LayoutInflater.from(this).inflate(R.layout.add_link_dialog, null);
                final EditText urlEditText = dialog.findViewById(R.id.link);
                urlEditText.setHint(R.string.add_trackers_hint);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setView(dialog);
                dialogBuilder.setPositiveButton(R.string.ok, new AddTrackersListener(this, urlEditText));
                dialogBuilder.show();
                break;
            case R.id.action_start_pause:
                // The toggle goes out by hash, and its outcome returns as a pause or resume reply
                // that updates the state and shows a toast.
                if (!reportMissingState()) {
                    TorrentOps.toggleStartPause(this.replyMessenger, this.serviceMessenger, this.torrent.hash);
                }
                break;
            case R.id.action_delete:
                View inflate = View.inflate(this, R.layout.checkbox, null);
                final CheckBox removeFiles = inflate.findViewById(R.id.checkbox);
                removeFiles.setText(R.string.deleteAll);

                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
                confirmBuilder.setMessage(R.string.confirmDelete);
                confirmBuilder.setView(inflate);

                // The checkbox is given to RemoveTorrentListener, which reads it when the user
                // confirms the removal.
                confirmBuilder.setPositiveButton(R.string.yes, new RemoveTorrentListener(this, removeFiles));
                confirmBuilder.setNegativeButton(R.string.no, new DismissClickListener(1));
                confirmBuilder.show();
                break;
            case R.id.action_force_recheck:
                if (!reportMissingState()) {

                    // A recheck is not sent while the torrent has status 7 or status 4; a toast
                    // explains why instead.
                    if (this.torrent.status == 7) {
                        showToast(R.string.alert_recheck_in_progress);
                        break;
                    }
                    if (this.torrent.status == 4) {
                        showToast(R.string.alert_files_moving);
                        break;
                    }
                    Messenger service = this.serviceMessenger;
                    String hash = this.torrent.hash;
                    if (service != null) {
                        Message message = Message.obtain();
                        // The command is identified only by this what code and the hash in its
                        // bundle. No replyTo is set, so any effect arrives through the regular
                        // subscription.
                        message.what = 134217728;
                        Bundle bundle = new Bundle();
                        bundle.putString("hash", hash);
                        message.setData(bundle);
                        try {
                            service.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.action_force_announce:
                if (!reportMissingState()) {
                    // An announce is sent only for a started torrent; a stopped one gets an
                    // explanatory dialog instead.
                    if (this.torrent.started) {
                        Messenger service = this.serviceMessenger;
                        String hash = this.torrent.hash;
                        if (service != null) {
                            Message message = Message.obtain();
                            message.what = 268435456;
                            Bundle bundle = new Bundle();
                            bundle.putString("hash", hash);
                            message.setData(bundle);
                            try {
                                service.send(message);
                                break;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    } else {
                        AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this);
                        dialogBuilder2.setPositiveButton(R.string.ok, new DialogDismissListener(1));
                        dialogBuilder2.setMessage(R.string.alert_force_reannounce);
                        dialogBuilder2.show();
                    }
                }
                break;
            case R.id.action_share_magnet:
                if (!reportMissingState()) {
                    Messenger service = this.serviceMessenger;
                    Messenger reply = this.replyMessenger;

                    String hash = this.torrent.hash;

                    // The request carries replyTo, and the service answers with MSG_GET_MAGNET,
                    // which the handler turns into the share chooser.
                    if (!(service == null || reply == null)) {
                        Message message = Message.obtain();
                        message.what = DownloadService.MSG_GET_MAGNET;
                        message.replyTo = reply;

                        Bundle bundle = new Bundle();
                        bundle.putString("hash", hash);
                        message.setData(bundle);
                        try {
                            service.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Logged even when the service is not bound and no request was sent.
                    final Bundle bundle2 = new Bundle();
                    bundle2.putString("info_hash", this.torrent.hash);
                    bundle2.putString("torrent_name", this.torrent.name);
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("share_magnet_pressed", bundle2);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when no snapshot has been received yet, after telling the user data is still
     * loading and recording the event. Callers skip their action in that case.
     */
    public final boolean reportMissingState() {
        if (this.torrent == null) {
            showToast(R.string.loadingData);
            CrashLogger.getInstance().recordException(new Exception("Torrent state unavailable"));
            return true;
        }
        return false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        bindService(new Intent(this, DownloadService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Before unbinding, tells the service to drop this reply target, so no replies are sent while
     * the activity is stopped. Binding again in onStart subscribes again.
     */
    @Override
    public final void onStop() {
        super.onStop();
        Messenger reply = this.replyMessenger;
        Messenger service = this.serviceMessenger;
        if (!(reply == null || service == null)) {
            Message message = Message.obtain();
            message.what = DownloadService.MSG_REMOVE_CLIENT;
            message.replyTo = reply;
            try {
                service.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindService(this.serviceConnection);
    }

    /**
     * Spreads one snapshot across the toolbar, the menu and all four tab fragments. It runs for
     * every state reply and after each save in onClick; a null snapshot leaves everything as it
     * was.
     */
    public final void applyTorrentState(TorrentSnapshot state) {
        if (state == null) {
            return;
        }
        // Stored before anything else, so onPrepareOptionsMenu, triggered by
        // invalidateOptionsMenu, reads the new state.
        this.torrent = state;
        this.toolbar.setTitle(state.name);
        invalidateOptionsMenu();

        TorrentInfoFragment info = (TorrentInfoFragment) pagerAdapter.getFragment(0);
        // Only the first snapshot fills the editable fields. Later snapshots leave the name,
        // limits and sequential box as they are, so edits not yet saved are not overwritten.
        if (info.torrent == null) {
            info.torrent = state;
            info.nameEdit.setText(state.name);
            info.pathView.setText(info.getDisplayName());
            info.updateMoveStatus();
            info.sequentialCheck.setChecked(info.torrent.sequential);
            info.sizeView.setText(AppUtils.formatSpeed(info.torrent.totalSize, false));
            // A torrent without a save path shows zero free space instead of querying the disk.
            String savePath = info.torrent.savePath;
            info.freeSpaceView.setText(info.getActivity().getString(R.string.free_space_template,
                    AppUtils.formatSpeed(savePath == null ? 0L : AppUtils.getFreeSpace(new File(savePath)), false)));
            String[] files = info.torrent.filePaths;
            info.fileCountView.setText(String.valueOf(files == null ? 0 : files.length));
            // Limits are stored in bytes per second and shown in KiB, rounded down by the integer
            // division: 51200 becomes 50. onClick multiplies by 1024 on the way back.
            info.downloadLimitEdit.setText(String.valueOf(info.torrent.downloadLimit / 1024L));
            info.uploadLimitEdit.setText(String.valueOf(info.torrent.uploadLimit / 1024L));
            info.hashView.setText(info.torrent.hash);
        } else {
            info.torrent = state;
            // A pending move supersedes a folder the user picked; clearing customName lets
            // getDisplayName reflect the torrent again.
            if (state.movePath != null) {
                info.customName = null;
            }
            // View updates are skipped while the fragment is detached, though its torrent field is
            // still replaced.
            if (info.isAdded()) {
                info.updateMoveStatus();
                info.pathView.setText(info.getDisplayName());
                info.sizeView.setText(AppUtils.formatSpeed(state.totalSize, false));
            }
        }

        TorrentStatusFragment statusF = (TorrentStatusFragment) pagerAdapter.getFragment(1);
        statusF.torrent = state;
        Context statusContext = statusF.activity;
        // A null activity means the status fragment is not attached, so only its torrent field is
        // updated.
        if (statusContext != null) {
            statusF.speedView.setText(statusContext.getString(R.string.download_upload_speed_template,
                    AppUtils.formatSpeed(state.downloadRate, true), AppUtils.formatSpeed(statusF.torrent.uploadRate, true)));
            statusF.shareRatioView.setText(String.valueOf(statusF.torrent.shareRatio));
            statusF.leechersView.setText(String.valueOf(statusF.torrent.leechers));
            statusF.seedsView.setText(String.valueOf(statusF.torrent.seeds));
            statusF.etaView.setText(AppUtils.formatDuration(statusF.torrent.timeLeft));
            TorrentSnapshot current = statusF.torrent;
            String progress;
            // Progress is a fraction turned into a whole percent by truncation: 0.456 shows as 45.
            // While files are being checked (status 7), the checking template replaces the
            // downloaded and total sizes.
            if (current.status == 7) {
                Context checkingContext = statusF.activity;
                progress = checkingContext.getString(R.string.download_counter_template_checking,
                        checkingContext.getString(R.string.checking_files), Integer.valueOf((int) (statusF.torrent.progress * 100.0F)));
            } else {
                progress = statusF.activity.getString(R.string.download_counter_template,
                        AppUtils.formatSpeed(current.downloaded, false), AppUtils.formatSpeed(statusF.torrent.totalSize, false),
                        Integer.valueOf((int) (statusF.torrent.progress * 100.0F)));
            }
            statusF.downloadingView.setText(progress);
            statusF.uploadedView.setText(AppUtils.formatSpeed(statusF.torrent.uploaded, false));
            statusF.piecesView.setText(statusF.activity.getString(R.string.torrent_pieces_template,
                    Integer.valueOf(statusF.torrent.completedPieces), Integer.valueOf(statusF.torrent.pieceCount),
                    AppUtils.formatSpeed(statusF.torrent.pieceLength, false)));
        }

        PiecesFragment piecesF = (PiecesFragment) pagerAdapter.getFragment(3);
        piecesF.torrent = state;
        boolean[] pieces = state.pieces;
        // Both the piece map and the count text are optional views and are updated only when they
        // exist.
        if (pieces != null) {
            PiecesView piecesView = piecesF.pieceMap;
            if (piecesView != null) {
                piecesView.setPieces(pieces);
            }
        }
        String template = piecesF.getString(R.string.torrent_pieces_template);
        String pieceSize = AppUtils.formatSpeed(piecesF.torrent.pieceLength, false);
        TextView piecesText = piecesF.piecesCountView;
        if (piecesText != null) {
            piecesText.setText(String.format(template, Integer.valueOf(piecesF.torrent.completedPieces),
                    Integer.valueOf(piecesF.torrent.pieceCount), pieceSize));
        }

        FileListFragment filesF = (FileListFragment) pagerAdapter.getFragment(2);
        // The selection is taken from the first snapshot only. Later snapshots do not replace it,
        // so onClick sends the user's choices.
        if (filesF.selected == null) {
            filesF.selected = state.filePriorities;
        }
        FileListAdapter adapter = filesF.adapter;
        if (adapter != null) {
            // The adapter's priority map is filled once, one entry per file index, from
            // state.filePriorities. That array must be at least as long as files. The refresh runs
            // only on that first fill.
            if (adapter.torrent != null && adapter.checkedStates.size() != 0) {
                adapter.torrent = state;
            } else {
                // The first fill runs when the adapter has no torrent or no entries yet. It puts
                // one priority per file index and then redraws the list.
                adapter.torrent = state;
                String[] files = state.filePaths;
                int fileCount = files == null ? 0 : files.length;
                for (int i = 0; i < fileCount; i++) {
                    adapter.checkedStates.put(i, adapter.torrent.filePriorities[i]);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns the chosen folder as "return path". It is accepted only if it
        // differs from the current path and is readable and writable. It is stored as customName
        // and is sent only when the user saves.
        if (requestCode == 1 && data != null) {
            String path = data.getStringExtra("return path");
            if (path != null) {
                TorrentInfoFragment infoFragment = (TorrentInfoFragment) pagerAdapter.getFragment(0);
                if (!infoFragment.getDisplayName().equals(path)) {
                    File file = new File(path);
                    if (file.canRead() && file.canWrite()) {
                        infoFragment.customName = path;
                        infoFragment.pathView.setText(path);
                        infoFragment.notifyHost();
                        Bundle bundle = new Bundle();
                        bundle.putString("save_path", path);
                        FirebaseAnalytics.getInstance(infoFragment.getContext()).logEvent("move_path_selected", bundle);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        // Detaches the page listener so the pager no longer calls back into this activity after it
        // is gone.
        ViewPager pager = viewPager;
        if (pager != null) {
            ViewPager.OnPageChangeListener listener = pageChangeListener;
            if (listener != null) {
                pager.removeOnPageChangeListener(listener);
                pageChangeListener = null;
                viewPager = null;
            }
        }

        // Releases any banner and interstitial and drops the controller's reference to the
        // activity.
        ExitDialogController controller = adController;
        if (controller != null) {
            BaseAd banner = controller.banner;
            if (banner != null) {
                banner.release();
                controller.banner = null;
            }
            BaseAd interstitial = controller.interstitial;
            if (interstitial != null) {
                interstitial.release();
                controller.interstitial = null;
            }
            controller.activity = null;
        }

        // Drops any pending work posted to the ad handler.
        if (adHandler != null) {
            adHandler.removeCallbacksAndMessages(null);
        }

        saveFab = null;
        // Clearing the adapter makes TorrentMessageHandler ignore replies that arrive after
        // destruction.
        pagerAdapter = null;
        super.onDestroy();
    }

    /**
     * Saves pending edits from the save button. It returns early during a move (status 4) or a
     * check (status 7), and it reads torrent without a null check, so it relies on a snapshot
     * having arrived.
     */
    @Override
    public void onClick(View v) {
        int status = torrent.status;
        if (status == 4) {
            showToast(R.string.alert_files_moving);
            return;
        }
        if (status == 7) {
            showToast(R.string.toast_wait);
            return;
        }
        // Each setting is compared with the snapshot and sent only if it differs; the snapshot is
        // updated first, so the closing applyTorrentState shows the new values.
        if (infoChanged) {
            TorrentInfoFragment torrentInfoF = (TorrentInfoFragment) pagerAdapter.getFragment(0);
            String savePath = torrentInfoF.getDisplayName();
            String name = torrentInfoF.nameEdit.getText().toString();
            int dl;
            try {
                // Input is in KiB and is multiplied into bytes: "50" becomes 51200. Blank,
                // non-numeric or out-of-range text throws NumberFormatException and becomes 0.
                dl = Integer.parseInt(torrentInfoF.downloadLimitEdit.getText().toString().trim()) * 1024;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                dl = 0;
            }

            int ul;
            try {
                ul = Integer.parseInt(torrentInfoF.uploadLimitEdit.getText().toString().trim()) * 1024;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ul = 0;
            }

            // The new flag travels in arg1 as 1 or 0, and only when it differs from the snapshot.
            boolean isSequential = torrentInfoF.sequentialCheck.isChecked();

            if (isSequential != torrent.sequential) {
                torrent.sequential = isSequential;
                Messenger messenger = serviceMessenger;
                String hash = torrent.hash;
                if (messenger != null) {
                    Message message = Message.obtain();
                    message.what = DownloadService.MSG_SEQUENTIAL_CHANGED;
                    message.arg1 = isSequential ? 1 : 0;
                    Bundle bundle = new Bundle();
                    bundle.putString("hash", hash);
                    message.setData(bundle);
                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The limit in bytes travels in arg1, so the service sees the same value stored in the
            // snapshot.
            if (dl != torrent.downloadLimit) {
                torrent.downloadLimit = dl;
                Messenger messenger = serviceMessenger;
                String hash = torrent.hash;
                if (messenger != null) {
                    Message message = Message.obtain();
                    message.what = DownloadService.MSG_SET_DOWNLOAD_LIMIT;
                    message.arg1 = dl;
                    Bundle bundle = new Bundle();
                    bundle.putString("hash", hash);
                    message.setData(bundle);
                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (ul != torrent.uploadLimit) {
                torrent.uploadLimit = ul;
                Messenger messenger = serviceMessenger;
                String hash = torrent.hash;
                if (messenger != null) {
                    Message message = Message.obtain();
                    message.what = DownloadService.MSG_SET_UPLOAD_LIMIT;
                    message.arg1 = ul;
                    Bundle bundle = new Bundle();
                    bundle.putString("hash", hash);
                    message.setData(bundle);
                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The new name goes in the bundle next to the hash, and the service is told only when
            // the text actually differs.
            if (!name.equals(torrent.name)) {
                torrent.name = name;
                Messenger messenger = serviceMessenger;
                String hash = torrent.hash;
                if (messenger != null) {
                    Message message = Message.obtain();
                    message.what = DownloadService.MSG_RENAME_TORRENT;
                    Bundle bundle = new Bundle();
                    bundle.putString("hash", hash);
                    bundle.putString("name", name);
                    message.setData(bundle);
                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // savePath comes from getDisplayName, so a folder picked in onActivityResult shows up
            // here as a change.
            if (!savePath.equals(torrent.savePath)) {
                // the new location is kept as pending until the service has moved the files
                torrent.movePath = savePath;
                Messenger messenger = serviceMessenger;
                String hash = torrent.hash;
                if (messenger != null) {
                    Message message = Message.obtain();
                    message.what = DownloadService.MSG_SET_SAVE_PATH;
                    Bundle bundle = new Bundle();
                    bundle.putString("hash", hash);
                    bundle.putString("savePath", savePath);
                    message.setData(bundle);
                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Re-applies the edited snapshot. Because the info fragment already has a torrent,
            // only the move status, path and size refresh, and a set movePath clears customName.
            applyTorrentState(torrent);
        }
        if (prioritiesChanged) {
            // Sends the whole selection array from the files tab, not just the entries that
            // changed.
            boolean[] priorities = ((FileListFragment) pagerAdapter.getFragment(2)).selected;
            Messenger messenger = serviceMessenger;
            String hash = torrent.hash;
            if (messenger != null) {
                Message message = Message.obtain();
                message.what = DownloadService.MSG_SET_FILE_PRIORITIES;
                Bundle bundle = new Bundle();
                bundle.putString("hash", hash);
                bundle.putBooleanArray("priorities", priorities);
                message.setData(bundle);
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // The confirmation shows once if either kind of change was saved. Both flags are then
        // cleared and the button hidden, even if the service was not bound and nothing was sent.
        if (prioritiesChanged || infoChanged) {
            Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_LONG).show();
        }
        infoChanged = false;
        prioritiesChanged = false;
        saveFab.hide();
    }

    /**
     * Called by the tab fragments when a torrent setting is edited; it marks the info as dirty and
     * shows the save button.
     */
    @Override
    public final void onTorrentChanged() {
        infoChanged = true;
        if (!saveFab.isShown()) {
            saveFab.show();
        }
    }

    /**
     * Like onTorrentChanged, but for file selection; onClick sends the selection only when this
     * flag is set.
     */
    @Override
    public final void onSelectionChanged() {
        prioritiesChanged = true;
        if (!saveFab.isShown()) {
            saveFab.show();
        }
    }

    /**
     * With no unsaved changes, back goes to the ad exit dialog if a controller exists, or finishes
     * directly. Otherwise a dialog asks whether to save, and ExitDialogListener handles both
     * answers.
     */
    @Override
    public final void onBackPressed() {
        if (!infoChanged && !prioritiesChanged) {
            if (this.adController != null) {
                this.adController.showExitDialog();
            } else {
                finish();
            }
        } else {
            ExitDialogListener dialogListener = new ExitDialogListener(this);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.save_confirmation_dialog);
            dialogBuilder.setPositiveButton(R.string.yes, dialogListener);
            dialogBuilder.setNegativeButton(R.string.no, dialogListener);
            dialogBuilder.show();
        }
    }

    /**
     * Every message here uses the long toast duration.
     */
    public final void showToast(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the container up once, makes it visible and caches it; later calls return the cached
     * view unchanged.
     */
    public final ViewGroup getAdContainer() {
        if (adViewContainer == null) {
            adViewContainer = findViewById(R.id.adViewContainer);
            adViewContainer.setVisibility(View.VISIBLE);
        }
        return adViewContainer;
    }

    @Override
    public final void onSettingChanged() {
        // Needs a received state, because it reads torrent.hash without a check.
        TorrentOps.cancelMove(this.replyMessenger, this.serviceMessenger, this.torrent.hash);
    }

    /**
     * Hides the ad container when a banner is loaded, so it is not shown while the activity
     * closes.
     */
    @Override
    public final void finish() {

        if (adController != null) {
            final BannerAd banner = adController.banner;

            if (banner != null) {
                adViewContainer.setVisibility(View.GONE);
            }
        }
        super.finish();
    }
}
