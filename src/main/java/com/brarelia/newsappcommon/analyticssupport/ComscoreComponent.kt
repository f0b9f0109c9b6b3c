/*
 * Reports media playback to comScore StreamSense. Construction sets up the comScore SDK once with
 * app name, C2 and publisher secret, adding a suffix to the name on mobile; any failure there is
 * only logged. Callers start a playlist with trackStreamSensePlaylist, describe each clip with
 * trackStreamSenseAudio or trackStreamSenseClip, then pass playback events to
 * trackStreamSenseEvent. These calls share the current StreamSense instance and a running clip
 * counter, and each one also posts a debug message on the event bus and writes a log line.
 */
package com.brarelia.newsappcommon.analyticssupport

import android.app.Application
import android.text.TextUtils
import com.comscore.analytics.comScore
import com.comscore.streaming.StreamSense
import com.comscore.streaming.StreamSenseEventType
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.structures.NBCAudioInfo
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappcommon.utils.DebugHelper
import com.brarelia.newsappcommon.utils.NBCDateUtils
import de.greenrobot.event.EventBus

class ComscoreComponent(
    appContext: Application,
    private val appVals: ApplicationVals,
    private val eventBus: EventBus,
    private val appConfig: ApplicationConfiguration,
    private val util: EventTrackerUtil) {

    companion object {
        /**
         * Fallback coding used for a clip when the configuration has no comScore entry, or no
         * "coding" key, for the item's source name; only this class can reassign it.
         */
        var COMSCORE_CODING_DEFAULT: String = "brarelia"
            private set
    }

    /**
     * Placeholder written into every metadata slot that has no value, so no slot of the clip map
     * is sent empty.
     */
    private val COMSCORE_NULL = "*null"

    /**
     * Replaced by trackStreamSensePlaylist; clip and event calls always go to whichever instance
     * is current.
     */
    private var streamSense = StreamSense()
    /**
     * One-based index sent as ns_st_cn. It rises after each clip and is reset by a new playlist,
     * so the first clip after a playlist is 1 and the next is 2.
     */
    private var comScoreClipNumber = 1
    /**
     * Decides both the app name suffix below and how c3, c4 and c6 are filled for each clip.
     */
    private val isMobile = appVals.platform === ApplicationVals.Platform.MOBILE

    init {
        try {
            comScore.setAppContext(appContext)
            val comscoreAppName = if (!isMobile) {
                appVals.comscoreAppName
            } else {
                // For example, app name "X" with suffix resource "Y" becomes "X Y".
                appVals.comscoreAppName + " " + appContext.resources.getString(R.string.comscore_app_name_suffix)
            }
            comScore.setAppName(comscoreAppName)
            comScore.setCustomerC2(appVals.comscoreC2)
            comScore.setPublisherSecret(appVals.comscorePublisher)

            NBCLog.i("Analytics",
                    "Set comScore values: " + comscoreAppName + " " + appVals.comscoreC2)
            eventBus.post(DebugHelper.MessageEvent("comScore start - " + comscoreAppName))
        } catch (e: Exception) {
            NBCLog.w("DEBUG", "Failed to initiate ComScore", e)
        }
    }

    fun trackStreamSensePlaylist() {
        // A fresh instance drops the previous playlist's state before the next clip is set on it.
        streamSense = StreamSense()
        streamSense.setPlaylist(null)
        // Reset the clip tracker
        comScoreClipNumber = 1
        eventBus.post(DebugHelper.MessageEvent("comScore trackStreamSensePlaylist"))
        NBCLog.i("Analytics", "Tracked StreamSense Playlist")
    }

    fun trackStreamSenseAudio(coding: String, brand: String, audioInfo: NBCAudioInfo) {
        // Live audio has no broadcast date or known length, so the date slot gets the placeholder
        // and the duration is "-1"; the stream URL serves as the clip id.
        trackStreamSenseClip(ComScoreMediaType.LIVE_AUDIO.value, COMSCORE_NULL,
                coding, audioInfo.streamUrl, "-1", brand, audioInfo.title, audioInfo.description)
    }

    /**
     * Uses code, title, brand, and subsection from news item
     */
    @JvmOverloads
    fun trackStreamSenseClip(contentType: String, item: NewsItem?,
                             duration: String = NBCDateUtils.getMillisecondsFromDuration(item?.videoDuration).toString()) {
        // A null item sends nothing, though the default duration argument has already been
        // computed from a null duration.
        item ?: return
        var metadataValue: String
        try {
            // Convert the broadcast date from MM/dd/yyyy to yyyy-MM-dd
            val sourceFormat = util.dateFormatMap["MM/dd/yyyy"]
            val date = sourceFormat?.parse(item.broadcastDate)

            val targetFormat = util.dateFormatMap["yyyy-MM-dd"]
            metadataValue = getMetadataValue(targetFormat?.format(date))
        } catch (e: Exception) {
            e.printStackTrace()
            metadataValue = COMSCORE_NULL
        }

        // Per-source comScore settings are found by the item's source name; their "coding" value
        // ends up in c4 on mobile and in c6 elsewhere.
        val sourceConfig = appConfig.config.comScore[item.sourceName]
        val coding = sourceConfig?.get("coding") ?: COMSCORE_CODING_DEFAULT

        trackStreamSenseClip(contentType, metadataValue,
                coding,
                item.fileName, duration,
                item.brand, item.subSection, item.title)
    }

    private fun trackStreamSenseClip(contentType: String, metadataValue: String,
                                     coding: String, clipId: String?, duration: String,
                                     brand: String?, subSection: String?, title: String?) {

        var comscoreEntityName: String
        var c4Value: String
        var c6Value: String

        // Mobile sends entity name as c3, coding as c4 and the placeholder as c6. Other platforms
        // shift by one slot: platform name as c3, entity name as c4, coding as c6.
        if (isMobile) {
            comscoreEntityName = appVals.comscoreEntityName
            c4Value = coding
            c6Value = COMSCORE_NULL
        } else {
            comscoreEntityName = appVals.comscorePlatformName
            c4Value = appVals.comscoreEntityName
            c6Value = coding
        }

        // Free-text fields pass through getMetadataValue, so null or empty input becomes the
        // placeholder; the other keys are fixed or come straight from the caller.
        val map = HashMap<String, String>()
        map["ns_st_cn"] = comScoreClipNumber.toString()
        map["ns_st_ci"] = getMetadataValue(clipId)
        map["ns_st_ct"] = contentType
        map["ns_st_cl"] = duration
        map["ns_st_st"] = appVals.comscoreAppName
        map["ns_st_pu"] = getMetadataValue(brand)
        map["ns_st_pr"] = getMetadataValue(subSection)
        map["ns_st_ep"] = getMetadataValue(title)
        map["ns_st_sn"] = COMSCORE_NULL
        map["ns_st_en"] = COMSCORE_NULL
        map["ns_st_ge"] = "News"
        map["ns_st_ti"] = COMSCORE_NULL
        map["ns_st_ia"] = "0"
        map["ns_st_ce"] = "0"
        map["ns_st_ddt"] = COMSCORE_NULL
        map["ns_st_tdt"] = metadataValue

        map["c3"] = comscoreEntityName

        map["c4"] = c4Value

        map["c6"] = c6Value

        // The clip is set before the counter rises, so it carries the current number.
        streamSense.setClip(map)
        val logMessage = "Tracked StreamSense Clip " + map.entries.joinToString(
            transform = { entry ->
                "${entry.key}=${entry.value}"
            }
        )
        comScoreClipNumber++
        eventBus.post(DebugHelper.MessageEvent("comScore trackStreamSenseClip - $contentType - $comscoreEntityName - $c4Value - $c6Value"))
        NBCLog.i("Analytics", logMessage)
    }

    /**
     * Null and "" are treated alike and give the placeholder; any other string is returned
     * unchanged.
     */
    private fun getMetadataValue(value: String?): String = if (!TextUtils.isEmpty(value)) {
        value!!
    } else {
        COMSCORE_NULL
    }

    fun trackStreamSenseEvent(event: StreamSenseEventType, position: Long) {
        // The position goes unchanged to the current StreamSense instance, so the event applies to
        // the clip last set on it.
        streamSense.notify(event, position)
        eventBus.post(DebugHelper.MessageEvent("comScore trackStreamSenseEvent - " + event.getName() + " - " + position))
        NBCLog.i("Analytics", "Tracked StreamSense Event " + event.name + " " + position)
    }
}
