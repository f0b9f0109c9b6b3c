/*
 * Edits push tags as comma-separated text. The text comes from the preference when the dialog is
 * bound. On a positive close it is split and sent to pushTagManager.
 */
package com.brarelia.newsappui.preferences

import android.content.Context
import android.support.v7.preference.PreferenceDialogFragmentCompat
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

class NBCPushTagsPreferenceDialogFragment : PreferenceDialogFragmentCompat() {

    private val pushTagManager = D.I().pushTagManager

    private lateinit var editText: EditText

    override fun onCreateDialogView(context: Context): View {
        // Created in code rather than inflated. It is inserted into the layout's container in
        // onBindDialogView.
        editText = EditText(context).apply {
            id = R.id.push_tags_pref_edit
            isEnabled = true
        }
        // Returns the layout inflated from the preference's dialogLayoutResource.
        return super.onCreateDialogView(context)
    }

    override fun onBindDialogView(v: View) {
        super.onBindDialogView(v)

        val pref = preference as NBCPushTagsPreference

        editText.setText(pref.tagsAsString)

        // Detach the edit text from any previous parent before adding it to the dialog's container.
        (editText.parent as ViewGroup?)?.let {
            // If the field is still attached to another parent, it is removed so addView does not
            // fail on a child that already has a parent.
            if (it != v) {
                it.removeView(editText)
            }
        }
        (v.findViewById(R.id.edittext_container) as ViewGroup?)?.addView(editText, MATCH_PARENT,
            WRAP_CONTENT)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val value = editText.text.toString()
            val pref = preference as NBCPushTagsPreference
            // The change listener sees the raw text and can reject it. When it does, the tags stay
            // unchanged.
            if (pref.callChangeListener(value)) {
                // Commas and the spaces around them split the text, and toSet removes duplicates.
                // "news , sports,news" becomes {news, sports}. Empty text becomes a set holding
                // one empty string.
                pushTagManager.setTags(Regex("\\s*,\\s*").split(value, 0)
                    .toSet())
            }
        }
    }
}
