/*
 * Marks a watched item inactive, redraws its row in the history list with no payload, and then
 * hands the torrent to the history fragment as ready.
 */
package tormelin.torrdroid;

public final class DeactivateRunnable implements Runnable {
    public final HistoryFragment mHistoryFragment;
    public final ListItem sub;
    public final DownloadItem torrent;

    public DeactivateRunnable(HistoryFragment fragment, ListItem sub, DownloadItem torrent) {
        mHistoryFragment = fragment;
        this.sub = sub;
        this.torrent = torrent;
    }

    @Override
    public final void run() {
        sub.active = false;
        mHistoryFragment.adapter.updateItem(sub, null);
        mHistoryFragment.onTorrentReady(torrent);
    }
}
