package com.brarelia.newsappcommon.analyticssupport

/**
 * Names of the pages that are not feeds.
 */
enum class PageName constructor(val value: String) {
    SEARCH("Search"),
    SAVED("Saved"),
    HISTORY("History")
}
