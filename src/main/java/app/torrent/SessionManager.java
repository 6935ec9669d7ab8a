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

import java.util.concurrent.ConcurrentHashMap;

import crash.CrashLogger;

import core.AlertListener;
import core.AlertsLoop;
import core.FilePriority;
import core.InfoHash;
import core.RemoveFlags;
import core.SessionBase;
import core.SessionSettings;
import core.TorrentFlags;
import core.TorrentHandleWrapper;
import core.TorrentStatus;

import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.address;
import org.libtorrent4j.swig.alert_category_t;
import org.libtorrent4j.swig.bdecode_node;
import org.libtorrent4j.swig.byte_vector;
import org.libtorrent4j.swig.entry;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.libtorrent_jni;
import org.libtorrent4j.swig.listen_failed_alert;
import org.libtorrent4j.swig.listen_succeeded_alert;
import org.libtorrent4j.swig.log_alert;
import org.libtorrent4j.swig.piece_finished_alert;
import org.libtorrent4j.swig.port_filter;
import org.libtorrent4j.swig.remove_flags_t;
import org.libtorrent4j.swig.save_resume_data_alert;
import org.libtorrent4j.swig.session;
import org.libtorrent4j.swig.session_handle;
import org.libtorrent4j.swig.session_params;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.state_changed_alert;
import org.libtorrent4j.swig.storage_moved_alert;
import org.libtorrent4j.swig.torrent_flags_t;
import org.libtorrent4j.swig.torrent_handle;
import org.libtorrent4j.swig.torrent_info;
import org.libtorrent4j.swig.torrent_status;

import alerts.Alert;
import alerts.AlertType;
import alerts.FileErrorAlert;
import alerts.ListenFailedAlert;
import alerts.ListenSucceededAlert;
import alerts.LogAlert;
import alerts.MetadataReceivedAlert;
import alerts.PieceFinishedAlert;
import alerts.SaveResumeDataAlert;
import alerts.StateChangedAlert;
import alerts.StorageMovedAlert;
import alerts.StorageMovedFailedAlert;
import alerts.TorrentAlert;
import alerts.TorrentErrorAlert;

import z9.Analytics;

import util.ByteVectors;

public final class SessionManager extends SessionBase {

    /**
     * Counts listen retries made from the alert handler; it caps new random ports at 3.
     */
    public int listenTries;

    public static volatile SessionManager instance = null;

    /**
     * synchronized, so concurrent first calls create a single instance. The context passed by
     * later calls is ignored.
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
     * Only 0 and 1 have their own branches; every other value, including negatives, maps to the
     * last constant.
     */
    public static int encryptionSetting(final int value) {
        int res;
        if (value == 0) {
            res = settings_pack.b_2.d.a;
        } else if (value == 1) {
            res = settings_pack.b_2.c.a;
        } else {
            res = settings_pack.b_2.e.a;
        }
        return res;
    }

    // Torrent Management

    public final ConcurrentHashMap<InfoHash, TorrentItem> torrents = new ConcurrentHashMap<>();

    // Starts the session if needed, resumes it if paused and returns the shared instance.
    public final SessionManager ensureSession() {
        // Starts the session if there is none, then resumes it if paused. Returns the singleton,
        // not necessarily this object.
        boolean isSessionNull = session == null;
        if (isSessionNull) {
            startSession();
        }
        boolean isPaused = false;
        if (session != null) {
            session_handle handle = session;
            isPaused = libtorrent_jni.session_handle_is_paused(handle.a, handle);
        }
        if (isPaused && session != null) {
            session_handle handle = session;
            libtorrent_jni.session_handle_resume(handle.a, handle);
        }
        return instance;
    }

    public final void addTorrent(final TorrentItem item) {
        // The item is registered before the session is touched, so that alerts for this hash,
        // which arrive asynchronously after async_add_torrent, find it in the map.
        InfoHash hash = InfoHash.of(item.infoHash);
        torrents.put(hash, item);

        SessionManager manager = ensureSession();

        // The torrent is already in the session, so the existing handle is reused and nothing is
        // added.
        TorrentHandleWrapper handle = manager.findTorrent(hash);
        if (handle != null) {
            item.onMetadataReceived(handle);
        } else {
            session_handle sessionHandle = manager.session;
            error_code error = new error_code();
            add_torrent_params params;
            try {
                // A resume file that is unreadable or fails to decode is recorded and replaced
                // with empty params, so the torrent is still added instead of failing.
                if (item.resumeFile.exists()) {
                    byte_vector data = ByteVectors.toByteVector(AppUtils.readBytes(item.resumeFile));
                    bdecode_node node = new bdecode_node();
                    if (libtorrent_jni.bdecode_node_bdecode(data.a, data, node.a, node, error.a, error) != 0) {
                        throw new IllegalArgumentException("Can't decode data: " + error.a());
                    }
                    // The same error_code object is passed to read_resume_data next, so it is
                    // cleared first. That way the check below reflects only the read, not the
                    // decode.
                    libtorrent_jni.error_code_clear(error.a, error);
                    params = new add_torrent_params(libtorrent_jni.read_resume_data__SWIG_1(node.a, node,
                            error.a, error), true);
                    if (libtorrent_jni.error_code_value(error.a, error) != 0) {
                        throw new IllegalArgumentException("Unable to read the resume data: " + error.a());
                    }
                } else {
                    params = new add_torrent_params();
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                CrashLogger.getInstance().recordException(ex);
                params = new add_torrent_params();
            }

            torrent_info info = (torrent_info) item.torrentInfo.nativeInfo;
            libtorrent_jni.add_torrent_params_set_ti(params.a, params, info == null ? 0L : info.a, info);
            String directory = item.directory;
            libtorrent_jni.add_torrent_params_save_path_set(params.a, params, directory);

            // One entry per file, in the order of item.filePriorities. Only IGNORE is kept as is;
            // every other value collapses to DEFAULT.
            byte_vector priorities = new byte_vector();
            for (int priority : item.filePriorities) {
                byte ignore = FilePriority.IGNORE.value;
                if (priority == ignore) {
                    priorities.c(ignore);
                } else {
                    priorities.c(FilePriority.DEFAULT.value);
                }
            }
            libtorrent_jni.add_torrent_params_set_file_priorities(params.a, params, priorities.a, priorities);

            long flagsPtr = libtorrent_jni.add_torrent_params_flags_get(params.a, params);
            torrent_flags_t flags;
            if (flagsPtr == 0L) {
                flags = null;
            } else {
                flags = new torrent_flags_t(flagsPtr, false);
            }
            // FOR_NEW_TORRENT is set only when there is no resume file to restore from.
            torrent_flags_t resumeFlags = !item.resumeFile.exists() ? flags.a(TorrentFlags.FOR_NEW_TORRENT) : flags;
            torrent_flags_t optionalFlags;
            // OPTIONAL is set or explicitly cleared by ANDing with its inverse, so the item's
            // choice overrides whatever the resume data carried.
            if (item.optionalFlag) {
                optionalFlags = resumeFlags.a(TorrentFlags.OPTIONAL);
            } else {
                torrent_flags_t optional = TorrentFlags.OPTIONAL;
                torrent_flags_t inverted = new torrent_flags_t(libtorrent_jni.torrent_flags_t_inv(optional.a, optional),
                        true);
                optionalFlags = new torrent_flags_t(libtorrent_jni.torrent_flags_t_and_(resumeFlags.a, resumeFlags,
                        inverted.a, inverted), true);
            }
            // ALWAYS is added on every path, after the OPTIONAL decision.
            torrent_flags_t finalFlags = optionalFlags.a(TorrentFlags.ALWAYS);

            // Limits are set only when positive; zero or negative leaves the value already in
            // params.
            if (item.downloadLimit > 0) {
                int downloadLimit = item.downloadLimit;
                libtorrent_jni.add_torrent_params_download_limit_set(params.a, params, downloadLimit);
            }
            if (item.uploadLimit > 0) {
                int uploadLimit = item.uploadLimit;
                libtorrent_jni.add_torrent_params_upload_limit_set(params.a, params, uploadLimit);
            }
            libtorrent_jni.add_torrent_params_flags_set(params.a, params, finalFlags.a, finalFlags);
            // The add is asynchronous. The handle reaches the item later through findTorrent in
            // the metadata branch of onAlert.
            libtorrent_jni.session_handle_async_add_torrent(sessionHandle.a, sessionHandle, params.a, params);
        }
    }

    /**
     * Does nothing if the hash is unknown or the item has no handle yet. The map entry is left in
     * place here and is removed later by the alert handler.
     */
    public final void removeTorrent(InfoHash infoHash, boolean withFiles) {
        TorrentItem t = torrents.get(infoHash);
        if (t == null) {
            return;
        }
        TorrentHandleWrapper th = t.handle;
        if (th == null) {
            return;
        }
        if (withFiles) {
            remove_flags_t flags = RemoveFlags.WITH_FILES;
            if (session != null && th.isValid()) {
                session_handle sessionHandle = session;
                torrent_handle nativeHandle = (torrent_handle) th.nativeHandle;
                libtorrent_jni.session_handle_remove_torrent__SWIG_0(sessionHandle.a, sessionHandle,
                        nativeHandle == null ? 0L : nativeHandle.a, nativeHandle, flags != null ? flags.a : 0L, flags);
            }
        } else if (session != null && th.isValid()) {
            session.a((torrent_handle) th.nativeHandle);
        }
    }

    /**
     * Reads ports, proxy, encryption and rate limits from default shared preferences each time it
     * runs.
     */
    public final void startSession() {
        SessionSettings settings = new SessionSettings();

        settings_pack boolPack = (settings_pack) settings.pack;
        libtorrent_jni.settings_pack_set_bool(boolPack.c, boolPack, settings_pack.a_2.d.a, true);
        settings_pack secondBoolPack = (settings_pack) settings.pack;
        libtorrent_jni.settings_pack_set_bool(secondBoolPack.c, secondBoolPack, settings_pack.a_2.c.a, true);

        settings_pack.e_2 bootstrapKey = settings_pack.e_2.g;
        settings_pack bootstrapPack = (settings_pack) settings.pack;
        libtorrent_jni.settings_pack_set_str(bootstrapPack.c, bootstrapPack, bootstrapKey.a,
                "dht.libtorrent.org:25401," +
                        "router.bittorrent.com:6881," +
                        "dht.transmissionbt.com:6881," +
                        "outer.silotis.us:6881");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no port stored. Randomizing is on by default and then ignores "port" entirely.
        int port = pref.getInt("port", -1);
        boolean randomizePort = pref.getBoolean("randomize_port", true);
        if (randomizePort) {
            port = pref.getInt("random_port", -1);
            if (port == -1) {
                // Picks a port from 37000 to 57000 inclusive (37000 + 0..20000). It is persisted
                // so the same port is reused on later starts.
                port = 37000 + (int)(Math.random() * 20001);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt("random_port", port);
                editor.apply();
            }
            settings_pack listenPack = (settings_pack) settings.pack;
            libtorrent_jni.settings_pack_set_str(listenPack.c, listenPack, settings_pack.e_2.c.a,
                    listenEndpoints(port));
        } else {
            // With randomizing off and no stored port, the listen interfaces keep their default.
            if (port != -1) {
                settings_pack listenPack = (settings_pack) settings.pack;
                libtorrent_jni.settings_pack_set_str(listenPack.c, listenPack, settings_pack.e_2.c.a,
                        listenEndpoints(port));
            }
        }

        settings.setInteger(settings_pack.c_2.f.a, 10);

        applyProxySettings(settings, pref);

        String emDefault = context.getString(R.string.pref_encrypt_value_prefer);
        int encryptionMode = AppUtils.parseCount(pref.getString("encrypt_conn", emDefault));
        // A disabled direction passes 2, which falls through to the last branch of
        // encryptionSetting, the same as any value other than 0 and 1.
        int inEncryption = pref.getBoolean("encrypt_in", true) ? encryptionMode : 2;
        int outEncryption = pref.getBoolean("encrypt_out", true) ? encryptionMode : 2;
        settings.setInteger(settings_pack.c_2.i.a, encryptionSetting(inEncryption));
        settings.setInteger(settings_pack.c_2.h.a, encryptionSetting(outEncryption));

        String sDefault = "0";

        // The preference is in KiB/s, so 100 becomes 102400 bytes/s. Zero, negative or unparsed
        // values leave the setting untouched.
        int downloadRate = AppUtils.parseCount(pref.getString("max_dl_speed", sDefault));
        if (downloadRate > 0) {
            settings_pack ratePack = (settings_pack) settings.pack;
            libtorrent_jni.settings_pack_set_int(ratePack.c, ratePack, settings_pack.c_2.d.a, downloadRate * 1024);
        }

        int uploadRate = AppUtils.parseCount(pref.getString("max_ul_speed", sDefault));
        if (uploadRate > 0) {
            settings_pack ratePack = (settings_pack) settings.pack;
            libtorrent_jni.settings_pack_set_int(ratePack.c, ratePack, settings_pack.c_2.c.a, uploadRate * 1024);
        }

        settings_pack pack = (settings_pack) settings.pack;
        session_params sParams = new session_params(libtorrent_jni.new_session_params__SWIG_0(pack == null ? 0L
                : pack.c, pack));
        // Settings and params are built outside the lock. The second null check inside the lock
        // makes sure only one caller creates the session; params built by any other caller are
        // simply dropped.
        if (session == null) {
            lock.lock();
            try {
                if (session == null) {
                    onBeforeStart();
                    // Changes go through the params' own settings, so they reach the session
                    // constructor below.
                    long paramsSettingsPtr = libtorrent_jni.session_params_settings_get(sParams.a, sParams);
                    settings_pack paramsPack;
                    if (paramsSettingsPtr == 0L) {
                        paramsPack = null;
                    } else {
                        paramsPack = new settings_pack(paramsSettingsPtr, false);
                    }
                    settings_pack.c_2 alertMaskKey = settings_pack.c_2.g;
                    alert_category_t alertCategory = SessionBase.toAlertCategory(alertMask);
                    int alertMaskValue = libtorrent_jni.alert_category_t_to_int(alertCategory.a, alertCategory);
                    libtorrent_jni.settings_pack_set_int(paramsPack.c, paramsPack, alertMaskKey.a, alertMaskValue);

                    settings_pack.c_2 key = settings_pack.c_2.e;
                    // Applied only if the key has no value yet: 2 * 1024 * 1024 = 2097152.
                    if (!libtorrent_jni.settings_pack_has_val(paramsPack.c, paramsPack, key.a)) {
                        int val = 2 * 1024 * 1024;
                        libtorrent_jni.settings_pack_set_int(paramsPack.c, paramsPack, key.a, val);
                    }

                    // This list is used only when the params' settings hold no value for this key.
                    if (!libtorrent_jni.settings_pack_has_val(paramsPack.c, paramsPack, bootstrapKey.a)) {
                        libtorrent_jni.settings_pack_set_str(paramsPack.c, paramsPack, bootstrapKey.a,
                                "dht.libtorrent.org:25401," +
                                        "router.bittorrent.com:6881," +
                                        "router.utorrent.com:6881," +
                                        "dht.transmissionbt.com:6881");
                    }
                    session = new session(sParams);

                    // Started only after session is assigned. It is a daemon thread so it does not
                    // keep the process alive.
                    alertsThread = new Thread(new AlertsLoop(this), "SessionManager-alertsLoop");
                    alertsThread.setDaemon(true);
                    alertsThread.start();

                    port_filter pFilter = new port_filter();
                    // Rules cover ports 0-79, 81-442 and 444-1023, so 80 and 443 are the only
                    // ports below 1024 left outside the filter.
                    libtorrent_jni.port_filter_add_rule(pFilter.a, pFilter, 0, 79, 1L);
                    libtorrent_jni.port_filter_add_rule(pFilter.a, pFilter, 81, 442, 1L);
                    libtorrent_jni.port_filter_add_rule(pFilter.a, pFilter, 444, 1023, 1L);

                    session_handle sessionHandle = session;
                    libtorrent_jni.session_handle_set_port_filter(sessionHandle.a, sessionHandle, pFilter.a, pFilter);
                }
            } finally {
                lock.unlock();
            }
        }
    }
    public final Context context;

    public SessionManager(Context context) {
        AlertListener listener = new AlertListener() {

            @Override
            public final int[] types() {
                // Only these alert types are delivered to onAlert.
                return new int[] {
                        AlertType.ADD_TORRENT.value, AlertType.TORRENT_REMOVED.value, AlertType.TORRENT_FINISHED.value,
                        AlertType.TORRENT_ERROR.value, AlertType.TORRENT_CHECKED.value, AlertType.SAVE_RESUME_DATA.value,
                        AlertType.SAVE_RESUME_DATA_FAILED.value, AlertType.TORRENT_PAUSED.value, AlertType.TORRENT_RESUMED.value,
                        AlertType.FASTRESUME_REJECTED.value, AlertType.STATE_CHANGED.value, AlertType.STORAGE_MOVED.value,
                        AlertType.STORAGE_MOVED_FAILED.value, AlertType.PIECE_FINISHED.value, AlertType.LISTEN_SUCCEEDED.value,
                        AlertType.LISTEN_FAILED.value, AlertType.LOG.value
                };
            }

            // synchronized, so alerts delivered to this listener are handled one at a time,
            // including the listenTries updates.
            @Override
            public final synchronized void onAlert(final Alert alert) {
                // Cases are ordinals of the alert's type.
                switch (alert.type.ordinal()) {
                    case 0: {
                        final TorrentHandleWrapper handle = ((TorrentAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            item.onTorrentFinished();
                        }
                        break;
                    }
                    case 1: {
                        final InfoHash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        // This is the only place in this class that removes an entry from
                        // torrents. removeTorrent only asks the session to drop the torrent, and
                        // the map entry goes away when this alert comes back.
                        final TorrentItem item = SessionManager.this.torrents.remove(infoHash);
                        if (item != null) {
                            if ((SessionManager.this.torrents.isEmpty())) {
                                if (SessionManager.this.session != null) {
                                    session_handle current = SessionManager.this.session;
                                    if (!libtorrent_jni.session_handle_is_paused(current.a, current)) {
                                        session_handle toPause = SessionManager.this.session;
                                        libtorrent_jni.session_handle_pause(toPause.a, toPause);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        final TorrentHandleWrapper handle = ((TorrentAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            item.updateFileProgress();
                            item.saveState();
                            if ((SessionManager.this.torrents.isEmpty())) {
                                if (SessionManager.this.session != null) {
                                    session_handle current = SessionManager.this.session;
                                    if (!libtorrent_jni.session_handle_is_paused(current.a, current)) {
                                        session_handle toPause = SessionManager.this.session;
                                        libtorrent_jni.session_handle_pause(toPause.a, toPause);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        final TorrentHandleWrapper handle = ((TorrentAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            item.handle.saveResumeData(true);
                        }
                        break;
                    }
                    case 5: {
                        final InfoHash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        if (item != null) {
                            item.onTorrentChecked();
                        }
                        break;
                    }
                    case 6: {
                        final TorrentHandleWrapper handle = ((TorrentAlert) alert).handle();
                        final TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            String msg;
                            msg = ((TorrentErrorAlert) alert).toString();
                            if (msg != null) {
                                CrashLogger.getInstance().recordException(new TorrentException.UnexpectedValueException(msg));
                            }
                            // Priority is raised only for items that report started; the error is
                            // recorded either way.
                            if (item.isStarted()) {
                                item.setPriority(10);
                            }
                        }
                        break;
                    }
                    case 9: {
                        final InfoHash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentHandleWrapper handle = SessionManager.this.findTorrent(infoHash);
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        if (item != null) {
                            item.onMetadataReceived(handle);
                        }
                        break;
                    }
                    case 10: {
                        final SaveResumeDataAlert ra = (SaveResumeDataAlert) alert;
                        save_resume_data_alert nativeAlert = ra.nativeAlert;
                        long paramsPtr = libtorrent_jni.save_resume_data_alert_params_get(nativeAlert.A, nativeAlert);
                        final add_torrent_params params;
                        if (paramsPtr == 0L) {
                            params = null;
                        } else {
                            params = new add_torrent_params(paramsPtr, false);
                        }
                        // Resume data is bencoded and written to resumeFile, the file addTorrent
                        // reads back the next time this torrent is added.
                        final entry resumeEntry = new entry(libtorrent_jni.write_resume_data(params != null
                                ? params.a : 0L, params));
                        byte[] resumeData = ByteVectors.toBytes(new byte_vector(libtorrent_jni.entry_bencode(
                                resumeEntry.a, resumeEntry)));
                        InfoHash hash = ra.handle().infoHash();
                        TorrentItem ti = SessionManager.this.torrents.get(hash);
                        if (ti != null) {
                            // Cleared before writing, so a new save request is not blocked if the
                            // write fails.
                            ti.savingResumeData = false;
                            AppUtils.writeBytes(ti.resumeFile, resumeData);
                        }
                        break;
                    }
                    // Both ordinals only clear the flag, so another save can be requested later.
                    case 11:
                    case 42: {
                        final InfoHash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        if (item != null) {
                            item.savingResumeData = false;
                        }
                        break;
                    }
                    case 13: {
                        final InfoHash infoHash = ((MetadataReceivedAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        break;
                    }
                    case 14: {
                        final InfoHash infoHash = ((TorrentAlert) alert).handle().infoHash();
                        TorrentItem item = SessionManager.this.torrents.get(infoHash);
                        break;
                    }
                    case 18: {
                        final TorrentHandleWrapper handle = ((FileErrorAlert) alert).handle();
                        TorrentItem item = SessionManager.this.torrents.get(handle.infoHash());
                        if (item != null) {
                            // Unlike the torrent error branch, priority is raised here without
                            // checking isStarted.
                            item.setPriority(10);
                            final String msg = alert.toString();
                            if (msg != null) {
                                CrashLogger.getInstance().recordException(new TorrentException.UnexpectedValueException(msg));
                            }
                        }
                        break;
                    }
                    case 28: {
                        final StateChangedAlert stateChanged = (StateChangedAlert) alert;
                        TorrentItem item = SessionManager.this.torrents.get(stateChanged.handle().infoHash());
                        if (item != null) {
                            state_changed_alert nativeAlert = stateChanged.nativeAlert;
                            // Maps the native state to TorrentStatus.State by value; any value
                            // with no match becomes UNKNOWN.
                            int state = torrent_status.a_2.a(libtorrent_jni.state_changed_alert_state_get(
                                    nativeAlert.A, nativeAlert)).a;
                            TorrentStatus.State newState = TorrentStatus.State.UNKNOWN;
                            for (TorrentStatus.State s : TorrentStatus.State.class.getEnumConstants()) {
                                if (s.value == state) {
                                    newState = s;
                                    break;
                                }
                            }
                            item.onStateChanged(newState);
                        }
                        break;
                    }
                    case 33: {
                        final ListenSucceededAlert listenSucceeded = (ListenSucceededAlert) alert;
                        listen_succeeded_alert succeeded = listenSucceeded.nativeAlert;
                        final int listenPort = libtorrent_jni.listen_succeeded_alert_port_get(succeeded.z, succeeded);

                        // A listen success that reports port 0 is treated like a failure and
                        // retried with a new port.
                        if (listenPort == 0) {
                            // At most 3 retries per instance, because listenTries is never reset
                            // here. Each retry persists a new random port and reapplies it through
                            // setListenPort. The log and analytics event are sent on every
                            // failure, even after the cap.
                            if (++listenTries <= 3) {
                                int port = 37000 + (int)(Math.random() * 20001);

                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                        SessionManager.this.context).edit();
                                editor.putInt("random_port", port);
                                editor.apply();

                                setListenPort(port);
                            }
                            CrashLogger.getInstance().log("listen succeeded with port 0, listen tries = " + listenTries);

                            Bundle bundle = new Bundle();
                            listen_succeeded_alert succeededAlert = listenSucceeded.nativeAlert;
                            address listenAddress = new address(libtorrent_jni.listen_succeeded_alert_get_address(
                                    succeededAlert.z, succeededAlert));
                            bundle.putString("listenInterface", libtorrent_jni.address_to_string(listenAddress.a,
                                    listenAddress));
                            bundle.putInt("listenTries", listenTries);
                            FirebaseAnalytics.getInstance(SessionManager.this.context).logEvent("port0", bundle);
                        }

                        break;
                    }
                    case 41: {
                        final PieceFinishedAlert pieceFinished = (PieceFinishedAlert) alert;
                        TorrentItem item = SessionManager.this.torrents.get(pieceFinished.handle().infoHash());
                        if (item != null) {
                            piece_finished_alert nativeAlert = pieceFinished.nativeAlert;
                            item.markPieceDone(libtorrent_jni.piece_finished_alert_piece_index_get(nativeAlert.A,
                                    nativeAlert));
                        }
                        break;
                    }
                    case 43: {
                        final StorageMovedAlert storageMoved = (StorageMovedAlert) alert;
                        TorrentItem item = SessionManager.this.torrents.get(storageMoved.handle().infoHash());
                        if (item != null) {
                            storage_moved_alert nativeAlert = storageMoved.nativeAlert;
                            item.setDirectory(libtorrent_jni.storage_moved_alert_storage_path(nativeAlert.A,
                                    nativeAlert));
                        }
                        break;
                    }
                    case 47: {
                        final ListenFailedAlert listenFailed = (ListenFailedAlert) alert;
                        listen_failed_alert failed = listenFailed.nativeAlert;
                        final int listenPort = libtorrent_jni.listen_failed_alert_port_get(failed.z, failed);

                        // Failures that report port 0 are ignored here; only a concrete failed
                        // port triggers a retry.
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
                            listen_failed_alert failedAlert = listenFailed.nativeAlert;
                            address listenAddress = new address(libtorrent_jni.listen_failed_alert_get_address(
                                    failedAlert.z, failedAlert));
                            bundle.putString("listenInterface", libtorrent_jni.address_to_string(listenAddress.a,
                                    listenAddress));
                            bundle.putInt("listenTries", listenTries);
                            FirebaseAnalytics.getInstance(SessionManager.this.context).logEvent("listenFailed", bundle);
                        }

                        break;
                    }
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
                        log_alert logAlert = ((LogAlert) alert).nativeAlert;
                        libtorrent_jni.log_alert_log_message(logAlert.z, logAlert);
                        analytics.log();
                        break;
                    }
                    default:
                        break;
                }
            }

        };

        // Only the application context is kept, so the long-lived singleton does not hold an
        // Activity.
        this.context = context.getApplicationContext();

        addListener(true, listener);
    }

    /**
     * No-op without a session or for -1. Otherwise it rewrites only the listen interfaces in the
     * current settings and reapplies them.
     */
    public final void setListenPort(int p) {
        if (session != null && p != -1) {
            SessionSettings settings = getSettings();
            String endpoints = listenEndpoints(p);
            settings_pack pack = (settings_pack) settings.pack;
            libtorrent_jni.settings_pack_set_str(pack.c, pack, settings_pack.e_2.c.a, endpoints);
            applySettings(settings);
        }
    }

    /**
     * Any proxy_type other than HTTP, SOCKS4 or SOCKS5 sets the none type and returns early,
     * leaving port, address and credentials untouched.
     */
    public final SessionSettings applyProxySettings(SessionSettings settings, SharedPreferences preferences) {
        String proxyType = preferences.getString("proxy_type", "0");
        String proxyAddress = preferences.getString("proxy_address", "");
        settings_pack.d_2 type;
        if (context.getString(R.string.pref_proxy_type_http_value).equals(proxyType)) {
            // For HTTP and SOCKS5, the type constant depends on whether proxy_address is empty.
            type = TextUtils.isEmpty(proxyAddress) ? settings_pack.d_2.g : settings_pack.d_2.h;
        } else if (context.getString(R.string.pref_proxy_type_socks4_value).equals(proxyType)) {
            type = settings_pack.d_2.d;
        } else {
            if (!context.getString(R.string.pref_proxy_type_socks5_value).equals(proxyType)) {
                settings_pack.d_2 none = settings_pack.d_2.c;
                settings.setInteger(settings_pack.c_2.j.a, none.a);
                return settings;
            }
            type = TextUtils.isEmpty(proxyAddress) ? settings_pack.d_2.e : settings_pack.d_2.f;
        }
        settings.setInteger(settings_pack.c_2.j.a, type.a);
        // A missing port preference defaults to "0".
        settings.setInteger(settings_pack.c_2.k.a, AppUtils.parseCount(preferences.getString("proxy_port", "0")));

        String address = preferences.getString("proxy_address", "");
        settings_pack addressPack = (settings_pack) settings.pack;
        libtorrent_jni.settings_pack_set_str(addressPack.c, addressPack, settings_pack.e_2.d.a, address);

        String username = preferences.getString("proxy_username", "");
        settings_pack usernamePack = (settings_pack) settings.pack;
        libtorrent_jni.settings_pack_set_str(usernamePack.c, usernamePack, settings_pack.e_2.e.a, username);

        String password = preferences.getString("proxy_password", "");
        settings_pack passwordPack = (settings_pack) settings.pack;
        libtorrent_jni.settings_pack_set_str(passwordPack.c, passwordPack, settings_pack.e_2.f.a, password);

        // Defaults to true when the preference was never set.
        boolean alsoPeer = preferences.getBoolean("proxy_also_peer", true);
        settings_pack peerPack = (settings_pack) settings.pack;
        libtorrent_jni.settings_pack_set_bool(peerPack.c, peerPack, settings_pack.a_2.e.a, alsoPeer);
        return settings;
    }

}
