package com.brarelia.newsappcommon.analyticssupport

/**
 * How a video started: by the user, or as the next in a playlist.
 */
enum class VideoInitiate constructor(val value: String) {
    MANUAL("Manual"),
    CONTINUOUS("Continuous")
}
