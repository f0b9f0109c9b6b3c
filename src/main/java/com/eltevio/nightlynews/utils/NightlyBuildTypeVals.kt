package com.eltevio.nightlynews.utils

import com.brarelia.newsappui.utils.MobileBuildTypeVals

/**
 * The Nightly build's values. It has no YouTube API key.
 */
class NightlyBuildTypeVals : MobileBuildTypeVals {
    override val youTubeK: String? = null
}
