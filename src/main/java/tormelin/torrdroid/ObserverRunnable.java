package tormelin.torrdroid;

import ipc.TorrentOps;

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
		TorrentOps.send(f.replyMessenger, f.serviceMessenger, message);
	}
}
