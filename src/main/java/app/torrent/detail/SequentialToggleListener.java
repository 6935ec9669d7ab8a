/*
 * Notifies the host when the sequential-download checkbox differs from the snapshot's sequential
 * flag.
 */
package app.torrent.detail;

import android.widget.CompoundButton;

import tormelin.torrdroid.TorrentSnapshot;

public final class SequentialToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final TorrentInfoFragment fragment;

    public SequentialToggleListener(TorrentInfoFragment torrentInfoFragment) {
        this.fragment = torrentInfoFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        TorrentInfoFragment torrentInfoFragment = this.fragment;
        TorrentSnapshot torrentSnapshot = torrentInfoFragment.torrent;
        // Nothing is reported when there is no snapshot or when the box is set to the value
        // already in the snapshot. For example, checking it while sequential is true is silent.
        if (torrentSnapshot != null && z != torrentSnapshot.sequential) {
            torrentInfoFragment.notifyHost();
        }
    }
}
