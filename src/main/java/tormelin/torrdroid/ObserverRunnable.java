package tormelin.torrdroid;

import android.content.Intent;

import tormelin.torrdroid.details.TorrentDetailActivity;

public final class ObserverRunnable implements Runnable {

	public final MainActivity activity;
	public final String message;

	public ObserverRunnable(MainActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		// Page 2 must be a DownloadsFragment or the cast throws.
		DownloadsFragment f = (DownloadsFragment) activity.pagerAdapter.getFragment(2);
		// Opens the download's details as a tap on its row does.
		f.startActivityForResult(new Intent(f.activity, TorrentDetailActivity.class).putExtra("infoHash", message), 6);
	}
}
