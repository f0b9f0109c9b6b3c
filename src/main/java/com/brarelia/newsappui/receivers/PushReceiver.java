/*
 * Receives Airship push callbacks and routes them. A posted notification carrying a non-empty
 * "url" is passed to MobileNotificationLoaderService; other pushes go through silent handling,
 * which can start a feed update. Tapping a notification starts the main activity with the pushed
 * id or alert text. Action buttons are matched against the default UA mappings to open settings or
 * the system share dialog. Channel callbacks only log. Configuration, app values and the event
 * tracker come from D.I().
 */
package com.brarelia.newsappui.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.model.sync.FeedsServiceKt;
import com.brarelia.newsappui.injection.D;
import com.brarelia.newsappui.utils.ActivityStarter;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import java.util.Map;

public class PushReceiver extends AirshipReceiver {

    /**
     * The "url" key alone decides between loading a news item and silent handling.
     */
    private void receiveNotification(Context context, Bundle pushBundle) {
        String urlToPush = pushBundle.getString("url");
        NBCLog.i("NEWS_PUSH", "Received notification: " + urlToPush);
        if (!TextUtils.isEmpty(urlToPush)) {
            // if has a URL, hand the payload to the loader service
            retrieveNewsItemFromNotification(context, pushBundle);
        } else {
            // if no URL, handle it as a silent push
            receiveSilentNotification(context, pushBundle);
        }
    }

    /**
     * A non-empty refreshFeedId starts an update of that feed. Example: a bundle with
     * refreshFeedId "top" calls startFeedUpdate(context, false, "top", true). A bundle with a url
     * but no refreshFeedId does nothing here. With neither key, only the app identity "today"
     * updates the "digest" feed.
     */
    private void receiveSilentNotification(final Context context, final Bundle pushBundle) {
        String refreshFeedId = pushBundle.getString("refreshFeedId");
        String urlToPush = pushBundle.getString("url");

        if (isBackgroundRefreshPush(pushBundle) || !TextUtils.isEmpty(urlToPush)) {
            if (isBackgroundRefreshPush(pushBundle)) {

                NBCLog.i("NEWS_PUSH", "Received background notification to refresh feed:" + refreshFeedId);

                // The toast appears only in debug mode.
                if (D.I().getAppConfig().isDebugMode()) {
                    Toast.makeText(context, "Received background push to refresh feedId:" + refreshFeedId, Toast.LENGTH_SHORT).show();
                }

                FeedsServiceKt.startFeedUpdate(context, false, refreshFeedId, true);
            }
        } else {
            NBCLog.i("NEWS_PUSH", "Received notification with no URL and no refreshFeedID");
            // the "today" app refreshes its digest feed on such a push
            if (D.I().getAppVals().getAppIdentity().equals("today")) {
                NBCLog.i("NEWS_PUSH", "Background refresh Digest feed");
                FeedsServiceKt.startFeedUpdate(context, false, "digest", true);
            }
        }
    }


    /**
     * Starts the main activity with the pushed item id, or with the alert text when there is no id,
     * and tracks the opened notification
     */
    private void openNotification(Context context, String textItem, String id) {
        // A capacity of 1 fits the single entry put below.
        Bundle pushBundle = new Bundle(1);

        NBCLog.i("NEWS_PUSH", "User clicked single item notification: " + id);

        // The id comes from the push "url" value. When it is null or empty, the alert text is sent
        // under "titleNoId" instead, and the open is still tracked with that id.
        if (id != null && !id.isEmpty()) {
            pushBundle.putString("id", id);
        } else {
            pushBundle.putString("titleNoId", textItem);
        }

       // Started from the application context, as the receiver context is not an activity.
       ActivityStarter.startMainActivity(context.getApplicationContext(), pushBundle);
        D.I().getEventTracker().trackEventOpenNotification(id);
    }

    @Override
    protected void onChannelUpdated(Context context, String channelId) {
        Log.i("NEWS_PUSH", "Channel registration updated. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelCreated(Context context, String channelId) {
        Log.i("NEWS_PUSH", "Channel created. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        NBCLog.i("NEWS_PUSH", "Channel registration failed.");
    }


    /**
     * A posted notification goes through receiveNotification, any other push is handled silently
     */
    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        NBCLog.i("NEWS_PUSH", "Received push notification. Alert: "
                + message.getAlert() + ". Posted in Foreground: " + notificationPosted);

        // A push without a posted notification skips the url branch entirely and goes straight to
        // silent handling.
        if (notificationPosted) {
            receiveNotification(context, message.getPushBundle());
        } else {
            receiveSilentNotification(context, message.getPushBundle());
        }
    }

    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo payload) {
        PushMessage message = payload.getMessage();
        // Handle a notification being opened from the system tray
        String textItem = message.getAlert();
        // The "url" value serves as the item id that openNotification puts in the launch bundle.
        String id = message.getPushBundle().getString("url");
        openNotification(context, textItem, id);
        // Returning true reports to the Airship receiver that the open was handled here.
        return true;
    }

    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo payload, ActionButtonInfo actionButtonInfo) {
        String buttonId = actionButtonInfo.getButtonId();
        PushMessage message = payload.getMessage();

        NBCLog.i("NEWS_PUSH", "User clicked notification button. Button ID: " + buttonId + " Alert: " + message.getAlert());

        // The mappings give the button ids for settings and share. Any other button returns false
        // and leaves handling to Airship.
        Map<String, String> uaMappings = D.I().getAppVals().getDefaultUAMappings();
        String url = message.getPushBundle().getString("url");
        if (TextUtils.equals(buttonId, uaMappings.get("buttonId.settings"))) {
            showSettingsScreen(context, url);
            return true;
        } else if (TextUtils.equals(buttonId, uaMappings.get("buttonId.share"))) {
            D.I().getEventTracker().trackEventShareNotification(url);

            // The share body is the alert, a space and the url; an alert "Breaking" and url "abc"
            // give "Breaking abc", with "Breaking" also used as the dialog title.
            ActivityStarter.showSystemShareDialog(context, message.getAlert(), message.getAlert() + " " + url);
            return true;
        } else {
            return false;
        }
    }

    /**
     * if we have accompanying data in our payload, download it
     */
    private void retrieveNewsItemFromNotification(Context context, Bundle strippedDownPayload) {
        // The service receives the whole push bundle as extras.
        Intent updateNotificationFromPayloadIntent = new Intent(context, MobileNotificationLoaderService.class);
        updateNotificationFromPayloadIntent.putExtras(strippedDownPayload);
        // The loader service is started only below API level 26 (Android O); on O and later
        // nothing is started here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(updateNotificationFromPayloadIntent);
        }
    }

    private void showSettingsScreen(Context context, String url) {
        AnalyticsEventTracker eventTracker = D.I().getEventTracker();

        Bundle bundle = new Bundle(1);
        // The main activity receives only this flag.
        bundle.putBoolean("openToSettings", true);
        ActivityStarter.startMainActivity(context, bundle);
        eventTracker.trackEventOpenNotificationSettingsFromNotification(url);
    }

    /**
     * Public and static so other classes can apply the same test; a null or empty refreshFeedId
     * counts as no refresh.
     */
    public static boolean isBackgroundRefreshPush(Bundle bundle) {
        String refreshFeedId = bundle.getString("refreshFeedId");
        return !TextUtils.isEmpty(refreshFeedId);
    }
}
