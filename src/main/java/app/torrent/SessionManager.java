/*
 * Runs one libtorrent session for the app and keeps a map from info hash to TorrentItem that ties
 * each session torrent to the app's record of it. getInstance builds the shared manager, whose
 * constructor registers an alert listener, and ensureSession starts the session from saved
 * preferences through startSession and resumes it if paused. addTorrent puts the item in the map,
 * then adds it to the session paused, restoring it from its resume file. The listener's cases
 * carry results back into the items: state changes, finished pieces, resume data, moves, errors
 * and removal. Listen problems are retried on fresh random ports through setListenPort, counted by
 * listenTries.
 */
package app.torrent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.R;
import tormelin.torrdroid.TorrentException;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import crash.CrashLogger;

import org.libtorrent4j.AlertListener;
import org.libtorrent4j.Priority;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.SessionHandle;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.Vectors;

import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.address;
import org.libtorrent4j.swig.bdecode_node;
import org.libtorrent4j.swig.byte_vector;
import org.libtorrent4j.swig.entry;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.libtorrent;
import org.libtorrent4j.swig.listen_failed_alert;
import org.libtorrent4j.swig.listen_succeeded_alert;
import org.libtorrent4j.swig.log_alert;
import org.libtorrent4j.swig.piece_finished_alert;
import org.libtorrent4j.swig.port_filter;
import org.libtorrent4j.swig.save_resume_data_alert;
import org.libtorrent4j.swig.session_handle;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.state_changed_alert;
import org.libtorrent4j.swig.storage_moved_alert;
import org.libtorrent4j.swig.torrent_flags_t;
import org.libtorrent4j.swig.torrent_info;

import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.AlertType;
import org.libtorrent4j.alerts.FileErrorAlert;
import org.libtorrent4j.alerts.ListenFailedAlert;
import org.libtorrent4j.alerts.ListenSucceededAlert;
import org.libtorrent4j.alerts.LogAlert;
import org.libtorrent4j.alerts.MetadataReceivedAlert;
import org.libtorrent4j.alerts.PieceFinishedAlert;
import org.libtorrent4j.alerts.SaveResumeDataAlert;
import org.libtorrent4j.alerts.StateChangedAlert;
import org.libtorrent4j.alerts.StorageMovedAlert;
import org.libtorrent4j.alerts.StorageMovedFailedAlert;
import org.libtorrent4j.alerts.TorrentAlert;
import org.libtorrent4j.alerts.TorrentErrorAlert;

import analytics.Analytics;

/**
 * Extends the library's session manager, so start, find, swig, settings, applySettings and
 * addListener used below come from it.
 */
public final class SessionManager extends org.libtorrent4j.SessionManager {

    /**
     * Counts listen retries across both listen alert cases and is never reset here. After the
     * third retry, later problems are only logged and reported, and no new port is tried.
     */
    public int listenTries;

    /**
     * Filled by getInstance; ensureSession returns this field rather than this object.
     */
    public static volatile SessionManager instance = null;

    /**
     * Synchronized so two first callers can't both build a manager. Later calls return the same
     * object whatever context they pass.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    @SuppressLint("DefaultLocale")
    public static String listenEndpoints(final int port) {
        return String.format("0.0.0.0:%1$d,[::]:%1$d", port);
    }

    /**
     * Maps the app's encryption choice to the library's policy value. 0 allows encryption, 1
     * forces it, and any other number, such as the 2 that startSession passes when a direction is
     * switched off, disables it.
     */
    public static int encryptionSetting(final int value) {
        int res;
        if (value == 0) {
            res = settings_pack.enc_policy.pe_enabled.swigValue();
        } else if (value == 1) {
            res = settings_pack.enc_policy.pe_forced.swigValue();
        } else {
            res = settings_pack.enc_policy.pe_disabled.swigValue();
        }
        return res;
    }

    // Torrent Management

    public final ConcurrentHashMap<Sha1Hash, TorrentItem> torrents = new ConcurrentHashMap<>();

    // Starts the session if needed, resumes it if paused and returns the shared instance.
    public final SessionManager ensureSession() {
        // swig() is null until start has run, so a first call builds the session; the later null
        // checks cover a start that produced none.
        boolean isSessionNull = swig() == null;
        if (isSessionNull) {
            startSession();
        }
        boolean isPaused = false;
        if (swig() != null) {
            isPaused = swig().is_paused();
        }
        if (isPaused && swig() != null) {
            swig().resume();
        }
        return instance;
    }

    /**
     * The item goes into the map before the session is touched, so alerts raised by the add below
     * find it. Its resume file, torrent info, directory, file priorities, flags and limits are
     * combined into one add_torrent_params that the session adds asynchronously; no handle is
     * returned here.
     */
    public final void addTorrent(final TorrentItem item) {
        // infoHash is hex text, and the parsed hash is the key every alert case looks up. A second
        // add with the same hash replaces the earlier item in the map.
        Sha1Hash hash = Sha1Hash.parseHex(item.infoHash);
        torrents.put(hash, item);

        SessionManager manager = ensureSession();

        // A handle still in the session is left from a stopped run and lacks what was saved
        // since, so it is removed and the torrent added again from the item's saved state.
        TorrentHandle handle = manager.find(hash);
        if (handle != null) {
            manager.swig().remove_torrent(handle.swig());
        }
        {
            session_handle sessionHandle = manager.swig();
            error_code error = new error_code();
            add_torrent_params params;
            try {
                // With no resume file the torrent starts from empty parameters, with no saved
                // progress to restore.
                if (item.resumeFile.exists()) {
                    byte_vector data = Vectors.bytes2byte_vector(AppUtils.readBytes(item.resumeFile));
                    bdecode_node node = new bdecode_node();
                    // Decoding and reading are separate steps, each with its own error_code check.
                    // The error is cleared between them so a leftover code from the first step
                    // can't fail the second.
                    if (bdecode_node.bdecode(data, node, error) != 0) {
                        throw new IllegalArgumentException("Can't decode data: " + error.message());
                    }
                    error.clear();
                    params = libtorrent.read_resume_data(node, error);
                    if (error.value() != 0) {
                        throw new IllegalArgumentException("Unable to read the resume data: " + error.message());
                    }
                } else {
                    params = new add_torrent_params();
                }
            } catch (IllegalArgumentException ex) {
                // Bad resume data does not stop the add. The exception is logged and recorded, and
                // the torrent continues from empty parameters, losing only its saved state.
                ex.printStackTrace();
                CrashLogger.getInstance().recordException(ex);
                params = new add_torrent_params();
            }

            // The torrent info and save path always come from the item, replacing whatever the
            // resume data held.
            torrent_info info = item.torrentInfo.swig();
            params.set_ti(info);
            String directory = item.directory;
            params.setSave_path(directory);

            byte_vector priorities = new byte_vector();
            // Only two levels survive: IGNORE stays IGNORE and every other value becomes DEFAULT.
            // For example, a list of IGNORE, a raised priority and IGNORE becomes IGNORE, DEFAULT,
            // IGNORE.
            for (int priority : item.filePriorities) {
                byte ignore = Priority.IGNORE.swig();
                if (priority == ignore) {
                    priorities.add(ignore);
                } else {
                    priorities.add(Priority.DEFAULT.swig());
                }
            }
            params.set_file_priorities(priorities);
            // Piece priorities read from the resume data would override the file priorities.
            params.set_piece_priorities(new byte_vector());

            // Flags start from the resume data, so flags saved there carry over unless changed
            // below.
            torrent_flags_t flags = params.getFlags();
            // NEED_SAVE_RESUME is set only when there is no resume file to restore from.
            torrent_flags_t resumeFlags = !item.resumeFile.exists() ? flags.or_(TorrentFlags.NEED_SAVE_RESUME) : flags;
            torrent_flags_t optionalFlags;
            // SEQUENTIAL_DOWNLOAD is set or explicitly cleared by ANDing with its inverse, so the
            // item's choice overrides whatever the resume data carried.
            if (item.sequential) {
                optionalFlags = resumeFlags.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD);
            } else {
                torrent_flags_t optional = TorrentFlags.SEQUENTIAL_DOWNLOAD;
                torrent_flags_t inverted = optional.inv();
                optionalFlags = resumeFlags.and_(inverted);
            }
            // PAUSED is added on every path: onMetadataReceived resumes the torrent if it is started.
            torrent_flags_t finalFlags = optionalFlags.or_(TorrentFlags.PAUSED);

            // A limit of zero or less leaves the value from the resume data, or the library
            // default, in place.
            if (item.downloadLimit > 0) {
                int downloadLimit = item.downloadLimit;
                params.setDownload_limit(downloadLimit);
            }
            if (item.uploadLimit > 0) {
                int uploadLimit = item.uploadLimit;
                params.setUpload_limit(uploadLimit);
            }
            params.setFlags(finalFlags);
            // The torrent appears in the session later, and its handle reaches the item through
            // the alerts.
            sessionHandle.async_add_torrent(params);
        }
    }

    /**
     * Silently does nothing for an unknown hash, an item with no handle yet, no session or an
     * invalid handle.
     */
    public final void removeTorrent(Sha1Hash infoHash, boolean withFiles) {
        TorrentItem item = torrents.get(infoHash);
        if (item == null) {
            return;
        }
        TorrentHandle handle = item.handle;
        if (handle == null) {
            return;
        }
        // withFiles chooses between the DELETE_FILES removal, which also deletes the downloaded
        // data, and a plain removal that keeps it.
        if (withFiles) {
            if (swig() != null && handle.isValid()) {
                swig().remove_torrent(handle.swig(), SessionHandle.DELETE_FILES);
            }
        } else if (swig() != null && handle.isValid()) {
            swig().remove_torrent(handle.swig());
        }
    }

    /**
     * Builds one SettingsPack from the defaults and saved preferences, then starts the session
     * with it. Each settings.swig() call writes into that same pack.
     */
    public final void startSession() {
        SettingsPack settings = new SettingsPack();

        settings_pack boolPack = settings.swig();
        // DHT and local service discovery are switched on, and the bootstrap list below gives DHT
        // its first nodes.
        boolPack.set_bool(settings_pack.bool_types.enable_dht.swigValue(), true);
        settings_pack secondBoolPack = settings.swig();
        secondBoolPack.set_bool(settings_pack.bool_types.enable_lsd.swigValue(), true);

        settings_pack.string_types bootstrapKey = settings_pack.string_types.dht_bootstrap_nodes;
        settings_pack bootstrapPack = settings.swig();
        bootstrapPack.set_str(bootstrapKey.swigValue(),
                "dht.libtorrent.org:25401," +
                        "router.bittorrent.com:6881," +
                        "dht.transmissionbt.com:6881," +
                        "outer.silotis.us:6881");

        // A stored port of -1, the default, means no fixed port was chosen.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int port = pref.getInt("port", -1);
        boolean randomizePort = pref.getBoolean("randomize_port", true);
        // Random mode, the default, reuses the port stored under random_port, so the session
        // listens on the same port across restarts. A new one is drawn only when none is stored.
        if (randomizePort) {
            port = pref.getInt("random_port", -1);
            if (port == -1) {
                // Math.random is below 1, so the port falls in 37000 to 57000 inclusive; e.g. 0.5
                // gives 37000 + 10000 = 47000.
                port = 37000 + (int)(Math.random() * 20001);

                // Saved with apply, which writes in the background, so startup doesn't wait on
                // storage.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt("random_port", port);
                editor.apply();
            }
            settings_pack listenPack = settings.swig();
            listenPack.set_str(settings_pack.string_types.listen_interfaces.swigValue(),
                    listenEndpoints(port));
        } else {
            // With randomizing off and no port set, listen_interfaces keeps the library default.
            if (port != -1) {
                settings_pack listenPack = settings.swig();
                listenPack.set_str(settings_pack.string_types.listen_interfaces.swigValue(),
                        listenEndpoints(port));
            }
        }

        // Lets the session try up to 10 further ports when binding the chosen one fails.
        settings.setInteger(settings_pack.int_types.max_retry_port_bind.swigValue(), 10);

        // The returned pack is the same object, so the result is not needed here.
        applyProxySettings(settings, pref);

        String emDefault = context.getString(R.string.pref_encrypt_value_prefer);
        // The stored choice is text that is parsed to a number for encryptionSetting; emDefault is
        // used when none is stored.
        int encryptionMode = AppUtils.parseCount(pref.getString("encrypt_conn", emDefault));
        // A direction switched off gets 2, which encryptionSetting turns into the disabled policy.
        // Otherwise both directions share the chosen mode.
        int inEncryption = pref.getBoolean("encrypt_in", true) ? encryptionMode : 2;
        int outEncryption = pref.getBoolean("encrypt_out", true) ? encryptionMode : 2;
        settings.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), encryptionSetting(inEncryption));
        settings.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), encryptionSetting(outEncryption));

        String sDefault = "0";

        // Stored rates are multiplied by 1024 before being set, e.g. 100 becomes 102400. Zero, the
        // default, skips the setting and leaves the session unlimited.
        int downloadRate = AppUtils.parseCount(pref.getString("max_dl_speed", sDefault));
        if (downloadRate > 0) {
            settings_pack ratePack = settings.swig();
            ratePack.set_int(settings_pack.int_types.download_rate_limit.swigValue(), downloadRate * 1024);
        }

        int uploadRate = AppUtils.parseCount(pref.getString("max_ul_speed", sDefault));
        if (uploadRate > 0) {
            settings_pack ratePack = settings.swig();
            ratePack.set_int(settings_pack.int_types.upload_rate_limit.swigValue(), uploadRate * 1024);
        }

        // The library's start applies the alert mask, the 2 MiB max_metadata_size default and the
        // default DHT bootstrap nodes, creates the session and starts the alerts loop thread. It
        // does nothing when a session already exists.
        if (swig() == null) {
            start(new SessionParams(settings));

            // The filter is installed only when this call created the session. Its rules mark
            // ports 0 through 1023 with flag 1, leaving 80 and 443 outside every rule.
            port_filter pFilter = new port_filter();
            pFilter.add_rule(0, 79, 1L);
            pFilter.add_rule(81, 442, 1L);
            pFilter.add_rule(444, 1023, 1L);

            session_handle sessionHandle = swig();
            sessionHandle.set_port_filter(pFilter);
        }
    }
    /**
     * Holds the application context, so the singleton keeps no activity alive; read by
     * startSession, applyProxySettings and the listen cases.
     */
    public final Context context;

    /**
     * Builds the alert listener and registers it. The listener reaches the map and context through
     * SessionManager.this, and context is set before addListener, so no alert sees it unset.
     */
    public SessionManager(Context context) {
        AlertListener listener = new AlertListener() {

            @Override
            public final int[] types() {
                // Lists the alert types the listener subscribes to; only these reach alert below.
                return new int[] {
                        AlertType.ADD_TORRENT.swig(), AlertType.TORRENT_REMOVED.swig(), AlertType.TORRENT_FINISHED.swig(),
                        AlertType.TORRENT_ERROR.swig(), AlertType.TORRENT_CHECKED.swig(), AlertType.SAVE_RESUME_DATA.swig(),
                        AlertType.SAVE_RESUME_DATA_FAILED.swig(), AlertType.TORRENT_PAUSED.swig(), AlertType.TORRENT_RESUMED.swig(),
                        AlertType.FASTRESUME_REJECTED.swig(), AlertType.STATE_CHANGED.swig(), AlertType.STORAGE_MOVED.swig(),
                        AlertType.STORAGE_MOVED_FAILED.swig(), AlertType.PIECE_FINISHED.swig(), AlertType.LISTEN_SUCCEEDED.swig(),
                        AlertType.LISTEN_FAILED.swig(), AlertType.LOG.swig()
                };
            }

            // Synchronized on the listener, so alerts are handled one at a time and listenTries
            // updates don't interleave. Each torrent case looks up the item by the alert's info
            // hash and does nothing when the map lacks it.
            @Override
            public final synchronized void alert(final Alert<?> alert) {
                // Cases are ordinals of the alert's type.
                switch (alert.type().ordinal()) {
                    // Pauses the matching item.
                    case 0: {
                        final TorrentHandle handle = ((TorrentAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            item.pauseTorrent();
                        }
                        break;
                    }
                    case 1: {
                        final Sha1Hash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        // This is the only place in this class that removes an entry from
                        // torrents. removeTorrent only asks the session to drop the torrent, and
                        // the map entry goes away when this alert comes back. An item without a
                        // handle was registered since by addTorrent and stays.
                        final TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        // remove(key, value) drops the entry only if it still maps to this same
                        // item, so an item put again by addTorrent meanwhile is kept. When the
                        // last entry goes, the whole session is paused, and ensureSession resumes
                        // it on the next add.
                        if (item != null && item.handle != null && SessionManager.this.torrents.remove(infoHash, item)) {
                            if ((SessionManager.this.torrents.isEmpty())) {
                                if (SessionManager.this.swig() != null) {
                                    session_handle current = SessionManager.this.swig();
                                    if (!current.is_paused()) {
                                        session_handle toPause = SessionManager.this.swig();
                                        toPause.pause();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Refreshes the item's file progress and saves its state.
                    case 3: {
                        final TorrentHandle handle = ((TorrentAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            item.updateFileProgress();
                            item.saveState();
                            if ((SessionManager.this.torrents.isEmpty())) {
                                if (SessionManager.this.swig() != null) {
                                    session_handle current = SessionManager.this.swig();
                                    if (!current.is_paused()) {
                                        session_handle toPause = SessionManager.this.swig();
                                        toPause.pause();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Asks the torrent for resume data. The data comes back later in the
                    // SaveResumeDataAlert case below, which writes the resume file.
                    case 4: {
                        final TorrentHandle handle = ((TorrentAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            item.handle.saveResumeData();
                        }
                        break;
                    }
                    // Saves the item's state.
                    case 5: {
                        final Sha1Hash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        if (item != null) {
                            item.saveState();
                        }
                        break;
                    }
                    // Records the error text as an exception, and stops the item with code 10 only
                    // if it was started; a stopped item keeps its state.
                    case 6: {
                        final TorrentHandle handle = ((TorrentAlert) alert).handle();
                        final TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            String msg;
                            msg = ((TorrentErrorAlert) alert).toString();
                            if (msg != null) {
                                CrashLogger.getInstance().recordException(new TorrentException.UnexpectedValueException(msg));
                            }
                            if (item.isStarted()) {
                                item.stopWithError(10);
                            }
                        }
                        break;
                    }
                    // The handle is looked up again by hash and may be null if the session no
                    // longer has the torrent; onMetadataReceived receives it as found.
                    case 9: {
                        final Sha1Hash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentHandle handle = SessionManager.this.find(infoHash);
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        if (item != null) {
                            item.onMetadataReceived(handle);
                        }
                        break;
                    }
                    case 10: {
                        // The alert's parameters are encoded with write_resume_data and bencoded
                        // into bytes. This is the same format addTorrent decodes with bdecode and
                        // read_resume_data.
                        final SaveResumeDataAlert resumeAlert = (SaveResumeDataAlert) alert;
                        save_resume_data_alert nativeAlert = resumeAlert.swig();
                        final add_torrent_params params = nativeAlert.getParams();
                        final entry resumeEntry = libtorrent.write_resume_data(params);
                        byte[] resumeData = Vectors.byte_vector2bytes(resumeEntry.bencode());
                        Sha1Hash hash = resumeAlert.handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(hash);
                        // needSaveResume is cleared as soon as data arrives, before the write.
                        if (item != null) {
                            item.needSaveResume = false;
                            // Written beside it and moved over, so a reader never sees it half
                            // written.
                            File written = new File(item.resumeFile.getPath() + ".tmp");
                            if (AppUtils.writeBytes(written, resumeData)) {
                                written.renameTo(item.resumeFile);
                                // A stopped torrent's state was sent from the older file, so it is
                                // sent again from this one.
                                if (!item.isStarted() && item.session.serviceCallback != null) {
                                    item.session.serviceCallback.onRemoved(item.infoHash);
                                }
                            }
                        }
                        break;
                    }
                    // Both types only clear needSaveResume for a known item, so no save is treated
                    // as pending for it.
                    case 11:
                    case 42: {
                        final Sha1Hash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        if (item != null) {
                            item.needSaveResume = false;
                        }
                        break;
                    }
                    case 13: {
                        final Sha1Hash infoHash = ((MetadataReceivedAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        break;
                    }
                    case 14: {
                        final Sha1Hash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        break;
                    }
                    // Unlike the torrent error case, a file error stops the item with code 10
                    // whether or not it was started, then records the alert text.
                    case 18: {
                        final TorrentHandle handle = ((FileErrorAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            item.stopWithError(10);
                            final String msg = alert.toString();
                            if (msg != null) {
                                CrashLogger.getInstance().recordException(new TorrentException.UnexpectedValueException(msg));
                            }
                        }
                        break;
                    }
                    // The native state number is matched against each TorrentStatus.State by
                    // linear search. A number with no match is passed on as UNKNOWN.
                    case 28: {
                        final StateChangedAlert stateChanged = (StateChangedAlert) alert;
                        TorrentItem item = SessionManager.this.torrents.get(stateChanged.handle().infoHash());
                        if (item != null) {
                            state_changed_alert nativeAlert = stateChanged.swig();
                            int state = nativeAlert.getState().swigValue();
                            TorrentStatus.State newState = TorrentStatus.State.UNKNOWN;
                            for (TorrentStatus.State s : TorrentStatus.State.class.getEnumConstants()) {
                                if (s.swig() == state) {
                                    newState = s;
                                    break;
                                }
                            }
                            item.onStateChanged(newState);
                        }
                        break;
                    }
                    // A listen reported as succeeded on port 0 is handled like a failure, with the
                    // same retry steps as the failed case below.
                    case 33: {
                        final ListenSucceededAlert listenSucceeded = (ListenSucceededAlert) alert;
                        listen_succeeded_alert succeeded = listenSucceeded.swig();
                        final int listenPort = succeeded.getPort();

                        if (listenPort == 0) {
                            // The pre-increment counts this attempt first. The first three such
                            // alerts each draw a new random port, store it as random_port so
                            // startSession reuses it, and apply it; from the fourth on, only the
                            // log and report run.
                            if (++listenTries <= 3) {
                                int port = 37000 + (int)(Math.random() * 20001);

                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                        SessionManager.this.context).edit();
                                editor.putInt("random_port", port);
                                editor.apply();

                                setListenPort(port);
                            }
                            CrashLogger.getInstance().log("listen succeeded with port 0, listen tries = " + listenTries);

                            // Reports the interface and try count to Firebase Analytics under the
                            // event name port0.
                            Bundle bundle = new Bundle();
                            listen_succeeded_alert succeededAlert = listenSucceeded.swig();
                            address listenAddress = succeededAlert.get_address();
                            bundle.putString("listenInterface", listenAddress.to_string());
                            bundle.putInt("listenTries", listenTries);
                            FirebaseAnalytics.getInstance(SessionManager.this.context).logEvent("port0", bundle);
                        }

                        break;
                    }
                    // Hands the finished piece index to the item.
                    case 41: {
                        final PieceFinishedAlert pieceFinished = (PieceFinishedAlert) alert;
                        TorrentItem item = SessionManager.this.torrents.get(pieceFinished.handle().infoHash());
                        if (item != null) {
                            piece_finished_alert nativeAlert = pieceFinished.swig();
                            item.markPieceFinished(nativeAlert.getPiece_index());
                        }
                        break;
                    }
                    // Once storage has moved, the item records the new path reported by the
                    // session.
                    case 43: {
                        final StorageMovedAlert storageMoved = (StorageMovedAlert) alert;
                        TorrentItem item = SessionManager.this.torrents.get(storageMoved.handle().infoHash());
                        if (item != null) {
                            storage_moved_alert nativeAlert = storageMoved.swig();
                            item.setDirectory(nativeAlert.storage_path());
                        }
                        break;
                    }
                    // Only failures on a nonzero port are retried. Retries, storage and reporting
                    // follow the same steps and limit as the port 0 case above, under the event
                    // name listenFailed.
                    case 47: {
                        final ListenFailedAlert listenFailed = (ListenFailedAlert) alert;
                        listen_failed_alert failed = listenFailed.swig();
                        final int listenPort = failed.getPort();

                        if (listenPort != 0) {
                            if (++listenTries <= 3) {
                                int port = 37000 + (int)(Math.random() * 20001);

                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                        SessionManager.this.context).edit();
                                editor.putInt("random_port", port);
                                editor.apply();

                                setListenPort(port);
                            }
                            CrashLogger.getInstance().log("listen failed with port " + listenPort + ", listen tries = " + listenTries);

                            Bundle bundle = new Bundle();
                            listen_failed_alert failedAlert = listenFailed.swig();
                            address listenAddress = failedAlert.get_address();
                            bundle.putString("listenInterface", listenAddress.to_string());
                            bundle.putInt("listenTries", listenTries);
                            FirebaseAnalytics.getInstance(SessionManager.this.context).logEvent("listenFailed", bundle);
                        }

                        break;
                    }
                    // A failed move makes the item cancel its move.
                    case 60: {
                        final TorrentAlert moveFailed = (StorageMovedFailedAlert) alert;
                        TorrentItem item = SessionManager.this.torrents.get(moveFailed.handle().infoHash());
                        if (item != null) {
                            item.cancelMove();
                        }
                        break;
                    }
                    case 69: {
                        Analytics analytics = Analytics.instance;
                        log_alert logAlert = ((LogAlert) alert).swig();
                        logAlert.log_message();
                        analytics.log();
                        break;
                    }
                    default:
                        break;
                }
            }

        };

        // getApplicationContext keeps the long-lived singleton from holding a shorter-lived
        // context.
        this.context = context.getApplicationContext();

        addListener(listener);
    }

    /**
     * Changes the listen port of a running session by rewriting listen_interfaces in the settings
     * read from it and applying them. Without a session, or for -1, it does nothing.
     */
    public final void setListenPort(int port) {
        if (swig() != null && port != -1) {
            SettingsPack settings = settings();
            String endpoints = listenEndpoints(port);
            settings_pack pack = settings.swig();
            pack.set_str(settings_pack.string_types.listen_interfaces.swigValue(), endpoints);
            applySettings(settings);
        }
    }

    /**
     * Writes the stored proxy choice into settings and returns the same pack. The proxy_type text
     * is compared with the resource values for HTTP, SOCKS4 and SOCKS5. Anything else sets no
     * proxy and returns before any port, host or credentials are written.
     */
    public final SettingsPack applyProxySettings(SettingsPack settings, SharedPreferences preferences) {
        String proxyType = preferences.getString("proxy_type", "0");
        String proxyUsername = preferences.getString("proxy_username", "");
        settings_pack.proxy_type_t type;
        if (context.getString(R.string.pref_proxy_type_http_value).equals(proxyType)) {
            // For HTTP and SOCKS5, the type constant depends on whether a username is set.
            type = TextUtils.isEmpty(proxyUsername) ? settings_pack.proxy_type_t.http : settings_pack.proxy_type_t.http_pw;
        } else if (context.getString(R.string.pref_proxy_type_socks4_value).equals(proxyType)) {
            // SOCKS4 has one type constant whatever the username.
            type = settings_pack.proxy_type_t.socks4;
        } else {
            if (!context.getString(R.string.pref_proxy_type_socks5_value).equals(proxyType)) {
                settings_pack.proxy_type_t none = settings_pack.proxy_type_t.none;
                settings.setInteger(settings_pack.int_types.proxy_type.swigValue(), none.swigValue());
                return settings;
            }
            type = TextUtils.isEmpty(proxyUsername) ? settings_pack.proxy_type_t.socks5 : settings_pack.proxy_type_t.socks5_pw;
        }
        settings.setInteger(settings_pack.int_types.proxy_type.swigValue(), type.swigValue());
        // The port is stored as text and parsed; a missing one gives 0.
        settings.setInteger(settings_pack.int_types.proxy_port.swigValue(), AppUtils.parseCount(preferences.getString("proxy_port", "0")));

        String address = preferences.getString("proxy_address", "");
        settings_pack addressPack = settings.swig();
        addressPack.set_str(settings_pack.string_types.proxy_hostname.swigValue(), address);

        String username = preferences.getString("proxy_username", "");
        settings_pack usernamePack = settings.swig();
        usernamePack.set_str(settings_pack.string_types.proxy_username.swigValue(), username);

        String password = preferences.getString("proxy_password", "");
        settings_pack passwordPack = settings.swig();
        passwordPack.set_str(settings_pack.string_types.proxy_password.swigValue(), password);

        // Defaults to true, so peer connections also go through the proxy unless switched off.
        boolean alsoPeer = preferences.getBoolean("proxy_also_peer", true);
        settings_pack peerPack = settings.swig();
        peerPack.set_bool(settings_pack.bool_types.proxy_peer_connections.swigValue(), alsoPeer);
        return settings;
    }

}
