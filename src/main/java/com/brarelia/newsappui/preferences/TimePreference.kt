/*
 * A dialog preference that holds a time of day as epoch milliseconds. Its calendar carries the
 * current value and produces the summary. The dialog fragment edits that calendar and then calls
 * persistLong, which stores the value and refreshes the summary.
 */
package com.brarelia.newsappui.preferences

import android.content.Context
import android.content.res.TypedArray
import android.support.v7.preference.DialogPreference
import android.text.format.DateFormat
import android.util.AttributeSet
import com.brarelia.newsappui.R
import java.util.GregorianCalendar
import java.util.Calendar

class TimePreference @JvmOverloads constructor(
    ctxt: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0) :
    DialogPreference(ctxt, attrs, defStyle) {

    val calendar: Calendar = GregorianCalendar()

    /**
     * Returns the XML default as a string. onSetInitialValue parses it as milliseconds.
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getString(index)
    }

    /**
     * Restoring with no default falls back to the current time. Restoring with a default reads a
     * persisted string and parses it. Without restoring, the default is used if given, otherwise
     * the current time. A non-numeric string makes toLong throw NumberFormatException.
     */
    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        if (restorePersistedValue) {
            if (defaultValue == null) {
                calendar.timeInMillis = getPersistedLong(System.currentTimeMillis())
            }
            else {
                calendar.timeInMillis = getPersistedString(defaultValue as String).toLong()
            }
        }
        else {
            if (defaultValue == null) {
                calendar.timeInMillis = System.currentTimeMillis()
            }
            else {
                calendar.timeInMillis = (defaultValue as String).toLong()
            }
        }
        setSummary(formattedTime)
    }

    override fun getSummary(): CharSequence {
        return formattedTime
    }

    /**
     * Follows the device's 12- or 24-hour setting, for example "14:30" or "2:30 PM".
     */
    private val formattedTime: String
        get() = DateFormat.getTimeFormat(context).format(calendar.getTime())

    init {
        setPositiveButtonText(R.string.set)
        setNegativeButtonText(R.string.cancel)
    }

    /**
     * Public so the dialog fragment can call it. It updates the calendar and the summary before
     * storing.
     */
    public override fun persistLong(value: Long): Boolean {
        calendar.timeInMillis = value
        setSummary(formattedTime)
        return super.persistLong(value)
    }
}
