/*
 * PushManager extensions that change a notification setting and then report the new state to the
 * event tracker.
 */
package com.brarelia.newsappcommon.push

import com.brarelia.newsappcommon.injection.D
import com.urbanairship.push.PushManager

fun PushManager.setUserNotificationsEnabledWithTracking(enabled: Boolean) {
    // The setting is applied before tracking, and the event is tracked even if the value did not
    // change.
    setUserNotificationsEnabled(enabled)

    with(D.I().eventTracker) {
        if (enabled) {
            trackEventEnableNotifications()
        } else {
            trackEventDisableNotifications()
        }
    }
}

fun PushManager.setQuietTimeEnabledWithTracking(enabled: Boolean) {
    setQuietTimeEnabled(enabled)

    with(D.I().eventTracker) {
        if (enabled) {
            trackEventEnableQuietTime()
        } else {
            trackEventDisableQuietTime()
        }
    }
}
