/*
 * Confirms removing a torrent. It reports the removal to the caller as result code 50, asks the
 * service to remove the torrent (with its files if the box is checked), and leaves the screen.
 */
package app.torrent.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import tormelin.torrdroid.details.TorrentDetailActivity;
import ipc.TorrentOps;

public final class RemoveTorrentListener implements DialogInterface.OnClickListener {
    public final TorrentDetailActivity activity;
    public final CheckBox deleteFilesBox;

    public RemoveTorrentListener(TorrentDetailActivity torrentDetailActivity, CheckBox checkBox) {
        this.activity = torrentDetailActivity;
        this.deleteFilesBox = checkBox;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        TorrentDetailActivity torrentDetailActivity = this.activity;
        dialogInterface.dismiss();
        Intent intent = new Intent();
        // The result carries torrent.hash under the key "infoHash", while the removal request
        // below uses the activity's infoHash field.
        intent.putExtra("infoHash", torrentDetailActivity.torrent.hash);
        torrentDetailActivity.setResult(50, intent);
        // Both flags are cleared before the removal request and onBackPressed, so any code run by
        // the back step reads them as false.
        torrentDetailActivity.prioritiesChanged = false;
        torrentDetailActivity.infoChanged = false;
        TorrentOps.removeTorrent(torrentDetailActivity.replyMessenger, torrentDetailActivity.serviceMessenger, torrentDetailActivity.infoHash, this.deleteFilesBox.isChecked());
        torrentDetailActivity.onBackPressed();
    }
}
