/*
 * Runs one unit of work posted to a handler. TorrentManager.recordDownload posts action 0 with the
 * DownloadService as target and the finished TorrentInfo as payload. Any other action only reads
 * the payload, so its target may be anything.
 */
package tormelin.torrdroid;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.perf.metrics.Trace;

import ipc.TorrentOps;

/**
 * Action 0 sends MSG_DOWNLOAD_COMPLETE to each client matching the download's hash. Any other action
 * finishes the trace given as payload.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); 0 is the only value with its own case.
     */
    public final int action;
    /**
     * Only action 0 reads this, casting it to DownloadService; the default branch ignores it.
     */
    public final Object target;
    public final Object payload;

    public DispatchTask(int action, Object target, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                DownloadService service = (DownloadService) target;
                // For action 0 the payload must be a TorrentInfo, or the cast throws
                // ClassCastException.
                String hash = ((TorrentInfo) payload).getInfoHash();
                for (DownloadService.Client client : service.clients) {
                    // Clients that registered for another message or another hash are skipped.
                    if (client.matches(TorrentOps.MSG_DOWNLOAD_COMPLETE, hash)) {
                        Messenger messenger = client.replyTo;
                        if (messenger == null) continue;
                        // The message carries only its what code and no hash, so a client learns
                        // only that a download it asked about has completed.
                        Message message = Message.obtain();
                        message.what = TorrentOps.MSG_DOWNLOAD_COMPLETE;
                        try {
                            messenger.send(message);
                        } catch (RemoteException e) {
                            // A failed send is logged and the loop goes on to the remaining
                            // clients.
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            default: {
                Trace trace = (Trace) payload;
                // A null trace is left alone.
                if (trace != null)
                    trace.stop();
                break;
            }
        }
    }
}
