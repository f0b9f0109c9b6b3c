/*
 * Builds the developer Debug settings screen from dev_preferences and attaches a tool to each
 * preference. The tools clear the ETag store, wipe the model store, toggle test ads, switch to a
 * test app config, copy the database file out, toggle the analytics display and show the push
 * channel id. The test-ads and test-config actions both end the same way: they clear stored ETags
 * and then call fetchAppConfig, which starts the feeds service with a manual-refresh extra. The
 * onEventMainThread methods receive bus events and keep the push-tags summary and the test-ads
 * title in step with changes made outside this screen.
 */
package com.brarelia.newsappui.settings

import android.content.Intent
import android.support.v7.preference.Preference
import android.widget.Toast
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.network.EtagManager
import com.brarelia.newsappcommon.push.PushTagManager
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappcommon.utils.DebugHelper
import com.brarelia.newsappui.R
import com.brarelia.newsappui.preferences.NBCPushTagsPreference
import com.brarelia.newsappui.views.NBCSearchView
import com.urbanairship.UAirship
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class DebugSettingsFragment : SettingsFragment() {
    override val title: String
        get() = "Debug"

    /**
     * Both values are read from D.I() when the fragment is constructed, so those dependencies must
     * be ready before this fragment is created.
     */
    private val etagManager: EtagManager = D.I().etagManager
    private val appVals: ApplicationVals = D.I().appVals

    private var resetEtagsCache: Preference? = null
    private var resetDatabase: Preference? = null
    private var debugAds: Preference? = null
    private var loadTestAppconfig: Preference? = null
    private var saveDBPref: Preference? = null
    /**
     * Typed as NBCPushTagsPreference so that updateSummary can be called on it when subscriptions
     * change.
     */
    private var uaTagsDebug: NBCPushTagsPreference? = null
    private var uaChannelId: Preference? = null
    private var playTestAudio: Preference? = null
    private var analyticsDebug: Preference? = null

    override fun findPreferences(s: String?) {
        setPreferencesFromResource(R.xml.dev_preferences, s)
        resetEtagsCache = findPreference(getString(R.string.pref_key_reset_etags))
        resetDatabase = findPreference(getString(R.string.pref_key_reset_database))
        debugAds = findPreference(getString(R.string.pref_debug_ads))
        loadTestAppconfig = findPreference(getString(R.string.pref_key_load_test_appconfig))
        saveDBPref = findPreference(getString(R.string.pref_key_save_db))
        analyticsDebug = findPreference(getString(R.string.pref_key_analytics_log))
        // The preference under this key must be an NBCPushTagsPreference, because the cast throws
        // for any other type.
        uaTagsDebug = findPreference(getString(R.string.pref_key_ua_subscribed_tags)) as NBCPushTagsPreference
        uaChannelId = findPreference(getString(R.string.pref_key_ua_channelid))
        playTestAudio = findPreference(getString(R.string.pref_key_play_audio_stream))
    }

    override fun setupClicks() {
        setupDevClicks()
    }

    private fun setupDevClicks() {
        resetEtagsCache?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                // Clears only the ETag store and leaves the stored data untouched.
                etagManager.clearEtags()
                Toast.makeText(activity, "ETags cache reset", Toast.LENGTH_SHORT).show()
                return true
            }
        })

        resetDatabase?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                // Clears the ETags together with the model store, so no stored ETag remains for
                // data that has been removed.
                etagManager.clearEtags()
                modelStore.dangerous.reset()
                Toast.makeText(activity, "Database cleared", Toast.LENGTH_SHORT).show()
                return true
            }
        })

        debugAds?.let {
            // The title names the action a click will take: the disable text while test ads are
            // on, and the enable text while they are off.
            if (appConfig.useTestAds)
                it.setTitle(R.string.pref_title_disable_debug_ads)
            else
                it.setTitle(R.string.pref_title_enable_debug_ads)
            it.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    toggleTestAds()
                    return true
                }
            })
        }

        loadTestAppconfig?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // newValue is cast to Boolean, so this must be a two-state preference. The flag is
                // saved before fetchAppConfig so that the service started there sees the new
                // value.
                appConfig.setLoadTestAppconfig(newValue as Boolean)
                etagManager.clearEtags()
                fetchAppConfig()
                return true
            }
        })

        saveDBPref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                exportDatabase()
                return true
            }
        })

        analyticsDebug?.let {
            it.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // Posts the new checked state on eventBus; returning true lets the preference
                    // store that state.
                    eventBus.post(DebugHelper.DisplayEvent(newValue as Boolean))
                    return true
                }
            })
        }

        uaChannelId?.let {
            // The channel id is read only once, during setup, so an id assigned later does not
            // appear until the screen is set up again.
            it.summary = UAirship.shared().pushManager.channelId
        }
    }

    /**
     * Flips appConfig.useTestAds, shows a toast, and sets the title to the opposite action before
     * refetching. For example, with test ads on, the flag becomes false, the title becomes the
     * enable text, the ETags are cleared and the config is fetched again.
     */
    private fun toggleTestAds() {
        if (appConfig.useTestAds) {
            appConfig.useTestAds = false
            Toast.makeText(activity, "Test ad manifest disabled. Ads are back to normal", Toast.LENGTH_LONG).show()
            if (debugAds != null) debugAds!!.setTitle(R.string.pref_title_enable_debug_ads)
        } else {
            appConfig.useTestAds = true
            Toast.makeText(activity, "Ads are now using test ad manifest.", Toast.LENGTH_LONG).show()
            if (debugAds != null) debugAds!!.setTitle(R.string.pref_title_disable_debug_ads)
        }
        etagManager.clearEtags()
        fetchAppConfig()
    }

    /**
     * Copies "NeoModel.db" to the external cache directory, if it is writable.
     */
    private fun exportDatabase() {
        // Returns early while the fragment is detached, because both the database path and the
        // cache directory come from the activity.
        if (activity == null) {
            return
        }

        try {
            val context = activity
            val externalCacheDir = context!!.externalCacheDir
            // externalCacheDir is null when external storage is unavailable; in that case nothing
            // is copied and no toast is shown.
            if (externalCacheDir != null && externalCacheDir.canWrite()) {
                val pathToDb = context.getDatabasePath("NeoModel.db")
                val exportedPath = File(externalCacheDir, "NeoModel.db")

                if (pathToDb.exists()) {
                    // Copies the whole file from position 0. FileOutputStream truncates any
                    // earlier export first. Both channels are closed even when the copy fails.
                    FileInputStream(pathToDb).channel.use { source ->
                        FileOutputStream(exportedPath).channel.use { destination ->
                            destination.transferFrom(source, 0, source.size())
                        }
                    }
                }
                Toast.makeText(context, "Saved NeoModel.db to "
                    + exportedPath.absolutePath, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Any failure is printed and then swallowed, so the settings screen keeps running.
            e.printStackTrace()
        }

    }

    private fun fetchAppConfig() {
        // The service class comes from appVals. The EXTRA_REFRESH_IS_MANUAL extra set to true
        // marks this refresh as manual, and activity!! throws if the fragment is detached.
        val fetchConfigIntent = Intent(activity,
                appVals.getFeedsServiceClass())
        fetchConfigIntent.putExtra("EXTRA_REFRESH_IS_MANUAL", true)
        activity!!.startService(fetchConfigIntent)
    }

    /**
     * Called for a SubscriptionChangeEvent from the bus; it refreshes the tags summary so it shows
     * the changed subscriptions.
     */
    fun onEventMainThread(event: PushTagManager.SubscriptionChangeEvent) {
        if (uaTagsDebug != null) uaTagsDebug!!.updateSummary()
    }

    /**
     * Applies the same title rule as setupDevClicks, based on the current appConfig.useTestAds,
     * when an UpdateAdsSetting event arrives.
     */
    fun onEventMainThread(event: NBCSearchView.UpdateAdsSetting) {
        if (appConfig.useTestAds) {
            if (debugAds != null) debugAds!!.setTitle(R.string.pref_title_disable_debug_ads)
        } else {
            if (debugAds != null) debugAds!!.setTitle(R.string.pref_title_enable_debug_ads)
        }
    }
}
