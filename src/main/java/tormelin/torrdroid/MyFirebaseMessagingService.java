package tormelin.torrdroid;

import android.os.Message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public final void onMessageReceived(RemoteMessage message) {
		// The data keeps only string values and skips transport keys: the "google." and "gcm."
		// prefixes, "from", "message_type" and "collapse_key".
		Map<String, String> data = message.getData();
		MyApplication application = (MyApplication) getApplication();
		MarkerInterface mainActivity = application.mainActivity;
		// The message reaches MainActivity only if the activity and its handler exist. Otherwise
		// it is dropped.
		if (mainActivity != null) {
			MainActivity activity = (MainActivity) mainActivity;
			if (activity.handler != null && data != null) {
				Message msg = activity.handler.obtainMessage(0);
				msg.obj = data;
				msg.sendToTarget();
			}
		}
	}

}
