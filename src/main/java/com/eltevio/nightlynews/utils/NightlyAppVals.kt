/*
 * Supplies the fixed app values that the shared layers read. These include analytics and app
 * names, the database file name, the feeds service class, the default top-priority feed and the
 * push settings map. Most are literals; the search authority, version name and data-change message
 * are derived from the package.
 */
package com.eltevio.nightlynews.utils

import android.app.Service
import android.content.Context
import com.brarelia.newsappcommon.model.sync.FeedsService
import com.brarelia.newsappcommon.utils.ApplicationVals

/**
 * The Nightly app's values for the shared layers.
 */
class NightlyAppVals(private val context: Context) : ApplicationVals {

    override fun getPlatform() = ApplicationVals.Platform.MOBILE

    override fun getNielsenMappings(): Map<String, Any> = emptyMap()
    override fun getAnalyticsAppName() = "Nightly News"
    override fun getAnalyticsPlatform() = "android"
    override fun getAnalyticsPagePlatform() = "android"
    override fun getComscoreAppName() = "Nightly News"
    override fun getComscorePlatformName() = "android"
    override fun getComscorePublisher() = ""
    override fun getComscoreC2() = ""
    override fun getComscoreEntityName() = "nightly"

    override fun getAppIdentity() = "nightly"
    override fun getFullappname() = "Nightly News"
    override fun getAppPlatformIdentity() = "android"
    override fun getDeepalyticsAppName() = "nightly"
    override fun getNewsItemsDatabaseName() = "NeoModel.db"
    /**
     * The package name plus ".search", so package a.b gives a.b.search.
     */
    override fun getSearchProviderAuthority() = context.packageName + ".search"
    override fun getVideoAssetType() = "mobile"
    /**
     * Reads the version name of this app's own package, falling back to "1.0" when the package
     * info has none.
     */
    override fun getVersionName(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    override fun getFeedsServiceClass(): Class<out Service> = FeedsService::class.java
    /**
     * Matches the "cover" section that the app tests read stories from.
     */
    override fun getDefaultTopPriorityFeedId() = "cover"
    override fun getBuildFlavor() = "android"

    /**
     * Derived from the package name like the search authority, so each installed app gets its own
     * message name.
     */
    override fun getModelDataChangeMessage() = context.packageName + ".MODEL_DATA_CHANGED"

    /**
     * The key and secret entries are empty strings here. The other entries set the interactive
     * type, the button ids, a preference key and a tag.
     */
    override fun getDefaultUAMappings(): Map<String, String> = mapOf(
            "kUrbanAirshipKey" to "",
            "kUrbanAirshipSecret" to "",
            "kUrbanAirshipKeyDev" to "",
            "kUrbanAirshipSecretDev" to "",
            "kUrbanAirshipGCM sender id" to "",
            "com.urbanairship.interactive_type" to "news_actions",
            "buttonId.settings" to "settings",
            "buttonId.share" to "share",
            "isFirstRunPrefKey" to "isFirstPushRun",
            "firstRunSubscriptionTag" to "breaking_news")

    override fun usesUrbanAirshipPush() = true
}
