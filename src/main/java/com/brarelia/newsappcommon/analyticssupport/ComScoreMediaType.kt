package com.brarelia.newsappcommon.analyticssupport

/**
 * comScore's media type label (ns_st_ty) of a clip.
 */
enum class ComScoreMediaType constructor(val value: String) {
    VIDEO("video"),
    AD("ad"),
    LIVE_AUDIO("audio")
}
