/*
 * Wraps the Adobe Mobile analytics SDK. The constructor configures the SDK, registers an
 * advertising-ID lookup and fixes the app, version and platform values. trackAction and trackPage
 * merge those values and the current Eastern time into the caller's map, convert the enum keys to
 * strings, send the result, and post a debug message on the event bus. pause and resume pass
 * activity lifecycle changes to the SDK.
 */
package com.brarelia.newsappcommon.analyticssupport

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappcommon.utils.DebugHelper

import de.greenrobot.event.EventBus

import java.util.concurrent.Callable

class AdobeAnalyticsComponent(
    private val application: Application,
    appConfig: ApplicationConfiguration,
    appVals: ApplicationVals,
    private val util: EventTrackerUtil,
    private val eventBus: EventBus
) {

    /**
     * Built once in init and reused unchanged by every tracking call.
     */
    private val persistentContextData: Map<AdobeContextData, String>

    /**
     * Rebuilt on each read, so the four time fields hold the moment of the tracking call rather
     * than of construction; persistent values are copied first and the time keys are written after
     * them.
     */
    private val commonContextData: HashMap<AdobeContextData, String>
        get() {
            val dataMap = HashMap<AdobeContextData, String>()
            dataMap.putAll(persistentContextData)
            dataMap[AdobeContextData.MINUTE] = util.getCurrentEasternTime("HH:mm")
            dataMap[AdobeContextData.HOUR] = util.getCurrentEasternTime("HH")
            dataMap[AdobeContextData.DAY] = util.getCurrentEasternTime("EEEE")
            dataMap[AdobeContextData.DATE] = util.getCurrentEasternTime("MM-dd-yyyy")

            return dataMap
        }

    init {
        Config.setDebugLogging(appConfig.isDebugMode)
        Config.setContext(application)
        // The SDK runs this task to get the advertising ID; any exception is logged and yields
        // null, so tracking goes on without an ID.
        Config.submitAdvertisingIdentifierTask(Callable<String?> {
            var id: String? = null
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.application)
                id = adInfo.id
            } catch (e: Exception) {
                // Log and let id be null
                NBCLog.e(TAG, "", e)
            }

            id
        })

        // If the package lookup fails, info stays null and the version string becomes "null.null".
        var info: PackageInfo? = null
        try {
            info = this.application.packageManager.getPackageInfo(this.application.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            NBCLog.w("DEBUG", "", e)
        }

        // APP_VERSION joins versionName and versionCode with a dot; for example, name "2.1" and
        // code 45 give "2.1.45".
        persistentContextData = mapOf(
            AdobeContextData.APP to appVals.analyticsAppName,
            AdobeContextData.APP_VERSION to "${info?.versionName}.${info?.versionCode}",
            AdobeContextData.PLATFORM to appVals.analyticsPlatform,
            AdobeContextData.NETWORK to appVals.analyticsAppName
        )
        NBCLog.i(TAG, "Adobe init")
    }

    /**
     * A null action returns at once with nothing logged; otherwise the caller's map is changed in
     * place.
     */
    fun trackAction(action: AnalyticsAction?, contextData: HashMap<AdobeContextData, String>) {
        if (action == null) { return }

        // Common values are added last, so they replace any caller entry under the same key; for
        // example, a caller-supplied APP value is overwritten by the configured app name.
        contextData.putAll(commonContextData)
        val value = action.value
        // SDK errors are caught and logged at info level; the debug post and log line come after
        // the SDK call inside the try, so they are skipped when it throws.
        try {
            Analytics.trackAction(value, convertContextDataMapping(contextData))
            eventBus.post(DebugHelper.MessageEvent("Adobe trackAction - $value"))
            NBCLog.i(TAG, "Adobe trackAction $value")
        } catch (e: Exception) {
            NBCLog.i(TAG, "Adobe failed trackAction $value", e)
        }
    }

    /**
     * Uses the same merge, mutation of the caller's map and error handling as trackAction, but
     * sends the page name as a state; it has no null check because currPage is non-null.
     */
    fun trackPage(currPage: String, contextData: HashMap<AdobeContextData, String>) {
        contextData.putAll(commonContextData)
        try {
            Analytics.getTrackingIdentifier()
            Analytics.trackState(currPage, convertContextDataMapping(contextData))
            eventBus.post(DebugHelper.MessageEvent("Adobe trackPage - $currPage"))
            NBCLog.i(TAG, "Adobe trackPage $currPage")
        } catch (e: Exception) {
            NBCLog.i(TAG, "Adobe failed trackPage $currPage", e)
        }
    }

    // -------------------------------------------------------------------------------------------
    // Adobe Lifecycle management
    // -------------------------------------------------------------------------------------------
    fun pause() {
        // Pairs with resume: lifecycle collection started for an activity there is paused here.
        Config.pauseCollectingLifecycleData()
        eventBus.post(DebugHelper.MessageEvent("Adobe pause"))
        NBCLog.i(TAG, "Adobe pause")
    }

    fun resume(activity: Activity) {
        Config.collectLifecycleData(activity)
        eventBus.post(DebugHelper.MessageEvent("Adobe resume " + activity.javaClass.simpleName))
        NBCLog.i(TAG, "Adobe resume")
    }

    // -------------------------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------------------------

    /**
     * Converts the enum keyed context data map to a map keyed by the
     * string values of the enums, as Adobe takes it
     *
     * Each value is passed through the util's metadata conversion
     *
     * @param contextDataMap enum based map
     * @return business as usual data map
     */
    private fun convertContextDataMapping(contextDataMap: Map<AdobeContextData, String?>): Map<String, Any?> {
        // The output has one entry per input key, and null values still go through the converter.
        val contextData = HashMap<String, Any?>()
        for (contextDataKey in contextDataMap.keys) {
            contextData[contextDataKey.value] = util.getMetadataValue(contextDataMap[contextDataKey])
        }
        return contextData
    }

    companion object {
        private const val TAG = "Analytics"
    }

}
