package com.brarelia.newsappcommon.adsupport

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.text.TextUtils
import android.widget.FrameLayout

import com.comscore.streaming.StreamSenseEventType
import com.brarelia.newsappcommon.analyticssupport.VideoScreen
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappcommon.utils.DebugHelper
import com.brarelia.newsappcommon.video.requestAudioFocus

import de.greenrobot.event.EventBus

import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IAdManager
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.ISlot

/**
 * Handles all Freewheel Ad management
 */
class FreewheelAdManager(videoInfo: NBCVideoInfo, container: FrameLayout, listener: Listener) {

    private val AD_LOADING_TIMEOUT = 5.0
    private val BUFFER_TIMEOUT = 10.0

    private val appConfig = D.I().appConfig
    private val context = D.I().context
    private val eventBus: EventBus = D.I().eventBus
    private val eventTracker = D.I().eventTracker
    private val resources = D.I().resources
    private val appVals = D.I().appVals

    val videoInfo = videoInfo
    private val container = container
    private val listener = listener
    // Kept as a field so the same instance can be used to abandon audio focus later
    private val afChangeListener: AudioManager.OnAudioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(state: Int) {
            // Only permanent focus loss pauses the ad. Transient losses and ducking are ignored.
            if (state == AudioManager.AUDIOFOCUS_LOSS) {
                pause()
            }
        }
    }

    private var pendingPrerollSlots: MutableList<ISlot> = mutableListOf() // The slots in the 'preroll' timeposition class
    var hasRolled = false // Is true after the first ad slot has rolled
        private set
    var hasStarted = false // Is true after "begin" call, even if an ad isn't found for it
        private set
    var isPlaying = false // Is true while an ad slot is playing
        private set

    private var currSlot: ISlot? = null // current slot being played
    private var lastSlotPosition = -1.0 // position of last slot
    private var bufferDelay: Int = 0
    private var hasLoadedPreroll = false // Is true if a preroll loads successfully

    // Checks once a second whether the ad playhead is stuck and ends the ad after BUFFER_TIMEOUT checks
    lateinit var adBufferRunnable: Runnable

    private val fwContext: IAdContext
    private val fwConstants: IConstants

    init {

        fwContext = getAdManager().newContext()
        fwConstants = fwContext.constants

        adBufferRunnable = object : Runnable {
            override fun run() {
                if (isPlaying && !hasRolled) {
                    val slotpos = currSlot?.playheadTime ?: 0;
                    // The playhead counts as stuck when it hasn't moved since the previous check
                    // one second earlier. lastSlotPosition starts at -1.0, so the first check
                    // never matches. Because the test is "> BUFFER_TIMEOUT", the ad ends after 11
                    // stuck checks in a row, not 10.
                    if (slotpos == lastSlotPosition) {
                        bufferDelay++
                        if (bufferDelay > BUFFER_TIMEOUT) {
                            lastSlotPosition = -1.0
                            currSlot?.stop()
                            this@FreewheelAdManager.end()
                        }
                    } else {
                        bufferDelay = 0
                    }
                    // The loop reposts itself only while an ad plays and ads haven't rolled. After
                    // the timeout branch has called end(), isPlaying is false, so the next run
                    // exits without reposting.
                    container.postDelayed(adBufferRunnable, 1000)
                    lastSlotPosition = currSlot?.playheadTime ?: 0.0
                }
            }
        }

        // if the profile string isn't blank, set Player Profile to be used.
        val playerProfile = appConfig.androidPlayerProfile
        if (!TextUtils.isEmpty(playerProfile)) {
            // TextUtils.isEmpty treats null as empty, so a null profile is also skipped.
            fwContext.setProfile(playerProfile, null, null, null)
        }

        val vidItem = videoInfo.videoItem

        // The numeric id is random in [0, Integer.MAX_VALUE), a new one for each manager. The same
        // goes for videoId below.
        val siteSectionId = Math.floor(Math.random() * Integer.MAX_VALUE).toInt()
        val siteSectionNetworkId = appConfig.videoPrerollConfigData.siteSectionNetworkID
        val siteSectionIdFallBack = appConfig.videoPrerollConfigData.siteSectionFallbackID
        val mSiteSection: String? = vidItem.freewheelSection
        val freewheelTargetingMap: Map<String, String> = vidItem.freewheelTargetingMap

        NBCLog.d("Freewheel", "Targeting section : $mSiteSection")

        // A missing section is sent as an empty string.
        fwContext.setSiteSection(
                mSiteSection ?: "",
                siteSectionId,
                siteSectionNetworkId,
                fwConstants.ID_TYPE_CUSTOM,
                siteSectionIdFallBack.toString())

        val videoId = Math.floor(Math.random() * Integer.MAX_VALUE).toInt()
        // Expects "HH:MM:SS", e.g. "01:02:03" gives 3723.0 seconds. Null or any other number of
        // parts gives 0.0. A non-numeric part throws NumberFormatException here.
        val duration = parseDuration(vidItem.videoDuration)
        val videoNetworkId = appConfig.videoPrerollConfigData.videoAssetNetworkID
        val videoFallbackId = appConfig.videoPrerollConfigData.assetFallbackID
        val mVidId: String = vidItem.fileName ?: ""

        fwContext.setVideoAsset(
                mVidId,
                duration, null, fwConstants.VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED,
                videoId,
                videoNetworkId,
                fwConstants.ID_TYPE_CUSTOM,
                videoFallbackId.toString(),
                fwConstants.VIDEO_ASSET_DURATION_TYPE_EXACT)

        for ((key, value) in freewheelTargetingMap) {
            fwContext.addKeyValue(key, value)
        }

        fwContext.addKeyValue("_fw_did_google_advertising_id", appConfig.deviceAdvertisingId)

        //the context is set Activity. Displays require an activity.
        fwContext.setActivity(container.context as Activity)
        //pass in the container that surfaceview is in, in this case its the framelayout
        fwContext.registerVideoDisplayBase(container)

        // Turn off Freewheel's click detection
        fwContext.setParameter(fwConstants.PARAMETER_CLICK_DETECTION, "false", fwConstants.PARAMETER_LEVEL_OVERRIDE)

        // Register listener to monitor whether the ad is paused.
        fwContext.addEventListener(fwConstants.EVENT_AD_PAUSE) { e ->
            NBCLog.d("Freewheel", "EVENT AD PAUSED")
            isPlaying = false
            container.removeCallbacks(adBufferRunnable)
            // The playhead is truncated to whole seconds. With no current slot, 0 is sent.
            eventTracker.trackStreamSenseEvent(StreamSenseEventType.PAUSE, currSlot?.playheadTime?.toLong() ?: 0)
            eventTracker.trackActionClipAdPause(videoInfo, getCurrentVideoScreen())
            listener.onPause()
        }

        // Register listener to monitor whether the ad slot is ended.
        fwContext.addEventListener(fwConstants.EVENT_SLOT_ENDED) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Focus is dropped at every slot end and requested again on slot start or ad resume.
            am.abandonAudioFocus(afChangeListener)

            NBCLog.d("Freewheel", "EVENT SLOT ENDED")
            for (keys in it.data.keys) {
                val data = it.data[keys]
                NBCLog.d("Freewheel", "$keys: $data")
            }

            NBCLog.d("Freewheel", "currslot duration: ${currSlot?.totalDuration}")

            // if the current slot has a duration
            if (currSlot != null && currSlot?.totalDuration ?: 0.0 > 0) {
                // Expects the slot-ended event to carry the slot's custom id as a String. A
                // missing or non-String value makes this cast throw.
                val info = it.data[fwConstants.INFO_KEY_CUSTOM_ID] as String
                val slot = fwContext.getSlotByCustomId(info)

                if (slot.timePositionClass == fwConstants.TIME_POSITION_CLASS_PREROLL) {
                    playNextPreroll()
                }
            } else {
                end()
            }

            listener.onEnd()
        }

        // Register listener to monitor whether the ad is resumed after interruption.
        fwContext.addEventListener(fwConstants.EVENT_AD_RESUME) {
            requestAudioFocus(context, afChangeListener)
            isPlaying = true
            container.post(adBufferRunnable)
            NBCLog.d("Freewheel", "EVENT AD RESUME")
            listener.onResume()
            eventTracker.trackStreamSenseEvent(StreamSenseEventType.PLAY, currSlot?.playheadTime?.toLong() ?: 0)
            eventTracker.trackActionClipAdPlay(videoInfo, getCurrentVideoScreen())
        }

        // Register listener to log when an ad is started
        fwContext.addEventListener(fwConstants.EVENT_AD_STARTED) {
            NBCLog.d("Freewheel", "EVENT AD STARTED")
        }

        // Register listener to monitor whether the ad slot is started
        fwContext.addEventListener(fwConstants.EVENT_SLOT_STARTED) {
            requestAudioFocus(context, afChangeListener)

            NBCLog.d("Freewheel", "EVENT SLOT STARTED")
            for (keys in it.data.keys) {
                val data = it.data[keys]
                NBCLog.d("Freewheel", "$keys: $data")
            }

            NBCLog.d("Freewheel", "SLOT INFO: ${currSlot?.totalDuration}")

            isPlaying = true
            // One watchdog loop per manager: a later slot replaces the earlier slot's loop.
            container.removeCallbacks(adBufferRunnable)
            container.post(adBufferRunnable)
            // onStart fires only after a successful preroll load and for a slot with a duration.
            // end() clears hasLoadedPreroll, so slots that start later report nothing. The
            // duration is cut to whole seconds first: 15.7 s gives 15000 ms.
            if (hasLoadedPreroll && currSlot != null && currSlot?.totalDuration ?: 0.0 > 0) {
                listener.onStart(((currSlot?.totalDuration)?.toInt() ?: 0) * 1000.toLong())
                eventTracker.trackStreamSenseAd(vidItem, ((currSlot?.totalDuration)?.toInt() ?: 0) * 1000)
                trackOnClipStart()
            }
        }

        // EVENT_REQUEST_COMPLETE tells us whether the ad request succeeded
        // (regardless if it is an ad or just content)
        fwContext.addEventListener(fwConstants.EVENT_REQUEST_COMPLETE) {
            NBCLog.d("Freewheel", "EVENT REQUEST COMPLETE MESSAGE: ${it.data.entries.map { "${it.key}: ${it.value} -- " }}")
            for (type in it.data.keys) {
                val data = it.data[type]
                NBCLog.d("Freewheel", "$type: $data")
            }

            // A missing success key stringifies to "null", which parses as false, so that case
            // goes down the no-ads path.
            val success = it.data[fwConstants.INFO_KEY_SUCCESS].toString().toBoolean()
            if (fwConstants.EVENT_REQUEST_COMPLETE == it.type && success) {
                handleAdManagerRequestComplete(fwContext, fwConstants)
                eventTracker.trackRequestSuccessEvent("ad", null, null)
            } else {
                // no ads, so let us move along :)
                end()
                eventTracker.trackRequestErrorEvent("ad", it.data[fwConstants.INFO_KEY_MESSAGE].toString(), null)
            }
        }

        // Register listener to request initiation
        fwContext.addEventListener(fwConstants.EVENT_REQUEST_INITIATED) {
            NBCLog.d("Freewheel", "EVENT REQUEST INITIATED MESSAGE: ${it.data.entries.map { "${it.key}: ${it.value} -- " }}")
            eventTracker.trackRequestEvent("ad",
                    "${appConfig.videoPrerollConfigData.serverUrl}..."
                            +"${appConfig.androidPlayerProfile}..."
                            + "$mSiteSection..."
                            + freewheelTargetingMap.toString())
        }

    }

    private fun getAdManager(): IAdManager {
        // ****************************
        // * Setup Freewheel Ad Loader
        // ****************************
        val adsUtil = D.I().adManager
        adsUtil.setServer(appConfig.videoPrerollConfigData.serverUrl)
        adsUtil.setNetwork(appConfig.videoPrerollConfigData.networkID)
        return adsUtil
    }

    /**
     * Checks to see if there is currently an active slot
     *
     * @return boolean
     */
    fun getHasActiveSlot(): Boolean {
        return currSlot != null
    }

    /**
     * Ends ad playback, tracks the end of the current slot and tells the listener to play the content.
     */
    fun end() {
        container.removeCallbacks(adBufferRunnable)
        // Setting hasRolled stops the buffer watchdog and lets setVideoState start forwarding main
        // video states.
        hasRolled = true // incase its false, it will set true
        hasLoadedPreroll = false // set it to false, preventing countdown if that wasn't the case.
        isPlaying = false
        if (currSlot != null) {
            val adInstances = currSlot?.adInstances
            if (adInstances != null && !adInstances.isEmpty()) {
                val instance = adInstances[0]
                eventTracker.trackActionClipAdEnd(videoInfo, getCurrentVideoScreen(), instance.adId.toString(),
                        currSlot?.totalDuration ?: 0.0, 1L)
                eventTracker.trackStreamSenseEvent(StreamSenseEventType.END, currSlot?.playheadTime?.toLong() ?: 0)
            }
        }
        currSlot = null
        // Called on every end, including when no slot was ever played, so content playback always
        // gets its cue.
        listener.timeToPlay()
    }

    fun trackOnClipStart() {
        val adInstances = currSlot?.adInstances
        if (adInstances != null && !adInstances.isEmpty()) {
            val instance = adInstances[0]
            eventTracker.trackActionClipAdStart(videoInfo, getCurrentVideoScreen(), instance.adId.toString(),
                    currSlot?.totalDuration ?: 0.0, 1L)
            eventTracker.trackActionClipAdPlay(videoInfo, getCurrentVideoScreen())
        }
    }

    // submits the ad request once; later calls tell the listener to play
    fun begin() {
        // Only the first call submits the request. After dispose() has set hasStarted, a call here
        // just tells the listener to play.
        if (!hasStarted) {
            hasStarted = true
            fwContext.submitRequest(AD_LOADING_TIMEOUT.toDouble())
        } else {
            listener.timeToPlay()
        }
    }

    /**
     * Handle EVENT_REQUEST_COMPLETE.
     */
    private fun handleAdManagerRequestComplete(fwContext: IAdContext, fwConstants: IConstants) {

        // gets all the slots currently marked as preroll
        var slots: MutableList<ISlot> = fwContext.getSlotsByTimePositionClass(fwConstants.TIME_POSITION_CLASS_PREROLL)
        pendingPrerollSlots = slots
        listener.onPrepared() // ready to play
        hasLoadedPreroll = true
        playNextPreroll()
    }

    /**
     * Object is released from list as it is asked for (sequentially)
     */
    private fun playNextPreroll() {
        // pop an available ad from the list
        val slot = if (pendingPrerollSlots.isEmpty()) null else pendingPrerollSlots.removeAt(0)
        if (slot != null) {
            currSlot = slot

            try {
                slot.play()
            } catch (e: Exception) {
                D.I().crashManager.reportNonfatal(e, "playNextPreroll")
                end() // an exception, so bail out with no ad played...
            }

        } else {
            end()
        }
    }

    private fun parseDuration(durationString: String?): Double {
        val timeTokens: List<String>? = durationString?.split(":");
        var durationInSeconds = 0.0;

        if (timeTokens != null && timeTokens.size == 3) {
            durationInSeconds += timeTokens[2].toDouble() + (timeTokens[1].toDouble() * 60.0) + (timeTokens[0].toDouble() * 60.0 * 60.0)
        }

        return durationInSeconds
    }


    private fun getCurrentVideoScreen(): VideoScreen {
        val videoScreen: VideoScreen
        if (appVals.platform == ApplicationVals.Platform.OTT) {
            videoScreen = VideoScreen.NORMAL

        } else {
            // OTT always reports NORMAL. Elsewhere, portrait is HALF and any other orientation is
            // FULL.
            videoScreen = if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) VideoScreen.HALF else VideoScreen.FULL
        }
        return videoScreen
    }

    /**
     * Should clean up all threads and other resources that are presently consuming resources in the background.
     */
    fun dispose() {
        // Setting both flags makes later begin() calls skip the request and stops the buffer
        // watchdog from reposting.
        hasStarted = true
        hasRolled = true
        fwContext.dispose()
    }

    /**
     * Notify of ad click and fire the event to take us out of this activity to where ever freewheel thinks we want to go.
     */
    fun visitAd() {
        val clickEvent = fwConstants.EVENT_AD_CLICK
        val instances = currSlot?.adInstances
        // Clicks go to the first ad instance's renderer. Nothing happens when there is no slot, no
        // instance or no renderer.
        instances?.firstOrNull()?.apply {
            val renderer = rendererController
            renderer?.processEvent(clickEvent)
        }
    }

    /**
     * Pause the ad player (only when the slot is visible)
     */
    fun pause() {
        currSlot?.pause()
    }

    /**
     * Resume the ad player (only when the slot is visible)
     */
    fun resume() {
        currSlot?.resume()
    }

    fun getProgressMillis(): Long {
        // The whole seconds are taken before scaling: a playhead of 2.9 s gives 2000 ms.
        return 1000L * (currSlot?.playheadTime ?: 0.0).toLong()
    }

    fun getDurationMillis(): Long {
        // Whole seconds again: a 30.5 s slot gives 30000 ms.
        return 1000L * (currSlot?.totalDuration ?: 0.0).toLong()
    }

    fun mainVideoIsPlaying() {
        setVideoState(fwConstants.VIDEO_STATE_PLAYING, "VIDEO_STATE_PLAYING")
    }

    fun mainVideoIsPaused() {
        setVideoState(fwConstants.VIDEO_STATE_PAUSED, "VIDEO_STATE_PAUSED")
    }

    fun mainVideoIsComplete() {
        setVideoState(fwConstants.VIDEO_STATE_COMPLETED, "VIDEO_STATE_COMPLETED")
    }

    fun mainVideoIsStopped() {
        setVideoState(fwConstants.VIDEO_STATE_STOPPED, "VIDEO_STATE_STOPPED")
    }

    fun onResume() {
        setActivityState(fwConstants.ACTIVITY_STATE_RESUME, "ACTIVITY_STATE_RESUME")
    }

    fun onStart() {
        setActivityState(fwConstants.ACTIVITY_STATE_START, "ACTIVITY_STATE_START")
    }

    fun onStop() {
        // The activity is marked paused before the slot is paused, and marked stopped only after.
        this.setActivityState(fwConstants.ACTIVITY_STATE_PAUSE, "ACTIVITY_STATE_PAUSE")
        pause()
        this.setActivityState(fwConstants.ACTIVITY_STATE_STOP, "ACTIVITY_STATE_STOP")
    }

    fun onDestroy() {
        this.setActivityState(fwConstants.ACTIVITY_STATE_DESTROY, "ACTIVITY_STATE_DESTROY")
    }


    //
    // PRIVATE API
    //
    private fun setVideoState(fwContext: Int, state: String) {
        // Video states are sent to Freewheel only once ad playback has rolled. Before that, they
        // are dropped without a debug message.
        if (hasRolled) {
            eventBus.post(DebugHelper.MessageEvent("Freewheel $state"))
            this.fwContext.videoState = fwContext
        }
    }

    private fun setActivityState(fwContext: Int, state: String) {
        eventBus.post(DebugHelper.MessageEvent("Freewheel $state"))
        this.fwContext.activityState = fwContext
    }

    interface Listener {
        fun onPrepared()
        fun onStart(slotDuration: Long)
        fun onPause()
        fun onResume()
        fun onEnd()
        fun timeToPlay()
    }

}
