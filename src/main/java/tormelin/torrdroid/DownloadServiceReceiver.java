package tormelin.torrdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DownloadServiceReceiver extends BroadcastReceiver {
    public DownloadService service;

    public DownloadServiceReceiver(DownloadService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The work is posted to the service's handler, so it runs on that handler's thread rather
        // than inside onReceive. Queued torrents resume when downloads are allowed again;
        // otherwise the running ones are paused for Wi-Fi and queued.
        service.handler.post(() -> {
            TorrentManager manager = service.torrentManager;
            if (manager.canDownload()) manager.drainQueue(true);
            else manager.pauseAll();
        });
    }
}
