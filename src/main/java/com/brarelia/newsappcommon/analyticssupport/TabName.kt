package com.brarelia.newsappcommon.analyticssupport

/**
 * Names of the tabs, as they are reported.
 */
enum class TabName constructor(val value: String) {
    HOME("Home"),
    EPISODES("Episodes"),
    SECTIONS("Sections"),
    ME("Me"),
    NOTIFICATION("Notification Settings")
}
