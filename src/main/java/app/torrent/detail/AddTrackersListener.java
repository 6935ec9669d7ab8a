/*
 * Turns the text typed into a tracker dialog into a list of tracker URLs and sends it to the
 * download service when the dialog button is clicked. The text is split, each piece is URL-decoded
 * and deduplicated, and the list is packed with the torrent hash into a service message.
 */
package app.torrent.detail;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.EditText;

import tormelin.torrdroid.DownloadService;
import tormelin.torrdroid.details.TorrentDetailActivity;

import java.util.ArrayList;

public final class AddTrackersListener implements DialogInterface.OnClickListener {
    public final TorrentDetailActivity activity;
    public final EditText trackerInput;

    public AddTrackersListener(TorrentDetailActivity torrentDetailActivity, EditText editText) {
        this.activity = torrentDetailActivity;
        this.trackerInput = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        TorrentDetailActivity torrentDetailActivity = this.activity;
        // Runs of whitespace, commas or semicolons separate entries. A leading separator yields an
        // empty first piece, which the check below skips.
        String[] split = this.trackerInput.getText().toString().split("[\\s,;]+");
        ArrayList<String> arrayList = new ArrayList<>();
        for (String str : split) {
            String decoded = Uri.decode(str);
            if (!TextUtils.isEmpty(str) && !arrayList.contains(decoded)) {
                arrayList.add(decoded);
            }
        }
        if (!arrayList.isEmpty()) {
            Messenger messenger = torrentDetailActivity.serviceMessenger;
            String hash = torrentDetailActivity.torrent.hash;
            // With no service connection the list is dropped without a message, and a failed send
            // is only logged.
            if (messenger != null) {
                Message obtain = Message.obtain();
                obtain.what = DownloadService.MSG_TRACKERS_CHANGED;
                Bundle bundle = new Bundle();
                bundle.putString("hash", hash);
                bundle.putStringArrayList("trackers", arrayList);
                obtain.setData(bundle);
                try {
                    messenger.send(obtain);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
