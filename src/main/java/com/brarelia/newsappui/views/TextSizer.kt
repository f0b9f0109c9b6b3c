/*
 * Stores the text-size percentage in SharedPreferences and pushes changes to registered Listeners.
 * Listeners are held only weakly, so one stays registered only while something else references it.
 * addListener syncs a newcomer at once, and saveTextSize broadcasts the new size before storing
 * it.
 */
package com.brarelia.newsappui.views

import android.content.SharedPreferences
import android.content.res.Resources
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappui.R
import java.util.Collections
import java.util.WeakHashMap

class TextSizer(
    private val prefs: SharedPreferences,
    resources: Resources
) {
    /**
     * Weak keys let a listener be collected without a removeListener call; 100 is only the map's
     * starting capacity.
     */
    private val resizerSets = Collections.newSetFromMap(WeakHashMap<Listener, Boolean>(100))

    interface Listener {
        fun sizeChanged(newSize: Int)
    }

    private val prefKeyTitle: String = resources.getString(R.string.pref_key_text_size_tile)

    init {
        // Round any stored value to the nearest 10
        if (textSize % 10 != 0) {
            // Example: a stored 84 gives round(8.4) = 8 and is saved as 80, while 95 gives
            // round(9.5) = 10 and is saved as 100.
            prefs.edit().putInt(prefKeyTitle, (Math.round(textSize.toDouble() / 10.0) * 10).toInt()).apply()
        }

        // Post our initial size
        post(textSize)
    }

    fun dumpSets() {
        resizerSets.size.let { size ->
            if (size > 0) NBCLog.e("TextSizer", "Still listening: $size")
        }
    }

    fun addListener(listener: Listener) {
        resizerSets.add(listener)
        listener.sizeChanged(textSize)
    }

    fun removeListener(listener: Listener) = resizerSets.remove(listener)

    private fun post(newSize: Int) {
        resizerSets.forEach {
            it?.sizeChanged(newSize)
        }
    }

    val textSize: Int get() = prefs.getInt(prefKeyTitle, 100)

    fun saveTextSize(newSize: Int) {
        // Listeners get the size before it is written, so inside sizeChanged they should use the
        // argument rather than textSize.
        post(newSize)
        prefs.edit().putInt(prefKeyTitle, newSize).apply()
    }
}
