/*
 * Tracks one torrent download, keeping its stored database record, its libtorrent handle and its
 * two resume files in step. The constructor rebuilds state from a DownloadItem, either as a magnet
 * still waiting for metadata (status 3, fetched later by MetadataFetcher on its own thread) or
 * from a .torrent file plus saved resume data. start, stopWithError, pauseTorrent and finish drive
 * a run: starting hands the item to SessionManager, and stopping snapshots stats, pauses the
 * handle, writes the row and lets TorrentManager resume the next queued item. Session callbacks
 * onMetadataReceived and onStateChanged map libtorrent states onto the integer status field, and
 * storage moves go through setMovePath, moveStorage or a file copy, ending in setDirectory or
 * cancelMove.
 */
package app.torrent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsTracker;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.Bencode;
import tormelin.torrdroid.DownloadService;
import tormelin.torrdroid.MainActivity;
import tormelin.torrdroid.R;
import tormelin.torrdroid.DownloadItem;
import tormelin.torrdroid.TorrentException;
import tormelin.torrdroid.TorrentInfo;
import tormelin.torrdroid.TorrentManager;
import tormelin.torrdroid.TorrentStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import crash.CrashLogger;

import org.libtorrent4j.FileStorage;
import org.libtorrent4j.Priority;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.Vectors;

import org.libtorrent4j.swig.announce_entry;
import org.libtorrent4j.swig.create_torrent;
import org.libtorrent4j.swig.entry;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.file_storage;
import org.libtorrent4j.swig.int64_vector;
import org.libtorrent4j.swig.libtorrent;
import org.libtorrent4j.swig.torrent_handle;
import org.libtorrent4j.swig.torrent_info;
import org.libtorrent4j.swig.torrent_status;

/**
 * Implements TorrentInfo over libtorrent4j and receives the file-copy callbacks used by moves.
 * Most fields are volatile because several threads read them; getStatus, setStatusCode and
 * getErrorCode synchronize on the object itself, and remove and stopWithError take lock first and
 * this second.
 */
public final class TorrentItem implements TorrentInfo, AppUtils.FileCopyTask.CopyListener, AppUtils.TaskListener {

    public final Application appContext;
    public final TorrentManager session;
    /**
     * Set in the constructor for statuses 2 and 6 and cleared by onStateChanged when libtorrent
     * reports DOWNLOADING; pauseTorrent calls recordDownload only while it is false.
     */
    public boolean completed;
    /**
     * Set by saveResumeData once libtorrent has been asked for resume data; while it is true,
     * further requests are skipped.
     */
    public volatile boolean needSaveResume;
    /**
     * A recheck is owed but has not run yet; forceRecheck sets it when there is no valid handle,
     * and onMetadataReceived or onStateChanged run the recheck and clear it once the state is
     * DOWNLOADING, FINISHED or SEEDING.
     */
    public volatile boolean recheckPending;
    /**
     * Parsed metadata; null for a magnet until MetadataFetcher loads the fetched file.
     * loadMetadata assigns it only after the file arrays are filled.
     */
    public volatile org.libtorrent4j.TorrentInfo torrentInfo;
    /**
     * One flag per piece, true when done; may be null, in which case markPieceFinished allocates
     * it from pieceCount.
     */
    public volatile boolean[] pieces;
    public volatile TorrentHandle handle;
    /**
     * With bit 0 set, MetadataFetcher keeps torrents that contain .exe, .rar, .z or .zip files;
     * otherwise such a torrent stops with error 8. Persisted as download_flags.
     */
    public int downloadFlags;
    public volatile String[] filePaths;
    public volatile long[] fileSizes;
    /**
     * Bytes done per file, refreshed by updateFileProgress and saved as file_progress; indexed
     * like filePaths.
     */
    public volatile long[] fileProgress;
    /**
     * Read from and written back to the resume settings file under the key source.
     */
    public String source;
    /**
     * libtorrent priority values indexed like filePaths; Priority.IGNORE marks a file as not
     * wanted, and loadMetadata starts every entry at DEFAULT.
     */
    public volatile int[] filePriorities;
    public volatile int pieceCount;
    public volatile int pieceLength;
    /**
     * start time while running, elapsed time once stopped
     */
    public volatile long activeMillis;
    /**
     * Status saved before a move sets status 4; cancelMove and setDirectory restore it, and
     * isComplete also tests it for 2.
     */
    public volatile int previousStatus;
    /**
     * True between a successful start and a stop; getBytesDownloaded, getBytesUploaded and the
     * rate getters read the live handle only while it is set.
     */
    public AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set once by remove; afterwards updateDb and updateDbValues write nothing and finish skips a
     * pending move.
     */
    public volatile boolean removed;
    /**
     * Stored integer status, persisted in the count column: 3 is set for a magnet still lacking
     * metadata and for state ordinal 1, 4 means moving, 2 and 6 mean complete, 7 comes from state
     * ordinal 0, and 0 is the default mapping.
     */
    public volatile int status;
    /**
     * 0 when there is no error; start sets 7 on a free-space shortfall and 11 for a complete item
     * without seeding, pauseTorrent sets 1, and stopWithError stores whatever code it receives.
     */
    public volatile int errorCode;
    public volatile long totalSize;
    public volatile String name;
    public volatile boolean sequential;
    public volatile int downloadLimit;
    /**
     * local storage file name
     */
    public volatile String fileName;
    public volatile int completedPieces;
    /**
     * save path
     */
    public volatile String directory;
    /**
     * Either a magnet URI (starting with magnet) or the path of the .torrent file; stored in the
     * metinfoName column.
     */
    public volatile String metainfoPath;
    /**
     * Bencoded file whose pieces string the constructor turns into the piece map; remove deletes
     * it.
     */
    public final File resumeFile;
    /**
     * Bencoded settings (sequential flag, rate limits, file priorities and progress, download
     * flags, source) read by loadResume and rewritten whole by saveResumeFile.
     */
    public final File resumeDataFile;
    public volatile long uploadedTotal;
    /**
     * Downloaded bytes stored outside the current handle. While started, getBytesDownloaded adds the
     * live payload to it.
     */
    public volatile long downloadedBase;
    /**
     * Net payload of the current handle (received minus failed and redundant bytes), refreshed by
     * updateStats and divided by active seconds in getAverageDownloadRate.
     */
    public volatile long totalPayload;
    public volatile int uploadLimit;
    public volatile float progress;
    /**
     * Target folder of a requested move, or null when none is pending; finish applies it if it is
     * still set and no move is running.
     */
    public volatile String movePath;
    /**
     * Copy task of a file-based move; while it is set, getProgress reports the copy's progress
     * instead of the torrent's.
     */
    public volatile AppUtils.FileCopyTask downloadTask;
    /**
     * Holds up to three recent rates used by getTimeLeft.
     */
    public final ArrayList<Float> speedSamples = new ArrayList<>();
    public final String infoHash;
    /**
     * Serializes remove and stopWithError so the removed check and the change of the started flag
     * happen together.
     */
    public final Object lock = new Object();

    /**
     * Rebuilds the item from its persisted record; throws TorrentException when the metadata file
     * cannot be parsed.
     */
    public TorrentItem(DownloadItem torrent, TorrentManager host) throws TorrentException {
        session = host;
        appContext = host.application;
        status = torrent.status;
        // A stored status of 1 means a recheck is still owed. Statuses 2 and 6 are the completed
        // ones, the same pair isComplete tests.
        recheckPending = status == 1;
        completed = status == 2 || status == 6;
        name = torrent.name;
        directory = torrent.directory;
        metainfoPath = torrent.source;
        resumeFile = new File(torrent.resumeFile);
        downloadedBase = torrent.downloaded;
        uploadedTotal = torrent.uploaded;
        progress = torrent.progress;
        infoHash = torrent.infoHash;
        fileName = torrent.fileName;
        resumeDataFile = new File(torrent.settingsFile);
        // A magnet has no metadata yet, so only the settings file is read; the file arrays stay
        // null until MetadataFetcher runs.
        if (metainfoPath.startsWith("magnet")) {
            setStatusCode(3);
            loadResume(resumeDataFile);
        } else {
            // Metadata must be loaded first: loadResume copies saved priorities and progress into
            // the arrays that loadMetadata sizes from the file count.
            loadMetadata(new File(metainfoPath));
            loadResume(resumeDataFile);
            // create piece map
            if (resumeFile.exists()) {
                try {
                    //noinspection unchecked
                    Map<String, Object> resumeData = (Map<String, Object>) Bencode.decodeFile(resumeFile);
                    if (resumeData != null) {
                        // piece-map
                        String pieces = (String) resumeData.get("pieces");
                        // An empty string leaves the map null without building one from
                        // priorities.
                        if (pieces == null || pieces.isEmpty()) {
                            this.pieces = null;
                        } else {
                            this.pieces = new boolean[pieces.length()];
                            for (int i = 0, length = this.pieces.length; i < length; i++) {
                                final char c = pieces.charAt(i);
                                this.pieces[i] = c == '\1' || c == 2;
                            }
                        }
                        int completedPieces = 0;
                        if (this.pieces != null) {
                            for (boolean piece : this.pieces) {
                                if (piece) {
                                    completedPieces++;
                                }
                            }
                        }
                        this.completedPieces = completedPieces;
                        // This tests the local string, not the field: only a resume file with no
                        // pieces key gets a map built by updatePieceMap from the file priorities.
                        if (pieces == null) {
                            updatePieceMap();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (pieceCount > 0) {
                // Without a resume file every piece starts as not done.
                pieces = new boolean[pieceCount];
            }
            // subfolder check
            if (!TextUtils.isEmpty(fileName) &&
                    !torrentInfo.name().equals(fileName)) {
                // check if collision avoided
                if (AppUtils.isReadOnlyTree(new File(directory), torrentInfo.name())) {
                    // Points the metadata's storage name, and for a single-file torrent the file
                    // itself, at the stored fileName so libtorrent looks for data under that name.
                    renameFile(fileName);
                }
            }
        }

        // With no saved directory, AppUtils.getStorageDir picks a folder for totalSize bytes; for
        // a magnet totalSize is still 0 here because no metadata has been loaded.
        if (TextUtils.isEmpty(directory)) {
            final File file = AppUtils.getStorageDir(appContext, totalSize);
            file.mkdirs();
            directory = file.getAbsolutePath();
        }
    }

    /**
     * Net payload from a status query: total payload received minus failed and redundant bytes.
     * Example: 1000 received, 50 failed and 30 redundant give 920. The result can be negative;
     * getBytesDownloaded clamps it.
     */
    public static long payloadDownloaded(TorrentHandle torrentHandle) {
        torrent_status status = torrentHandle.status(false).swig();
        return (status.getTotal_payload_download() -
                status.getTotal_failed_bytes() -
                status.getTotal_redundant_bytes());

    }

    @Override
    public final String getMetainfoPath() {
        return metainfoPath;
    }

    /**
     * Accepts a target that exists or can be created, is a directory, differs from the current
     * directory and is writable, and only while no move is running. A torrent stored without
     * fileName moves into a subfolder named after name, so target /sd and name Foo give /sd/Foo.
     * Returns true once the move has started, not when it ends.
     */
    @Override
    public final boolean setMovePath(String savePath) {
        boolean valid = false;
        if (savePath != null) {
            File file = new File(savePath);
            if (file.exists() || file.mkdirs()) {
                valid = file.isDirectory() && !file.equals(new File(directory)) && file.canWrite();
            }
        }
        if (valid && !isMoving()) {
            this.movePath = TextUtils.isEmpty(fileName)
                    ? savePath + File.separator + name
                    : savePath;
            // Without metadata (status 3 now or before the last move), the files are copied on the
            // single-thread executor instead, and onDownloadTaskDone completes the move.
            if (status == 3 || previousStatus == 3) {
                // previousStatus has to be saved before status becomes 4 so that cancelMove or
                // setDirectory can restore it.
                previousStatus = getStatus();
                setStatusCode(4);
                session.syncRecord(this);
                File downloadDir = TorrentInfo.resolveFile(directory, fileName);
                AppUtils.SINGLE_THREAD_EXECUTOR.execute(() -> {
                    HashSet<File> files = new HashSet<>();
                    files.add(downloadDir);
                    downloadTask = AppUtils.startCopy(files, new File(movePath), this, true);
                });
            } else {
                moveStorage();
            }
            Bundle params = new Bundle();
            params.putString("save_path", savePath);
            AnalyticsTracker.instance.logEvent("move_path_set", params);
            return true;
        }
        return false;
    }

    /**
     * A magnet returns its own URI; otherwise libtorrent builds one from the parsed metadata, and
     * invalid metadata gives null.
     */
    @Override
    public final String getMagnetUri() {
        if (metainfoPath.startsWith("magnet")) {
            return metainfoPath;
        }
        torrent_info info = torrentInfo.swig();
        if (info.is_valid()) {
            return libtorrent.make_magnet_uri(info);
        }
        return null;
    }

    @Override
    public final String getInfoHash() {
        return infoHash;
    }

    /**
     * Ignores negative and unchanged values; applies the limit to a live handle and persists it in
     * the settings file, where loadResume reads it back on the next load.
     */
    @Override
    public final void setUploadLimit(int limit) {
        if (uploadLimit != limit && limit >= 0) {
            uploadLimit = limit;
            if (handle != null && handle.isValid()) {
                torrent_handle torrentHandle = handle.swig();
                torrentHandle.set_upload_limit(limit);
            }
            saveResumeFile();
        }
    }

    /**
     * Sums, over wanted files, the declared size minus what AppUtils.computeSize finds on disk
     * under directory. Example: a wanted 500-byte file with 200 bytes present adds 300, and
     * ignored files add nothing. Returns 0 before metadata is loaded.
     */
    public final long getRemainingBytes() {
        long remaining = 0;
        if (fileSizes != null && filePriorities != null) {
            for (int i = 0; i < filePaths.length; i++) {
                if (filePriorities != null && filePriorities[i] != Priority.IGNORE.swig()) {
                    remaining += fileSizes[i] - AppUtils.computeSize(new File(directory, filePaths[i]));
                }
            }
        }
        return remaining;
    }

    @Override
    public final int getCompletedPieces() {
        return completedPieces;
    }

    /**
     * Restores the status saved before the move, drops the move target and copy task, and stores
     * the restored status; the record sync runs outside the monitor.
     */
    public final void cancelMove() {
        synchronized (this) {
            status = previousStatus;
            movePath = null;
            downloadTask = null;
            ContentValues values = new ContentValues();
            values.put("count", status);
            updateDbValues(values);
        }
        session.updateRecord(this);
    }

    @Override
    public final String getDirectory() {
        return directory;
    }

    @Override
    public final String[] getFilePaths() {
        return filePaths;
    }

    /**
     * The second and later calls return at once because removed is checked under lock. A running
     * item first has its timer turned from a start time into an elapsed time.
     */
    @Override
    public final void remove(boolean deleteFiles) {
        synchronized (lock) {
            if (!removed) {
                removed = true;
                synchronized (this) {
                    errorCode = 0;
                }
                if (isStarted()) {
                    started.set(false);
                    activeMillis = System.currentTimeMillis() - activeMillis;
                    AnalyticsTracker.trackStop(this);
                }
            } else {
                return;
            }
            SessionManager.getInstance(appContext).removeTorrent(Sha1Hash.parseHex(infoHash), deleteFiles);
        }
        TorrentStore.getInstance(appContext).deleteTorrent(infoHash);
        resumeFile.delete();
        resumeDataFile.delete();
        // The metadata file is deleted only when metainfoPath names a file; for a magnet without
        // metadata it still holds the URI.
        if (status != 3 && previousStatus != 3) {
            File metadata = new File(metainfoPath);
            if (metadata.exists()) {
                metadata.delete();
            }
        }
        TorrentManager manager = session;
        synchronized (manager) {
            DownloadItem torrent = manager.findTorrent(infoHash);
            boolean removedFromList = manager.torrentList.remove(torrent);
            CrashLogger.getInstance().log("onTorrentRemoved called on " + infoHash + ", item = " + torrent + ", removed = " + removedFromList);
            manager.torrents.remove(infoHash);
            // Only a started entry frees a slot: the next queued item is then resumed unless the
            // manager is flushing, and the listener is told of the change.
            if (torrent.started) {
                if (!manager.flushing) {
                    TorrentInfo next = manager.pendingQueue.poll();
                    if (next != null) {
                        manager.resumeTorrent(next);
                    }
                }
                TorrentInfo.TorrentListener listener = manager.serviceCallback;
                if (listener != null) {
                    listener.onUpdate(TorrentItem.this);
                }
            }
        }
        File savePath = TorrentInfo.resolveFile(directory, fileName);
        AppUtils.scanMedia(appContext, savePath);
    }

    /**
     * Peers in the list minus seeds; 0 without a live handle.
     */
    @Override
    public final int getPeers() {
        if (handle != null && handle.isValid()) {
            torrent_status status = handle.status(false).swig();
            return status.getList_peers() - status.getNum_seeds();
        } else {
            return 0;
        }
    }

    /**
     * Does nothing unless started. Under lock it records the error, snapshots stats, stops the
     * timer, pauses the handle and requests resume data; finish then writes the database row and
     * frees the queue slot.
     */
    @Override
    public final void stopWithError(int errorCode) {
        synchronized (lock) {
            if (!isStarted()) {
                return;
            }
            synchronized (this) {
                this.errorCode = errorCode;
            }
            // updateStats must run before started is cleared: getBytesDownloaded and getBytesUploaded only read
            // the live handle while started, so clearing it first would save the stale stored
            // totals instead.
            updateStats();
            started.set(false);
            activeMillis = System.currentTimeMillis() - activeMillis;
            if (handle != null && handle.isValid()) {
                // Flag o_2.f is cleared before pausing; resume and a recheck set it again.
                handle.unsetFlags(TorrentFlags.AUTO_MANAGED);
                torrent_handle torrentHandle = handle.swig();
                torrentHandle.pause();
            }
            saveResumeData();
        }
        finish();
    }

    @Override
    public final float getUploadRate() {
        if (handle != null && handle.isValid() && isStarted()) {
            final torrent_status status = handle.status(false).swig();
            return status.getUpload_payload_rate();
        }
        return 0;
    }

    @Override
    public final synchronized int getStatus() {
        return status;
    }

    @Override
    public final long getTotalSize() {
        return totalSize;
    }

    /**
     * Resolves each metadata path under directory into a File; returns an empty list before
     * metadata is loaded.
     */
    @Override
    public final ArrayList getFileList() {
        ArrayList<File> files = new ArrayList<>();
        if (filePaths != null) {
            for (String torrentPath : filePaths) {
                files.add(new File(directory, torrentPath));
            }
        }
        return files;
    }

    @Override
    public final void addTrackers(ArrayList trackers) {
        try {
            if (torrentInfo != null) {
                for (String trackerPath : ((ArrayList<String>) trackers)) {
                    final announce_entry trackerEntry = new announce_entry(trackerPath);
                    torrent_info info = this.torrentInfo.swig();
                    info.add_tracker(trackerPath);
                    if (handle != null && handle.isValid()) {
                        torrent_handle torrentHandle = handle.swig();
                        torrentHandle.add_tracker(trackerEntry);
                    }
                }
                // recreate metadata
                create_torrent createInfo = new create_torrent(this.torrentInfo.swig());
                entry resultEntry = createInfo.generate();
                byte[] fileContent = Vectors.byte_vector2bytes(resultEntry.bencode());
                AppUtils.writeBytes(new File(metainfoPath), fileContent);

                saveResumeData();
            } else if (metainfoPath.startsWith("magnet")) {
                StringBuilder metaInfoBuilder = new StringBuilder(metainfoPath);
                for (String trackerUrl : ((ArrayList<String>) trackers)) {
                    final String trackerUrlEncoded = URLEncoder.encode(trackerUrl, "UTF-8");
                    if (!metainfoPath.contains(trackerUrlEncoded)) {
                        metaInfoBuilder.append("&tr=").append(trackerUrlEncoded);
                    }
                }
                metainfoPath = metaInfoBuilder.toString();
                ContentValues values = new ContentValues();
                values.put("metinfoName", metainfoPath);
                updateDbValues(values);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            CrashLogger.getInstance().recordException(e);
        }
    }

    /**
     * An item counts as active when it is started, moving (status 4) or in status 7.
     */
    @Override
    public final boolean isActive() {
        return isStarted() || isMoving() ||
                getStatus() == 7;
    }

    /**
     * Uploaded bytes divided by torrent size, or 0 before the size is known. Example: 250 uploaded
     * of a 1000-byte torrent gives 0.25.
     */
    @Override
    public final float getUploadRatio() {
        return totalSize == 0 ? 0 : getBytesUploaded() / (float) totalSize;
    }

    /**
     * Asks libtorrent for resume data only with a valid handle that has metadata and reports the
     * data as needed; libtorrent delivers the data later as an alert, and needSaveResume blocks
     * repeat requests in the meantime.
     */
    public final void saveResumeData() {
        if (!needSaveResume &&
                handle != null && handle.isValid()) {
            if (handle.status(false).swig().getHas_metadata()) {
                if (handle.swig().need_save_resume_data()) {
                    needSaveResume = true;
                    handle.swig().save_resume_data();
                }
            }
        }
    }

    /**
     * Uploaded over downloaded bytes, rounded to three decimals; 0 when nothing has been
     * downloaded. Example: 1234 uploaded over 1000 downloaded gives round(1234.0) / 1000 = 1.234.
     */
    @Override
    public final float getShareRatio() {
        long maxSize = getBytesDownloaded();
        long upLoaded = getBytesUploaded();
        return maxSize <= 0 ? 0 : Math.round((upLoaded * 1000f) / maxSize) / 1000f;
    }

    @Override
    public final boolean isSeedingEnabled() {
        return session.seeding;
    }

    @Override
    public final long[] getFileSizes() {
        return fileSizes;
    }

    /**
     * Order matters: an active copy task takes precedence over the live handle, which takes
     * precedence over the stored value.
     */
    @Override
    public final float getProgress() {
        if (downloadTask != null) {
            return downloadTask.getProgress();
        } else if (handle != null && handle.isValid()) {
            return handle.status(false).swig().getProgress();
        } else {
            return progress;
        }
    }

    @Override
    public final boolean isStarted() {
        return started.get();
    }

    /**
     * Estimated seconds left: remaining wanted bytes over the rate from getDownloadRate, averaged
     * across the last three calls. Each call adds one sample. Returns -1 when the size or
     * remaining bytes are 0, the rate is below 1, or the item is not started. Example: samples
     * 100, 200 and 300 average 200, so 2000 bytes left gives 10.
     */
    @Override
    public final long getTimeLeft() {
        // average of three updates
        int samplesCount = speedSamples.size();
        // The list holds at most three samples: below three it grows, and at three the oldest is
        // dropped before the new one is added.
        if (samplesCount < 3) {
            speedSamples.add(getDownloadRate());
            samplesCount++;
        } else {
            speedSamples.remove(0);
            speedSamples.add(getDownloadRate());
        }
        float speedAverage = 0;
        for (int i = 0; i < samplesCount; i++) {
            speedAverage += speedSamples.get(i);
        }
        speedAverage /= samplesCount;
        long remaining;
        // With a live handle, remaining counts only wanted bytes not yet done; otherwise it falls
        // back to total size minus the stored downloaded bytes.
        if (this.handle != null && this.handle.isValid()) {
            final torrent_status status = this.handle.status(false).swig();
            remaining = status.getTotal_wanted() - status.getTotal_wanted_done();
        } else {
            remaining = totalSize - getBytesDownloaded();
        }
        // The averaged rate is cast to long before dividing, so the result is truncated to whole
        // seconds.
        return totalSize == 0 || remaining <= 0 || speedAverage < 1 || !isStarted() ? -1 : remaining / (long) speedAverage;
    }

    @Override
    public final String getName() {
        return name;
    }

    /**
     * Sets the download limit, with the same rules as setUploadLimit.
     */
    @Override
    public final void setDownloadLimit(int limit) {
        if (downloadLimit != limit && limit >= 0) {
            downloadLimit = limit;
            if (handle != null && handle.isValid()) {
                torrent_handle torrentHandle = handle.swig();
                torrentHandle.set_download_limit(limit);
            }
            saveResumeFile();
        }
    }

    @Override
    public final float getDownloadRate() {
        if (handle != null && handle.isValid() && isStarted()) {
            final torrent_status status = handle.status(false).swig();
            return status.getDownload_payload_rate();
        }
        return 0;
    }

    @Override
    public final int getDownloadLimit() {
        return downloadLimit;
    }

    @Override
    public final boolean[] getPieces() {
        return pieces;
    }

    @Override
    public final int getPieceCount() {
        return pieceCount;
    }

    @Override
    public final int getPieceLength() {
        return pieceLength;
    }

    @Override
    public final int getSeeds() {
        if (handle != null && handle.isValid()) {
            final torrent_status status = handle.status(false).swig();
            return Math.max(0, status.getNum_seeds());
        }
        return 0;
    }

    @Override
    public final int getUploadLimit() {
        return uploadLimit;
    }

    @Override
    public final AppUtils.FileCopyTask getCopyTask() {
        return downloadTask;
    }

    /**
     * Compares remaining wanted bytes with free space in directory and returns whether they fit.
     * On a shortfall it posts a high-priority notification naming the missing amount and opening
     * MainActivity with page extra 2; the fixed notification id makes a later warning replace an
     * earlier one.
     */
    public final boolean checkFreeSpace() {
        File downloadFolder = new File(directory);
        long remaining = getRemainingBytes();
        long spaceLeft = AppUtils.getFreeSpace(downloadFolder);
        boolean freeSpaceFound = remaining <= spaceLeft;

        if (!freeSpaceFound) {
            final String freeSpaceWarning = String.format(Locale.getDefault(), appContext.getString(R.string.free_space_warning_template),
                    AppUtils.formatSpeed(remaining - spaceLeft, false));

            String title = appContext.getString(R.string.notif_title_no_free_space);

            Application application = appContext;

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(application);

            stackBuilder.addParentStack(MainActivity.class);

            Intent activityIntent = new Intent(application, MainActivity.class);
            activityIntent.putExtra("page", 2);
            stackBuilder.addNextIntent(activityIntent);

            PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, "No free space");
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setColor(ContextCompat.getColor(application, R.color.colorPrimary));
            builder.setContentTitle(title);
            builder.setContentText(freeSpaceWarning);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            Notification notification = builder.build();
            notification.defaults = Notification.DEFAULT_ALL;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notificationManager.notify(303407601, notification);
        }

        return freeSpaceFound;
    }

    /**
     * Takes a snapshot before stopping: it refreshes the net payload, copies the downloaded and
     * uploaded totals and the progress into the stored fields, then refreshes file progress. While
     * started, downloadedBase receives the old base plus the live payload.
     */
    public final void updateStats() {
        if (handle != null && handle.isValid()) {
            handle.status(true);
            totalPayload = payloadDownloaded(handle);
        }
        downloadedBase = getBytesDownloaded();
        uploadedTotal = getBytesUploaded();
        progress = getProgress();
        updateFileProgress();
    }

    /**
     * The libtorrent state integer is matched against the TorrentStatus.State swig values,
     * defaulting to UNKNOWN. File progress is skipped while metadata is still downloading, which
     * leaves the previous array in place.
     */
    public final void updateFileProgress() {
        if (handle != null && handle.isValid()) {
            torrent_status status = handle.status(false).swig();
            int stateValue = status.getState().swigValue();
            TorrentStatus.State state = TorrentStatus.State.UNKNOWN;
            for (TorrentStatus.State candidate : TorrentStatus.State.values()) {
                if (candidate.swig() == stateValue) {
                    state = candidate;
                    break;
                }
            }
            if (state != TorrentStatus.State.DOWNLOADING_METADATA) {
                int64_vector progressVector = new int64_vector();
                torrent_handle torrentHandle = handle.swig();
                torrentHandle.file_progress(progressVector);
                int size = progressVector.size();
                long[] progressValues = new long[size];
                for (int i = 0; i < size; i++) {
                    progressValues[i] = progressVector.get(i);
                }
                fileProgress = progressValues;
            }
        }
    }

    /**
     * Clears the error first. A magnet without metadata only starts the timer and MetadataFetcher,
     * which adds the item to the session later. Otherwise the directory is created if missing,
     * free space is checked (error 7 and false on a shortfall), and a complete item starts only
     * when seeding is on (otherwise error 11 and false).
     */
    @Override
    public final boolean start() {
        synchronized (this) {
            errorCode = 0;
        }

        if (getStatus() == 3) {
            started.set(true);
            activeMillis = System.currentTimeMillis();
            new MetadataFetcher().thread.start();
            AnalyticsTracker.trackStart(this);
            return true;
        }

        File downloadFolder = new File(directory);
        if (!downloadFolder.isDirectory()) {
            downloadFolder.mkdir();
        }

        if (!checkFreeSpace()) {
            synchronized (this) {
                errorCode = 7;
            }
            return false;
        } else if (!isComplete() || session.seeding) {
            started.set(true);
            activeMillis = System.currentTimeMillis();
            SessionManager.getInstance(appContext).addTorrent(this);
            AnalyticsTracker.trackStart(this);
            return true;
        }
        synchronized (this) {
            errorCode = 11;
        }
        return false;
    }

    /**
     * Copy callback: a completed copy makes its destination the new directory, while a failed or
     * null task rolls the move back.
     */
    public final void onDownloadTaskDone(AppUtils.FileCopyTask copyTask) {
        if (copyTask != null && copyTask.completed) {
            setDirectory(copyTask.destination.getAbsolutePath());
        } else {
            cancelMove();
        }
    }

    /**
     * Skipped without metadata (3), in status 7 or while moving (4). A live handle is rechecked at
     * once, and is made auto-managed first if the item is stopped; without one the recheck is left
     * pending and the item is added to the session, where onMetadataReceived or onStateChanged
     * runs it.
     */
    @Override
    public final void forceRecheck() {
        if (status != 3 && status != 7 && status != 4) {
            if (handle != null && handle.isValid()) {
                if (!isStarted()) {
                    handle.setFlags(TorrentFlags.AUTO_MANAGED);
                }
                recheckPending = false;
                torrent_handle torrentHandle = handle.swig();
                torrentHandle.force_recheck();
                session.onDownloadFinished(this);
            } else {
                recheckPending = true;
                SessionManager.getInstance(appContext).addTorrent(this);
            }
        }
    }

    /**
     * Adds the item to SessionManager unless its hash is already in the session's torrent map; a
     * magnet without metadata is not added here. An info hash that fails to parse is logged, and
     * the add still goes ahead.
     */
    @Override
    public final void ensureInSession() {
        SessionManager manager = SessionManager.getInstance(appContext);
        boolean added = false;
        if (status != 3 && previousStatus != 3) {
            String infoHash = this.infoHash;
            try {
                added = manager.torrents.containsKey(Sha1Hash.parseHex(infoHash));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                CrashLogger.getInstance().log("infohash = " + infoHash);
                CrashLogger.getInstance().recordException(e);
            }
            if (!added) {
                manager.addTorrent(this);
            }
        }
    }

    /**
     * All-time upload from the live handle while started, otherwise the stored total.
     */
    @Override
    public final long getBytesUploaded() {
      return (this.handle == null || !this.handle.isValid() || !this.isStarted()) ? this.uploadedTotal : this.handle.status(false).swig().getAll_time_upload();
    }

    @Override
    public final long getActiveSeconds() {
        return activeMillis / 1000;
    }

    /**
     * Net payload over active seconds, with at least one second so there is no division by zero.
     * Example: 5000 bytes over 2500 ms uses 2 seconds and gives 2500.
     */
    @Override
    public final float getAverageDownloadRate() {
        return totalPayload / (float) (Math.max(activeMillis / 1000, 1));
    }

    @Override
    public final String getMovePath() {
        return movePath;
    }

    /**
     * A started item that has run out of space stops with error 7 instead of saving. A stopped
     * item must hold a handle here: it is paused, and its stats and both resume stores are written
     * before the database row and the DownloadItem are updated.
     */
    public final void saveState() {
        // check free space
        if (isStarted() && !checkFreeSpace()) {
            stopWithError(7);
        } else {
            ContentValues values = new ContentValues();
            // ensure that stats are stable now
            if (!isStarted()) {
                handle.unsetFlags(TorrentFlags.AUTO_MANAGED);
                torrent_handle torrentHandle = handle.swig();
                torrentHandle.pause();

                updateStats();
                saveResumeFile();
                saveResumeData();
            }
            //for saved state
            values.put("progress", getProgress());
            values.put("downloaded", getBytesDownloaded());
            values.put("uploaded", getBytesUploaded());

            updateDbValues(values);

            TorrentManager manager = session;
            synchronized (manager) {
                DownloadItem torrent = manager.findTorrent(infoHash);
                torrent.status = manager.computeStatus(this);
                torrent.progress = getProgress();
                torrent.downloaded = getBytesDownloaded();
                torrent.uploaded = getBytesUploaded();
                if (!isStarted()) {
                    // A stopped item leaves the manager's running map.
                    manager.torrents.remove(infoHash);
                }
                TorrentInfo.TorrentListener listener = manager.serviceCallback;
                if (listener != null) {
                    DownloadService service = ((DownloadService.ServiceCallback) listener).serviceRef.get();
                    if (service != null) {
                        // Stopped items are sent as MSG_TORRENT_UPDATE, and running ones as a posted
                        // update.
                        if (!isStarted()) {
                            service.handler.obtainMessage(DownloadService.MSG_TORRENT_UPDATE, this).sendToTarget();
                        } else {
                            service.handler.post(() -> DownloadService.notifyStateChanged(service, infoHash));
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores an array whose length differs from the file count. Each flag becomes DEFAULT or
     * IGNORE in filePriorities and on a live handle. While stopped, progress is recomputed from
     * the piece map over wanted files, and the status changes to complete or back to 0 to match.
     */
    @Override
    public final void setFilePriorities(boolean[] wanted) {
        if (filePriorities != null && wanted.length == filePriorities.length) {
            for (int i = 0; i < filePriorities.length; i++) {
                filePriorities[i] = (wanted[i] ? Priority.DEFAULT : Priority.IGNORE).swig();
                if (handle != null && handle.isValid()) {
                    Priority priority = wanted[i] ? Priority.DEFAULT : Priority.IGNORE;
                    torrent_handle torrentHandle = handle.swig();
                    torrentHandle.file_priority_ex(i, priority.swig());
                }
            }
            if (!isStarted()) {
                float torrentSize = 0;
                // Pieces are assigned to files by cumulative size. Example: pieceLength 100 and
                // files of 150 and 250 bytes give pieces 0 to 1 to the first file and 2 to 3 to
                // the second; with only the first wanted and piece 0 done, progress is 100 / 200 =
                // 0.5. A null piece map counts every wanted piece as done.
                if (fileSizes != null && filePriorities != null && pieceLength != 0) {
                    long maxSize = 0;
                    long downloaded = 0;
                    long size = 0;
                    int prevPiece = 0;
                    for (int i = 0; i < fileSizes.length; i++) {
                        size += fileSizes[i];
                        int nextPiece = (int) Math.ceil(size / (float) pieceLength);
                        boolean selected = filePriorities != null && filePriorities[i] != Priority.IGNORE.swig();

                        if (selected) {
                            maxSize += (long) pieceLength * (nextPiece - prevPiece);
                            if (pieces != null) {
                                for (int j = prevPiece; j < nextPiece; j++) {
                                    if (pieces[j]) {
                                        downloaded += pieceLength;
                                    }
                                }
                            } else {
                                downloaded += (long) pieceLength * (nextPiece - prevPiece);
                            }
                        }
                        prevPiece = nextPiece;
                    }
                    torrentSize = (float) downloaded / maxSize;
                }
                progress = torrentSize;
                saveResumeFile();
                ContentValues values = new ContentValues();
                values.put("progress", progress);
                // Progress of exactly 1 marks the item complete (2), and a complete item whose
                // progress falls below 1 returns to 0.
                if (progress == 1) {
                    status = 2;
                    values.put("count", 2);
                } else if (status == 2 || status == 6) {
                    status = 0;
                    values.put("count", 0);
                }
                updateDbValues(values);
            }
            session.syncRecord(this);
            FirebaseAnalytics.getInstance(appContext).logEvent("file_priorities_changed", null);
        }
    }

    @Override
    public final String toString() {
        return name;
    }

    /**
     * Announces to trackers and to the DHT; has no effect without a live handle.
     */
    @Override
    public final void forceReannounce() {
        if (handle != null && handle.isValid()) {
            torrent_handle torrentHandle = handle.swig();
            torrentHandle.force_reannounce();
            torrentHandle = handle.swig();
            torrentHandle.force_dht_announce();
        }
    }

    /**
     * Identity is the info hash, so two items for the same torrent are equal and hash alike.
     */
    @Override
    public final int hashCode() {
        return infoHash.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof TorrentItem && infoHash.equals(((TorrentItem) obj).infoHash);
    }

    /**
     * Writes the row, then applies a move requested while the item was running. The DownloadItem
     * is marked stopped and refreshed, and the item stays in the running map only while moving
     * (status 4). The next queued item is then resumed unless the manager is flushing.
     */
    public final void finish() {
        updateDb();
        // apply a pending move
        if (!removed && movePath != null && !isMoving()) {
            moveStorage();
        }

        TorrentManager manager = session;
        synchronized (manager) {
            DownloadItem torrent = manager.findTorrent(infoHash);
            torrent.started = false;
            torrent.status = manager.computeStatus(this);
            torrent.progress = getProgress();
            torrent.downloaded = getBytesDownloaded();
            torrent.uploaded = getBytesUploaded();
            torrent.totalSize = totalSize;
            if (torrent.status != 4) {
                manager.torrents.remove(infoHash);
            }
            TorrentInfo.TorrentListener listener = manager.serviceCallback;
            if (listener != null) {
                listener.onUpdate(TorrentItem.this);
            }
            if (!manager.flushing) {
                TorrentInfo next = manager.pendingQueue.poll();
                if (next != null) {
                    manager.resumeTorrent(next);
                }
            }
        }
        AnalyticsTracker.trackStop(this);
        File file = TorrentInfo.resolveFile(directory, fileName);
        AppUtils.scanMedia(appContext, file);
    }

    /**
     * A negative live payload counts as 0, and the sum is clamped at 0. Example: base 500 and
     * payload 300 give 800; a stopped item returns the base alone.
     */
    @Override
    public final long getBytesDownloaded() {
        if (handle != null && handle.isValid() && isStarted()) {
            final long payload = payloadDownloaded(handle);
            return Math.max(Math.max(payload, 0) + downloadedBase, 0);
        } else {
            return Math.max(downloadedBase, 0);
        }
    }

    /**
     * Writes the full row for this info hash in the torrents table; does nothing after remove.
     */
    public final void updateDb() {
        if (!removed) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("length", totalSize);
            values.put("directory", directory);
            values.put("uploaded", getBytesUploaded());
            values.put("downloaded", getBytesDownloaded());
            values.put("count", status);
            values.put("metinfoName", metainfoPath);
            values.put("progress", getProgress());
            TorrentStore dbHelper = TorrentStore.getInstance(appContext);
            dbHelper.dbHelper.getWritableDatabase().update("torrents", values, "infoHash = ?", new String[]{infoHash});
        }
    }

    /**
     * Partial update keyed by infoHash that writes just the given columns; like updateDb, it does
     * nothing after remove.
     */
    public final void updateDbValues(ContentValues values) {
        if (!removed) {
            TorrentStore dbHelper = TorrentStore.getInstance(appContext);
            dbHelper.dbHelper.getWritableDatabase().update("torrents", values, "infoHash = ?", new String[]{infoHash});
        }
    }

    /**
     * previousStatus 2 keeps a completed item complete while it is being moved.
     */
    @Override
    public final boolean isComplete() {
        return status == 2 || previousStatus == 2 || status == 6;
    }

    /**
     * While a copy-based move runs, clearing running asks the copy to stop and the method returns
     * true; a libtorrent move_storage has no task, so it returns false. When nothing is moving,
     * the move state is reset directly.
     */
    @Override
    public final boolean tryCancelMove() {
        if (isMoving()) {
            if (downloadTask != null) {
                downloadTask.running = false;
                return true;
            } else {
                return false;
            }
        } else {
            cancelMove();
            return true;
        }
    }

    @Override
    public final boolean isSequential() {
        return sequential;
    }

    @Override
    public final void setSequential(boolean enabled) {
        if (sequential != enabled) {
            sequential = enabled;
            if (handle != null && handle.isValid()) {
                if (enabled) {
                    handle.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
                } else {
                    handle.unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
                }
            }
            saveResumeFile();
        }
    }

    /**
     * Sets the storage name, and for a single-file torrent the file's own name, remaps the info
     * onto that storage and reloads filePaths from it. Requires metadata and a filePaths array
     * sized to the file count.
     */
    public final void renameFile(String newName) {
        org.libtorrent4j.TorrentInfo torrentInfo = this.torrentInfo;
        FileStorage files = torrentInfo.files();
        file_storage fileStorage = files.swig();
        fileStorage.set_name(newName);
        if (fileStorage.num_files() == 1) {
            fileStorage.rename_file(0, newName);
        }

        torrent_info info = torrentInfo.swig();
        info.remap_files(fileStorage);

        fileStorage = this.torrentInfo.files().swig();
        for (int i = 0; i < filePaths.length; i++) {
            filePaths[i] = fileStorage.file_path(i);
        }
    }

    @Override
    public final boolean isRemoved() {
        return removed;
    }

    /**
     * A pending recheck is settled by taking libtorrent's total done as the downloaded base. With
     * seeding on, status becomes 6 and the torrent keeps running; otherwise it becomes 2 with
     * error code 1, stops its timer, pauses and finishes. recordDownload is called only while
     * completed is false.
     */
    public final void pauseTorrent() {
        if (recheckPending) {
            downloadedBase = handle.status(true).swig().getTotal_done();
            recheckPending = false;
        }
        updateStats();
        if (session.seeding) {
            setStatusCode(6);
            updateDb();
            if (!completed) {
                session.recordDownload(this);
            }
        } else {
            setStatusCode(2);
            errorCode = 1;
            started.set(false);
            activeMillis = System.currentTimeMillis() - activeMillis;
            handle.unsetFlags(TorrentFlags.AUTO_MANAGED);
            torrent_handle torrentHandle = handle.swig();
            torrentHandle.pause();

            saveResumeData();
            if (!completed) {
                session.recordDownload(this);
            }
            finish();
        }
    }

    public final synchronized boolean isMoving() {
        return getStatus() == 4;
    }

    /**
     * When no handle is held, looks one up in the session and registers the item under its hash.
     * With a valid handle libtorrent moves the data asynchronously; otherwise the download path is
     * copied. In both cases previousStatus is saved and status set to 4 first.
     */
    public final void moveStorage() {
        if (handle == null) {
            SessionManager manager = SessionManager.getInstance(appContext);
            String infoHash = this.infoHash;
            Sha1Hash hash = Sha1Hash.parseHex(infoHash);
            final TorrentHandle handle = manager.find(hash);
            if (handle != null) {
                manager.torrents.put(hash, this);
            }
            this.handle = handle;
        }
        if (handle != null && handle.isValid()) {
            previousStatus = getStatus();
            setStatusCode(4);
            session.onDownloadStarted(this);
            torrent_handle torrentHandle = handle.swig();
            torrentHandle.move_storage(movePath);
        } else {
            previousStatus = getStatus();
            setStatusCode(4);
            File downloadFile = TorrentInfo.resolveFile(directory, fileName);
            File destinationFolder = new File(movePath);
            HashSet<File> files = new HashSet<>();
            files.add(downloadFile);
            AppUtils.startCopy(files, destinationFolder, this, true);
        }
    }

    /**
     * Ends a successful move: adopts the new directory, clears the move state, restores the status
     * from before the move and stores both.
     */
    public final void setDirectory(String savePath) {
        synchronized (this) {
            directory = savePath;
            movePath = null;
            downloadTask = null;
            status = previousStatus;

            ContentValues values = new ContentValues();
            values.put("directory", directory);
            values.put("count", status);
            updateDbValues(values);
        }
        session.updateRecord(this);
        File path = TorrentInfo.resolveFile(directory, fileName);
        AppUtils.scanMedia(appContext, path);
    }

    /**
     * Ignores null, empty or unchanged names. Updates the row and the DownloadItem, then calls the
     * listener's onRemoved with the info hash.
     */
    @Override
    public final void setName(String name) {
        if (name != null && !name.isEmpty()) {
            if (!this.name.equals(name)) {
                this.name = name;
                ContentValues values = new ContentValues();
                values.put("name", name);
                updateDbValues(values);
                TorrentManager manager = session;
                synchronized (manager) {
                    manager.findTorrent(infoHash).name = this.name;
                    TorrentInfo.TorrentListener listener = manager.serviceCallback;
                    if (listener != null) {
                        listener.onRemoved(infoHash);
                    }
                }
            }
        }
    }

    @Override
    public final synchronized int getErrorCode() {
        return errorCode;
    }

    public final synchronized void setStatusCode(int code) {
        status = code;
    }

    @Override
    public final String getFileName() {
        return fileName;
    }

    @Override
    public final String getSource() {
        return source;
    }

    /**
     * Allocates the map on first use when pieceCount is known, and does nothing when it is not.
     * Each index is counted once, so a repeated index does not inflate completedPieces; index must
     * be below pieceCount.
     */
    public final synchronized void markPieceFinished(int index) {
        if (pieces == null) {
            if (pieceCount <= 0) {
                return;
            }
            pieces = new boolean[pieceCount];
        }
        if (!pieces[index]) {
            pieces[index] = true;
            completedPieces++;
        }
    }

    /**
     * Converts priorities to wanted flags: any priority other than IGNORE gives true.
     */
    @Override
    public final boolean[] getFilePriorities() {
        if (filePriorities == null) {
            return null;
        } else {
            boolean[] booleans = new boolean[filePriorities.length];
            for (int i = 0, size = booleans.length; i < size; i++) {
                booleans[i] = filePriorities[i] != Priority.IGNORE.swig();
            }
            return booleans;
        }
    }

    /**
     * Ignores a null handle, a handle without metadata and one with a nonzero error. Otherwise it
     * adopts the handle with auto-management off; a started item is resumed, stored as status 1
     * unless complete, marked started and shown in a notification.
     */
    public final void onMetadataReceived(TorrentHandle savedHandle) {
        if (savedHandle == null) {
            return;
        }

        final TorrentStatus state = savedHandle.status(false);
        torrent_status torrentStatus = state.swig();
        if (!torrentStatus.getHas_metadata()) {
            return;
        }

        error_code error = torrentStatus.getErrc();
        int errorValue = error.value();
        error.message();
        error.to_bool();
        if (errorValue != 0) {
            return;
        }

        this.handle = savedHandle;
        this.handle.unsetFlags(TorrentFlags.AUTO_MANAGED);

        if (isStarted()) {
            torrent_handle torrentHandle = this.handle.swig();
            torrentHandle.resume();
            ContentValues values = new ContentValues();
            // Status 1 is stored for an incomplete item; the constructor reads 1 back as a recheck
            // still owed.
            values.put("count", isComplete() ? status : 1);
            updateDbValues(values);
            TorrentManager manager = session;
            synchronized (manager) {
                manager.findTorrent(getInfoHash()).started = true;
                TorrentInfo.TorrentListener listener = manager.serviceCallback;
                if (listener != null) {
                    DownloadService service = ((DownloadService.ServiceCallback) listener).serviceRef.get();
                    if (service != null) {
                        service.handler.obtainMessage(DownloadService.MSG_SHOW_NOTIFICATION, this).sendToTarget();
                    }
                }
            }
        }

        // Uses the same swig-value lookup as updateFileProgress; a pending recheck runs only once
        // the torrent reaches a data state.
        int stateValue = torrentStatus.getState().swigValue();
        TorrentStatus.State torrentState = TorrentStatus.State.UNKNOWN;
        for (TorrentStatus.State candidate : TorrentStatus.State.values()) {
            if (candidate.swig() == stateValue) {
                torrentState = candidate;
                break;
            }
        }
        if (recheckPending && (torrentState == TorrentStatus.State.DOWNLOADING || torrentState == TorrentStatus.State.FINISHED || torrentState == TorrentStatus.State.SEEDING)) {
            torrent_handle torrentHandle = this.handle.swig();
            torrentHandle.force_recheck();
            recheckPending = false;
            session.onDownloadFinished(this);
        }
    }

    /**
     * Maps a libtorrent state change onto status, then syncs the record. In status 7 the
     * downloaded base is first reset to libtorrent's total done.
     */
    public final void onStateChanged(TorrentStatus.State state) {
        if (status == 7) {
            downloadedBase = handle.status(true).swig().getTotal_done();
        }
        // map the session state to the stored status code
        int newStatus;
        // The switch is on the enum's ordinal, so reordering the TorrentStatus.State constants changes this
        // mapping. Ordinal 4 becomes 6 only while seeding is enabled, otherwise 2; those are the
        // two statuses treated as complete.
        switch (state.ordinal()) {
            case 0:
                newStatus = 7;
                break;
            case 1:
                newStatus = 3;
                break;
            case 3:
                newStatus = 2;
                break;
            case 4:
                newStatus = session.seeding ? 6 : 2;
                break;
            default:
                newStatus = 0;
                break;
        }
        status = newStatus;
        // Status 7 cancels any pending recheck, hands the torrent back to auto-management and
        // notifies the session.
        if (newStatus == 7) {
            recheckPending = false;
            handle.setFlags(TorrentFlags.AUTO_MANAGED);
            session.onDownloadFinished(this);
        } else if (recheckPending && (state == TorrentStatus.State.DOWNLOADING || state == TorrentStatus.State.FINISHED || state == TorrentStatus.State.SEEDING)) {
            recheckPending = false;
            torrent_handle torrentHandle = handle.swig();
            torrentHandle.force_recheck();
        }
        // A torrent back in DOWNLOADING is no longer complete, so the next pauseTorrent records
        // the download again.
        if (completed && state == TorrentStatus.State.DOWNLOADING) {
            completed = false;
        }
        session.syncRecord(this);
    }

    /**
     * Marks every piece covered by a wanted file as done and adds their count to completedPieces.
     * Example: pieceLength 100 and files of 150 and 250 bytes with the second ignored give pieces
     * 0 and 1 true and add 2.
     */
    public final void updatePieceMap() {
        if (pieceCount > 0 && pieceLength > 0 && filePriorities != null && fileSizes != null) {
            pieces = new boolean[pieceCount];
            long filesSize = 0;
            int prevPiece = 0;
            for (int i = 0; i < fileSizes.length; i++) {
                filesSize += fileSizes[i];
                int nextPiece = (int) Math.ceil(filesSize / (float) pieceLength);
                if (filePriorities[i] != Priority.IGNORE.swig()) {
                    Arrays.fill(pieces, prevPiece, nextPiece, true);
                    completedPieces += nextPiece - prevPiece;
                }
                prevPiece = nextPiece;
            }
        }
    }

    /**
     * Bencode yields numbers as Long, hence the casts. Saved priorities and progress are copied
     * into arrays that must already exist, and each saved list must be at least as long as its
     * array; any exception is printed and the keys after it are not read.
     */
    public final void loadResume(File file) {
        try {
            Map<String, Object> resumeData = (Map<String, Object>) Bencode.decodeFile(file);
            if (resumeData != null) {
                if (resumeData.containsKey("sequential_download")) {
                    sequential = ((long) resumeData.get("sequential_download")) == 1;
                }
                if (resumeData.containsKey("download_rate_limit")) {
                    downloadLimit = (int) ((long) resumeData.get("download_rate_limit"));
                }
                if (resumeData.containsKey("upload_rate_limit")) {
                    uploadLimit = (int) ((long) resumeData.get("upload_rate_limit"));
                }
                if (resumeData.containsKey("file_priority")) {
                    final List<Long> filePriorities = (List<Long>) resumeData.get("file_priority");
                    for (int i = 0; i < this.filePriorities.length; i++) {
                        this.filePriorities[i] = (int) ((long) filePriorities.get(i));
                    }
                }
                if (resumeData.containsKey("file_progress")) {
                    final List<Long> fileProgress = (List<Long>) resumeData.get("file_progress");
                    for (int i = 0; i < this.fileProgress.length; i++) {
                        this.fileProgress[i] = fileProgress.get(i);
                    }
                }
                if (resumeData.containsKey("download_flags")) {
                    downloadFlags = (int) ((long) resumeData.get("download_flags"));
                }
                // A missing key sets source to null.
                source = (String) resumeData.get("source");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole settings file; if serialization fails, the error is logged and the
     * previous file is left as it was.
     */
    public final void saveResumeFile() {
        try {
            AppUtils.writeText(resumeDataFile, serializeResume());
        } catch (TorrentException e) {
            e.printStackTrace();
            CrashLogger.getInstance().recordException(e);
        }
    }

    /**
     * The key names match those read by loadResume. ISO-8859-1 turns each encoded byte into one
     * char, so binary bytes survive in the string.
     */
    public final String serializeResume() throws TorrentException {
        final Map<String, Object> dict = new HashMap<>();
        dict.put("sequential_download", sequential ? 1 : 0);
        dict.put("download_rate_limit", downloadLimit);
        dict.put("upload_rate_limit", uploadLimit);
        if (fileProgress != null) {
            final ArrayList<Long> progressList = new ArrayList<>();
            for (long i : fileProgress) {
                progressList.add(i);
            }
            dict.put("file_progress", progressList);
        }
        if (filePriorities != null) {
            final ArrayList<Integer> filePriorities = new ArrayList<>();
            for (int i : this.filePriorities) {
                filePriorities.add(i);
            }
            dict.put("file_priority", filePriorities);
        }
        dict.put("download_flags", downloadFlags);
        if (source != null) {
            dict.put("source", source);
        }
        return new String(Bencode.encode(dict), StandardCharsets.ISO_8859_1);
    }


    public final void onMetadataFailed() {
        CrashLogger.getInstance().log("metadata failed for " + infoHash);
        stopWithError(6);
    }

    /**
     * Throws InvalidMetadataException for invalid or unparsable input. Resets every file priority
     * to DEFAULT and allocates fresh size, path and progress arrays; torrentInfo is published
     * last.
     */
    public final void loadMetadata(File torrentFile) throws TorrentException {
        try {
            org.libtorrent4j.TorrentInfo infoHandle = new org.libtorrent4j.TorrentInfo(torrentFile);
            torrent_info info = infoHandle.swig();
            if (!info.is_valid()) {
                throw new TorrentException.InvalidMetadataException("torrent info is not valid");
            }
            totalSize = info.total_size();
            pieceCount = info.num_pieces();
            pieceLength = info.piece_length();
            int filesCount = info.num_files();
            filePriorities = new int[filesCount];
            Arrays.fill(filePriorities, Priority.DEFAULT.swig());
            FileStorage files = infoHandle.files();
            fileSizes = new long[filesCount];
            filePaths = new String[filesCount];
            fileProgress = new long[filesCount];

            for (int i = 0; i < filesCount; i++) {
                file_storage storage = files.swig();
                fileSizes[i] = storage.file_size(i);
                filePaths[i] = storage.file_path(i);
            }
            torrentInfo = infoHandle;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new TorrentException.InvalidMetadataException(e.getMessage());
        }
    }

    /**
     * Fetches magnet metadata on its own thread; start creates a new instance and starts its
     * thread.
     */
    public final class MetadataFetcher implements Runnable {

        public final Thread thread = new Thread(this, "FetchMetadata");

        /**
         * Marks the record started and shows a notification, then blocks in fetchMagnet with 60 as
         * its timeout argument. The result is dropped if the item was removed or metadata arrived
         * meanwhile; a null result or a failed write counts as a metadata failure.
         */
        @Override
        public final void run() {
            try {
                org.libtorrent4j.SessionManager torrentSession = SessionManager.getInstance(appContext).ensureSession();
                final TorrentItem item = TorrentItem.this;
                TorrentManager manager = item.session;
                synchronized (manager) {
                    manager.findTorrent(item.getInfoHash()).started = true;
                    TorrentInfo.TorrentListener listener = manager.serviceCallback;
                    if (listener != null) {
                        DownloadService service = ((DownloadService.ServiceCallback) listener).serviceRef.get();
                        if (service != null) {
                            service.handler.obtainMessage(DownloadService.MSG_SHOW_NOTIFICATION, item).sendToTarget();
                        }
                    }
                }
                byte[] bytes = torrentSession.fetchMagnet(item.metainfoPath, 60, new File(item.directory));
                boolean stopped = removed || torrentInfo != null;
                if (!stopped) {
                    if (bytes != null) {
                        // The metadata is saved as infoHash plus .torrent in the app's files
                        // folder; once metainfoPath points there, status 0 replaces 3, so later
                        // calls treat the item as having metadata.
                        File torrentFile = new File(appContext.getFilesDir(), infoHash + ".torrent");
                        if (AppUtils.writeBytes(torrentFile, bytes)) {
                            loadMetadata(torrentFile);
                            metainfoPath = torrentFile.getAbsolutePath();
                            pieces = new boolean[pieceCount];
                            status = 0;

                            ContentValues values = new ContentValues();

                            File savePath = new File(directory);

                            // The name is replaced only while it still equals the info hash.
                            if (name.equals(item.infoHash)) {
                                String torrentName = torrentInfo.name();
                                if (!TextUtils.isEmpty(torrentName)) {
                                    name = torrentName;
                                    values.put("name", name);
                                }
                            }

                            String torrentFileName = torrentInfo.name();
                            if (torrentFileName != null &&
                                    !torrentFileName.equals(fileName)) {
                                fileName = torrentFileName;
                                values.put("fileName", fileName);
                            }

                            // subfolder check
                            if (AppUtils.isReadOnlyTree(savePath, fileName)) {
                                // uniqueFileName picks a free name under the save folder, and
                                // renameFile points the storage at it.
                                fileName = AppUtils.uniqueFileName(savePath, fileName);
                                renameFile(fileName);
                                values.put("fileName", fileName);
                            }

                            values.put("length", totalSize);
                            values.put("metinfoName", metainfoPath);
                            values.put("count", status);

                            updateDbValues(values);

                            session.syncRecord(TorrentItem.this);

                            Bundle params = AnalyticsTracker.createParams(TorrentItem.this);
                            params.putLong("length", totalSize);
                            AnalyticsTracker.instance.logEvent("metadata_collected", params);

                            long remainingBytes = getRemainingBytes();

                            // Free space is measured on the parent of directory; when it falls
                            // short, the item switches to a storage folder picked for the
                            // remaining bytes.
                            String path = savePath.getParent();
                            StatFs statFs = new StatFs(path);
                            boolean enoughSpace = statFs.getAvailableBytes() >= remainingBytes;

                            if (!enoughSpace) {
                                File freeSpacePath = AppUtils.getStorageDir(appContext, remainingBytes);
                                item.directory = freeSpacePath.getAbsolutePath();
                                values.clear();
                                values.put("directory", item.directory);
                                updateDbValues(values);
                            }

                            if ((item.downloadFlags & 1) == 0) {
                                // stop when executables or archives are inside
                                FileStorage files = item.torrentInfo.files();
                                file_storage storage = files.swig();
                                for (int i = 0, fileCount = storage.num_files(); i < fileCount; i++) {
                                    storage = files.swig();
                                    String filePath = storage.file_name_ex(i);
                                    // Case-insensitive match on names ending in .exe, .rar, .z or
                                    // .zip, such as Setup.EXE or a.zip; the first match stops the
                                    // item with error 8.
                                    if (filePath.matches("(?i).*\\.(exe|rar|z(ip)?)$")) {
                                        stopWithError(8);
                                        return;
                                    }
                                }
                            }

                            // Only an item that is still started joins the session, so a stop
                            // during the fetch takes effect.
                            if (isStarted()) {
                                SessionManager.getInstance(appContext).addTorrent(TorrentItem.this);
                            }

                        } else {
                            onMetadataFailed();
                        }
                    } else {
                        onMetadataFailed();
                    }
                }
            } catch (TorrentException | IllegalArgumentException e) {
                // Each failure maps to a stop: no free space gives 7, invalid metadata goes
                // through onMetadataFailed (6), an IllegalArgumentException gives 13, and any
                // other TorrentException gives 10.
                e.printStackTrace();
                CrashLogger.getInstance().recordException(e);
                if (e instanceof TorrentException.NoFreeSpaceException) {
                    stopWithError(7);
                } else if (e instanceof TorrentException.InvalidMetadataException) {
                    onMetadataFailed();
                } else if (e instanceof IllegalArgumentException) {
                    CrashLogger.getInstance().log("IllegalArgumentException for metainfoPath = " + metainfoPath);
                    stopWithError(13);
                } else {
                    stopWithError(10);
                }
            }
        }
    }
}
