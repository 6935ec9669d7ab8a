/*
 * Confirms deleting one torrent by its hash. The row is removed from the downloads list first, and
 * the delete goes to the service, with files when the box is checked, only if a row with that hash
 * was found. A missing row instead shows a failure toast and is logged. In both cases the action
 * mode is refreshed and the dialog closed.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.widget.CheckBox;

import ipc.TorrentOps;
import crash.CrashLogger;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DownloadsFragment mDownloadsFragment;
    public final String hash;
    public final CheckBox checkBox;

    public DeleteConfirmListener(DownloadsFragment fragment, String hash, CheckBox checkBox) {
        mDownloadsFragment = fragment;
        this.hash = hash;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mDownloadsFragment.adapter.removeByHash(hash))
            TorrentOps.deleteTorrent(mDownloadsFragment.replyMessenger, mDownloadsFragment.serviceMessenger,
                    hash, checkBox.isChecked());
        else {
            mDownloadsFragment.showToast(R.string.deleted_failed);
            CrashLogger.getInstance().log("hash = " + hash + " couldn't be deleted");
        }
        mDownloadsFragment.updateActionMode();
        dialog.dismiss();
    }
}
