/*
 * Reports video, ad and audio playback to the Adobe heartbeat tracking library. The constructor
 * wraps the media player in an NBCVideoPlayerPluginDelegate and builds a player plugin from it. It
 * also builds an analytics plugin, a heartbeat plugin and, when Nielsen mappings exist and Nielsen
 * is not disabled, a Nielsen plugin, then hands them all to one Heartbeat. Each public track call
 * first pushes fresh metadata through a private *ActionBase helper: the video, ad or audio info
 * goes into the delegate and the context data into the analytics plugin. It then forwards the
 * event to the player plugin and reports any exception as nonfatal. After destroy, heartBeat and
 * playerPlugin are null, so the set*Info helpers return early and the track calls skip the plugin.
 */
package com.brarelia.newsappcommon.analyticssupport

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import com.adobe.primetime.core.ICallback
import com.adobe.primetime.core.plugin.IPlugin
import com.adobe.primetime.va.Heartbeat
import com.adobe.primetime.va.HeartbeatConfig
import com.adobe.primetime.va.HeartbeatDelegate
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginConfig
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginDelegate
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPlugin
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPluginConfig
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPluginDelegate
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo
import com.adobe.primetime.va.plugins.videoplayer.AdInfo
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig
import com.devbrackets.android.exomedia.util.EMCompatUtil
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.media.NBCMediaPlayer
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.structures.NBCAudioInfo
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappcommon.utils.DebugHelper
import com.brarelia.newsappcommon.utils.NBCDateUtils
import de.greenrobot.event.EventBus

/**
 * The player is used only to build the plugin delegate, and disableNielsen is read only in init;
 * neither is kept as a field.
 */
class HeartbeatComponent(player: NBCMediaPlayer,
                         private val appConfig: ApplicationConfiguration,
                         private val application: Application,
                         private val appVals: ApplicationVals,
                         private val util: EventTrackerUtil,
                         private val eventBus: EventBus,
                         disableNielsen: Boolean) {

    private val HEARTBEAT_PUBLISHER = "HEARTBEAT_PUBLISHER_PLACEHOLDER"
    private val HEARTBEAT_SERVER = "heartbeat-server.example"
    /**
     * The Nielsen delegate reads these three fields on each call, so replacing a map with a new
     * one is enough for the plugin to see the new values.
     */
    private var nielsenMetadata: HashMap<String, String> = HashMap()
    private var nielsenAdMetadata: HashMap<String, String> = HashMap()
    private var nielsenChannelMetadata: HashMap<String, String> = HashMap()

    /**
     * Built once in init and copied into every context-data map by getCommonContextData, so it
     * never changes for the life of the instance.
     */
    private val persistentContextData: Map<AdobeContextData, String?>
    /**
     * Holds the current VideoInfo, AdInfo and AdBreakInfo that the player plugin reads. The
     * set*Info helpers and trackAdComplete update it.
     */
    private var playerPluginDelegate: NBCVideoPlayerPluginDelegate
    /**
     * Substituted by getMetadataValue for any null or empty metadata value, so the plugins never
     * receive empty strings.
     */
    private val NOT_AVAILABLE = "not available"

    /*
     * Plugins
     */
    private var playerPlugin: VideoPlayerPlugin? = null
    private var aaPlugin: AdobeAnalyticsPlugin? = null
    private var ahPlugin: AdobeHeartbeatPlugin? = null
    private var nielsenPlugin: AdobeNielsenPlugin? = null
    private var heartBeat: Heartbeat? = null
    init {
        // If the lookup fails, pInfo stays null and the version template below renders as
        // "null.null". A versionName of 3.2 with versionCode 41 gives "3.2.41".
        var pInfo: PackageInfo? = null
        try {
            pInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            NBCLog.w("DEBUG", "", e)
        }

        // VIDEO_NETWORK holds the app name here; getAudioMetaData overwrites it for audio because
        // its put runs after putAll.
        persistentContextData = mapOf(
                AdobeContextData.VIDEO_APP to appVals.analyticsAppName,
                AdobeContextData.VIDEO_APP_VERSION to "${pInfo?.versionName}.${pInfo?.versionCode}",
                AdobeContextData.VIDEO_PLATFORM to appVals.analyticsPlatform,
                AdobeContextData.VIDEO_NETWORK to appVals.analyticsAppName
        )

        // The delegate must exist before the player plugin because the plugin is constructed
        // around it. The same delegate is kept so later calls can update what the plugin reads.
        playerPluginDelegate = NBCVideoPlayerPluginDelegate(player)
        playerPlugin = VideoPlayerPlugin(playerPluginDelegate)
        val videoPlayerConfig = VideoPlayerPluginConfig()
        videoPlayerConfig.debugLogging = appConfig.isDebugMode
        playerPlugin!!.configure(videoPlayerConfig)

        aaPlugin = AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate())
        val aaConfig = AdobeAnalyticsPluginConfig()
        // The same "on-domain" value is later added as the CHANNEL context data in setVideoInfo
        // and setAudioInfo.
        aaConfig.channel = "on-domain"
        aaConfig.debugLogging = appConfig.isDebugMode
        aaPlugin!!.configure(aaConfig)

        ahPlugin = AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate())
        val ahpConfig = AdobeHeartbeatPluginConfig(HEARTBEAT_SERVER, HEARTBEAT_PUBLISHER)
        ahpConfig.debugLogging = appConfig.isDebugMode
        ahPlugin!!.configure(ahpConfig)

        // The Nielsen plugin is created only when there are Nielsen mappings and the caller did
        // not disable it; otherwise nielsenPlugin stays null and is left out of the plugin list.
        if(!appVals.nielsenMappings.isEmpty() && !disableNielsen) {
            // An anonymous delegate that returns the current field values rather than captured
            // maps, which is what lets setNielsenMetadata and setNielsenAdMetadata swap in new
            // maps.
            nielsenPlugin = AdobeNielsenPlugin(object : AdobeNielsenPluginDelegate() {
                override fun getMetadataInfo(): HashMap<String, String>? {
                    return nielsenMetadata
                }

                override fun getAdMetadataInfo(): HashMap<String, String>? {
                    return nielsenAdMetadata
                }

                override fun getChannelInfo(): HashMap<String, String>? {
                    return nielsenChannelMetadata
                }
            })
            val nielsenPluginConfig = AdobeNielsenPluginConfig()
            nielsenPluginConfig.debugLogging = appConfig.isDebugMode
            nielsenPluginConfig.configKey = "NIELSEN_CONFIG_KEY_PLACEHOLDER"
            nielsenPlugin!!.configure(nielsenPluginConfig)
        }

        // The player, analytics and heartbeat plugins are always registered; Nielsen is added only
        // if it was built above.
        val plugins = ArrayList<IPlugin>()
        plugins.add(playerPlugin!!)
        plugins.add(aaPlugin!!)
        plugins.add(ahPlugin!!)
        if(nielsenPlugin != null)
            plugins.add(nielsenPlugin!!)

        // The Heartbeat is created last, after every plugin has been configured, since it takes
        // the finished plugin list.
        heartBeat = Heartbeat(HeartbeatDelegate(), plugins)
        val heartBeatConfig = HeartbeatConfig()
        heartBeatConfig.debugLogging = appConfig.isDebugMode
        heartBeat!!.configure(heartBeatConfig)

        eventBus.post(DebugHelper.MessageEvent("Heartbeat start"))
        NBCLog.i("Analytics", "Heartbeat start")
    }
    /**
     * Returns a new map on each call, so callers can add keys without touching
     * persistentContextData. Each time field comes from its own call to getCurrentEasternTime with
     * a format pattern; "HH:mm" yields a value such as 14:05, and "EEEE" yields the weekday name.
     */
    private fun getCommonContextData(): HashMap<AdobeContextData, String?> {
        val contextData = HashMap<AdobeContextData, String?>()
        contextData.putAll(persistentContextData)
        contextData.put(AdobeContextData.VIDEO_MINUTE, util.getCurrentEasternTime("HH:mm"))
        contextData.put(AdobeContextData.VIDEO_HOUR, util.getCurrentEasternTime("HH"))
        contextData.put(AdobeContextData.VIDEO_DAY, util.getCurrentEasternTime("EEEE"))
        contextData.put(AdobeContextData.VIDEO_DATE, util.getCurrentEasternTime("MM-dd-yyyy"))
        return contextData
    }

    /**
     * Builds the full context data for a video. The common fields come first, then fixed values,
     * playlist fields, page name and type, and item fields. Later puts overwrite earlier ones with
     * the same key.
     */
    fun getVideoMetaData( videoInfo: NBCVideoInfo,  videoScreen: VideoScreen): HashMap<AdobeContextData, String?> {
        val videoItem = videoInfo.videoItem
        val metadata = HashMap(getCommonContextData())

        metadata.put(AdobeContextData.VIDEO_PROGRAM, appVals.analyticsAppName)
        metadata.put(AdobeContextData.VIDEO_STATUS, "unrestricted")
        metadata.put(AdobeContextData.CONTENT_TYPE, "Video")
        metadata.put(AdobeContextData.VIDEO_SCREEN, videoScreen.value)
        metadata.put(AdobeContextData.PLAYLIST, videoInfo.playlistName)
        metadata.put(AdobeContextData.PLAYLIST_ID, videoInfo.playlistAnalyticsId)

        var pageNameText = util.currentPageName
        // A null current page type falls back to FRONT.
        var pageTypeText = (if (util.currentPageType != null) util.currentPageType!! else PageType.FRONT).value

        // An empty or null current page name is replaced by a FRONT page name built from the
        // playlist group.
        if (TextUtils.isEmpty(pageNameText)) {
            pageNameText = util.getPageName(PageType.FRONT, videoInfo.playlistGroup)
        }

        // Full-screen playback always reports the video player page, overriding both values chosen
        // above.
        if (videoScreen == VideoScreen.FULL) {
            pageNameText = util.getPageName(PageType.VIDEO_PLAYER, videoItem.title)
            pageTypeText = PageType.VIDEO_PLAYER.value
        }

        metadata.put(AdobeContextData.PAGE_NAME, pageNameText)
        metadata.put(AdobeContextData.PAGE_TYPE, pageTypeText)
        metadata.put(AdobeContextData.VIDEO_CONTENT_CATEGORY, videoItem.section)
        metadata.put(AdobeContextData.SUBCAT_1, videoItem.subSection)
        metadata.put(AdobeContextData.VIDEO_CONTENT_SOURCE, videoItem.sourceName)
        metadata.put(AdobeContextData.VIDEO_TITLE, videoItem.title)
        metadata.put(AdobeContextData.VIDEO_GUID, videoItem.fileName)
        metadata.put(AdobeContextData.VIDEO_CONTENT_RATING, videoItem.sentiment)

        // The publish date is added only when the item has one. If dateFormatMap has no
        // "MM-dd-yyyy" entry, the key is stored with a null value, which convertContextDataMapping
        // later turns into "not available".
        videoItem.published?.let { metadata.put(AdobeContextData.VIDEO_PUBLISH_DATE, util.dateFormatMap["MM-dd-yyyy"]?.format(it)) }
        videoInfo.initiate?.let { metadata.put(AdobeContextData.VIDEO_INITIATE, it.value) }

        return metadata
    }

    /**
     * Audio reuses the video keys: program and title come from the caller, several fields are
     * fixed strings, and the screen is reported as Background or Foreground.
     */
    fun getAudioMetaData( program: String,  title: String,  isBackground: Boolean): HashMap<AdobeContextData, String?> {
        val metadata = HashMap(getCommonContextData())
        metadata.put(AdobeContextData.VIDEO_PROGRAM, program)
        metadata.put(AdobeContextData.VIDEO_TITLE, title)
        metadata.put(AdobeContextData.VIDEO_NETWORK, "Newswire")
        metadata.put(AdobeContextData.VIDEO_INITIATE, "Manual")
        metadata.put(AdobeContextData.VIDEO_SCREEN, if (isBackground) "Background" else "Foreground")
        metadata.put(AdobeContextData.VIDEO_STATUS, "unrestricted")
        metadata.put(AdobeContextData.VIDEO_CONTENT_SOURCE, "Newswire")
        metadata.put(AdobeContextData.PAGE_NAME, util.currentPageName)
        metadata.put(AdobeContextData.VIDEO_CONTENT_CATEGORY, "Other")
        metadata.put(AdobeContextData.CONTENT_TYPE, "Audio")
        metadata.put(AdobeContextData.PAGE_TYPE, (if (util.currentPageType != null) util.currentPageType!! else PageType.FRONT).value)

        return metadata
    }

    /**
     * Destroys the heartbeat and drops the plugin references. Afterwards every track method
     * becomes a no-op apart from logging and debug messages, because of the null checks.
     */
    fun destroy() {
        if (heartBeat != null) heartBeat!!.destroy()
        heartBeat = null

        aaPlugin = null
        playerPlugin = null
        ahPlugin = null
        eventBus.post(DebugHelper.MessageEvent("Heartbeat destroy"))
        NBCLog.i("Analytics", "Heartbeat destroy")
    }

    /**
     * The order matters: video info is set first, then the Nielsen metadata, then the plugin call,
     * so the plugin sees current data when it queries the delegates. setNielsenMetadata runs even
     * when videoInfo is null; the base call has only returned early, so the map is filled with
     * "not available" values.
     */
    fun trackVideoLoad( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen) {
        trackVideoActionBase(videoInfo, videoScreen, "trackVideoLoad")

        setNielsenMetadata(videoInfo)

        // Every track method wraps the plugin call the same way, so a library exception is
        // reported through the crash manager instead of reaching the caller.
        try {
            if (playerPlugin != null)
                playerPlugin!!.trackVideoLoad()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackVideoLoad")
        }

    }

    fun trackVideoUnload( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen) {
        trackVideoActionBase(videoInfo, videoScreen, "trackVideoUnload")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackVideoUnload()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackVideoUnload")
        }

    }

    fun trackSessionStart( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen) {
        trackVideoActionBase(videoInfo, videoScreen, "trackSessionStart")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackSessionStart()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackSessionStart")
        }

    }

    fun trackPlay( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen) {
        trackVideoActionBase(videoInfo, videoScreen, "trackPlay")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackPlay()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackPlay")
        }

    }

    /**
     * The completion callback does nothing and returns null.
     */
    fun trackComplete( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen){
        trackVideoActionBase(videoInfo, videoScreen, "trackComplete")
        try {
            if (playerPlugin != null)
                playerPlugin!!.trackComplete( object : ICallback {
                    override fun call( result: Any?): Void? {
                        return null
                    }
                })
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackComplete")
        }
    }

    fun trackPause( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen) {
        trackVideoActionBase(videoInfo, videoScreen, "trackPause")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackPause()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackPause")
        }

    }

    /**
     * The ad metadata and ad info are set before the Nielsen ad map is replaced and the ad start
     * is forwarded.
     */
    fun trackAdStart(videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen, adId: String, adLength: Double, playheadTime: Long) {
        trackVideoAdActionBase(videoInfo, videoScreen, adId, adLength, playheadTime, "trackAdStart")
        setNielsenAdMetadata(adId)
        try {
            if (playerPlugin != null)
                playerPlugin!!.trackAdStart()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackAdStart")
        }

    }

    fun trackAdComplete( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen, adId: String, adLength: Double, playheadTime: Long) {
        trackVideoAdActionBase(videoInfo, videoScreen, adId, adLength, playheadTime, "trackAdComplete")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackAdComplete()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackAdComplete")
        }

        // Clears the ad break and ad info after completion, so later plugin queries no longer
        // report the finished ad. This runs even when the plugin call threw.
        playerPluginDelegate.setAdBreakInfo(null)
        playerPluginDelegate.setAdInfo(null)
    }

    fun trackSeekStart( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen) {
        trackVideoActionBase(videoInfo, videoScreen, "trackSeekStart")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackSeekStart()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackSeekStart")
        }

    }

    fun trackSeekComplete( videoInfo: NBCVideoInfo?,  videoScreen: VideoScreen) {
        trackVideoActionBase(videoInfo, videoScreen, "trackSeekComplete")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackSeekComplete()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackSeekComplete")
        }

    }

    /**
     * The audio methods drive the same video plugin calls; only the metadata source differs,
     * coming from util.audioPlayer.
     */
    fun trackAudioLoad() {
        trackAudioActionBase("trackAudioLoad")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackVideoLoad()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackAudioLoad")
        }

    }

    fun trackAudioUnload() {
        trackAudioActionBase("trackAudioUnload")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackVideoUnload()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackAudioUnload")
        }

    }

    fun trackAudioSessionStart() {
        trackAudioActionBase("trackAudioSessionStart")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackSessionStart()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackAudioSessionStart")
        }

    }

    fun trackAudioPlay() {
        trackAudioActionBase("trackAudioPlay")

        try {
            if (playerPlugin != null)
                playerPlugin!!.trackPlay()
        } catch (e: Exception) {
            D.I().crashManager.reportNonfatal(e, "HeartbeatComponent:" + "trackAudioPlay")
        }
    }

    /**
     * Replaces the nielsenMetadata map with the metadata of the given video.
     *
     * @param videoInfo the NBCVideoInfo object for the current video
     */
    private fun setNielsenMetadata(videoInfo: NBCVideoInfo?) {
        // A new map replaces the old one instead of clearing it, so any earlier reference to the
        // previous map keeps its values.
        nielsenMetadata = HashMap()
        val videoItem = videoInfo?.videoItem

        nielsenMetadata.put("type", "content")
        nielsenMetadata.put("assetid", getMetadataValue(videoItem?.fileName))
        nielsenMetadata.put("crossId2", getMetadataValue(videoItem?.fileName))
        nielsenMetadata.put("program", getMetadataValue(videoItem?.sourceName))
        nielsenMetadata.put("title", getMetadataValue(videoItem?.title))
        // Live items report "-1.0"; other items report seconds with a fraction. If
        // getMillisecondsFromDuration returns 95000, the length is "95.0".
        nielsenMetadata.put("length", if (videoItem?.videoType == NewsItem.VideoType.Live) "-1.0" else  (NBCDateUtils.getMillisecondsFromDuration(videoItem?.videoDuration) / 1000.0).toString())

        // airdate is added only when a publish date exists; a missing format entry yields an empty
        // string.
        if(videoItem?.published != null)
        {
            nielsenMetadata.put("airdate", util.dateFormatMap["yyyyMMdd HH:mm:ss"]?.format(videoItem.published) ?: "")
        }

        // An item counts as a full episode (Y) only when its file name is non-empty and contains
        // "nn_netcast".
        nielsenMetadata.put("isfullepisode", if(!TextUtils.isEmpty(videoItem?.fileName) && videoItem?.fileName!!.contains("nn_netcast")) "Y" else "N")
        nielsenMetadata.put("pipmode", "false")
        nielsenMetadata.put("adloadtype", "2")
        nielsenMetadata.put("clientid", "NIELSEN_CLIENT_ID_PLACEHOLDER")
        // subbrand depends only on whether appIdentity equals "today".
        nielsenMetadata.put("subbrand", if(appVals.appIdentity == "today") "c30" else "c04")
    }

    /**
     * Replaced on each trackAdStart, so the Nielsen delegate always returns the metadata of the
     * latest ad.
     */
    private fun setNielsenAdMetadata(adId: String) {
        nielsenAdMetadata = HashMap()
        nielsenAdMetadata.put("type", "preroll")
        nielsenAdMetadata.put("assetid", adId)
        nielsenAdMetadata.put("admodel", "2")
    }

    private fun setVideoInfo(videoInfo: NBCVideoInfo, screen: VideoScreen) {
        // Returns without touching the delegate or plugins once destroy has nulled heartBeat.
        if (heartBeat == null) return
        val nbcItem = videoInfo.videoItem

        val heartbeatVideoInfo = VideoInfo()
        heartbeatVideoInfo.id =  getMetadataValue(nbcItem.externalId)
        // Live items get -1.0; otherwise the duration in milliseconds is divided by 1000.0 to give
        // seconds.
        heartbeatVideoInfo.length = if (nbcItem.videoType == NewsItem.VideoType.Live) -1.0 else ((NBCDateUtils.getMillisecondsFromDuration(nbcItem.videoDuration) / 1000.0))
        heartbeatVideoInfo.name = getMetadataValue(nbcItem.title)
        // Live streams are "linear". Items whose file name contains "nn_netcast" are "VOD
        // Episode", and everything else is "VOD Clip".
        heartbeatVideoInfo.streamType = if (nbcItem.videoType == NewsItem.VideoType.Live) "linear"
                                else if(!TextUtils.isEmpty(nbcItem.fileName) && nbcItem.fileName!!.contains("nn_netcast")) "VOD Episode"  else  "VOD Clip"

        heartbeatVideoInfo.playerName = if(EMCompatUtil.supportsExo(application)) "Exoplayer" else "Native"
        heartbeatVideoInfo.resumed = videoInfo.resumed

        // The analytics metadata is sent before the delegate's video info is replaced. Both are
        // set before the caller forwards the track event.
        val data = getVideoMetaData(videoInfo, screen)
        data.put(AdobeContextData.CHANNEL, "on-domain")

        aaPlugin?.setVideoMetadata(convertContextDataMapping(data))
        playerPluginDelegate.setVideoInfo(heartbeatVideoInfo)
    }

    private fun setAdInfo(adId: String, adLength: Double, playheadTime: Long, videoInfo: NBCVideoInfo, screen: VideoScreen) {
        if (heartBeat == null) return

        // The ad break and the ad both take the current playhead time as their position.
        val breakInfo = AdBreakInfo()
        breakInfo.playerName = if(EMCompatUtil.supportsExo(application)) "Exoplayer" else "Native"
        breakInfo.position = playheadTime

        val info = AdInfo()
        info.id = getMetadataValue(adId)
        info.length = adLength
        info.position = playheadTime

        // Ad metadata reuses the video context data and adds the ad player name.
        val data = getVideoMetaData(videoInfo, screen)
        data.put(AdobeContextData.AD_PLAYERNAME, if(EMCompatUtil.supportsExo(application)) "Exoplayer" else "Native")

        aaPlugin?.setAdMetadata(convertContextDataMapping(data))
        playerPluginDelegate.setAdBreakInfo(breakInfo)
        playerPluginDelegate.setAdInfo(info)
    }

    private fun setAudioInfo(audioInfo: NBCAudioInfo?, isBackground: Boolean) {
        if (heartBeat == null) return

        // Audio is always described as a linear stream of unknown length (-1.0), identified by its
        // stream URL.
        val nbcVideoInfo = VideoInfo()
        nbcVideoInfo.id = getMetadataValue(audioInfo?.streamUrl)
        nbcVideoInfo.length = -1.0
        nbcVideoInfo.streamType = "linear"
        nbcVideoInfo.playerName = if(EMCompatUtil.supportsExo(application)) "Exoplayer" else "Native"

        // The audio title is reported as the program and its description as the title.
        val data = getAudioMetaData(audioInfo!!.title, audioInfo.description, isBackground)
        data.put(AdobeContextData.CHANNEL, "on-domain")

        aaPlugin?.setVideoMetadata(convertContextDataMapping(data))
        playerPluginDelegate.setVideoInfo(nbcVideoInfo)
    }

    /**
     * Converts enum keys to their string values. A leading "news" plus any one character is
     * rewritten to "video", so a key value of news.title becomes videotitle. If two keys become
     * the same string, the one iterated later wins.
     */
    private fun convertContextDataMapping( metadata: Map<AdobeContextData, String?>): Map<String, String> {
        val convertedDataMap = LinkedHashMap<String, String?>(metadata.size)
        for ((key, value) in metadata.entries) {
            convertedDataMap.put(key.value.replace("^news.".toRegex(), "video"), value)
        }
        val finalMap = LinkedHashMap<String, String>(convertedDataMap.size)
        // A second pass replaces null or empty values with "not available", so the result type can
        // be non-null.
        for ((key, value1) in convertedDataMap.entries) {
            finalMap.put(key, getMetadataValue(value1))
        }
        return finalMap
    }

    /**
     * A null videoInfo only logs an error and returns. The calling track method still forwards the
     * event to the player plugin with whatever info the delegate last held.
     */
    private fun trackVideoActionBase(videoInfo: NBCVideoInfo?, screen: VideoScreen, action: String) {
        if (videoInfo == null) {
            NBCLog.e("Analytics", "Tried to " + action + " but videoInfo was null!")
            return
        }

        setVideoInfo(videoInfo, screen)
        eventBus.post(DebugHelper.MessageEvent("Heartbeat " + action + " - " + videoInfo.videoItem.title))
        NBCLog.i("Analytics", "Heartbeat " + action)
    }

    private fun trackVideoAdActionBase( videoInfo: NBCVideoInfo?,  screen: VideoScreen,  adId: String,  adLength: Double,  playheadTime: Long,  action: String) {
        if (videoInfo == null) {
            NBCLog.e("Analytics", "Tried to " + action + " but videoInfo was null!")
            return
        }

        // The debug message and log line are emitted after the ad info is set, even when setAdInfo
        // returned early because the heartbeat was destroyed.
        setAdInfo(adId, adLength, playheadTime, videoInfo, screen)
        eventBus.post(DebugHelper.MessageEvent("Heartbeat " + action + " - " + videoInfo.videoItem.title))
        NBCLog.i("Analytics", "Heartbeat " + action)
    }

    /**
     * Audio metadata is set only when the tracker utility has an audio player with audio info.
     * Otherwise nothing is set or logged, but the caller still forwards the event.
     */
    private fun trackAudioActionBase( action: String) {
        if (util.audioPlayer != null && util.audioPlayer!!.audioInfo != null) {
            setAudioInfo(util.audioPlayer!!.audioInfo, util.audioPlayer!!.isBackground)
            eventBus.post(DebugHelper.MessageEvent("Heartbeat " + action + " - " + util.audioPlayer!!.audioInfo!!.description))
            NBCLog.i("Analytics", "Heartbeat " + action)
        }
    }

    /**
     * Both null and empty strings map to "not available"; any other value is returned unchanged.
     */
    private fun getMetadataValue( value: String?): String {
        return if (!TextUtils.isEmpty(value)) value as String else this.NOT_AVAILABLE
    }
}
