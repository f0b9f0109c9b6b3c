package com.brarelia.newsappcommon.analyticssupport

/**
 * The kind of page on screen; the value is reported as the content type.
 */
enum class PageType constructor(val value: String) {
    FRONT("Front"),
    TAB("Tab"),
    ARTICLE("Article"),
    SLIDESHOW("Slideshow"),
    VIDEO("Video"),
    VIDEO_PLAYER("Video Player"),
    SEARCH("Search"),
    SAVED("Saved"),
    HISTORY("History"),
    STORYLINE("Storyline"),
    PAST_BROADCAST("Past Broadcast"),
    EXTERNAL("External"),
    UNKNOWN("Unknown")
}
