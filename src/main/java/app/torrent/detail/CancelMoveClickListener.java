/*
 * Forwards a click on the cancel-move button to the fragment's host as a setting change.
 */
package app.torrent.detail;

import android.view.View;

public final class CancelMoveClickListener implements View.OnClickListener {
    public final TorrentInfoFragment fragment;

    public CancelMoveClickListener(TorrentInfoFragment torrentInfoFragment) {
        this.fragment = torrentInfoFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // host is cleared in onDestroyView, so this must fire only while the fragment's view
        // exists.
        this.fragment.host.onSettingChanged();
    }
}
