/*
 * Runs torrent downloads as an Android service whose work is serialized on one background
 * HandlerThread: bound clients send Messages through the Messenger, onStartCommand turns start
 * intents into Messages, and torrent listener callbacks post back onto the same handler. Clients
 * register with MSG_GET_STATE and a mask of message codes to choose which broadcasts (state,
 * pause/resume status, seeds) they receive, for one hash or all of them. Every torrent shown gets
 * its own notification builder in the notifications map. The first of these becomes the foreground
 * notification, and a one-second MSG_UPDATE_NOTIFICATION tick refreshes them all and pushes state
 * to clients. Two other foreground notifications exist: id 23 while recovering after a sticky
 * restart, and id 1123 while downloads wait in a blocked queue. TorrentManager is a shared
 * singleton set by the first message the handler processes, and its lists are read and changed
 * inside synchronized (manager) blocks.
 */
package tormelin.torrdroid;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.AnalyticsTracker;
import ipc.TorrentOps;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class DownloadService extends Service {
  /**
   * Every code is a distinct power of two (0x800 is unused), so a Client's flags field can hold
   * several at once; only MSG_SEND_STATE, MSG_PAUSE_RESUME and MSG_SEEDS_CHANGED are tested
   * against it here.
   */
  public static final int MSG_SHOW_NOTIFICATION = 2;
  public static final int MSG_TORRENT_UPDATE = 4;
  public static final int MSG_STOP_ALL = 8;
  private static final int MSG_INITIALIZE_MANAGER = 16;
  private static final int MSG_PAUSE_RESUME = 0x00000020;
  private static final int MSG_GET_STATE = 0x40;
  private static final int MSG_SEND_STATE = 0x80;
  private static final int MSG_DELETE_TORRENT = 0x100;
  public static final int MSG_DELETE_TORRENTS = 0x200;
  private static final int MSG_CAN_PAUSE = 0x400;
  public static final int MSG_REMOVE_CLIENT = 0x1000;
  private static final int MSG_UPDATE_NOTIFICATION = 0x2000;
  private static final int MSG_ADD_DOWNLOAD = 0x4000;
  public static final int MSG_RESUME_ALL = 0x8000;
  public static final int MSG_CHANGE_PRIORITY = 0x10000;
  public static final int MSG_DOWNLOAD_FINISHED = 0x20000;
  private static final int MSG_SEEDS_CHANGED = 0x40000;
  public static final int MSG_SEQUENTIAL_CHANGED = 0x80000;
  public static final int MSG_RENAME_TORRENT = 0x00100000;
  public static final int MSG_SET_DOWNLOAD_LIMIT = 0x00200000;
  public static final int MSG_SET_UPLOAD_LIMIT = 0x00400000;
  public static final int MSG_SET_SAVE_PATH = 0x00800000;
  public static final int MSG_SET_FILE_PRIORITIES = 0x01000000;
  public static final int MSG_GET_MAGNET = 0x2000000;
  public static final int MSG_TRACKERS_CHANGED = 0x4000000;
  private static final int MSG_START_TORRENT = 0x8000000;
  private static final int MSG_STOP_TORRENT = 0x10000000;
  private static final int MSG_RECOVER_TORRENTS = 0x20000000;

  /**
   * Number of random draws getNotificationId makes before giving up.
   */
  private static final int MIN_NUM_NOTIFICATIONS = 5;

  /**
   * Runs on the HandlerThread created in onCreate; every message and posted runnable for this
   * service executes there in arrival order.
   */
  public ServiceHandler handler;
  /**
   * Set by onStartCommand and cleared on every stop path; when false, code about to call
   * startForeground first starts this service so it is running at that call.
   */
  public volatile boolean started = false;
  public Messenger messenger;
  public TorrentManager torrentManager;
  /**
   * Builder of the torrent notification currently attached through startForeground;
   * onDownloadFinished compares against it to know when another entry must take over.
   */
  public NotificationCompat.Builder currentBuilder;
  /**
   * True after showWaitingNotification has made notification 1123 the foreground one;
   * updateForegroundState clears it.
   */
  public boolean inForeground;
  public DownloadServiceReceiver connectivityReceiver;
  /**
   * Non-null while the recovery notification (id 23) is the foreground one; the first torrent
   * notification clears it, which also keeps the delayed recovery check from stopping the service.
   */
  public Notification checkNotification;

  /**
   * Filled by MSG_GET_STATE and emptied by MSG_REMOVE_CLIENT; a Messenger that registers twice
   * gets two entries.
   */
  public final ArrayList<Client> clients = new ArrayList<>();
  /**
   * An entry means the torrent has an ongoing progress notification; an empty map signals that no
   * download needs the service in the foreground.
   */
  public final HashMap<TorrentInfo, NotificationCompat.Builder> notifications = new HashMap<>();
  /**
   * Keyed by info hash, so an id outlives the torrent's entry in notifications, and its completion
   * notice replaces the progress one under the same id.
   */
  public final HashMap<String, Integer> notificationIds = new HashMap<>();
  public final Random random = new Random();

  /**
   * Starts the download item with the given hash under the manager lock; used for each hash in a
   * MSG_RESUME_ALL list.
   */
  public static void queueItem(DownloadService service, String hash) {
    TorrentManager manager = service.torrentManager;
    synchronized (manager) {
      manager.startTorrent(manager.findTorrent(hash));
    }
  }

  /**
   * Runs when the system restarts the sticky service with a null intent. It clears old
   * notifications and makes the service foreground unless the running-service list shows it
   * already is. It then requeues items that were waiting but never started, and stops the service
   * when there was nothing to requeue.
   */
  public static void recoverDownloads(DownloadService service) {
    crash.CrashLogger.getInstance().log("onRecovery called");
    NotificationManagerCompat.from(service).cancelAll();
    String cls = DownloadService.class.getName();
    ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
    boolean inForeground = false;
    // getRunningServices reports this service's current foreground flag; if the service is already
    // foreground, no checking notification is needed.
    for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (info.service.getClassName().equals(cls)) {
        inForeground = info.foreground;
        break;
      }
    }
    if (!inForeground) {
      try {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "Download");
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(service.getString(R.string.checking_downloads_notif));
        service.checkNotification = builder.build();
        // Id 23 is the checking notification; MSG_SHOW_NOTIFICATION cancels it by this id when a
        // torrent notification takes over.
        service.startForeground(23, service.checkNotification);
        // Gives requeued torrents 4 seconds to show a notification; stopDownloadService also
        // removes this runnable, so it does not run after an earlier stop.
        service.handler.postDelayed(() -> {
          // Nothing took over the foreground: no recovered torrent got a notification.
          if (service.checkNotification != null && service.notifications.isEmpty()) {
            service.stopDownloadService();
          }
        }, 4000L);
      } catch (IllegalStateException e) {
        // ForegroundServiceStartNotAllowedException extends IllegalStateException and exists only
        // from Android S, so the version check comes before the instanceof; any other
        // IllegalStateException propagates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && e instanceof ForegroundServiceStartNotAllowedException) {
          e.printStackTrace();
          crash.CrashLogger.getInstance().recordException(e);
          service.stopDownloadService();
          return;
        } else {
          throw e;
        }
      }
    }
    int numQueued = 0;
    TorrentManager torrentManager = service.torrentManager;
    synchronized (torrentManager) {
      for (DownloadItem item : (ArrayList<DownloadItem>) torrentManager.torrentList) {
        // pending items that are not yet in the session get queued again
        if (item.status != 1 || item.started) continue;
        torrentManager.startTorrent(item);
        numQueued++;
      }
      // Reports how many items were left waiting without running; for example, three such items
      // log quantity 3.
      if (numQueued > 0) {
        Bundle b = new Bundle();
        b.putInt("quantity", numQueued);
        FirebaseAnalytics.getInstance(torrentManager.application)
            .logEvent("startedFaulty", b);
      }
    }
    // With nothing requeued, no torrent will take the foreground, so the service stops now instead
    // of waiting for the delayed check.
    if (numQueued == 0) {
      service.stopDownloadService();
    }
  }

  /**
   * Pushes one torrent's current state to every client whose flags include MSG_SEND_STATE and
   * whose hash is null or equal. Version 2 clients get a TorrentSnapshot; all others get the
   * legacy torrent state.
   */
  public static void notifyStateChanged(DownloadService service, String hash) {
    for (Client client : service.clients) {
      if (client.matches(MSG_SEND_STATE, hash)) {
        if (client.version == 2) {
          TorrentOps.sendState(client.replyTo, service.torrentManager.getSnapshot(hash));
          continue;
        }
        TorrentOps.sendLegacyState(client.replyTo, service.torrentManager.getTorrentState(hash));
      }
    }
  }

  /**
   * Removes a torrent by hash whether it is running or only stored. A running torrent is removed
   * through its TorrentInfo. Otherwise the saved item's session handle, files, resume and settings
   * files, list entry and stored record are removed here. In both cases an analytics event records
   * the hash, whether files were deleted, the name cut to 100 characters and the progress.
   */
  public static void deleteTorrent(DownloadService service, String hash, boolean deleteFiles) {
    TorrentManager manager = service.torrentManager;
    synchronized (manager) {
      // A null hash is only logged; the lookups below then decide whether anything is removed.
      if (hash == null) {
        crash.CrashLogger.getInstance().log("Invalid argument, infoHash = null");
      }
      Bundle bundle = new Bundle();
      bundle.putString("hash", hash);
      bundle.putBoolean("withFiles", deleteFiles);
      // Taken off the pending queue first so it cannot be started again while being deleted.
      manager.removeFromQueue(hash);
      TorrentInfo torrentInfo = manager.findDownloader(hash);
      if (torrentInfo != null) {
        torrentInfo.remove(deleteFiles);
        String name = torrentInfo.getName();
        // A 250-character name is reported as its first 100 characters; a shorter name is sent
        // whole.
        bundle.putString("name", name.substring(0, Math.min(name.length(), 100)));
        bundle.putString("codePath", "downloader");
        bundle.putFloat("progress", torrentInfo.getProgress());
      } else {
        DownloadItem item = manager.findTorrent(hash);
        // An unknown hash means there is nothing to delete, and no analytics event is logged.
        if (item == null) {
          crash.CrashLogger.getInstance().log("deleteTorrent : item is null for infohash " + hash);
          return;
        }
        // A stopped torrent's handle may still be in the session.
        app.torrent.SessionManager.getInstance(service).removeTorrent(org.libtorrent4j.Sha1Hash.parseHex(hash), deleteFiles);
        if (deleteFiles) {
          AppUtils.deleteRecursive(TorrentInfo.resolveFile(item.directory, item.fileName));
        }
        new File(item.resumeFile).delete();
        new File(item.settingsFile).delete();
        File tempFile = null;
        // The source file is deleted only when the item's status is not 3, its total size is
        // non-zero and the file exists.
        if (item.status != 3 && item.totalSize != 0L) {
          File file = new File(item.source);
          if (file.exists()) {
            tempFile = file;
          }
        }
        if (tempFile != null) {
          tempFile.delete();
        }
        // Java monitors are reentrant, so this inner lock on the manager already held does not
        // block.
        synchronized (manager) {
          manager.torrentList.remove(item);
        }
        TorrentStore.getInstance(manager.application).deleteTorrent(hash);
        String name = item.name;
        bundle.putString("name", name.substring(0, Math.min(name.length(), 100)));
        bundle.putString("codePath", "item");
        bundle.putFloat("progress", item.progress);
      }
      AnalyticsTracker.instance.logEvent("download_deleted", bundle);
    }
  }

  /**
   * Puts the item at the top of the list unless it is already there, so re-adding a known item
   * only starts it again. The state returned by startTorrent is sent, outside the lock, to clients
   * registered for MSG_PAUSE_RESUME on this hash or on all hashes.
   */
  public static void addDownload(DownloadService service, DownloadItem item) {
    TorrentManager manager = service.torrentManager;
    int state;
    synchronized (manager) {
      if (!manager.torrentList.contains(item)) {
        manager.torrentList.add(0, item);
      }
      state = manager.startTorrent(item);
    }
    for (Client client : service.clients) {
      if (client.matches(MSG_PAUSE_RESUME, item.infoHash)) {
        if (client.version == 2) {
          TorrentOps.sendStatus(client.replyTo, service.torrentManager.getSnapshot(item.infoHash), state);
          continue;
        }
        TorrentOps.sendLegacyStatus(client.replyTo, service.torrentManager.getTorrentState(item.infoHash), state);
      }
    }
  }

  /**
   * Called when a torrent stops being active; because its builder is removed first, a second call
   * for the same torrent does nothing. It then decides what keeps the service foreground. The
   * waiting notification does if items queued while blocked remain; another torrent's notification
   * does if the removed one was foreground; otherwise the service stops.
   */
  public static void onDownloadFinished(DownloadService service, TorrentInfo torrentInfo) {
    NotificationCompat.Builder builder = service.notifications.remove(torrentInfo);
    if (builder != null) {
      // Read before the notification changes; status 2 is the case that gets a completion notice
      // below.
      final int state = torrentInfo.getStatus();
      if (service.notifications.isEmpty()) {
        boolean queuedItems;
        TorrentManager manager = service.torrentManager;
        synchronized (manager) {
          // The waiting notification needs both the queuedWhileBlocked flag and a non-empty
          // pending queue; either one alone lets the service stop.
          queuedItems = manager.queuedWhileBlocked && manager.pendingQueue.size() > 0;
        }
        if (queuedItems) {
          service.showWaitingNotification();
        } else {
          service.stopDownloadService();
        }
        service.currentBuilder = null;
      } else if (builder.equals(service.currentBuilder)) {
        // HashMap iteration order is unspecified, so which remaining torrent becomes the
        // foreground one is arbitrary.
        Map.Entry<TorrentInfo, NotificationCompat.Builder> nextEntry =
            service.notifications.entrySet().iterator().next();
        service.currentBuilder = nextEntry.getValue();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
          // Below Android S, the old foreground notification is detached before switching; it is
          // cancelled by id a few lines down.
          service.stopForeground(STOP_FOREGROUND_DETACH);
        }
        // Each torrent keeps its own id, so promoting one reuses the notification already on
        // screen.
        service.startForeground(service.getNotificationId(nextEntry.getKey()), service.currentBuilder.build());
      }
      int notificationId = service.getNotificationId(torrentInfo);
      // The progress notification is removed in every case; only a torrent whose status is 2 gets
      // one back.
      NotificationManagerCompat.from(service).cancel(null, notificationId);
      if (state == 2) {
        String msg = service.getString(R.string.download_complete);
        String longMsg =
            service.getString(R.string.download_completed, torrentInfo.getName());
        // The removed builder is reused under the same id and turned into a dismissible,
        // non-ongoing message on the completion channel, with no progress bar.
        builder.setContentTitle(msg);
        builder.setChannelId("Download complete");
        builder.setContentText(longMsg);
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        NotificationManagerCompat.from(service).notify(notificationId, builder.build());
      }
    }
  }

  /**
   * Ids are cached by getInfoHash(), the same value sent to clients as the hash, so a torrent keeps
   * one id for the life of the service. A random id is rejected if it is 0 (startForeground
   * refuses 0), one of the ids used here (2, 23, 1123) or the other listed values, or already
   * assigned. After 5 rejections in a row this throws.
   */
  public final int getNotificationId(TorrentInfo torrentInfo) {
    String comment = torrentInfo.getInfoHash();
    Integer notificationId = notificationIds.get(comment);
    if (notificationId != null) {
      return notificationId;
    }
    final int numIds = MIN_NUM_NOTIFICATIONS;
    for (int i = 0; i < numIds; i++) {
      final Integer randInt = random.nextInt();
      int intVal = randInt;
      boolean disallowedId = (
          intVal == 0
              || intVal == 1123
              || intVal == 2358
              || intVal == 3458
              || intVal == 112
              || intVal == 1235
              || intVal == 23
              || intVal == 2
      );
      // containsValue scans every id assigned so far, so each draw costs time linear in the number
      // of torrents seen.
      if (disallowedId || notificationIds.containsValue(randInt)) {
        // existing id or reserved id generated, try again
        continue;
      }
      notificationIds.put(comment, randInt);
      return randInt;
    }
    throw new RuntimeException("couldn't get notification id");
  }

  /**
   * Maps a TorrentInfo status to a notification title: 4, 6 and 7 have their own strings, and
   * every other value shows the downloading title.
   */
  public final String getStatusText(int status) {
    switch (status) {
      case 4:
        return getString(R.string.moving);
      case 6:
        return getString(R.string.pref_title_seeding);
      case 7:
        return getString(R.string.checking_files);
    }
    return getString(R.string.downloading);
  }

  /**
   * Makes an ongoing notification with id 1123 the foreground one. Its Close and Resume all
   * actions broadcast stopAll and resumeAll to NotificationBroadcast, and a tap opens MainActivity
   * on page 2. Any failure is recorded and swallowed, which leaves inForeground unchanged.
   */
  public final void showWaitingNotification() {
    try {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Download");
      Intent downloadsIntent = new Intent(this, MainActivity.class);
      downloadsIntent.putExtra("page", 2);
      // Both broadcast PendingIntents use request code 0; their different actions keep them
      // distinct, so one does not replace the other.
      Intent closeIntent = new Intent(this, NotificationBroadcast.class);
      closeIntent.setAction("stopAll");
      Intent playIntent = new Intent(this, NotificationBroadcast.class);
      playIntent.setAction("resumeAll");
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addNextIntent(downloadsIntent);
      // Adds the back stack for the Intent (but not the Intent itself)
      stackBuilder.addParentStack(MainActivity.class);
      PendingIntent pendingIntent =
          stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT |
              PendingIntent.FLAG_IMMUTABLE);
      builder.setOngoing(true);
      builder.setAutoCancel(false);
      builder.setContentIntent(pendingIntent);
      builder.setSmallIcon(R.drawable.notification_icon);
      builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
      builder.setContentTitle(getString(R.string.notif_title_wifi));
      builder.setContentText(getString(R.string.notif_message_wifi_waiting));
      String closeTitle = getString(R.string.close);
      PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent,
          PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(new NotificationCompat.Action(
          R.drawable.baseline_power_settings_new_black_24dp, closeTitle, closePendingIntent));
      String playTitle = getString(R.string.resume_all);
      PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 0, playIntent,
          PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(new NotificationCompat.Action(
          R.drawable.ic_play_arrow_white_24dp, playTitle, playPendingIntent));
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
      builder.setWhen(System.currentTimeMillis());

      // When not yet started, the service first starts itself (as a foreground service from
      // Android O) so it is running when startForeground is called.
      if (!started) {
        Intent startIntent = new Intent(this, DownloadService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(startIntent);
        } else startService(startIntent);
      }
      startForeground(1123, builder.build());
      inForeground = true;
    } catch (Exception e) {
      e.printStackTrace();
      crash.CrashLogger.getInstance().recordException(e);
    }
  }

  /**
   * Clears every pending message and runnable on the handler, then drops the foreground
   * notification and stops the service. That includes the one-second update tick, the recovery
   * check and any queued client requests. started is cleared first, so later notification code
   * restarts the service if needed.
   */
  public final void stopDownloadService() {
    started = false;
    handler.removeCallbacksAndMessages(null);
    stopForeground(true);
    stopSelf();
  }

  /**
   * Leaves the waiting state. With no torrent notifications the service stops; otherwise a torrent
   * notification already holds the foreground, and only notification 1123 is cancelled.
   */
  public final void updateForegroundState() {
    try {
      if (notifications.isEmpty()) {
        stopDownloadService();
      } else {
        NotificationManagerCompat.from(this).cancel(null, 1123);
      }
      inForeground = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Binding clients get the Messenger's binder, so every request they send arrives as a Message on
   * the handler thread.
   */
  @Override
  public final IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  /**
   * The handler thread exists before anything can send messages. MSG_INITIALIZE_MANAGER is queued
   * first, so torrentManager is set before any later start command or client message on the same
   * queue is handled.
   */
  @Override
  public final void onCreate() {
    HandlerThread thread =
        new HandlerThread("DownloadServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    handler = new ServiceHandler(thread.getLooper());
    messenger = new Messenger(handler);
    handler.obtainMessage(MSG_INITIALIZE_MANAGER).sendToTarget();

    if (connectivityReceiver == null) {
      connectivityReceiver = new DownloadServiceReceiver(this);
    }
    // Connectivity changes and the app's own Wi-Fi settings broadcast both go to
    // DownloadServiceReceiver.
    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    intentFilter.addAction("tormelin.torrdroid.WIFI_SETTINGS_CHANGED");
    registerReceiver(connectivityReceiver, intentFilter);
  }

  @Override
  public final void onDestroy() {
    started = false;
    DownloadServiceReceiver receiver = this.connectivityReceiver;
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
    // quitSafely lets messages that are already due finish and drops delayed ones before the
    // thread ends.
    handler.getLooper().quitSafely();
    super.onDestroy();
  }

  @Override
  public final void onLowMemory() {
  }

  /**
   * Every start marks the service started and turns the intent into a message: a downloadItem
   * extra adds that download, resumeAll resumes with arg1 set to 1, and stopAll stops everything.
   * A null intent is what the system passes when it restarts a START_STICKY service, and it
   * triggers recovery.
   */
  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    started = true;
    if (intent != null) {
      if (intent.hasExtra("downloadItem")) {
        Message msg = handler.obtainMessage();
        // All extras are passed on, so the handler reads the parcel under the same downloadItem
        // key.
        msg.setData(intent.getExtras());
        msg.what = MSG_ADD_DOWNLOAD;
        msg.sendToTarget();
      } else if ("resumeAll".equals(intent.getAction())) {
        handler.obtainMessage(MSG_RESUME_ALL, 1, 0).sendToTarget();
      } else if ("stopAll".equals(intent.getAction())) {
        handler.obtainMessage(MSG_STOP_ALL).sendToTarget();
      }
    } else {
      handler.obtainMessage(MSG_RECOVER_TORRENTS)
          .sendToTarget();
    }
    return START_STICKY;
  }

  @Override
  public final void onTrimMemory(int level) {
  }

  @Override
  public final boolean stopService(Intent name) {
    // Records the number of notifications and active downloads, plus an exception, in the crash
    // log before delegating.
    started = false;
    crash.CrashLogger crashLogger = crash.CrashLogger.getInstance();
    crashLogger.setCustomKey("numNotifications", Integer.toString(notifications.size()));
    crash.CrashLogger crashLogger1 = crash.CrashLogger.getInstance();
    crashLogger1.setCustomKey("numDownloads", Integer.toString(torrentManager.countActive()));
    crash.CrashLogger.getInstance()
        .recordException(new Exception("stopService was called by system"));
    return super.stopService(name);
  }

  /**
   * A registered receiver of broadcasts: version 2 selects the snapshot format, flags is a mask of
   * MSG_ codes, and a null hash subscribes to every torrent.
   */
  public static final class Client {
    public Messenger replyTo;
    public int version;
    public int flags;
    public String hash;

    public Client(Messenger replyTo, int version, int flags, String hash) {
      this.replyTo = replyTo;
      this.version = version;
      this.flags = flags;
      this.hash = hash;
    }

    /**
     * Example: flags MSG_SEND_STATE | MSG_PAUSE_RESUME with a null hash match both broadcasts for
     * any torrent. With a hash set, they match only that torrent, and a flag outside the mask
     * never matches.
     */
    public final boolean matches(int flag, String infoHash) {
      if ((flag & flags) != 0) {
        return hash == null || hash.equals(infoHash);
      }
      return false;
    }
  }

  /**
   * Listener installed on TorrentManager that moves torrent events onto the service's handler
   * thread. It holds the service weakly so the singleton manager does not keep a destroyed service
   * reachable; events arriving after collection are dropped.
   */
  public static final class ServiceCallback implements TorrentInfo.TorrentListener {
    public WeakReference<DownloadService> serviceRef;

    public ServiceCallback(DownloadService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public final void onUpdate(TorrentInfo torrentInfo) {
      DownloadService service = serviceRef.get();
      if (service != null) {
        // Handled by MSG_TORRENT_UPDATE on the handler thread.
        service.handler.obtainMessage(MSG_TORRENT_UPDATE, torrentInfo)
            .sendToTarget();
      }
    }

    @Override
    public final void onRemoved(String infoHash) {
      DownloadService service = serviceRef.get();
      if (service != null) {
        service.handler.post(() -> notifyStateChanged(service, infoHash));
      }
    }
  }

  /**
   * Dispatches every request and internal event by message code; one looper thread runs it, so no
   * two cases run at the same time.
   */
  public final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(Message message) {
      switch (message.what) {
        // Creates a torrent's notification the first time the torrent is reported and makes sure
        // the update tick is running. A torrent already in the map only gets its clients updated.
        case MSG_SHOW_NOTIFICATION: {
          DownloadService service = DownloadService.this;
          TorrentInfo torrentInfo = (TorrentInfo) message.obj;
          if (!service.notifications.containsKey(torrentInfo)) {
            String statusText = service.getStatusText(torrentInfo.getStatus());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "Download");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
            Intent downloadsIntent = new Intent(service, MainActivity.class);
            downloadsIntent.putExtra("page", 2);
            stackBuilder.addNextIntent(downloadsIntent);
            stackBuilder.addParentStack(MainActivity.class);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setColor(ContextCompat.getColor(service, R.color.colorPrimary));
            builder.setContentTitle(statusText);
            builder.setContentText(torrentInfo.getName());
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setWhen(System.currentTimeMillis());
            builder.setOnlyAlertOnce(true);
            // Progress is a fraction; the cast truncates, so 0.456 becomes 45.
            int progress = (int) (torrentInfo.getProgress() * 100.0F);
            builder.setProgress(100, progress, false);
            // The id is fetched before the put, so a failure to find one leaves the map unchanged.
            int notificationId = service.getNotificationId(torrentInfo);
            service.notifications.put(torrentInfo, builder);
            // Only the first torrent notification takes the foreground; later ones are posted as
            // ordinary notifications.
            if (service.notifications.size() == 1) {
              try {
                if (!service.started) {
                  Intent startIntent = new Intent(service, DownloadService.class);
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    service.startForegroundService(startIntent);
                  } else {
                    service.startService(startIntent);
                  }
                }
                service.startForeground(notificationId, builder.build());
                service.currentBuilder = builder;
                // The waiting notification is no longer needed; the map is non-empty here, so
                // updateForegroundState only cancels 1123.
                if (service.inForeground) {
                  service.updateForegroundState();
                }
                if (service.checkNotification != null) {
                  service.checkNotification = null;
                  NotificationManagerCompat.from(service).cancel(null, 23);
                }
              } catch (Exception e) {
                // From Android S, starting the foreground from the background throws
                // ForegroundServiceStartNotAllowedException. Only that case is handled here;
                // everything else is rethrown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || !(e instanceof ForegroundServiceStartNotAllowedException)) {
                  throw e;
                }
                e.printStackTrace();
                crash.CrashLogger.getInstance().recordException(e);
                service.stopDownloadService();
                // The torrent is stopped with error 12, and a notification with the fixed id 2,
                // carrying the hash, asks the user to open the app.
                torrentInfo.stopWithError(12);
                // the app may not start a foreground service, so ask the user to open it instead
                String title = service.getString(R.string.download_ready_title);
                String body = service.getString(R.string.download_ready_body, torrentInfo.getName());
                Intent openIntent = new Intent(service, MainActivity.class);
                openIntent.putExtra("page", 2);
                openIntent.putExtra("hash", torrentInfo.getInfoHash());
                openIntent.putExtra("notification_id", 2);
                Intent closeIntent = new Intent(service, NotificationBroadcast.class);
                closeIntent.setAction("close");
                closeIntent.putExtra("notification_id", 2);
                TaskStackBuilder openStackBuilder = TaskStackBuilder.create(service);
                openStackBuilder.addNextIntent(openIntent);
                openStackBuilder.addParentStack(MainActivity.class);
                PendingIntent openPendingIntent = openStackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
                NotificationCompat.Builder readyBuilder = new NotificationCompat.Builder(service, "Download");
                readyBuilder.setAutoCancel(true);
                readyBuilder.setContentIntent(openPendingIntent);
                readyBuilder.setSmallIcon(R.drawable.notification_icon);
                readyBuilder.setColor(ContextCompat.getColor(service, R.color.colorPrimary));
                readyBuilder.setContentTitle(title);
                readyBuilder.setContentText(body);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(body);
                readyBuilder.setStyle(bigTextStyle);
                String closeTitle = service.getString(R.string.close);
                PendingIntent closePendingIntent =
                    PendingIntent.getBroadcast(service, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
                readyBuilder.addAction(new NotificationCompat.Action(R.drawable.baseline_power_settings_new_black_24dp,
                    closeTitle, closePendingIntent));
                readyBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notificationManager.notify(2, readyBuilder.build());
                Bundle bundle = new Bundle();
                bundle.putString("hash", torrentInfo.getInfoHash());
                AnalyticsTracker.instance.logEvent("appBackgroundNotificationShown", bundle);
              }
            } else {
              NotificationManagerCompat.from(service).notify(notificationId, builder.build());
            }
          }
          // hasMessages keeps at most one tick scheduled, however many torrents are shown.
          if (!hasMessages(MSG_UPDATE_NOTIFICATION)) {
            sendEmptyMessageDelayed(MSG_UPDATE_NOTIFICATION, 1000L);
          }
          notifyStateChanged(DownloadService.this, ((TorrentInfo) message.obj).getInfoHash());
          break;
        }
        // A torrent that stopped being active goes through onDownloadFinished first. The waiting
        // notification is dropped unless items are still queued while blocked. Clients registered
        // for MSG_SEEDS_CHANGED then get the torrent's state with its error code.
        case MSG_TORRENT_UPDATE: {
          TorrentInfo torrentInfo = (TorrentInfo) message.obj;
          if (!torrentInfo.isActive()) {
            onDownloadFinished(DownloadService.this, torrentInfo);
          }
          if (inForeground) {
            boolean queuedItems;
            TorrentManager manager = torrentManager;
            synchronized (manager) {
              queuedItems = manager.queuedWhileBlocked && manager.pendingQueue.size() > 0;
            }
            if (!queuedItems) {
              updateForegroundState();
            }
          }
          String infoHash = torrentInfo.getInfoHash();
          int errorCode = torrentInfo.getErrorCode();
          for (Client client : clients) {
            if (client.matches(MSG_SEEDS_CHANGED, infoHash)) {
              if (client.version == 2) {
                TorrentOps.sendSeeds(client.replyTo, torrentManager.getSnapshot(infoHash), errorCode);
                continue;
              }
              TorrentOps.sendLegacySeeds(client.replyTo, torrentManager.getTorrentState(infoHash), errorCode);
            }
          }
          break;
        }
        // Stops every running torrent with error 0, then resets each queued item's status to 0 and
        // reports it through serviceCallback. It then stops the service and sends MSG_STOP_ALL to
        // every client that has a reply Messenger, whatever its flags.
        case MSG_STOP_ALL: {
          TorrentManager manager = torrentManager;
          synchronized (manager) {
            for (TorrentInfo torrentInfo : manager.torrents.values()) {
              torrentInfo.stopWithError(0);
            }
            while (!manager.pendingQueue.isEmpty()) {
              TorrentInfo torrentInfo = manager.pendingQueue.poll();
              manager.findTorrent(torrentInfo.getInfoHash()).status = 0;
              TorrentInfo.TorrentListener listener = manager.serviceCallback;
              if (listener != null) {
                listener.onUpdate(torrentInfo);
              }
            }
          }
          // stopDownloadService also empties the handler queue, which includes the
          // MSG_TORRENT_UPDATE messages the callback just posted.
          stopDownloadService();
          for (Client client : clients) {
            Messenger replyTo = client.replyTo;
            if (replyTo == null) continue;
            Message msg = Message.obtain();
            msg.what = MSG_STOP_ALL;
            try {
              replyTo.send(msg);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
          break;
        }
        // Creates the shared TorrentManager on first use; the second check inside the class lock
        // keeps a second instance from being made if another thread set one meanwhile. It then
        // routes the manager's torrent events to this service.
        case MSG_INITIALIZE_MANAGER: {
          Application application = getApplication();
          TorrentManager instance = TorrentManager.instance;
          if (instance == null) {
            synchronized (TorrentManager.class) {
              instance = TorrentManager.instance;
              if (instance == null) {
                instance = new TorrentManager(application);
                TorrentManager.instance = instance;
              }
            }
          }
          torrentManager = instance;
          torrentManager.serviceCallback = new ServiceCallback(DownloadService.this);
          break;
        }
        // Toggles one torrent and reports the resulting state code to clients registered for
        // MSG_PAUSE_RESUME. The code is chosen in order: item status 7 gives 7, and a started item
        // is stopped and gives 6. Status 4 gives 10, status 5 is taken off the queue and gives 8,
        // and any other status is started and returns startTorrent's code.
        case MSG_PAUSE_RESUME: {
          String infoHash = message.getData().getString("hash");
          TorrentManager manager = torrentManager;
          int state;
          synchronized (manager) {
            DownloadItem item = manager.findTorrent(infoHash);
            if (item == null) {
              crash.CrashLogger.getInstance().log("togglePauseResume : item is null for infohash " + infoHash);
              // This break leaves the switch, so an unknown hash sends no reply.
              break;
            }
            if (item.status == 7) {
              state = 7;
            } else if (item.started) {
              TorrentInfo torrentInfo = manager.findDownloader(item.infoHash);
              if (torrentInfo != null) {
                torrentInfo.stopWithError(0);
              }
              state = 6;
            } else if (item.status == 4) {
              state = 10;
            } else if (item.status != 5) {
              state = manager.startTorrent(item);
            } else {
              manager.removeFromQueue(infoHash);
              state = 8;
            }
          }
          // Code 4 shows the waiting notification if it is not already foreground; code 8 leaves
          // the waiting state when the service is in it.
          if (state == 4) {
            if (!inForeground) {
              showWaitingNotification();
            }
          } else if (state == 8 && inForeground) {
            updateForegroundState();
          }
          for (Client client : clients) {
            if (client.matches(MSG_PAUSE_RESUME, infoHash)) {
              if (client.version == 2) {
                TorrentOps.sendStatus(client.replyTo, torrentManager.getSnapshot(infoHash), state);
                continue;
              }
              TorrentOps.sendLegacyStatus(client.replyTo, torrentManager.getTorrentState(infoHash), state);
            }
          }
          break;
        }
        // Registers the sender as a client, using arg1 as version, arg2 as flags and the hash
        // extra, then replies once with MSG_GET_STATE. Version 2 gets a single snapshot for its
        // hash; any other version gets the legacy state of every item in the list. The client
        // stays registered even when there is no reply Messenger.
        case MSG_GET_STATE: {
          Client client = new Client(message.replyTo, message.arg1, message.arg2,
              message.getData().getString("hash"));
          clients.add(client);
          if (client.version == 2) {
            Messenger replyTo = client.replyTo;
            TorrentSnapshot state = torrentManager.getSnapshot(client.hash);
            if (replyTo == null) {
              break;
            }
            Message msg = Message.obtain();
            msg.what = MSG_GET_STATE;
            Bundle bundle = new Bundle();
            bundle.putParcelable("state", state);
            msg.setData(bundle);
            try {
              replyTo.send(msg);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
            break;
          }
          Messenger replyTo = client.replyTo;
          TorrentManager manager = torrentManager;
          // States are collected under the lock, and sending happens after it is released.
          ArrayList states = new ArrayList<>();
          synchronized (manager) {
            for (DownloadItem item : (ArrayList<DownloadItem>) manager.torrentList) {
              states.add(manager.getTorrentState(item.infoHash));
            }
          }
          if (replyTo == null) {
            break;
          }
          Message msg = Message.obtain();
          msg.what = MSG_GET_STATE;
          Bundle bundle = new Bundle();
          bundle.putParcelableArrayList("states", states);
          msg.setData(bundle);
          try {
            replyTo.send(msg);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }
        case MSG_SEND_STATE: {
          String infoHash = message.getData().getString("hash");
          notifyStateChanged(DownloadService.this, infoHash);
          break;
        }
        case MSG_DELETE_TORRENT: {
          String infoHash = message.getData().getString("hash");
          boolean deleteFiles = message.getData().getBoolean("withFiles");
          deleteTorrent(DownloadService.this, infoHash, deleteFiles);
          break;
        }
        case MSG_DELETE_TORRENTS: {
          Bundle data = message.getData();
          ArrayList<String> hashes = data.getStringArrayList("hashes");
          boolean deleteFiles = data.getBoolean("withFiles");
          for (String hash : hashes) {
            deleteTorrent(DownloadService.this, hash, deleteFiles);
          }
          break;
        }
        // Replies 9 when a running downloader exists and tryCancelMove returns false. Otherwise it
        // replies 11, which covers both no running downloader and a cancelled move.
        case MSG_CAN_PAUSE: {
          String infoHash = message.getData().getString("hash");
          Messenger replyTo = message.replyTo;
          TorrentInfo torrentInfo = torrentManager.findDownloader(infoHash);
          int result = torrentInfo != null && !torrentInfo.tryCancelMove() ? 9 : 11;
          if (replyTo == null) {
            break;
          }
          Message msg = Message.obtain();
          msg.what = MSG_CAN_PAUSE;
          msg.arg1 = result;
          try {
            replyTo.send(msg);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }
        // Removes only the first client whose Messenger equals the sender's; Objects.equals lets a
        // null replyTo match a client registered without one.
        case MSG_REMOVE_CLIENT: {
          Messenger replyTo = message.replyTo;
          for (final Iterator<Client> it = clients.iterator(); it.hasNext(); ) {
            if (Objects.equals(it.next().replyTo, replyTo)) {
              it.remove();
              break;
            }
          }
          break;
        }
        // Each tick refreshes every torrent notification's title and progress, pushes state to
        // clients and reschedules itself. Once the map is empty, the tick ends until
        // MSG_SHOW_NOTIFICATION starts it again.
        case MSG_UPDATE_NOTIFICATION: {
          NotificationManagerCompat notificationManager = NotificationManagerCompat.from(DownloadService.this);
          if (!notifications.isEmpty()) {
            for (Map.Entry<TorrentInfo, NotificationCompat.Builder> entry : notifications.entrySet()) {
              TorrentInfo torrentInfo = entry.getKey();
              NotificationCompat.Builder builder = entry.getValue();
              builder.setContentTitle(getStatusText(torrentInfo.getStatus()));
              int progress = (int) (torrentInfo.getProgress() * 100.0F);
              builder.setProgress(100, progress, false);
              notificationManager.notify(getNotificationId(torrentInfo), builder.build());
              notifyStateChanged(DownloadService.this, torrentInfo.getInfoHash());
            }
            sendEmptyMessageDelayed(MSG_UPDATE_NOTIFICATION, 1000L);
          }
          break;
        }
        case MSG_ADD_DOWNLOAD: {
          DownloadItem item = (DownloadItem) message.getData().getParcelable("downloadItem");
          addDownload(DownloadService.this, item);
          break;
        }
        // Without a hash list, the whole queue is drained, passing true when arg1 is 1 as
        // onStartCommand sends it; with a list, each hash is started on its own.
        case MSG_RESUME_ALL: {
          ArrayList<String> hashes = message.getData().getStringArrayList("hashes");
          if (hashes == null) {
            torrentManager.drainQueue(message.arg1 == 1);
            break;
          }
          for (String hash : hashes) {
            queueItem(DownloadService.this, hash);
          }
          break;
        }
        // Stops the running downloader of each listed hash with error 0; a hash without a running
        // downloader is skipped.
        case MSG_CHANGE_PRIORITY:
          for (String hash : message.getData().getStringArrayList("hashes")) {
            TorrentManager manager = torrentManager;
            TorrentInfo torrentInfo = manager.findDownloader(manager.findTorrent(hash).infoHash);
            if (torrentInfo != null) {
              torrentInfo.stopWithError(0);
            }
          }
          break;
        // Same finish handling as MSG_TORRENT_UPDATE, followed by a state push instead of a seeds
        // update.
        case MSG_DOWNLOAD_FINISHED: {
          TorrentInfo torrentInfo = (TorrentInfo) message.obj;
          if (!torrentInfo.isActive()) {
            onDownloadFinished(DownloadService.this, torrentInfo);
          }
          notifyStateChanged(DownloadService.this, torrentInfo.getInfoHash());
          break;
        }
        // This and the following cases apply one setting to the torrent that getDownloader returns
        // for the hash extra. arg1 carries the value for sequential mode (1 means on) and for the
        // speed limits.
        case MSG_SEQUENTIAL_CHANGED: {
          String infoHash = message.getData().getString("hash");
          torrentManager.getDownloader(infoHash)
              .setSequential(message.arg1 == 1);
          break;
        }
        case MSG_RENAME_TORRENT: {
          BaseBundle data = message.getData();
          torrentManager.getDownloader(data.getString("hash")).setName(data.getString("name"));
          break;
        }
        case MSG_SET_DOWNLOAD_LIMIT: {
          String infoHash = message.getData().getString("hash");
          torrentManager.getDownloader(infoHash).setDownloadLimit(message.arg1);
          break;
        }
        case MSG_SET_UPLOAD_LIMIT: {
          String infoHash = message.getData().getString("hash");
          torrentManager.getDownloader(infoHash).setUploadLimit(message.arg1);
          break;
        }
        case MSG_SET_SAVE_PATH: {
          BaseBundle data = message.getData();
          torrentManager.getDownloader(data.getString("hash")).setMovePath(data.getString("savePath"));
          break;
        }
        case MSG_SET_FILE_PRIORITIES: {
          BaseBundle data = message.getData();
          torrentManager.getDownloader(data.getString("hash"))
              .setFilePriorities(data.getBooleanArray("priorities"));
          break;
        }
        // Replies with the hash as well as the magnet URI, so a client can tell which request the
        // reply answers.
        case MSG_GET_MAGNET: {
          String infoHash = message.getData().getString("hash");
          String magnet = torrentManager.getDownloader(infoHash)
              .getMagnetUri();
          Messenger replyTo = message.replyTo;
          if (replyTo == null) {
            break;
          }
          Message msg = Message.obtain();
          msg.what = MSG_GET_MAGNET;
          Bundle bundle = new Bundle();
          bundle.putString("hash", infoHash);
          bundle.putString("magnet", magnet);
          msg.setData(bundle);
          try {
            replyTo.send(msg);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }
        case MSG_TRACKERS_CHANGED: {
          Bundle data = message.getData();
          String infoHash = data.getString("hash");
          ArrayList<String> trackers = data.getStringArrayList("trackers");
          torrentManager.getDownloader(infoHash).addTrackers(trackers);
          break;
        }
        // This message forces a recheck of the torrent's data; MSG_STOP_TORRENT below forces a
        // reannounce.
        case MSG_START_TORRENT:
          torrentManager.getDownloader(message.getData().getString("hash")).forceRecheck();
          break;
        case MSG_STOP_TORRENT:
          torrentManager.getDownloader(message.getData().getString("hash")).forceReannounce();
          break;
        // Posted by onStartCommand when the system restarts the service with a null intent.
        case MSG_RECOVER_TORRENTS:
          recoverDownloads(DownloadService.this);
          break;
        default:
          super.handleMessage(message);
      }
    }
  }
}
