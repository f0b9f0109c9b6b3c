/*
 * Stand-in for Urban Airship's PushManager. It keeps the channel id, tags, the user-notifications
 * switch and quiet time in shared preferences, and delivers a push that a run sends: the app's
 * NotificationFactory builds the notification, which is posted unless notifications are off or
 * the factory returns none, and the app's AirshipReceiver gets the push (and the tap).
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.notifications.NotificationActionButtonGroup;
import com.urbanairship.push.notifications.NotificationFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PushManager {

    private static final String PREFS = "com.urbanairship.push";
    private static final String USER_NOTIFICATIONS = "user_notifications_enabled";
    private static final String QUIET_TIME = "quiet_time_enabled";
    private static final String QUIET_START = "quiet_time_start";
    private static final String QUIET_END = "quiet_time_end";
    private static final String TAGS = "tags";
    private static final String CHANNEL = "channel_id";

    private final Context context;
    private final SharedPreferences prefs;
    private final Map<String, NotificationActionButtonGroup> actionGroups = new HashMap<>();
    private final ExecutorService pushExecutor = Executors.newSingleThreadExecutor();
    private NotificationFactory notificationFactory;

    public PushManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Creates the channel id on first use and tells the app's receiver. */
    public void registerChannel() {
        boolean created = getChannelId() == null;
        if (created) {
            // The channel id is a random UUID made on the device, whereas the real SDK gets it by
            // registering with the Urban Airship servers.
            prefs.edit().putString(CHANNEL, UUID.randomUUID().toString()).apply();
        }
        final Intent intent = AirshipReceiverIntents.channel(context, getChannelId(), created);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }

    public String getChannelId() {
        return prefs.getString(CHANNEL, null);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(USER_NOTIFICATIONS, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return prefs.getBoolean(USER_NOTIFICATIONS, false);
    }

    public void setQuietTimeEnabled(boolean enabled) {
        prefs.edit().putBoolean(QUIET_TIME, enabled).apply();
    }

    public boolean isQuietTimeEnabled() {
        return prefs.getBoolean(QUIET_TIME, false);
    }

    public void setQuietTimeInterval(Date start, Date end) {
        prefs.edit().putLong(QUIET_START, start.getTime()).putLong(QUIET_END, end.getTime()).apply();
    }

    /** The start and end of quiet time, or null when none is set. */
    public Date[] getQuietTimeInterval() {
        if (!prefs.contains(QUIET_START) || !prefs.contains(QUIET_END)) {
            return null;
        }
        return new Date[]{new Date(prefs.getLong(QUIET_START, 0)), new Date(prefs.getLong(QUIET_END, 0))};
    }

    /** True when quiet time is on and the time of day lies in its interval (which may wrap midnight). */
    public boolean isInQuietTime() {
        Date[] interval = getQuietTimeInterval();
        if (!isQuietTimeEnabled() || interval == null) {
            return false;
        }
        int now = minuteOfDay(new Date());
        int start = minuteOfDay(interval[0]);
        int end = minuteOfDay(interval[1]);
        return start <= end ? now >= start && now < end : now >= start || now < end;
    }

    private static int minuteOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    public Set<String> getTags() {
        return new HashSet<>(prefs.getStringSet(TAGS, new HashSet<String>()));
    }

    public void setTags(Set<String> tags) {
        // Only stores the tags in preferences, both here and through TagEditor.apply, whereas the
        // real SDK also sends the tag change to the Urban Airship servers.
        prefs.edit().putStringSet(TAGS, new HashSet<>(tags)).apply();
    }

    public TagEditor editTags() {
        return new TagEditor();
    }

    public class TagEditor {
        private final Set<String> adds = new HashSet<>();
        private final Set<String> removes = new HashSet<>();

        public TagEditor addTag(String tag) {
            removes.remove(tag);
            adds.add(tag);
            return this;
        }

        public TagEditor removeTag(String tag) {
            adds.remove(tag);
            removes.add(tag);
            return this;
        }

        public void apply() {
            Set<String> tags = getTags();
            tags.removeAll(removes);
            tags.addAll(adds);
            setTags(tags);
        }
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public void addNotificationActionButtonGroup(String id, NotificationActionButtonGroup group) {
        actionGroups.put(id, group);
    }

    public NotificationActionButtonGroup getNotificationActionGroup(String id) {
        return actionGroups.get(id);
    }

    /**
     * Delivers a push as the push service would: off the main thread the factory builds the
     * notification; on the main thread it is posted and the receiver is told.
     */
    public Future<?> deliverPush(final PushMessage message) {
        return pushExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Notification notification = null;
                int id = 0;
                if (getUserNotificationsEnabled() && notificationFactory != null) {
                    id = notificationFactory.getNextId(message);
                    notification = notificationFactory.createNotification(message, id);
                }
                final Notification posted = notification;
                final int notificationId = id;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (posted != null) {
                            if (posted.contentIntent == null) {
                                posted.contentIntent = PendingIntent.getBroadcast(context, notificationId,
                                        AirshipReceiverIntents.opened(context, message, notificationId, null),
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            }
                            if (isInQuietTime()) {
                                posted.sound = null;
                                posted.vibrate = null;
                                posted.defaults = 0;
                            }
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.notify(notificationId, posted);
                        }
                        context.sendBroadcast(AirshipReceiverIntents.received(context, message, notificationId, posted != null));
                    }
                });
            }
        });
    }

    /** The broadcasts that reach the app's AirshipReceiver. */
    public static class AirshipReceiverIntents {

        private static Intent of(Context context, String action) {
            return new Intent(action).setPackage(context.getPackageName()).addCategory(context.getPackageName());
        }

        static Intent channel(Context context, String channelId, boolean created) {
            return of(context, AirshipReceiver.ACTION_CHANNEL_UPDATED)
                    .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, channelId)
                    .putExtra(AirshipReceiver.EXTRA_CHANNEL_CREATED, created);
        }

        static Intent received(Context context, PushMessage message, int id, boolean posted) {
            return of(context, AirshipReceiver.ACTION_PUSH_RECEIVED)
                    .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle())
                    .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, id)
                    .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_POSTED, posted);
        }

        public static Intent opened(Context context, PushMessage message, int id, String buttonId) {
            Intent intent = of(context, AirshipReceiver.ACTION_NOTIFICATION_OPENED)
                    .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle())
                    .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, id);
            if (buttonId != null) {
                intent.putExtra(AirshipReceiver.EXTRA_BUTTON_ID, buttonId);
            }
            return intent;
        }
    }
}
