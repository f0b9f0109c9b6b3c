/*
 * A dialog preference whose summary is the current set of push tags. The tags are read from
 * pushTagManager each time, so the summary follows the manager and not a stored string.
 */
package com.brarelia.newsappui.preferences

import android.content.Context
import android.support.v7.preference.DialogPreference
import android.util.AttributeSet
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

class NBCPushTagsPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null) :
    DialogPreference(context, attrs) {

    private val pushTagManager = D.I().pushTagManager

    /**
     * Ignores any stored summary and rebuilds the text on every call.
     */
    override fun getSummary(): CharSequence {
        return tagsAsString
    }

    /**
     * Writes the current tag text into the summary so the preference list redraws it.
     */
    fun updateSummary() {
        summary = tagsAsString
    }

    init {
        dialogLayoutResource = R.layout.dialog_preference
        setPositiveButtonText(R.string.set)
        setNegativeButtonText(R.string.cancel)
    }

    val tagsAsString: String
        get() {
            val tags = pushTagManager.getTags()
            // The tags are joined with ", ". For example, tags news and sports give "news,
            // sports".
            return tags.joinToString()
        }
}
