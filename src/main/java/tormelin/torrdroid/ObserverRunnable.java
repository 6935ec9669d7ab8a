/*
 * Opens the detail screen for the download with the given info hash. It launches
 * TorrentDetailActivity from the downloads fragment at pager position 2 with request code 6, so
 * that fragment receives the result.
 */
package tormelin.torrdroid;

import android.content.Intent;

import tormelin.torrdroid.details.TorrentDetailActivity;

public final class ObserverRunnable implements Runnable {

	public final MainActivity activity;
	public final String infoHash;

	public ObserverRunnable(MainActivity activity, String infoHash) {
		this.activity = activity;
		this.infoHash = infoHash;
	}

	@Override
	public void run() {
		DownloadsFragment fragment = (DownloadsFragment) activity.pagerAdapter.getFragment(2);
		// Opens the download's details as a tap on its row does.
		fragment.startActivityForResult(new Intent(fragment.activity, TorrentDetailActivity.class).putExtra("infoHash", infoHash), 6);
	}
}
