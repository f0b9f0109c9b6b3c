package com.brarelia.newsappui.settings

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat

import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.injection.AppModule
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappui.activities.NBCActivity
import com.brarelia.newsappui.preferences.NBCPushTagsPreference
import com.brarelia.newsappui.preferences.NBCPushTagsPreferenceDialogFragment
import com.brarelia.newsappui.preferences.TimePreference
import com.brarelia.newsappui.preferences.TimePreferenceDialogFragment

import de.greenrobot.event.EventBus

import rx.subscriptions.CompositeSubscription

abstract class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * The title of the SettingsFragment shown in the action bar, or null to leave it unchanged.
     */
    protected open val title: String? = null

    /**
     * Get the [EventBus] instance
     *
     * @return EventBus
     */
    protected val eventBus: EventBus = D.I().eventBus

    /**
     * Subscriptions that are unsubscribed when the fragment pauses.
     */
    private val unsubscribeOnPause: CompositeSubscription = CompositeSubscription()

    /**
     * Get a reference to the [ApplicationConfiguration] class
     */
    protected val appConfig: ApplicationConfiguration = D.I().appConfig

    /**
     * Get a reference to the [NBCModelStore] class.
     */
    protected val modelStore: NBCModelStore = D.I().nbcModelStore

    /**
     * Get a reference to the [Handler] class.
     */
    private val handler: Handler = Handler()

    /**
     * SettingsFragment default constructor; starts with empty arguments.
     */
    init {
        // Set at construction, before the fragment is attached, which is when setArguments is
        // still allowed.
        arguments = Bundle()
    }

    /**
     * Called to do initial creation of the [SettingsFragment].
     *
     * @param savedInstanceState [Bundle]
     * @param rootKey [String]
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        //Set the preferences name to our Prefs file
        preferenceManager.sharedPreferencesName = AppModule.PREFS_FILE_NAME

        //Locate the preferences
        findPreferences(rootKey)

        // Runs after findPreferences, so subclasses can rely on their preference fields being set.
        setupClicks()
    }

    /**
     * List item dividers are disabled; the given [Drawable] is ignored.
     */
    override fun setDivider(divider: Drawable) {
        // Any divider passed in is replaced by null, so the list never shows dividers.
        super.setDivider(null)
    }

    /**
     * Find the preferences of this settings screen.
     */
    protected abstract fun findPreferences(rootKey: String?)

    /**
     * Set up click listeners for UI elements if necessary.
     */
    protected abstract fun setupClicks()

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    override fun onResume() {
        super.onResume()

        // The host activity must be an NBCActivity, or this cast throws.
        title?.let {
            (activity as NBCActivity).setActionBarHeaderToText(it)
        }

        // Paired with unregister in onPause, so the fragment is never registered twice.
        eventBus.register(this)
    }

    /**
     * Called when the Fragment is no longer resumed.
     */
    override fun onPause() {
        super.onPause()

        // A CompositeSubscription stays unsubscribed after this call, so anything added to it
        // later is unsubscribed at once.
        unsubscribeOnPause.unsubscribe()
        eventBus.unregister(this)
    }

    /**
     * Event handler; does nothing.
     *
     * @param event SettingsFragment
     */
    fun onEventMainThread(event: SettingsFragment) {}

    /**
     * Shows the custom dialogs for [TimePreference] and [NBCPushTagsPreference];
     * other preferences are handled by the superclass.
     *
     * @param preference The preference associated with the dialog.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Stays null for any other preference type, which sends it to the superclass.
        var f: DialogFragment? = null
        if (preference is TimePreference) {
            f = TimePreferenceDialogFragment()
            val b = Bundle(1)
            // The dialog fragment finds its preference through this "key" argument.
            b.putString("key", preference.getKey())
            f.setArguments(b)

        } else if (preference is NBCPushTagsPreference) {
            f = NBCPushTagsPreferenceDialogFragment()
            val b = Bundle(1)
            b.putString("key", preference.getKey())
            f.setArguments(b)
        }

        if (f != null) {
            // The target fragment lets the dialog reach this fragment's preference manager.
            f.setTargetFragment(this, 0)
            // Same tag the superclass uses for its own preference dialogs.
            f.show(fragmentManager, "android.support.v7.preference.PreferenceFragment.DIALOG")

        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
