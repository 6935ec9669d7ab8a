package tormelin.torrdroid;

import ipc.TorrentOps;

public final class ObserverRunnable implements Runnable {

	public final MainActivity$2 observer;
	public final String message;

	public ObserverRunnable(MainActivity$2 observer, String message) {
		this.observer = observer;
		this.message = message;
	}

	@Override
	public void run() {
		// Page 2 must be a DownloadsFragment or the cast throws.
		DownloadsFragment f = (DownloadsFragment) observer.outer.pagerAdapter.e(2);
		TorrentOps.send(f.replyMessenger, f.serviceMessenger, message);
	}
}
