/*
 * Stand-in for FreeWheel's IConstants (FreeWheel's ad SDK is a vendor jar no registry serves):
 * the names of events, keys and states the app uses.
 */
package tv.freewheel.ad.interfaces

/**
 * Each constant here is a property with a fixed default; FreeWheel's constants object gives them
 * through no-argument methods, such as EVENT_REQUEST_COMPLETE().
 */
interface IConstants {
    val ID_TYPE_CUSTOM: Int get() = 1
    val VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED: Int get() = 1
    val VIDEO_ASSET_DURATION_TYPE_EXACT: Int get() = 1
    val PARAMETER_CLICK_DETECTION: String get() = "renderer.video.clickDetection"
    val PARAMETER_LEVEL_OVERRIDE: Int get() = 1
    val TIME_POSITION_CLASS_PREROLL: Int get() = 1
    val EVENT_AD_PAUSE: String get() = "adPause"
    val EVENT_AD_RESUME: String get() = "adResume"
    val EVENT_AD_STARTED: String get() = "adStarted"
    val EVENT_AD_CLICK: String get() = "defaultClick"
    val EVENT_SLOT_STARTED: String get() = "slotStarted"
    val EVENT_SLOT_ENDED: String get() = "slotEnded"
    val EVENT_REQUEST_INITIATED: String get() = "requestInitiated"
    val EVENT_REQUEST_COMPLETE: String get() = "requestComplete"
    val INFO_KEY_SUCCESS: String get() = "success"
    val INFO_KEY_MESSAGE: String get() = "message"
    val INFO_KEY_CUSTOM_ID: String get() = "customId"
    val VIDEO_STATE_PLAYING: Int get() = 1
    val VIDEO_STATE_PAUSED: Int get() = 2
    val VIDEO_STATE_STOPPED: Int get() = 3
    val VIDEO_STATE_COMPLETED: Int get() = 4
    val ACTIVITY_STATE_START: Int get() = 1
    val ACTIVITY_STATE_RESUME: Int get() = 2
    val ACTIVITY_STATE_PAUSE: Int get() = 3
    val ACTIVITY_STATE_STOP: Int get() = 4
    val ACTIVITY_STATE_DESTROY: Int get() = 5
}
