/*
 * Keeps four preferences in step with the Urban Airship PushManager: the notifications switch, the
 * quiet-time switch, and the quiet-time start and end times. findPreferences inflates the screen,
 * chains the preference dependencies and copies the PushManager's current values into the
 * preferences. Each onResume installs listeners that write user edits back to the PushManager, and
 * onPause unregisters the SharedPreferences listener. onCreate warns, with a shortcut to the app's
 * system settings, when the OS blocks notifications, and a TakeOffEvent delivered through the base
 * class's EventBus rebinds the screen.
 */
package com.brarelia.newsappui.settings

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.preference.CheckBoxPreference
import android.support.v7.preference.Preference

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.analyticssupport.TabName
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.push.NBCAutopilot
import com.brarelia.newsappcommon.push.setQuietTimeEnabledWithTracking
import com.brarelia.newsappcommon.push.setUserNotificationsEnabledWithTracking
import com.brarelia.newsappui.R
import com.brarelia.newsappui.preferences.TimePreference
import com.urbanairship.UAirship
import com.urbanairship.push.PushManager

class NotificationSettingsFragment : SettingsFragment() {

    override val title: String = "Notifications"

    private lateinit var notifications: CheckBoxPreference
    private lateinit var quietTime: CheckBoxPreference
    private lateinit var quietTimeStart: TimePreference
    private lateinit var quietTimeEnd: TimePreference

    private val pushManager: PushManager
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private val eventTracker: AnalyticsEventTracker

    init {
        pushManager = UAirship.shared().pushManager
        eventTracker = D.I().eventTracker
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check runs on every onCreate, including recreation after rotation, so the warning
        // appears again each time while notifications stay blocked at system level.
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            //Notifications are disabled by the system; offer a shortcut to the app's system settings

            val builder = AlertDialog.Builder(activity)
            builder.setMessage(resources.getString(R.string.notification_system_settings))
                    .setNegativeButton(resources.getString(R.string.close)) { di, _ -> di.cancel() }

            val appSystemSettingsIntent = Intent()
            appSystemSettingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            appSystemSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
            appSystemSettingsIntent.data = Uri.parse("package:" + context.packageName)

            // The Settings button is added only when some activity can handle the intent;
            // otherwise the dialog offers just Close.
            if (appSystemSettingsIntent.resolveActivity(context.packageManager) != null) {
                builder.setPositiveButton(resources.getString(R.string.action_settings)) { dialogInterface, _ ->

                    try {
                        startActivity(appSystemSettingsIntent)
                        eventTracker.trackEventSystemNotifications()
                    } catch (e: Exception) {
                        // Tracking follows startActivity, so a failed launch is reported as
                        // nonfatal and is not tracked.
                        D.I().crashManager.reportNonfatal(e, "onCreate:appSystemSettingsClick")
                    }

                }
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    override fun setupClicks() {

    }

    override fun onStart() {
        super.onStart()
        eventTracker.trackPageTab(TabName.NOTIFICATION);
    }

    override fun onResume() {
        super.onResume()
        setPreferenceChangedListener()
    }

    override fun onPause() {
        super.onPause()

        // The listener was registered through this screen's SharedPreferences, so it must be
        // removed from the same object.
        if (preferenceScreen != null) {
            preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        }
    }

    override fun findPreferences(rootKey: String?) {
        setPreferencesFromResource(R.xml.notification_preferences, rootKey)

        notifications = findPreference(getString(R.string.pref_key_notifications)) as CheckBoxPreference
        quietTime = findPreference(getString(R.string.pref_key_quiet_time)) as CheckBoxPreference
        quietTimeStart = findPreference(getString(R.string.pref_key_quiet_time_start)) as TimePreference
        quietTimeEnd = findPreference(getString(R.string.pref_key_quiet_time_end)) as TimePreference

        // This makes a chain: unchecking notifications disables quiet time, which in turn disables
        // both time pickers.
        quietTime.dependency = notifications.key
        quietTimeStart.dependency = quietTime.key
        quietTimeEnd.dependency = quietTime.key

        // Runs after inflation so that the PushManager's state overwrites any values already
        // stored in the preferences file.
        syncPushManagerPrefs()
    }

    private fun syncPushManagerPrefs() {
        notifications.isChecked = pushManager.userNotificationsEnabled
        quietTime.isChecked = pushManager.isQuietTimeEnabled
        // Index 0 of the interval is the start and index 1 the end, matching the two change
        // listeners below; each Date is stored as epoch milliseconds.
        quietTimeStart.persistLong(pushManager.quietTimeInterval[0].time)
        quietTimeEnd.persistLong(pushManager.quietTimeInterval[1].time)
    }

    private fun setPreferenceChangedListener() {
        // A new listener is built on every resume, and the field keeps only the latest one, which
        // is the one onPause unregisters. A missing key reads as true.
        preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            val notifKey = notifications.key
            val quietTimeKey = quietTime.key

            if (key == notifKey) {
                pushManager.setUserNotificationsEnabledWithTracking(sharedPreferences.getBoolean(key, true))

            } else if (key == quietTimeKey) {
                pushManager.setQuietTimeEnabledWithTracking(sharedPreferences.getBoolean(key, true))
            }
        }

        //Registered from a posted runnable so that it happens after onResume() returns
        Handler(Looper.getMainLooper()).post {
            if (preferenceScreen != null) {
                preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
            }
        }

        // The start time is read from the preference's calendar, not from newValue, and the stored
        // end is passed through unchanged so only one bound moves. Returning true lets the change
        // persist.
        quietTimeStart.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            val start = quietTimeStart.calendar.time
            pushManager.setQuietTimeInterval(start, pushManager.quietTimeInterval[1])
            true
        }

        quietTimeEnd.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            pushManager.setQuietTimeInterval(pushManager.quietTimeInterval[0], quietTimeEnd.calendar.time)
            true
        }
    }

    fun onEventMainThread(event: NBCAutopilot.TakeOffEvent) {
        // Re-set the current screen so its preferences are bound again
        val screen = preferenceScreen
        // Clearing and then restoring the same screen forces the fragment to bind its preferences
        // again.
        preferenceScreen = null
        preferenceScreen = screen
    }

    class PushTagChangeEvent
}
