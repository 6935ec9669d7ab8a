/*
 * Looks up the system NotificationManager once, at construction, and keeps it in a final field.
 */
package notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Access to the system notification manager.
 */
public final class NotificationHelper {

    public final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        // The cast is needed because getSystemService returns Object.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
