/*
 * Receives notification actions: the "close" action cancels the given notification and logs an
 * analytics event, and every other action is handed on to the download service as a service
 * intent.
 */
package tormelin.torrdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import analytics.AnalyticsTracker;
import notification.NotificationHelper;

/**
 * Handles notification actions: "close" dismisses the notification, any other action is forwarded to the download service
 */
public class NotificationBroadcast extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ("close".equals(action)) {
			NotificationHelper notificationHelper = new NotificationHelper(context);
			// Without the extra the id defaults to 0, which cancels the untagged notification 0.
			int notificationId = intent.getIntExtra("notification_id", 0);
			notificationHelper.notificationManager.cancel(null, notificationId);
			Bundle bundle = new Bundle();
			bundle.putBoolean("opened", false);
			AnalyticsTracker.instance.logEvent("appBackgroundNotificationClick", bundle);
		} else {
			// The action is copied as is, null included, and the service decides what it means.
			Intent serviceIntent = new Intent(context, DownloadService.class);
			serviceIntent.setAction(action);
			context.startService(serviceIntent);
		}
	}

}
