package com.brarelia.newsappui.utils

/**
 * Values that differ between the builds of a mobile app.
 */
interface MobileBuildTypeVals {
    /**
     * The YouTube API key; without one no YouTube thumbnail is loaded.
     */
    val youTubeK: String?
}
