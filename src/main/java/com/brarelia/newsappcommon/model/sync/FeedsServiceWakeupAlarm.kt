/*
 * Schedules or cancels one inexact repeating alarm that starts the feeds service with the refresh
 * marked as not manual. schedule and cancel build matching PendingIntents, so cancel removes what
 * schedule set.
 */
package com.brarelia.newsappcommon.model.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.utils.ApplicationVals

/**
 * Wakes the feeds service every config.feedUpdateIntervalInSeconds for an automatic update.
 */
class FeedsServiceWakeupAlarm(private val context: Context,
                              private val appConfig: ApplicationConfiguration,
                              private val appVals: ApplicationVals) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Built again on each access. The same request code, target class and flags make the system
     * treat it as the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extra.
     */
    private val updateIntent: PendingIntent
        get() = PendingIntent.getService(context, 0,
                Intent(context, appVals.feedsServiceClass).putExtra("EXTRA_REFRESH_IS_MANUAL", false),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun schedule() {
        // Converts seconds to milliseconds as a Long: 900 s gives 900000 ms. The first alarm also
        // comes one interval from now.
        val interval = appConfig.config.feedUpdateIntervalInSeconds * 1000L
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval, updateIntent)
    }

    fun cancel() {
        alarmManager.cancel(updateIntent)
    }
}
