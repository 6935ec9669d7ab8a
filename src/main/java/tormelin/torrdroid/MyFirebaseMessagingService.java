package tormelin.torrdroid;

import android.os.BaseBundle;
import android.os.Message;

import com.google.firebase.messaging.FirebaseMessagingService;

import collection.ArrayMap;
import messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public final void onMessageReceived(RemoteMessage message) {
		// The data map is built once from the bundle and cached in message.data. It keeps only
		// string values and skips transport keys: the "google." and "gcm." prefixes, "from",
		// "message_type" and "collapse_key".
		if (message.data == null) {
			BaseBundle bundle = message.bundle;
			ArrayMap<String, String> data = new ArrayMap<>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String) {
					String str = (String) value;
					if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
							&& !key.equals("message_type") && !key.equals("collapse_key")) {
						data.put(key, str);
					}
				}
			}
			message.data = data;
		}
		ArrayMap<String, String> data = message.data;
		MyApplication application = (MyApplication) getApplication();
		MarkerInterface mainActivity = application.mainActivity;
		// The message reaches MainActivity only if the activity and its handler exist. Otherwise
		// it is dropped.
		if (mainActivity != null) {
			MainActivity activity = (MainActivity) mainActivity;
			if (activity.messageHandler != null && data != null) {
				Message msg = activity.messageHandler.obtainMessage(0);
				msg.obj = data;
				msg.sendToTarget();
			}
		}
	}

}
