/*
 * Builds the system notification shown for an Urban Airship push. Background-refresh pushes
 * produce no notification and get id 0. Other pushes get the hash of their "url" extra as id, or a
 * random id when there is none. The notification shows the app name, the alert text, actions from
 * the push and a large icon. That icon comes from the style payload's big_picture, or from the
 * linked story's cover art, or else from the launcher icon. Every notification uses the
 * news_notifications channel, created on Android O and later.
 */
package com.brarelia.newsappui.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.brarelia.newsappcommon.image.AIMSDataModel;
import com.brarelia.newsappcommon.image.AIMSUrlLoader;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.model.api.ApiManager;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.receivers.PushReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.json.JsonValue;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.ActionsNotificationExtender;
import com.urbanairship.push.notifications.NotificationFactory;

public class NBCNotificationFactory extends NotificationFactory {

    private final String appName;
    private final Context context;
    /**
     * Stays null in this class, so on Android O and later the channel is created for each
     * notification; NotificationManager accepts repeated creation of an existing channel id.
     */
    private NotificationChannel notificationChannel = null;
    private ApiManager apiManager;
    private SharedPreferences prefs;

    public NBCNotificationFactory(Context context) {
        super(context);
        this.context = context;
        this.appName = context.getString(R.string.app_name);
        this.apiManager = D.I().getApiManager();
        this.prefs = D.I().getSharedPreferences();
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {

        // Returning null means no notification is built for a background-refresh push.
        if (PushReceiver.isBackgroundRefreshPush(message.getPushBundle())) {
            return null;
        }

        return createSingleNotification(message, notificationId);
    }

    private Notification createSingleNotification(PushMessage message, int notificationId) {
        Bitmap largeIcon = getLargeIcon(message);

        String notificationUrl = message.getPushBundle().getString("url");
        // For the "today" app, a push without a url is treated as a digest. The previously stored
        // id is cancelled and this one saved, with -1 meaning none stored. For example, with 42
        // stored and a new id of 17, notification 42 is cancelled and 17 is stored, so at most one
        // digest stays shown.
        if(D.I().getAppVals().getAppIdentity().equals("today") && TextUtils.isEmpty(notificationUrl)) {
            // Cancel out any existing notification
            int lastNotificationId = prefs.getInt("lastDigestPushID", -1);
            if(lastNotificationId != -1) {
                NotificationManagerCompat.from(context).cancel(lastNotificationId);
            }
            prefs.edit().putInt("lastDigestPushID", notificationId).apply();
        }


        NotificationCompat.Builder notificationBuilder;


        // The channel must exist before a notification is posted to it on Android O and later;
        // older versions have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null) {
            // Create our NotificationChannel. It must be created before it is first used. It is used for ALL notifications.
            NotificationChannel channel = new NotificationChannel("news_notifications",
                    "News",

                    NotificationManager.IMPORTANCE_DEFAULT);

            // Set our notification channel params.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // We want our notifications visible over the lock screen.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up our notification builder params.
        notificationBuilder = new NotificationCompat.Builder(getContext(), "news_notifications")
                .setContentTitle(appName)
                .setContentText(message.getAlert())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeIcon)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message.getAlert()))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Set up our actions.
        notificationBuilder.extend(new ActionsNotificationExtender(context, message, notificationId));

        return notificationBuilder.build();
    }

    private Bitmap getLargeIcon(PushMessage message) {
        // The launcher icon is the fallback whenever no picture is found or any load fails.
        Bitmap largeIcon = BitmapFactory.decodeResource(UAirship.getApplicationContext()
                .getResources(), R.drawable.icon_launcher);
        try {
            // look for an explicit big picture
            JsonValue v = JsonValue.parseString(message.getStylePayload()).optMap()
                    .opt("big_picture");
            // A missing or non-string big_picture falls through to the cover-art lookup. Glide's
            // get() blocks the calling thread until the bitmap is loaded at notif_pic_width by
            // notif_pic_height.
            if(v != null && !TextUtils.isEmpty(v.getString(""))) {
                largeIcon = Glide.with(context)
                        .load(v.getString(""))
                        .asBitmap()
                        .into(context.getResources().getDimensionPixelSize(R.dimen.notif_pic_width),
                                context.getResources().getDimensionPixelSize(R.dimen.notif_pic_height))
                        .get();
            } else {
                // look up the url for cover art
                String contentUrl = message.getPushBundle().getString("url");
                // Only urls on a valid story host are fetched, and toBlocking().single() waits for
                // the story before the cover art is loaded.
                if (!TextUtils.isEmpty(contentUrl) &&
                        D.I().getAppConfig().getConfig().isUrlFromValidStoryHost(contentUrl)) {
                    try {
                        NewsItem newsItem = apiManager.getNewsItemIfNotLocal(contentUrl)
                                .toBlocking().single();
                        if (newsItem != null && !TextUtils.isEmpty(newsItem.getCoverArtUrl())) {
                            largeIcon = Glide.with(context)
                                    .using(new AIMSUrlLoader(context))
                                    .load(new AIMSDataModel(newsItem.getCoverArtUrl()))
                                    .asBitmap()
                                    .into(context.getResources().getDimensionPixelSize(R.dimen
                                                    .notif_pic_width),
                                            context.getResources().getDimensionPixelSize(R.dimen
                                                    .notif_pic_height)).get();
                        }
                    } catch (Exception ex) {
                        // A failed story or cover-art load is reported and the launcher icon kept,
                        // without reaching the outer handler.
                        D.I().getCrashManager().reportNonfatal(ex,
                                "error loading big picture for notification");
                    }
                }
            }
        } catch (Exception ex) {
            // Any other failure, such as a style payload that does not parse, is reported and the
            // launcher icon is returned.
            D.I().getCrashManager().reportNonfatal(ex, "error loading media payload");
        }

        return largeIcon;
    }

    @Override
    public int getNextId(PushMessage message) {
        if(PushReceiver.isBackgroundRefreshPush(message.getPushBundle())) {
            // Background-refresh pushes get 0, since createNotification builds nothing for them.
            return 0;
        }

        String notificationId = message.getPushBundle().getString("url");

        // Hashing the url gives every push for the same story the same id, so a new one replaces
        // the old. A null url gets a random non-negative id; for example, Math.random() of 0.5
        // gives 1073741823.
        return (notificationId == null)
                ? (int) (Math.random() * Integer.MAX_VALUE)
                : notificationId.hashCode();
    }
}
