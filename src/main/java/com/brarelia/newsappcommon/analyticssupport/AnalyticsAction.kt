/*
 * Names the actions that AdobeAnalyticsComponent.trackAction reports. The component sends each
 * constant's value string verbatim as the action name, so editing a string changes what is
 * reported, while renaming a constant leaves the reported data unchanged. Constants are grouped by
 * feature: slideshow and video playback, save, menu and launch events split by phone and tablet,
 * notification and push settings, casting, paging, errors and, last, lower-case names for blocks,
 * search and live audio.
 */
package com.brarelia.newsappcommon.analyticssupport

enum class AnalyticsAction constructor(val value: String) {
    /**
     * AdobeContextData also has a SLIDE_SHOW_START; the two are separate types with separate
     * values.
     */
    SLIDE_SHOW_START("Slideshow Start"),
    SLIDESHOW_PAGE("Slideshow Swipe"),
    VIDEO_CLIP_LOAD("VOD Clip Load"),
    VIDEO_CLIP_UNLOAD("VOD Clip Unload"),
    VIDEO_SESSION_START("VOD Session Start"),
    VIDEO_CLIP_START("VOD Clip Start"),
    VIDEO_CLIP_END("VOD Clip Complete"),
    VIDEO_CLIP_PAUSE("VOD Clip Pause"),
    /**
     * Most video clip names begin with "VOD Clip", but the ad pause, play and start names begin
     * with "Clip Ad", so matching on the prefix alone misses them.
     */
    VIDEO_CLIP_AD_PAUSE("Clip Ad Pause"),
    VIDEO_CLIP_AD_PLAY("Clip Ad Play"),
    VIDEO_CLIP_AD_START("Clip Ad Start"),
    VIDEO_CLIP_AD_END("VOD Clip Ad Complete"),
    VIDEO_CLIP_SCRUB("VOD Clip Rewind/Scrub"),
    VIDEO_CLIP_SCRUB_COMPLETE("VOD Clip Rewind/Scrub Complete"),
    VIDEO_CLIP_TV_OFF("VOD Clip TV Off"),
    LINK_TRACKING("Playlist Link Track"),
    CLICKED_SHARE_NEWS_ITEM("Social Share"),
    CLICKED_SAVE_NEWS_ITEM("Save For Later"),
    BACK_FROM_FRONT("From Front"),
    BACK_FROM_STORY("From Story"),
    /**
     * These three names describe story-open time buckets of 3 to 6, 6 to 10 and over 10 seconds;
     * nothing here measures time, so picking the bucket is left to the caller.
     */
    UPDATE_TIME_SHORT("Opening Story Took From 3 To 6s"),
    UPDATE_TIME_MED("Opening Story Took From 6 To 10s"),
    UPDATE_TIME_LONG("Opening Story Took Longer Than 10s"),
    STORY("Individual Story"),
    FULL_COVERAGE("Full Coverage"),

    DATABASE_SIZE("Model Database Size"),
    /**
     * Device-specific events come as phone and tablet pairs whose strings differ only in the
     * leading word.
     */
    PHONE_SAVE("Phone Save - Saved"),
    PHONE_UNSAVE("Phone Save - Removed from Saved"),
    TABLET_SAVE("Tablet Save - Saved"),
    TABLET_UNSAVE("Tablet Save - Removed from Saved"),
    STORY_OPEN("Story Open"),
    STORY_OPEN_ERROR("Story Open Error"),
    STORY_LOAD_ERROR("Story Load Error"),
    STORY_FINISH("Story Load Finish"),
    STORY_FINISH_BLANK("Story Load Finish Blank"),
    PHONE_MENU_OPEN("Phone Menu - Open"),
    PHONE_MENU_OPEN_SAVED("Phone Menu - Open Saved"),
    PHONE_MENU_OPEN_HISTORY("Phone Menu - Open History"),
    PHONE_MENU_OPEN_SETTINGS("Phone Menu - Open Settings"),
    TABLET_MENU_OPEN("Tablet Menu - Open"),
    TABLET_MENU_OPEN_SAVED("Tablet Menu - Open Saved"),
    TABLET_MENU_OPEN_HISTORY("Tablet Menu - Open History"),
    TABLET_MENU_OPEN_SETTINGS("Tablet Menu - Open Settings"),
    PHONE_OPEN_FROM_SAVED("Phone Save - Open Item from Saved"),
    PHONE_OPEN_FROM_HISTORY("Phone History - Open Item from History"),
    PHONE_OPEN_FROM_SEARCH("Phone Search - Open Item from Search"),
    TABLET_OPEN_FROM_SAVED("Tablet Save - Open Item from Saved"),
    TABLET_OPEN_FROM_HISTORY("Tablet History - Open Item from History"),
    TABLET_OPEN_FROM_SEARCH("Tablet Search - Open Item from Search"),
    PHONE_LAUNCH("Phone - App Launch"),
    TABLET_LAUNCH("Tablet - App Launch"),
    PHONE_PAGE_CHANGE("Phone PV - Next/Prev"),
    TABLET_PAGE_CHANGE("Tablet PV - Next/Prev"),
    ENABLE_QUIET_TIME("Notifications Quiet Time - Settings - Enabled"),
    DISABLE_QUIET_TIME("Notifications Quiet Time - Settings - Disabled"),
    DISABLE_NOTIFICATIONS("Notifications - Settings - Disabled"),
    ENABLE_NOTIFICATIONS("Notifications - Settings - Enabled"),
    SYSTEM_NOTIFICATIONS("Notifications - Settings - Went To System Settings"),
    SHARE_NOTIFICATION("Notifications - Interactive - Share"),
    OPEN_NOTIFICATION("Notifications - Interactive - Open"),
    PUSH_SETTINGS_MENU("Settings - Open From Menu"),
    PUSH_SETTINGS_ONBOARDING("Settings - Open From Onboarding"),
    PUSH_SETTINGS_FRONT_PROMO("Settings - Open From Front Promo"),
    PUSH_SETTINGS_ARTICLE_PROMO("Settings - Open From Article Promo"),
    PUSH_SETTINGS_NOTIFICATION("Settings - Open From Notification"),
    PUSH_TAG_SUBSCRIBED("Push Tag Subscribed"),
    PUSH_TAG_UNSUBSCRIBED("Push Tag Unsubscribed"),
    CAST_CONNECTED("Cast Device Connected"),
    CAST_DISCONNECTED("Cast Device Disconnected"),
    CAST_VIDEO("Casted Video"),

    PAGE_NEXT("Next"),
    PAGE_PREV("Previous"),
    STORYLINE_NEXT("Storyline Next"),
    STORYLINE_PREV("Storyline Previous"),
    /**
     * Every error name starts with the prefix "Error: ".
     */
    ERROR_VIDEO_STOPPED_PLAYING("Error: Video Stopped Playing"),
    ERROR_VIDEO_DIDNOT_START("Error: Video Did Not Start Playing"),
    ERROR_EXOPLAYER("Error: Exoplayer Error"),
    ERROR_NO_CAPTIONS("Error: No Captions Available"),
    ERROR_SHARE_FAILED("Error: Failed To Share Item"),


    OPEN("Open"),
    SECTION("Section"),
    /**
     * The remaining names are all lower case, unlike every name above them.
     */
    DIGEST_CLOSE("block close"),
    DIGEST_COMPLETE("block complete"),
    DIGEST_SWIPE("block swipe"),
    SEARCH_INITIATE("search initiate"),
    SEARCH_COMPLETE("search complete"),
    LIVE_AUDIO_NOTIFICATION_CLICK("audio notification player"),
    LIVE_AUDIO_PROMO_CLICK("audio promo"),
    LIVE_AUDIO_NAV_MENU_CLICK("audio navigation menu");
}
