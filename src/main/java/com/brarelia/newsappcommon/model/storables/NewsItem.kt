/*
 * A news item whose fields are filled from JSON by Jackson, with derived read-only views computed
 * from those raw fields. Unknown top-level keys are collected through the any-setter into a
 * private map and written back out by the any-getter, so keys the class does not declare are kept.
 * Raw type strings become enum values through lazily built lookup maps and fall back to Unknown.
 * The companion exposes three properties by name in indices and provides a comparator that puts
 * items with a link out first.
 */
package com.brarelia.newsappcommon.model.storables

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.brarelia.newsappcommon.model.store.SqlModelStore
import java.util.Date
import kotlin.reflect.KProperty1

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
open class NewsItem @JvmOverloads constructor(@JsonProperty("id") itemId: String? = null) : SqlModelStore.StorableModel {
    //ids are permalinks, canonical links, guids, etc.
    override val id: String = itemId ?: "com.brarelia.noid-" + System.nanoTime()

    val breaking_news: Boolean? = false
    /**
     * Lazy, so the value is fixed at first access; a null breaking_news reads as false.
     */
    val isBreaking:Boolean by lazy { breaking_news ?: false }

    @JsonProperty("breaking_news_headline")
    val breakingNewsHeadline = "BREAKING"

    @JsonProperty("url")
    val _url: String? = null

    @get:JsonIgnore
    val url: String
        get() = actualUrl ?: _url ?: id

    @Suppress("ConvertLambdaToReference")
    @get:JsonIgnore
    val freewheelTargetingMap: Map<String, String> by lazy {
        // Parses "a=1&b=2" into {a=1, b=2}. Pieces without "=" are skipped, "a=1=2" keeps only
        // "1", and a repeated key keeps its last value. A null freewheelTarget gives an empty map.
        HashMap<String, String>().apply {
            freewheelTarget?.split("&")?.forEach {
                val split = it.split("=")
                if (split.size > 1) {
                    put(split[0], split[1])
                }
            }
        }
    }

    enum class Type(val svalue: String) {
        Entry("Entry"),
        Video("Video"),
        Slideshow("Slideshow"),
        Image("Image"),
        Photo("Photo"),
        //cards
        Promo("Promo"),
        /**
         * The lookup is keyed by svalue and is case-sensitive, so only the lowercase "card" maps
         * here. A raw "Card" resolves to Unknown.
         */
        Card("card"),
        //widgets
        TweetEmbed("tweet-embed2"),
        TwitterTimeline("twitter_timeline"),
        YouTube("youtubevideos"),
        FacebookEmbed("facebook-embedded-post"),
        //special types
        Unknown("Unknown");

        companion object {
            /**
             * Keyed by each constant's svalue rather than its enum name, so JSON strings such as
             * "tweet-embed2" resolve directly.
             */
            val mapping: Map<String, Type> by lazy {
                HashMap<String, Type>().apply {
                    values().forEach {
                        put(it.svalue, it)
                    }
                }
            }

        }
    }

    enum class VideoType(val value:String) {
        Live("Non Broadcast Live Video"),
        Unknown("Unknown");

        companion object {
            val mapping: Map<String, VideoType> by lazy {
                HashMap<String, VideoType>().apply {
                    values().forEach {
                        put(it.value, it)
                    }
                }
            }
        }
    }

    @Suppress("ConvertLambdaToReference")
    @JsonProperty("type")
    open val typeRaw = "Unknown"
    @get:JsonIgnore
    val type: Type by lazy {
        try {
            // Any unmatched string, such as "Article", resolves to Unknown.
            Type.mapping[typeRaw] ?: Type.Unknown
        } catch (e: IllegalArgumentException) {
            Type.Unknown
        }
    }


    @Suppress("ConvertLambdaToReference")
    @JsonProperty("videoType")
    open val videoTypeRaw = "Unknown"
    @get:JsonIgnore
    val videoType: VideoType by lazy {
        try {
             // Only the exact string "Non Broadcast Live Video" maps to Live; every other value
             // gives Unknown.
             VideoType.mapping[videoTypeRaw] ?: VideoType.Unknown
        } catch (e: IllegalArgumentException) {
            VideoType.Unknown
        }
    }


    open val actualUrl: String? = null
    val shareUrl: String? = null
    var contentSrc: String? = null
    var sentiment: String? = null
    val description: String? = null
    val cardDescription: String? = null
    open val summary: String? = null
    val title = ""
    val byline: String? = null

    open val linkOut: String? = null
    open val section: String? = null
    open val sectionLabel: String? = null
    open val subSection: String? = null
    open val storyline: String? = null

    //falls back to the storyline when no push tag is set
    val pushTag: String? = null
        get() = field ?: storyline
    open val vertical: String? = null

    val broadcastDate: String? = null
    var cardType: String? = null
    val freewheelTarget: String? = null
    val freewheelSection: String? = null
    val brand: String? = null
    val externalId: String? = null
    val fileName: String? = null

    val bylines: List<Bylines> = listOf()

    val captionLinks: CaptionLinks? = null
    @JsonIgnore
    fun getCaptionUrl(): String? = captionLinks?.srt

    val caption: String? = null

    @JsonProperty
    open val properties: Properties? = null

    val callToAction: String? = null

    val published: Date? = null

    var searchable = false
    var videoDuration: String? = null

    @JsonProperty("short_url")
    val shortUrl: String? = null

    @JsonProperty("mpscall")
    val mpsCall: Map<String, String> = mapOf()

    @JsonProperty("width")
    private val widthRaw: Int? = 0
    @get:JsonIgnore
    val width: Int by lazy { widthRaw ?: 0 }

    @JsonProperty("height")
    private val heightRaw: Int? = 0
    @get:JsonIgnore
    val height: Int by lazy { heightRaw ?: 0 }

    val source: Source? = null

    open val coverArt: NewsItem? = null
    open val mainArt: NewsItem? = null

    @field:JsonIgnore
    var coverArtUrl: String? = null
        get() {
            // The getter ignores the backing field and derives the value from coverArt's url, then
            // mainArt's. Because url itself is never null, the result is null only when neither
            // art item is present.
            return coverArt?.url ?:
                mainArt?.url
        }

    @get:JsonIgnore
    val sourceName: String?
        get() = source?.sourceName

    @JsonIgnore
    fun getAppIndexUri(context: Context?): Uri {
        val origUri = Uri.parse(url)
        return Uri.parse("android-app://${context?.packageName}/http/${origUri.host}${origUri.path}")
    }

    data class Tag(
        @param:JsonProperty("id") val id: String?,
        @param:JsonProperty("schema") val schema: String?,
        @param:JsonProperty("label") val label: String?,
        @param:JsonProperty("url") val url: String?
    )

    data class Bylines(
        @param:JsonProperty("name") val name: String?,
        @param:JsonProperty("picture") val picture: NewsItem?
    )


    class CaptionLinks {
        @JsonProperty
        val requiresCaptioning: Boolean? = false
        val srt = ""
        @JsonProperty("smpte-tt")
        val smpteTt = ""

        @JsonProperty("web-vtt")
        val webVtt = ""
    }
    class Properties {
        val id: String? = null
        val post_url: String? = null
        val tweet_Id: String? = null
        val teaseUrl: String? = null
        val tweet_Url: String? = null
        val twitterScreenName: String? = null
        val twitterListName: String? = null
        val twitterCollectionId: String? = null
        val label: String? = null
        val linkUrl: String? = null
        val linkType: String? = null

        /**
         * Keys in the properties object that match no declared field are stored here and written
         * back by the any-getter.
         */
        private val _propertyBag = HashMap<String, Any?>()
        @get:JsonAnyGetter
        val propertyBag: Map<String, Any?> = _propertyBag

        @JsonAnySetter
        fun setPropertyBag(key: String, o: Any?) = _propertyBag.put(key, o)
    }

    class Source {
        @JsonProperty("sourceName")
        val sourceName: String? = null
    }


    /**
     * Jackson calls this for every top-level key with no matching property. This happens after
     * construction, so _anyMap, although declared below, is already initialized.
     */
    @JsonAnySetter
    fun setAnyMap(key: String, o: Any?) = _anyMap.put(key, o)
    @JsonAnyGetter
    fun getAnyMap(): Map<String, Any?> = _anyMap
    private val _anyMap = HashMap<String, Any?>()

    companion object {
        // Maps a name to a property reference so that searchable, typeRaw and title can be read
        // from any item by key.
        val indices: Map<String, KProperty1<NewsItem, Any>> = mapOf(
            "searchable" to NewsItem::searchable,
            "typeRaw" to NewsItem::typeRaw,
            "title" to NewsItem::title
        )

        //items with a link out sort first
        @JvmField
        val linkOutSort = Comparator<NewsItem> { o1, o2 ->
            val rank1 = if (TextUtils.isEmpty(o1.linkOut)) 1 else 0
            val rank2 = if (TextUtils.isEmpty(o2.linkOut)) 1 else 0
            // A null or empty linkOut ranks 1 and any other value ranks 0, so items with a link
            // out come first. Items of the same rank compare equal, and a stable sort keeps their
            // input order.
            rank1.compareTo(rank2)
        }
    }


}
