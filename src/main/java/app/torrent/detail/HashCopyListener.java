package app.torrent.detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import tormelin.torrdroid.R;

/**
 * A long press on the hash view copies its displayed text to the clipboard.
 */
public final class HashCopyListener implements View.OnLongClickListener {
    public final TorrentInfoFragment fragment;

    public HashCopyListener(TorrentInfoFragment torrentInfoFragment) {
        this.fragment = torrentInfoFragment;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        TorrentInfoFragment torrentInfoFragment = this.fragment;
        String charSequence = torrentInfoFragment.hashView.getText().toString();
        ClipboardManager clipboardManager = (ClipboardManager) torrentInfoFragment.getActivity().getSystemService("clipboard");
        clipboardManager.setPrimaryClip(ClipData.newPlainText("infohash", charSequence));
        // From API 33 the system shows its own notice for clipboard copies, so the toast appears
        // only on older versions.
        if (Build.VERSION.SDK_INT < 33) {
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(torrentInfoFragment.getActivity(), R.string.infohash_copied, 1).show();
        }
        // Returning true consumes the long press.
        return true;
    }
}
