/*
 * Adds a torrent through the parent task and, when that yields a torrent, also turns off the
 * subscription it came from. The stored record gets active = 0 during the background step, and the
 * in-memory item and its row in the history list are updated afterwards in onPostExecute. When the
 * parent returns null, the subscription is left as it was.
 */
package tormelin.torrdroid;

import android.content.ContentValues;
import android.net.Uri;

import base.BaseActivity;

public final class DeactivateTorrentTask extends AddTorrentTask {
    public ListItem subscription;
    public DeactivateCallback deactivateCallback;

    public DeactivateTorrentTask(Uri uri, BaseActivity activity, HistoryFragment callback, ListItem subscription, String senderPackage) {
        super(uri, activity, callback, senderPackage);
        this.subscription = subscription;
        this.deactivateCallback = callback;
    }

    @Override
    public final DownloadItem doInBackground(Boolean... params) {
        // The parent does the actual adding; a null result means no torrent was produced, and then
        // no record is written.
        DownloadItem torrent = super.doInBackground(params);
        if (torrent != null){
            ContentValues values = new ContentValues();
            values.put("active", 0);
            TorrentStore.getInstance(app).updateRecord(subscription, values);
        }
        return torrent;
    }

    @Override
    public final void onPostExecute(DownloadItem torrent) {
        super.onPostExecute(torrent);
        if (torrent != null){
            // deactivateCallback is the HistoryFragment passed to the constructor, so this cast
            // holds. The in-memory watch and its row follow the stored change.
            HistoryFragment fragment = (HistoryFragment) this.deactivateCallback;
            subscription.active = false;
            fragment.adapter.updateItem(subscription, null);
        }
    }

    public interface DeactivateCallback extends AddTorrentTask.AddTorrentCallback {
    }
}
