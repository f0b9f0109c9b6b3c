/*
 * Describes a news feed, either a section or a playlist, that Jackson reads and writes and that
 * implements the store's StorableModel, with its indexed properties listed in the companion. Type
 * and playlist type are kept as raw strings and resolved lazily into enums, falling back to
 * Unknown on any value they don't recognize. Story count and image URL come from loaded NewsItems
 * through updateDerivedInfo, or are copied from another Feed with the same id. getPopulatedFeedUrl
 * fills the URL template and tags the result with the feed id.
 */
package com.brarelia.newsappcommon.model.storables

import android.net.Uri
import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.deserializers.WrappedAdInfoConverter
import com.brarelia.newsappcommon.model.deserializers.WrappedAdInfoSerConverter
import com.brarelia.newsappcommon.model.store.SqlModelStore
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappcommon.utils.stumplate
import kotlin.reflect.KProperty1

/**
 *  id      String      Unique id for feed
 *  group   String      The group this feed belongs to
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
open class Feed : SqlModelStore.StorableModel, Comparable<Feed> {
    /**
     * Yields an empty id and the raw type "Unknown".
     */
    constructor() : this("", null as Type?)

    // Falls back to the ad category when no banner key is set
    val bannerKey: String? = null
        get() {
            return if (field == null) adCategory else field
        }

    val adCategory: String? = null

    @field:JsonDeserialize(converter = WrappedAdInfoConverter::class)
    @field:JsonSerialize(converter = WrappedAdInfoSerConverter::class)
    val adInfo: AdInfo? = null
    val priority = 0
    var storyCount = 0

    val group: String? = null
    val parentTitle: String? = null
    val showAllEntries = false

    // The section/playlist id
    override val id: String

    // Used to compare feeds
    open var feedOrder = 0

    // The type of the section, as string
    @JsonProperty("type")
    private var _typeRaw: String = "Unknown"

    // The playlist type, if this is a playlist
    @JsonProperty("playlistType")
    private var _playlistTypeRaw: String = ""

    /**
     * Resolved once, on first read, with case-sensitive Enum.valueOf; for example "Playlist" gives
     * Playlist, while "playlist" or any other unmatched string throws and gives Unknown.
     */
    @get:JsonIgnore
    val type: Type by lazy {
        try {
            Type.valueOf(_typeRaw)
        } catch (ex: Exception) {
            Type.Unknown
        }
    }

    /**
     * Looks up by sname, not by enum name, so "TOP STORIES" gives TopStories, while "TopStories"
     * finds no key and gives Unknown; like type, it is computed once on first read.
     */
    @get:JsonIgnore
    val playlistType: PlaylistType by lazy {
        try {
            PlaylistType.mapping[_playlistTypeRaw] ?: PlaylistType.Unknown
        } catch (ex: Exception) {
            PlaylistType.Unknown
        }
    }

    var title = ""
        private set
    var related : String? = null
    var imageUrl: String? = null
        private set

    var feedURLTemplate: String? = null
        private set

    @Suppress("unused")
    var analyticsPlaylistId: String? = null

    constructor(@JsonProperty(value = "id") id: String, @JsonProperty(value = "type") type: Type? = null) {
        this.id = id
        // A null type stores "Unknown", which the type property then resolves to Type.Unknown.
        this._typeRaw = type?.toString() ?: "Unknown"
        _playlistTypeRaw = ""
    }

    constructor(longId: String, typeIn: Type, url: String) : this(longId, typeIn) {
        this.feedURLTemplate = url
    }

    // Create a placeholder section with a title and an image
    constructor(id: String, title: String, imageUrl: String? = null) : this(id, Type.Section) {
        this.title = title
        this.imageUrl = imageUrl
    }

    /**
     * Orders feeds ascending by feedOrder through the sign of the difference, e.g. feedOrder 2
     * against 5 gives -3.
     */
    override fun compareTo(other: Feed): Int {
        return this.feedOrder - other.feedOrder
    }

    /**
     * Fills the template with app name, platform, version, ad server tier and asset type taken
     * from the two configuration objects, then parses it as a Uri and appends _devicefeed_ with
     * the id, e.g. id "abc" adds _devicefeed_=abc after any existing query parameters.
     */
    fun getPopulatedFeedUrl(appConfig: ApplicationConfiguration, appVals: ApplicationVals): String {
        val populatedFeed = feedURLTemplate.toString().stumplate(
                mapOf(
                        appConfig.APP_NAME_ARGUMENT to appVals.appIdentity,
                        appConfig.PLATFORM_ARGUMENT to appVals.appPlatformIdentity,
                        appConfig.APP_VERSION_ARGUMENT to appConfig.versionName,
                        appConfig.AD_SERVER_TIER_ARGUMENT to appConfig.mpsServer,
                        appConfig.ASSET_TYPE_ARGUMENT to appVals.videoAssetType
                ))

        val u = Uri.parse(populatedFeed)
        return u.buildUpon().appendQueryParameter("_devicefeed_", id).build().toString()
    }

    // Update all the info based on the found items
    fun updateDerivedInfo(items: List<NewsItem>) {
        // An empty list sets the count to 0 and imageUrl to null; otherwise imageUrl takes the
        // first coverArtUrl that is neither null nor empty, or null if no item has one.
        storyCount = items.size
        val itemWithCover = items.firstOrNull { i -> !TextUtils.isEmpty(i.coverArtUrl) }
        imageUrl = itemWithCover?.coverArtUrl
    }

    // MANIPULATION
    fun copyDerivedInfo(feed: Feed) {
        // When the ids differ, a nonfatal error is reported and nothing is copied.
        if (feed.id != id) {
            D.I().crashManager.reportNonfatal(IllegalStateException("Only use this to initialize a feed object from an existing one"), "Feed.copyDerivedInfo")
            return
        }
        storyCount = feed.storyCount
        imageUrl = feed.imageUrl
    }

    enum class Group(@get:JsonValue val sname: String) {
        Video("VIDEO"),
        TopStorylines("TOP STORYLINES"),
        Decision2016("DECISION-2016")
    }

    override fun toString(): String {
        return "(Feed $id Type: $type Priority: $priority) $title"
    }

    enum class Type {
        Section,
            Playlist,
            MultifeedParent,
            MultifeedChild,
            Unknown
    }

    enum class PlaylistType(@get:JsonValue val sname: String) {
        Sections("SECTIONS"),
            TopStorylines("TOP STORYLINES"),
            TopStories("TOP STORIES"),
            Topic("topic"),
            Broadcasts("BROADCASTS"),
            MultifeedChild("MULTIFEEDCHILD"),
            Featured("FEATURED"),
            Unknown("Unknown");

        companion object {

            /**
             * Built on first use from every constant's sname, so its keys are case-sensitive
             * strings such as "TOP STORIES" and "topic".
             */
            val mapping: Map<String, PlaylistType> by lazy {
                HashMap<String, PlaylistType>().apply {
                    for (v in PlaylistType.values()) {
                        this[v.sname] = v
                    }
                }
            }
        }
    }

    /**
     * indices pairs each index name with a property reference on Feed, including the private raw
     * type fields, which the companion can reach because it sits inside the class.
     */
    companion object {

        // Indexes
        val indices: Map<String, KProperty1<Feed, Any?>> = mapOf("bannerKey" to Feed::bannerKey,
                "priority" to Feed::priority,
                "feedOrder" to Feed::feedOrder,
                "_playlistTypeRaw" to Feed::_playlistTypeRaw,
                "_typeRaw" to Feed::_typeRaw,
                "group" to Feed::group)

        /**
         * True only for the three listed ids; any other id, including an empty one, gives false.
         */
        @JvmStatic
        fun isSecondarySection(id: String): Boolean {
            return when (id) {
                "XXXsaved", "XXXsearch", "XXXhistory" -> true
                else -> false
            }
        }
    }
}
