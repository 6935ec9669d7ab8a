/*
 * Observes a lifecycle owner: on start it builds an intent for the download service, and on stop
 * it prepares a message asking that service to remove a client.
 */
package tormelin.torrdroid;

import android.content.Intent;
import android.os.Message;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class DownloadServiceComm implements DefaultLifecycleObserver {

	@Override
	public final void onStart(LifecycleOwner owner) {
		new Intent(null, DownloadService.class);
		throw null;
	}

	@Override
	public final void onStop(LifecycleOwner owner) {
		Message msg = Message.obtain();
		msg.what = DownloadService.MSG_REMOVE_CLIENT;
		msg.replyTo = null;
		throw null;
	}

}
