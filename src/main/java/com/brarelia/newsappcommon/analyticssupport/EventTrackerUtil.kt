/*
 * Holds shared analytics state and helpers: the current page name and type, the audio and video
 * players with their active flags, and a cache of date formatters keyed by pattern. getPageName
 * builds colon-joined page names, and setCurrentPageName stores one for later hits, such as the
 * video labels in GoogleAnalyticsComponent. The normalize helpers turn free text into compact
 * lowercase tokens. getCurrentEasternTime and getMetadataValue replace empty values with a
 * fallback text.
 */
package com.brarelia.newsappcommon.analyticssupport

import android.media.MediaPlayer
import android.os.Build
import android.text.TextUtils
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.media.NBCAudioPlayer
import com.brarelia.newsappcommon.media.NBCMediaPlayer
import com.brarelia.newsappcommon.media.NBCVideoPlayer
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.utils.ApplicationVals
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EventTrackerUtil(private val appVals: ApplicationVals) {
    var currentPageName: String? = ""
    /**
     * Formatters cached by pattern; getCurrentEasternTime adds an entry the first time it sees a
     * pattern, so the map only grows.
     */
    val dateFormatMap: HashMap<String, SimpleDateFormat> = hashMapOf()
    /**
     * Time zone ID read from a string resource; every formatter placed in dateFormatMap is set to
     * this zone.
     */
    private val defaultTimeZone =
        D.I().resources.getString(R.string.default_time_zone)
    var currentPageType: PageType? = null
    var audioPlayer: NBCAudioPlayer? = null
    var videoPlayer: NBCVideoPlayer? = null
    /**
     * Active flag per player, filled by callers; a missing key or a null value counts as inactive
     * in the two is...Active properties.
     */
    val activePlayers = hashMapOf<NBCMediaPlayer, Boolean?>()

    private val NOT_AVAILABLE: String

    /**
     * These four preset formats use defaultTimeZone, as getCurrentEasternTime does for formats it
     * creates itself.
     */
    init {
        dateFormatMap["MM-dd-yyyy"] = SimpleDateFormat("MM-dd-yyyy", Locale.US)
        dateFormatMap["MM/dd/yyyy"] = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        dateFormatMap["yyyy-MM-dd"] = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        dateFormatMap["yyyyMMdd HH:mm:ss"] = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US)
        dateFormatMap.values.forEach { it.timeZone = TimeZone.getTimeZone(defaultTimeZone) }
        NOT_AVAILABLE = "not available"
    }

    fun setCurrentPageName(pageType: PageType?, vararg pageLevel: String) {
        currentPageName = getPageName(pageType, *pageLevel)
    }

    /**
     * Joins app name, platform, the page type's value and each non-empty level with ':'. For
     * example, app name news, platform android, no page type and levels world and "" give
     * news:android:world.
     */
    fun getPageName(pageType: PageType?, vararg pageLevel: String?): String {
        val builder = StringBuilder(
            appVals.analyticsAppName
        )
        builder.append(':').append(appVals.analyticsPagePlatform)
        if (pageType != null) {
            builder.append(':').append(pageType.value)
        }
        for (s in pageLevel) {
            if (!TextUtils.isEmpty(s)) {
                builder.append(':').append(s)
            }
        }
        return builder.toString()
    }

    fun normalizeSectionString(name: String?): String {
        // Removes only space characters, not tabs, then lowercases, so "Top Stories" becomes
        // "topstories"; null becomes an empty string.
        return name?.replace(" ".toRegex(), "")?.lowercase(Locale.US) ?: ""
    }

    fun normalizeTitleString(name: String?): String {
        // Trims characters up to ' ' from both ends, drops anything but letters, digits and
        // spaces, turns each run of spaces into one underscore and lowercases, so "  Hello, World!
        // " gives "hello_world".
        return name?.trim { it <= ' ' }?.replace("[^A-Za-z0-9 ]".toRegex(), "")?.replace(" +".toRegex(), "_")?.lowercase(Locale.US) ?: ""
    }

    /**
     * Null, or any type other than Entry, Slideshow or Video, maps to UNKNOWN.
     */
    fun getContentTypeFromNewsItemType(type: NewsItem.Type?): PageType {
        if (type != null) {
            when (type) {
                NewsItem.Type.Entry -> {
                    return PageType.ARTICLE
                }
                NewsItem.Type.Slideshow -> {
                    return PageType.SLIDESHOW
                }
                NewsItem.Type.Video -> {
                    return PageType.VIDEO
                }
                else -> {
                }
            }
        }
        return PageType.UNKNOWN
    }

    fun getVideoViewErrorMessage(what: Int, extra: Int): String {
        // Four codes are only matched on JELLY_BEAN_MR1 or newer; on older releases they fall
        // through to the decimal form of what.
        val prefix = when {
            what == MediaPlayer.MEDIA_ERROR_UNKNOWN -> "Unknown media player error"
            what == MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "Media server died"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && what == MediaPlayer.MEDIA_ERROR_IO -> "File or network related operation errors"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && what == MediaPlayer.MEDIA_ERROR_MALFORMED -> "Bitstream is not conforming to the related coding standard or file spec."
            what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file."
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && what == MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "Some operation took too long to complete (more than 3-5 seconds.)"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature."
            else -> what.toString()
        }
        // Extra codes without a name are written in hex, so what 42 with extra 255 yields "Error:
        // 42 (ff)"; negative values keep a leading minus.
        val suffix = when (extra) {
            Int.MIN_VALUE -> "UNKNOWN_ERROR"
            -0x7fffffff -> "BAD_TYPE"
            -0x7ffffffe -> "FAILED_TRANSACTION"
            -0x7ffffffd -> "NOT_ENOUGH_DATA"
            -0x7ffffffc -> "WOULD_BLOCK"
            -0x7ffffffb -> "TIMED_OUT"
            -0x7ffffffa -> "UNKNOWN_TRANSACTION"
            -0x7ffffff9 -> "FDS_NOT_ALLOWED"
            else -> extra.toString(16)
        }
        return "Error: $prefix ($suffix)"
    }

    /**
     * Formats the current instant with the cached formatter for the pattern, creating one in the
     * default zone on first use; an empty result becomes the not-available text.
     */
    fun getCurrentEasternTime(format: String): String {
        if (!dateFormatMap.containsKey(format)) {
            val sdf = SimpleDateFormat(format, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone(
                defaultTimeZone
            )
            dateFormatMap[format] = sdf
        }
        val sdf = dateFormatMap[format]
        return getMetadataValue(sdf?.format(Date()))
    }

    fun getMetadataValue(value: String?): String {
        return if (!TextUtils.isEmpty(value)) value!! else NOT_AVAILABLE
    }

    /**
     * False when no audio player is set, or when its activePlayers entry is missing or null.
     */
    val isAudioPlayerActive: Boolean
        get() {
            if (audioPlayer != null) {
                val active = activePlayers[audioPlayer!!]
                return active ?: false
            }
            return false
        }

    val isVideoPlayerActive: Boolean
        get() {
            if (videoPlayer != null) {
                val active = activePlayers[videoPlayer!!]
                return active ?: false
            }
            return false
        }

}
