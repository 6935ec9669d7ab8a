/*
 * On a long press, copies the info-hash text shown by the fragment to the clipboard under the
 * label "infohash".
 */
package app.torrent.detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import tormelin.torrdroid.R;

public final class HashCopyListener implements View.OnLongClickListener {
    public final TorrentInfoFragment fragment;

    public HashCopyListener(TorrentInfoFragment torrentInfoFragment) {
        this.fragment = torrentInfoFragment;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        TorrentInfoFragment torrentInfoFragment = this.fragment;
        String charSequence = torrentInfoFragment.hashView.getText().toString();
        ClipboardManager clipboardManager = (ClipboardManager) torrentInfoFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("infohash", charSequence));
        // Android 13 (API 33) and later show their own clipboard confirmation, so the toast
        // appears only on older versions.
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(torrentInfoFragment.getActivity(), R.string.infohash_copied, Toast.LENGTH_LONG).show();
        }
        // Returning true consumes the long press, so no ordinary click follows.
        return true;
    }
}
