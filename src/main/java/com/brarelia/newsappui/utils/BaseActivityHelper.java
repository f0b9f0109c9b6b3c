/*
 * Receives the lifecycle callbacks of an NBCActivity and does the work they share. A count of
 * started activities, kept on the application, runs the resume tasks when the first activity
 * starts and stops them when the last one stops. A storage-low receiver is registered while
 * resumed, and onDestroy logs bus listeners still registered once nothing is started. It owns the
 * ActionBarHelper and forwards onCreate and onPause to it, and it shows two simple alert dialogs.
 * Each callback has to be called from its matching activity callback, with onStart and onStop
 * paired so the count stays balanced.
 */
package com.brarelia.newsappui.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.application.ApplicationResumeTasks;
import com.brarelia.newsappcommon.application.DeviceStorageLowReceiver;
import com.brarelia.newsappcommon.application.NBCApplication;
import com.brarelia.newsappcommon.chromecast.CastManager;
import com.brarelia.newsappcommon.instrumentation.CrashManager;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.model.store.NBCModelStore;
import com.brarelia.newsappcommon.utils.ApplicationVals;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCActivity;
import com.brarelia.newsappui.injection.D;

import de.greenrobot.event.CountingBus;
import de.greenrobot.event.EventBus;

import java.util.Iterator;

/**
 * Handles lifecycle work shared by NBCActivity instances
 */
public class BaseActivityHelper {
    private final ActionBarHelper actionBarHelper;
    private final ApplicationResumeTasks appTasks = new ApplicationResumeTasks();
    private final DeviceStorageLowReceiver deviceStorageLowReceiver = new DeviceStorageLowReceiver();

    private final NBCActivity activity;
    private final AnalyticsEventTracker eventTracker;
    private final NBCApplication application;
    private final ApplicationVals appVals;
    private final ApplicationConfiguration appConfig;
    private final CastManager castManager;
    private final EventBus eventBus;
    private final CrashManager crashManager;

    public BaseActivityHelper(NBCActivity activity, AnalyticsEventTracker eventTracker,
                              NBCApplication application, ApplicationVals appVals,
                              ApplicationConfiguration appConfig, EventBus eventBus, NBCModelStore
                                      activityModelStore, CrashManager crashManager, CastManager castManager) {
        this.activity = activity;
        this.eventTracker = eventTracker;
        this.application = application;
        this.appConfig = appConfig;
        this.appVals = appVals;
        this.eventBus = eventBus;
        this.crashManager = crashManager;
        this.castManager = castManager;

        // The ActionBarHelper wraps the same activity and is reached by callers through
        // getActionBarHelper.
        this.actionBarHelper = new ActionBarHelper(this.activity);
    }

    public void onCreate() {
        actionBarHelper.onCreate();

        // Release builds replace the thread policy with one that only permits network, so nothing
        // is detected on the main thread. Debug builds leave the thread policy as it was but add a
        // VM policy that logs a leaked SQLite object and then kills the process.
        if(!appConfig.isDebugMode()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitNetwork()
                    .build());
        }

        // Enable the VmPolicy
        if (appConfig.isDebugMode()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        castManager.initCastContext(activity);
    }

    public void onStart() {
        // Increments for every started activity. Android starts the next activity before stopping
        // the previous one, so switching screens goes 1→2→1 and the resume tasks run only when the
        // app enters the foreground.
        application.runningActivities++;
        crashManager.set("running_activities", application.runningActivities);
        eventTracker.activityStart(activity);
        if (application.runningActivities == 1) {
            appTasks.run();
        }
    }

    public void onResume() {
        // One receiver listens for both the model-data-change action and the storage-low
        // broadcast; it stays registered until onPause.
        IntentFilter intentFilter = new IntentFilter(appVals.getModelDataChangeMessage());
        intentFilter.addAction(android.content.Intent.ACTION_DEVICE_STORAGE_LOW);
        activity.registerReceiver(deviceStorageLowReceiver, intentFilter);

        eventTracker.activityResume(activity);
    }

    public void onPause() {
        // unregisterReceiver throws when the receiver isn't registered, for example after a failed
        // onResume, so the error is logged instead of crashing onPause.
        try {
            activity.unregisterReceiver(deviceStorageLowReceiver);
        } catch (Exception e) {
            NBCLog.w("DEBUG", "", e);
        }
        eventTracker.activityPause();

        actionBarHelper.onPause();
    }

    public void onStop() {
        application.runningActivities--;
        crashManager.set("running_activities", application.runningActivities);
        eventTracker.activityStop(activity);
        // Uses < 1 rather than == 0 so that a count which has fallen below zero still stops the
        // tasks.
        if (application.runningActivities < 1) {
            appTasks.stop();
        }
    }

    public void onDestroy() {
        // Only dump the bus if we are destroyed as we went into the background
        if (application.runningActivities == 0 && eventBus instanceof CountingBus) {
            // At this point no activity is started, so any listeners still on the bus are logged
            // one by one to trace what stayed registered.
            CountingBus countingBus = (CountingBus) eventBus;
            if (countingBus.getCount() != 0) {
                NBCLog.e("NBCApplication", "Went into background, but " +
                        countingBus.getCount() + " bus listeners still registered");
                Iterator iterator = countingBus.iterator();
                while (iterator.hasNext()) {
                    NBCLog.e("NBCApplication", "REGISTERED: " + iterator.next());
                }
            }
            D.I().getTextSizer().dumpSets();
        }
    }

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }


    /**
     * The inflated title layout shows errorMessage, the body is a fixed failure string, and the
     * single button only dismisses the dialog.
     */
    public void showNoNotificationUrlDialog(String errorMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        ViewGroup headerView = (ViewGroup) LayoutInflater.from(activity).inflate(R
                .layout.dialog_title, null, false);

        if (headerView != null) {
            alert.setCustomTitle(headerView);

            TextView header = (TextView) headerView.findViewById(R.id.title);
            if (header != null) {
                header.setText(errorMessage);
            }
        }

        alert.setMessage(R.string.notification_url_failure)
             .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                 }
             });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public void showNetworkErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setMessage(R.string.network_failure)
             .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                 }
             });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
}
