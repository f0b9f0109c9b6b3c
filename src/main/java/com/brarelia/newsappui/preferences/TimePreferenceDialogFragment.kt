/*
 * Shows a TimePicker for a TimePreference. The picker is seeded from the preference's calendar on
 * bind, and the chosen hour and minute are written back on a positive close.
 */
package com.brarelia.newsappui.preferences

import android.content.Context
import android.support.v7.preference.PreferenceDialogFragmentCompat
import android.view.View
import android.widget.TimePicker
import java.util.Calendar

class TimePreferenceDialogFragment : PreferenceDialogFragmentCompat() {

    lateinit var timePicker: TimePicker


    /**
     * The picker is the entire dialog view, so no layout resource is used.
     */
    override fun onCreateDialogView(context: Context): View {
        timePicker = TimePicker(context)
        return timePicker
    }

    override fun onBindDialogView(v: View) {
        super.onBindDialogView(v)
        val pref = (preference as TimePreference)
        // HOUR_OF_DAY is the 24-hour field, so 2 PM seeds the picker with 14.
        timePicker.currentHour = pref.calendar.get(Calendar.HOUR_OF_DAY)
        timePicker.currentMinute = pref.calendar.get(Calendar.MINUTE)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val pref = (preference as TimePreference)
            val calendar = pref.calendar
            // Only hour and minute change, so the date and seconds of the stored millis stay as
            // they were.
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.currentHour)
            calendar.set(Calendar.MINUTE, timePicker.currentMinute)

            // The calendar has already changed by this point, even when the listener rejects the
            // value.
            if (pref.callChangeListener(pref.calendar.timeInMillis)) {
                pref.persistLong(pref.calendar.timeInMillis)
            }
        }
    }

}
