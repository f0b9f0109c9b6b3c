/*
 * Lists the context-data keys that AdobeAnalyticsComponent accepts. Each constant's value is the
 * string key the SDK receives after conversion, so editing a value changes the reported key, while
 * renaming a constant does not.
 */
package com.brarelia.newsappcommon.analyticssupport

enum class AdobeContextData private constructor(val value: String) {
    APP("news.app"),
    MINUTE("news.minute"),
    HOUR("news.hour"),
    DAY("news.day"),
    DATE("news.date"),
    APP_VERSION("news.appversion"),
    PLATFORM("news.platform"),
    NETWORK("news.network"),
    CLIP_TV_OFF("news.videocliptvoff"),
    LINK_TRACKING("news.linktracking"),
    LINK_LOCATION("news.linklocation"),
    LINK_POSITION("news.linkposition"),
    SOCIAL("news.social"),
    SLIDE_SHOW_START("news.slideshowstart"),
    SLIDE_SHOW_SWIPE("news.slideshowswipe"),
    SEARCH_TERM("news.searchterm"),
    PAGE_EVENTS("news.pageevents"),
    PAGE_NAME("news.pagename"),
    PAGE_TYPE("news.pagetype"),
    CONTENT_TYPE("news.contenttype"),
    CONTENT_CATEGORY("news.contentcategory"),
    VERTICAL_NAME("news.verticalname"),
    BLOCK_POSITION("news.blockposition"),
    BLOCK_LABEL("news.blocklabel"),
    SUBCAT_1("news.subcat1"),
    PLAYLIST("news.playlist"),
    PLAYLIST_ID("news.playlistid"),
    AUTHOR("news.author"),
    PUBLISHED("news.publishdate"),
    /**
     * This key and AD_PLAYERNAME use the a.media prefix instead of news.
     */
    CHANNEL("a.media.channel"),
    NOTIFICATION_TITLE("news.notificationtitle"),
    NOTIFICATION_TAG("news.notificationstoriestofollow"),
    AD_PLAYERNAME("a.media.ad.playerName"),
    DIGEST_IMAGE_POSITION("news.blockimageposition"),

    //Video Metrics
    VIDEO_STATUS("videostatus"),
    VIDEO_SCREEN("videoscreen"),
    VIDEO_CONTENT_CATEGORY("videopagecontentcategory"),
    VIDEO_CONTENT_SOURCE("videocontentsource"),
    VIDEO_TITLE("videotitle"),
    VIDEO_GUID("videoguid"),
    VIDEO_PUBLISH_DATE("videopublishdate"),
    VIDEO_INITIATE("videoinitiate"),
    VIDEO_PROGRAM("videoprogram"),
    VIDEO_MINUTE("videominute"),
    VIDEO_HOUR("videohour"),
    VIDEO_DAY("videoday"),
    VIDEO_DATE("videodate"),
    VIDEO_APP("videoapp"),
    VIDEO_APP_VERSION("videoappversion"),
    VIDEO_PLATFORM("videoplatform"),
    VIDEO_NETWORK("videonetwork"),
    VIDEO_CONTENT_RATING("videocontentrating")
}
