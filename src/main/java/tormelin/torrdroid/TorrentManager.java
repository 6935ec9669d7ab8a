/*
 * Keeps three things: the list of stored torrent records, a map of live downloaders keyed by info
 * hash, and a bounded pending queue. startTorrent and resumeTorrent check canDownload and the
 * count of started downloaders against maxActive, then either start the downloader and put it in
 * the map or enqueue it. drainQueue later resumes everything queued, and pauseAll moves started
 * downloaders back onto the queue and stops them. Downloader events copy state into the matching
 * record and forward messages to DownloadService when serviceCallback's service reference yields a
 * service. Most mutators lock the manager, while torrents is a ConcurrentHashMap and seeding is
 * volatile, and methods that take no lock read both.
 */
package tormelin.torrdroid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import app.torrent.TorrentItem;

public class TorrentManager {

    /**
     * Its capacity is twice maxActive; offer fails once it is full, and enqueue then returns
     * false.
     */
    public final ArrayBlockingQueue<TorrentInfo> pendingQueue;
    public final int maxActive;
    /**
     * Holds every record from the "torrents" table; findTorrent scans it linearly by infoHash.
     */
    public final ArrayList torrentList;
    /**
     * Holds only downloaders that were started or reported by a downloader event; updateRecord
     * removes inactive ones.
     */
    public ConcurrentHashMap<String, TorrentInfo> torrents = new ConcurrentHashMap<>();
    public Application application;
    public TorrentInfo.TorrentListener serviceCallback;
    /**
     * Set only for the duration of drainQueue(true), letting canDownload skip the network check.
     */
    public boolean flushing;
    /**
     * Set to true whenever a torrent is queued because canDownload returned false; nothing in this
     * class sets it back to false.
     */
    public boolean queuedWhileBlocked;
    public static TorrentManager instance;
    public volatile boolean seeding;
    /**
     * The listener is kept in a field so it stays reachable, because SharedPreferences does not
     * hold registered listeners strongly.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("seeding".equals(key))
                seeding = sharedPreferences.getBoolean(key, false);
        }
    };

    public TorrentManager(Application application){
        this.application = application;
        TorrentStore store = TorrentStore.getInstance(application);
        Cursor cursor = store.dbHelper.getReadableDatabase().query("torrents",
                null, null, null, null, null, null);
        ArrayList list = new ArrayList();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                // Inserting at index 0 stores the records in the reverse of the cursor's row
                // order.
                list.add(0, new DownloadItem(cursor, store.application));
            }
            cursor.close();
        }
        torrentList = list;

        long heapMax = Runtime.getRuntime().maxMemory();
        long reserved = 10485760L;
        long perTorrentCost = 31457280L;
        // With a 256 MiB heap, (268435456 - 10485760) / 31457280 = 8 active slots and a queue of
        // 16; any heap under 40 MiB gives 0, which is clamped to 1.
        maxActive = (int) Math.max((heapMax - reserved) / perTorrentCost, 1L);
        pendingQueue = new ArrayBlockingQueue<>(maxActive * 2);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        this.seeding = preferences.getBoolean("seeding", false);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    public final TorrentInfo getDownloader(String hash){
        DownloadItem torrent = findTorrent(hash);
        return createDownloader(torrent);
    }

    /**
     * Returns the live downloader of the record's hash, or a new one built from the record.
     */
    public TorrentInfo createDownloader(DownloadItem torrent){
        // An existing live downloader is returned so two downloaders never exist for one hash; a
        // new one is not added to torrents here, only when it starts or reports an event.
        TorrentInfo info = torrents.get(torrent.infoHash);
        if (info != null)
            return info;
        try {
            return new TorrentItem(torrent, this);
        } catch (TorrentException e) {
            // TorrentException is wrapped unchecked, so callers of this method need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }
    
    public final synchronized DownloadItem findTorrent(String hash){
        for(DownloadItem torrent : (ArrayList<DownloadItem>) torrentList)
            if(torrent.infoHash.equals(hash))
                return torrent;
        return null;
    }

    public final int computeStatus(TorrentInfo info){
        // A downloader that is not active but waits in pendingQueue reports 5, the same status
        // enqueue writes into its record.
        return !info.isActive() && pendingQueue.contains(info) ? 5 :
                info.getStatus();
    }

    public synchronized TorrentSnapshot getSnapshot(String hash){
        DownloadItem torrent = findTorrent(hash);
        // The snapshot comes from the live downloader if one exists, otherwise from a new one
        // built from the record.
        return torrent == null ? null : new TorrentSnapshot(createDownloader(torrent));
    }

    /**
     * Returns the downloader of a started torrent, or null.
     */
    public TorrentInfo findDownloader(String hash) {
        return torrents.get(hash);
    }

    public final TorrentSummary getTorrentState(String hash) {
        TorrentInfo info = findDownloader(hash);
        // A live downloader whose isActive() is true takes precedence. Otherwise the stored
        // record is used, and an unknown hash yields null.
        if (info != null && info.isActive()) {
            switch (info.getStatus()) {
                case 2:
                    // For a live status of 2 the downloader's own seeding setting chooses the
                    // type; the stored-record path below uses the manager's seeding preference
                    // instead.
                    return info.isSeedingEnabled() ? new TorrentStats(info) : new FileListTorrent(info);

                case 4:
                    return new ParcelableItem(info);

                default:
                    return new TorrentStats(info);
            }
        }
        DownloadItem torrent = findTorrent(hash);
        if (torrent == null)
            return null;
        return torrent.status == 2 && !seeding ? new FileListTorrent(torrent) : new TorrentStats(torrent);
    }

    /**
     * Downloads are allowed while the queue is being flushed, otherwise
     * unless the wifi-only preference is set and no wifi is connected.
     */
    public final boolean canDownload() {
        if (flushing)
            return true;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        boolean onWifi = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        // With wifi_only off this is true; with wifi_only on it is true only when the active
        // network is of type wifi, and false when there is no active network.
        return !(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("wifi_only", false) && !onWifi);
    }

    /**
     * Just quickly perform a state update for a single torrent
     * to prevent the UI from having the stale states of the torrents
     */
    public final synchronized void updateRecord(TorrentInfo info) {
        // Dropping inactive downloaders keeps countActive and findDownloader limited to running
        // ones.
        if (!info.isActive()) torrents.remove(info.getInfoHash());
        DownloadItem torrent = findTorrent(info.getInfoHash());
        torrent.status = computeStatus(info);
        torrent.directory = info.getDirectory();
        torrent.progress = info.getProgress();
        if (serviceCallback != null) {
            // Each event method finds the service the same way and skips the message when no
            // service is available.
            DownloadService service = ((DownloadService.ServiceCallback) serviceCallback).serviceRef.get();
            if (service != null)
                service.handler.obtainMessage(DownloadService.MSG_DOWNLOAD_FINISHED, info).sendToTarget();
        }
    }

    public final synchronized void onDownloadStarted(TorrentInfo info) {
        DownloadItem torrent = findTorrent(info.getInfoHash());
        torrent.status = info.getStatus();
        // putIfAbsent keeps any downloader already mapped for the hash.
        torrents.putIfAbsent(info.getInfoHash(), info);

        if (serviceCallback != null) {
            DownloadService service = ((DownloadService.ServiceCallback) serviceCallback).serviceRef.get();
            if (service != null)
                service.handler.obtainMessage(DownloadService.MSG_SHOW_NOTIFICATION, info).sendToTarget();
        }
    }

    public final synchronized void onDownloadFinished(TorrentInfo info) {
        // The finished state is written as 7 directly, not read from the downloader.
        findTorrent(info.getInfoHash()).status = 7;
        torrents.putIfAbsent(info.getInfoHash(), info);
        if (serviceCallback != null) {
            DownloadService service = ((DownloadService.ServiceCallback) serviceCallback).serviceRef.get();
            if (service != null)
                service.handler.obtainMessage(DownloadService.MSG_SHOW_NOTIFICATION, info).sendToTarget();
        }
    }

    public final synchronized void recordDownload(TorrentInfo info) {
        SharedPreferences preferences = application.getSharedPreferences("ratingPreferenceFile", Context.MODE_PRIVATE);
        // The count lives in "ratingPreferenceFile" and goes up by one for each call.
        int downloads = preferences.getInt("downloadCount", 0) + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("downloadCount", downloads);
        editor.apply();
        if (serviceCallback != null) {
            DownloadService service = ((DownloadService.ServiceCallback) serviceCallback).serviceRef.get();
            if (service != null)
                service.handler.post(new DispatchTask(0, service, info));
        }
    }

    public final synchronized void syncRecord(TorrentInfo info) {
        DownloadItem item = findTorrent(info.getInfoHash());
        // Unknown hashes are ignored here, unlike in updateRecord and onDownloadStarted.
        if (item == null) return;
        item.name = info.getName();
        item.fileName = info.getFileName();
        item.totalSize = info.getTotalSize();
        item.status = computeStatus(info);
        item.directory = info.getDirectory();
        item.progress = info.getProgress();
        item.uploaded = info.getBytesUploaded();
        item.downloaded = info.getBytesDownloaded();
        item.source = info.getMetainfoPath();
        if (serviceCallback != null)
            serviceCallback.onRemoved(info.getInfoHash());
    }

    /**
     * Returns 1 when started, 2 when queued because every slot is busy, 4 when queued because
     * canDownload refused, 3 when the queue is full, and 5, 13 or 14 when the start fails.
     */
    public final synchronized int startTorrent(DownloadItem torrent) {
        TorrentInfo info = createDownloader(torrent);
        if (canDownload()) {
            // countActive counts started downloaders in torrents, so queued ones do not take a
            // slot.
            if (countActive() == maxActive)
                return enqueue(info) ? 2 : 3;
            // The record's started flag follows the start result, and the downloader enters the
            // map only on success.
            torrent.started = info.start();
            if (torrent.started) {
                torrents.put(torrent.infoHash, info);
                return 1;
            } else {
                // A failed start maps getErrorCode() to a code: 7 gives 13, 11 gives 14, anything else
                // gives 5.
                int reason = info.getErrorCode();
                return reason != 7 ? reason != 11 ? 5 : 14 : 13;
            }
        }
        // The flag is set before the attempt, so it is true even when the queue turns out to be
        // full.
        queuedWhileBlocked = true;
        return enqueue(info) ? 4 : 3;
    }

    /**
     * Starts the download when allowed and a slot is free,
     * otherwise puts it on the pending queue.
     */
    public final synchronized void resumeTorrent(TorrentInfo info) {
        if (canDownload()) {
            // Unlike startTorrent, nothing is reported: a full queue or a failed start leaves the
            // torrent neither running nor queued.
            if (countActive() == maxActive)
                enqueue(info);
            else {
                DownloadItem torrent = findTorrent(info.getInfoHash());
                torrent.started = info.start();
                if (torrent.started)
                    torrents.put(torrent.infoHash, info);
                else {
                    info.getErrorCode();
                }
            }
        } else {
            queuedWhileBlocked = true;
            enqueue(info);
        }
    }

    /**
     * Removes the torrent with the given hash from the pending queue
     */
    public final synchronized void removeFromQueue(String hash) {
        for (Iterator<TorrentInfo> it = pendingQueue.iterator(); it.hasNext(); ) {
            TorrentInfo info = it.next();
            if (!info.getInfoHash().equals(hash))
                continue;
            it.remove();
            // Only the first match is removed, and its record takes the downloader's own status
            // instead of the queued 5.
            findTorrent(hash).status = info.getStatus();
            if (serviceCallback != null)
                serviceCallback.onRemoved(hash);
            break;
        }
    }

    /**
     * Moves the started torrents and the previously queued ones back
     * onto the pending queue, then pauses every started torrent.
     */
    public final void pauseAll() {
        ArrayList list = new ArrayList();
        // Emptying the queue first lets the started downloaders take the queue's slots ahead of
        // the ones that were already waiting.
        pendingQueue.drainTo(list);
        //try pushing all the active torrents to the queue
        // until it becomes full or all are enqueued
        for (TorrentInfo downloading : torrents.values()) {
            if (!downloading.isStarted()) continue;

            // The first refused offer means the queue is full, so the remaining started
            // downloaders are not tried.
            if (!enqueue(downloading))
                break;
        }

        //requeue the previously queued torrents while there is room
        //and pause the started ones
        Iterator<TorrentInfo> it = list.iterator();
        while (it.hasNext()) {
            TorrentInfo queued = it.next();
            if (enqueue(queued))
                continue;
            // Queued downloaders that no longer fit get their status back from the downloader, and
            // serviceCallback is told their hash.
            findTorrent(queued.getInfoHash()).status = queued.getStatus();
            if (serviceCallback != null)
                serviceCallback.onRemoved(queued.getInfoHash());
        }
        // Every started downloader is stopped, including those that found no room in the queue.
        // For example, with maxActive 2 the capacity is 4: three started and three waiting leave
        // one waiting one requeued and two dropped.
        for (TorrentInfo download : torrents.values())
            if (download.isStarted())
                download.stopWithError(4);
    }

    /**
     * Resumes everything on the pending queue; the flag lets
     * canDownload() skip the network check while draining.
     */
    public final synchronized void drainQueue(boolean networkChanged) {
        // With networkChanged true, canDownload returns true for every resumeTorrent call in the
        // loop below.
        flushing = networkChanged;
        ArrayList<TorrentInfo> drained = new ArrayList<>();
        // Draining into a separate list first lets resumeTorrent enqueue back into the same queue
        // without the loop seeing those entries again.
        pendingQueue.drainTo(drained);
        for (TorrentInfo info : drained)
            resumeTorrent(info);
        // Cleared afterwards so later calls go back to the wifi check.
        flushing = false;
    }

    public final int countActive() {
        int count = 0;
        for (TorrentInfo info : torrents.values())
            if (info.isStarted())
                ++count;
        return count;
    }

    public final synchronized boolean enqueue(TorrentInfo info) {
        // offer does not block; it returns false when the queue is at capacity, and the record is
        // then left unchanged.
        boolean queued = pendingQueue.offer(info);
        if (queued) {
            DownloadItem item = findTorrent(info.getInfoHash());
            // The record is marked waiting (5) and not started, matching what computeStatus
            // reports for queued downloaders.
            item.status = 5;
            item.started = false;

            if (serviceCallback != null)
                serviceCallback.onRemoved(info.getInfoHash());
        }
        return queued;
    }

}
