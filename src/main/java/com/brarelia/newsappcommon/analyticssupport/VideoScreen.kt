package com.brarelia.newsappcommon.analyticssupport

/**
 * Where a video plays: the size of the player, or a Chromecast.
 */
enum class VideoScreen constructor(val value: String) {
    NORMAL("Normal"),
    HALF("Half"),
    FULL("Full"),
    CAST("Cast")
}
