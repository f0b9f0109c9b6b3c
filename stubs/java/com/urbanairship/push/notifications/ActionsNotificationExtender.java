/*
 * Stand-in for Urban Airship's ActionsNotificationExtender: adds the buttons of the push's
 * interactive type; each one, tapped, reaches the app's AirshipReceiver with its button id.
 */
package com.urbanairship.push.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

public class ActionsNotificationExtender implements NotificationCompat.Extender {

    private final Context context;
    private final PushMessage message;
    private final int notificationId;

    public ActionsNotificationExtender(Context context, PushMessage message, int notificationId) {
        this.context = context.getApplicationContext();
        this.message = message;
        this.notificationId = notificationId;
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        String type = message.getInteractiveNotificationType();
        NotificationActionButtonGroup group = type == null || !UAirship.isFlying()
                ? null : UAirship.shared().getPushManager().getNotificationActionGroup(type);
        if (group == null) {
            return builder;
        }
        int request = notificationId;
        for (NotificationActionButton button : group.getNotificationActionButtons()) {
            // isForegroundAction is not read, so every button sends a broadcast, where Airship
            // brings the app to the front for a foreground button.
            PendingIntent intent = PendingIntent.getBroadcast(context, ++request,
                    PushManager.AirshipReceiverIntents.opened(context, message, notificationId, button.getId()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(button.getIcon(), button.getLabel() == 0 ? "" : context.getString(button.getLabel()), intent);
        }
        return builder;
    }
}
