/*
 * Builds the About settings screen from the about_preferences XML: it looks up six preferences by
 * their string keys and gives each one a summary or a click action. setupClicks depends on
 * findPreferences having run first, because every setup method reads a field that findPreferences
 * fills. If a key is missing from the XML, its field stays null and the matching setup step does
 * nothing. The title preference gets a version summary from the package manager. Four preferences
 * open a browser at a URL taken from appConfig, and one starts a separate activity.
 */
package com.brarelia.newsappui.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.preference.Preference
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappui.R
import com.brarelia.newsappui.analyticssupport.NielsenActivity
import com.brarelia.newsappui.utils.ActivityStarter

class AboutSettingsFragment : SettingsFragment() {
    override val title: String
        get() = "About"

    /**
     * Each field is null until findPreferences runs, and stays null if its key is absent from the
     * XML, so every use goes through a safe call.
     */
    private var donotsell: Preference? = null
    private var about: Preference? = null
    private var privacy: Preference? = null
    private var termsOfService: Preference? = null
    private var titlePref: Preference? = null
    private var nielsen: Preference? = null

    override fun findPreferences(s: String?) {
        // The XML has to be inflated before findPreference can return anything, which is why this
        // comes first; s is passed through as the root key.
        setPreferencesFromResource(R.xml.about_preferences, s)
        privacy = findPreference(getString(R.string.pref_key_privacy))
        donotsell = findPreference(getString(R.string.pref_key_donotsell))
        termsOfService = findPreference(getString(R.string.pref_key_terms_of_service))
        titlePref = findPreference(getString(R.string.pref_key_title))
        about = findPreference(getString(R.string.pref_key_about))
        nielsen = findPreference(getString(R.string.pref_key_nielsen))
    }

    override fun setupClicks() {
        // Each setup call touches only its own field, so the order of these calls has no effect on
        // the result.
        setupTitlePref()
        setupPrivacyClick()
        setupDonotsellClick()
        setupTOSClick()
        setupAboutClick()
        setupNielsenClick()
    }

    /**
     * Sets a four-line summary: the version name, the version code with a fixed build time, the
     * template version from templateHelpers, and a fixed commit id.
     */
    private fun setupTitlePref() {
        titlePref?.let {
            var appVersion: String
            try {
                // activity!! throws if the fragment is detached, so this step is only valid while
                // it is attached to an activity.
                val manager = activity!!.packageManager
                // Flag 0 requests no optional package sections; versionName and versionCode are
                // part of the basic info.
                val info = manager.getPackageInfo(
                        activity!!.packageName, 0)
                appVersion = "version ${info.versionName}\n" +
                        "build ${info.versionCode} time 2020-03-02 22:36\n" +
                        "tmplt ${D.I().templateHelpers.templateVersion}\n" +
                        "commit a064d40"
                it.summary = appVersion
            } catch (e: PackageManager.NameNotFoundException) {
                // This runs only if the package manager does not know the package name, and the
                // summary is then left as it was.
                NBCLog.w("DEBUG", "", e)
            }
        }
    }

    private fun setupTOSClick() {
        // The URL is read from appConfig on every click, so a refreshed config applies without
        // registering the listener again; returning true marks the click as handled.
        termsOfService?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                ActivityStarter.startBrowser(activity, Uri.parse(appConfig.config.termsOfServiceURL))
                return true
            }
        })
    }

    private fun setupPrivacyClick() {
        // Same pattern as the terms preference, using privacyURL.
        privacy?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                ActivityStarter.startBrowser(activity, Uri.parse(appConfig.config.privacyURL))
                return true
            }
        })
    }

    private fun setupDonotsellClick() {
        // Same pattern, using doNotSellURL.
        donotsell?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                ActivityStarter.startBrowser(activity, Uri.parse(appConfig.config.doNotSellURL))
                return true
            }
        })
    }

    private fun setupAboutClick() {
        // Same pattern, using aboutAppURL.
        about?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                ActivityStarter.startBrowser(activity, Uri.parse(appConfig.config.aboutAppURL))
                return true
            }
        })
    }

    private fun setupNielsenClick() {
        nielsen?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                // Uses an explicit intent for an in-app activity rather than going through the
                // browser helper.
                startActivity(Intent(context, NielsenActivity::class.java))
                return true
            }
        })
    }
}
