/*
 * Turns each NewsItem into a ComponentItem for a front list by choosing a layout and putting
 * together text, image, click, selection, gallery and icon-overlay components. The entry point is
 * componentize: promos go to frontPromoItemComponentItem, cards shown in card style go to
 * frontCardComponentItem, and every other item goes to frontNewsItemComponentItem with a layout
 * picked from its lede status and type. A card item nests one sub-item per media entry inside a
 * sublist component. The click lambdas that componentize builds write currentSelectedStory, and
 * the selection lambdas read it, so the last story clicked is the one that reports itself
 * selected. Subclasses can override the layout properties, getFrontComponents, and the section
 * text and style hooks.
 */
package com.brarelia.newsappui.adapters.component

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.View
import com.google.android.youtube.player.YouTubeApiServiceUtil
import com.google.android.youtube.player.YouTubeInitializationResult
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.instrumentation.CrashManager
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.storables.NewsItemContent
import com.brarelia.newsappcommon.model.structures.NewsItemResponse
import com.brarelia.newsappcommon.utils.NBCDateUtils
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.GalleryPageChangeListener
import com.brarelia.newsappui.adapters.GalleryPagerAdapter
import com.brarelia.newsappui.adapters.core.BasicListCollector
import com.brarelia.newsappui.busevents.ShowMediaItemEvent
import com.brarelia.newsappui.injection.D
import com.brarelia.newsappui.utils.ActivityStarter
import java.util.Locale

/**
 * Generic componentizer
 *
 */
open class StandardFrontComponentizer(private val storyClick: (String) -> Unit): FrontItemCollector.Componentizer {
    /**
     * Holds the id of the story clicked most recently through a standard front item, and stays
     * null until the first click. Each selection lambda compares its own item id with this value,
     * so one click changes which items report selected the next time they bind.
     */
    private var currentSelectedStory: String? = null

    /**
     * These fields are read from D.I() when the object is built, so the injector must be set up
     * before any componentizer is created.
     */
    protected val context: Context = D.I().context

    private val crashManager: CrashManager = D.I().crashManager

    protected val appConfig: ApplicationConfiguration = D.I().appConfig

    /**
     * The layout properties are read each time componentize runs, so a subclass override changes
     * the layout of every item it builds afterwards.
     */
    protected open val itemLayout: Int
        get() = R.layout.cover_newsitem

    protected open val videoLayout: Int
        get() = R.layout.cover_videoitem

    protected open val textOnlyLayout: Int
        get() = R.layout.cover_textitem

    protected open val ledeLayout: Int
        get() = R.layout.cover_ledeitem

    protected open val promoLayout: Int
        get() = R.layout.cover_promoitem

    protected open val galleryLayout: Int
        get() = R.layout.cover_galleryitem


    /**
     * The keys are the base layout ids themselves, not the overridable properties, and only three
     * layouts have entries.
     */
    override val viewIdPoolSize: Map<Int, Int> = mapOf(
            R.layout.cover_newsitem to 25,
            R.layout.cover_videoitem to 15,
            R.layout.cover_textitem to 5
    )

    /**
     * Cards build their sublist from content.mediaList, and slideshows count that list for their
     * size label.
     */
    override fun requiresContent(newsItem: NewsItem): Boolean {
        return newsItem.type == NewsItem.Type.Card || newsItem.type == NewsItem.Type.Slideshow
    }

    /**
     * Abstraction to build a component item for a Promo item.
     */
    fun frontPromoItemComponentItem(
            newsItem: NewsItem,
            layout: Int,
            action: (v: View) -> Unit
    ): ComponentItem {


        // A missing description or call to action becomes an empty string, and hideIfEmpty hides
        // that view. The description is upper-cased with the US locale.
        val components = ArrayList<Component<*>?>().apply {

            add(TextComponent(newsItem.description?.toUpperCase(Locale.US) ?: "",
                    hideIfEmpty = true,
                    id = R.id.promoview_description))

            add(TextComponent(newsItem.title))

            add(TextComponent(newsItem.callToAction ?: "",
                    hideIfEmpty = true,
                    id = R.id.promoview_call_to_action))

            add(ImageComponent(newsItem.coverArtUrl))

            // There are two click components with the same action: one bound to the call-to-action
            // view and one with viewId 0, which is the same id getFrontComponents uses for its
            // item click.
            add(ClickActionComponent(viewId = R.id.promoview_call_to_action, click = action))

            add(ClickActionComponent(viewId = 0, click = action))
        }
                .filterNotNull()

        // The item id is the 32-bit hashCode of newsItem.id widened to Long, so two ids whose
        // hashes are equal get the same item id.
        return ComponentItem(newsItem.id.hashCode().toLong(), 0L, layout, components)
    }

    /**
     * Wraps getFrontComponents in a ComponentItem whose id is derived from the item id, the same
     * way as the other builders.
     */
    fun frontNewsItemComponentItem(
            newsItem: NewsItem,
            content: NewsItemContent?,
            layout: Int,
            isLede: Boolean,
            clickAction: (v: View) -> Unit,
            selection: () -> Boolean
    ): ComponentItem {
        return ComponentItem(
                newsItem.id.hashCode().toLong(),
                0L,
                layout,
                getFrontComponents(newsItem, content, layout, isLede, clickAction, selection)
        )
    }

    protected open fun getFrontComponents(
            newsItem: NewsItem,
            content: NewsItemContent?,
            layout: Int,
            isLede: Boolean,
            clickAction: (v: View) -> Unit,
            selection: () -> Boolean
    ): ArrayList<Component<*>> {

        // Only image entries feed the gallery pager. Missing content or a null media list gives an
        // empty list, and then no gallery is added.
        val mediaList: List<NewsItemResponse.Entry> = content?.mediaList?.filter { it.type == NewsItem.Type.Image} ?: emptyList()

        val components = ArrayList<Component<*>?>().apply {

            add(TextComponent(newsItem.title))

            // Section Header needs to override 'Breaking' color if this is a
            // breaking story.
            add(StyledTextComponent(text = getSectionForNewsItem(newsItem, isLede),
                    hideIfEmpty = true,
                    style = getStyleForSectionTitle(newsItem, isLede),
                    layoutId = R.id.itemview_section_text))

            // The summary is used first. Without one, the HTML body is rendered into a Spanned,
            // and if both are missing the empty text is hidden.
            add(TextComponent(newsItem.summary ?: Html.fromHtml(content?.content ?: ""),
                    hideIfEmpty = true,
                    id = R.id.itemview_summary))

            add(ImageComponent(newsItem.coverArtUrl))

            add(ClickActionComponent(viewId = 0, click = clickAction))

            add(SelectionComponent(0, isSelected = selection))

            add(TextComponent(getVideoDurationString(newsItem),
                    hideIfEmpty = true,
                    id = R.id.itemview_videoduration))

            // This count uses the whole media list of every type, not just the image entries in
            // mediaList.
            add(TextComponent(getSlideshowSizeString(newsItem, content?.mediaList ?: emptyList()),
                    hideIfEmpty = true,
                    id = R.id.itemview_slideshowsize))

            // The breaking banner appears only for breaking items, and it is upper-cased with the
            // US locale.
            add(TextComponent(if (newsItem.isBreaking) newsItem.breakingNewsHeadline?.toUpperCase(Locale.US) else "",
                    hideIfEmpty = true,
                    id = R.id.itemview_breaking_text))

        }
                .filterNotNull()
                as ArrayList<Component<*>>



        // The gallery is appended after the filtered list, so it comes after the fixed components.
        if (mediaList.isNotEmpty()) {
            components.add(GalleryPagerComponent(
                    pagerAdapter = GalleryPagerAdapter(newsItem, mediaList),
                    pagerAdapterListener = GalleryPageChangeListener(newsItem, mediaList)))
        }

        // The overlay is added only for videos and slideshows, so newsItemIconOverlay never
        // returns its 0 fallback on this path.
        if (newsItem.type == NewsItem.Type.Video || newsItem.type == NewsItem.Type.Slideshow) {
            components.add(DrawableComponent(drawableId = newsItemIconOverlay(newsItem),
                    viewId = R.id.itemview_icon_overlay))
        }
        return components
    }

    private fun newsItemIconOverlay(item: NewsItem): Int {
        return when(item.type) {
            NewsItem.Type.Video ->  R.drawable.cover_video_button_overlay
            NewsItem.Type.Slideshow -> R.drawable.cover_slideshow_button_overlay
            else -> 0
        }
    }

    /**
     * Determine which string to use based on lede and breaking status.
     */
    protected open fun getSectionForNewsItem(newsItem: NewsItem, isLede: Boolean): CharSequence? {

        // The branch order matters: a lede shows its section label even when it is breaking, and
        // only a breaking item that is not a lede shows its headline in place of the section
        // label.
        val string = when {
            isLede -> newsItem.sectionLabel
            newsItem.isBreaking -> newsItem.breakingNewsHeadline?.toUpperCase(Locale.US)
            else -> newsItem.sectionLabel
        }


        // This second upper-casing uses the default locale, so section labels are upper-cased too.
        // A null from any branch stays null, and hideIfEmpty then hides the view.
        return string?.toUpperCase()
    }

    protected open fun getStyleForSectionTitle(
            newsItem: NewsItem,
            isLede: Boolean
    ): TextStyle {

        // The branch order matches getSectionForNewsItem. A lede is always white with no text
        // style, even when it is breaking, and a breaking item that is not a lede gets the
        // breaking color with the semibold style integer.
        return when {
            isLede -> TextStyle(
                    color = ContextCompat.getColor(context, android.R.color.white),
                    textStyle = 0)

            newsItem.isBreaking -> TextStyle(
                    color = ContextCompat.getColor(context, R.color.breaking),
                    textStyle = context.resources.getInteger(R.integer.textstyle_semibold))

            else -> TextStyle(
                    color = ContextCompat.getColor(context, R.color.accent_light),
                    textStyle = 0)
        }
    }

    /**
     * A live video shows the live string. Otherwise the duration is split on colons and hours are
     * dropped: "00:03:07.6" gives minutes "03", seconds round(7.6)=8, and the result "03:08". A
     * duration with fewer than three parts, or an item that is not a video, gives an empty string.
     */
    private fun getVideoDurationString(item: NewsItem): String {
        return when (item.type) {
            NewsItem.Type.Video -> {
                if (item.videoType == NewsItem.VideoType.Live) {
                    context.resources.getString(R.string.live)
                } else {
                    // Extract just minutes and seconds
                    val split = item.videoDuration?.split(":")
                    if (split != null && split.size > 2) {
                        "${split[1]}:%02d".format(Math.round(split[2].toDouble()))
                    } else {
                        ""
                    }
                }
            }
            else -> ""
        }
    }

    /**
     * Returns text only for a slideshow with at least one entry. For example, 12 entries fill the
     * slideshow_size_template resource with 12.
     */
    private fun getSlideshowSizeString(item: NewsItem, mediaList: List<NewsItem>) : CharSequence {
        return if (item.type == NewsItem.Type.Slideshow && mediaList.isNotEmpty()) {

            val arg : Int = mediaList.size
            context.getString(R.string.slideshow_size_template, arg)
        } else {
            ""
        }
    }

    /**
     * Builds the caption text, then a camera ImageSpan drawn over a single space, then " byline"
     * and " / source" when present. For caption "Crowd", byline "Staff" and source "Wire", the
     * result is "Crowd " + icon + " Staff / Wire". A null item gives empty text.
     */
    private fun getImageCaption(item: NewsItem?): CharSequence {
        item ?: return SpannableString("")
        val caption = (if (item.caption.isNullOrEmpty()) "" else item.caption + " ")

        val camIcon = SpannableString(" ").apply {
            setSpan(
                    ImageSpan(context, R.drawable.card_android_camera),
                    0,
                    1,
                    0)
        }

        val bylineSourceName = StringBuilder().apply {
            if (!item.byline.isNullOrEmpty()) {
                append(" " + item.byline)
            }

            if (!item.sourceName.isNullOrEmpty()) {
                append(" / " + item.sourceName)
            }
        }
        return TextUtils.concat(caption, camIcon, bylineSourceName)
    }

    fun frontCardComponentItem(
            newsItem: NewsItem,
            content: NewsItemContent?
    ) : ComponentItem {

        // let runs even when the name is null, and isNullOrEmpty turns that case into "". A name
        // becomes upper-case text followed by two spaces, a pipe and two spaces.
        val byline = newsItem.bylines?.firstOrNull()?.name.let {
            if (it.isNullOrEmpty()) "" else "$it  |  ".toUpperCase(Locale.US)
        }
        // A missing publish time is passed as 0L. Spaces in the upper-cased relative date become
        // non-breaking spaces so the date does not wrap across lines.
        val date = NBCDateUtils.getRelativeDateString(context, newsItem.published?.time ?: 0L,
                0L, DateUtils.DAY_IN_MILLIS * 2,
                DateUtils.FORMAT_ABBREV_ALL, true).toString().toUpperCase(Locale.US).replace(" ", "\u00a0")

        val byLineDateColor = ContextCompat.getColor(context, R.color.breaking_dark)

        // The color span starts at the byline length, so only the date part is colored. For a
        // byline "X  |  " of length 6, characters from index 6 onward take the color.
        val bylineDate = SpannableString("$byline$date")
        val length = byline.length
        bylineDate.setSpan(
                ForegroundColorSpan(byLineDateColor),
                length,
                bylineDate.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val list = ArrayList<ComponentItem>()

        // These default to opening the tease URL. Any TwitterTimeline entry below replaces both,
        // and when there are several timelines the last one wins.
        var moreLabel: String = if (!newsItem.properties?.teaseUrl.isNullOrEmpty()) "READ MORE" else ""
        var moreClick: (v: View) -> Unit = { _ -> newsItem.properties?.teaseUrl?.let { storyClick(it) } }

        // Each media entry becomes one sub-item, and the when branches are checked in order.
        // Entries that fail their guard, such as YouTube without an id or with the service
        // unavailable, or a tweet embed without an id, fall through to the generic widget.
        content?.mediaList
                ?.forEach { entry ->

                    val clickAction: (v: View) -> Unit = { _ ->
                        D.I().eventBus.post(ShowMediaItemEvent(newsItem.id, entry.id))
                    }

                    when {

                        // Images, videos and slideshows share the click that posts
                        // ShowMediaItemEvent with the parent item id and the entry id.
                        entry.type == NewsItem.Type.Image -> {
                            list.add(cardImageItem(
                                    entry.id,
                                    0,
                                    getImageCaption(entry),
                                    entry.url,
                                    0,
                                    R.layout.cover_cardimage,
                                    clicked = clickAction))
                        }

                        entry.type == NewsItem.Type.Video -> {
                            list.add(cardVideoItem(
                                    entry.id,
                                    0,
                                    entry.title,
                                    getVideoDurationString(entry),
                                    entry.coverArtUrl,
                                    0,
                                    R.layout.cover_cardvideo,
                                    clickAction))
                        }

                        // A slideshow's caption comes from its cover art entry, and its size label
                        // counts the entry's own media list.
                        entry.type == NewsItem.Type.Slideshow -> {
                            list.add(cardImageItem(
                                    entry.id,
                                    0,
                                    getImageCaption(entry.coverArt),
                                    entry.coverArtUrl,
                                    0,
                                    R.layout.cover_cardslideshow,
                                    getSlideshowSizeString(entry, entry.mediaList ?: emptyList()),
                                    clickAction))
                        }

                        entry.type == NewsItem.Type.YouTube
                                && entry.properties?.id != null
                                && YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context)
                                == YouTubeInitializationResult.SUCCESS -> {
                            // The !! relies on the null check in the condition above.
                            list.add(cardYoutubeItem(
                                    entry.id,
                                    entry.properties?.id!!,
                                    R.layout.cover_cardyoutube,
                                    youtubeClickListener(entry)
                            ))
                        }

                        entry.type == NewsItem.Type.TweetEmbed && entry.properties?.tweet_Id != null -> {
                            // If the tweet id cannot be parsed as a Long, the failure is reported
                            // as nonfatal and 0L is used, so the tweet item is still added.
                            val tweetId: Long =
                                    try {
                                        entry.properties?.tweet_Id!!.toLong()
                                    } catch (e : Exception) {
                                        crashManager.reportNonfatal(e, "frontCardComponentItem:tweetId")
                                        0L
                                    }
                            list.add(cardTweetItem(entry.id, tweetId, R.layout.cover_cardtweet))
                        }

                        entry.type == NewsItem.Type.TwitterTimeline && entry.properties != null -> {
                            val properties = entry.properties!!

                            list.add(ComponentItem(
                                    entry.id.hashCode().toLong(),
                                    0L,
                                    R.layout.cover_cardtweetlist,
                                    TweetListComponent(properties = properties)
                            ))

                            // Opens the browser on tweet_Url, or on newsItem.id when that URL is
                            // null or empty.
                            moreClick = { _ ->
                                D.I().eventBus.post(
                                        ActivityStarter.StartBrowserEvent(
                                                Uri.parse(if (properties.tweet_Url.isNullOrEmpty()) newsItem.id else properties.tweet_Url)))
                            }

                            moreLabel = "SEE MORE TWEETS"
                        }

                        else -> {
                            list.add(ComponentItem(
                                    entry.id.hashCode().toLong(),
                                    0L,
                                    R.layout.cover_cardwidget,
                                    GenericWidgetComponent(entry, newsItem.id)
                            ))
                        }
                    }
                }

        // The card's fixed components are author line, author image, title, web body, media
        // sublist, the "more" label with its click, and share. The sublist wraps the list built
        // above in its own adapter.
        val components = listOf<Component<*>>(
                TextComponent(bylineDate,
                        hideIfEmpty = true,
                        id = R.id.author_text),
                ImageComponent(newsItem.bylines?.firstOrNull()?.picture?.url,
                        makeCircular = true,
                        hideIfEmpty = true,
                        layoutId = R.id.author_image),
                TextComponent(newsItem.title,
                        hideIfEmpty = true,
                        id = R.id.title),
                WebTextComponent(content?.content),
                CardSublistComponent(ComponentAdapter(BasicListCollector(list))),
                TextComponent(moreLabel,
                        hideIfEmpty = true,
                        id = R.id.more),
                ClickActionComponent(viewId = R.id.more, click = moreClick),
                ClickActionComponent(viewId = R.id.share, click = shareClickListener(newsItem))
        )

        return ComponentItem(newsItem.id.hashCode().toLong(), 0L, R.layout.cover_carditem, components)
    }

    /**
     * Build a [ComponentItem] from an item and optional content.
     */
    final override fun componentize(
            newsItem: NewsItem,
            content: NewsItemContent?,
            isLede: Boolean,
            showCardStyle: Boolean
    ): ComponentItem {
        // componentize is final, so subclasses change the output only through the layout
        // properties and the open helper methods.
        return when {
            newsItem.type == NewsItem.Type.Promo -> frontPromoItemComponentItem(newsItem, promoLayout, {
                // A promo click starts the main activity with the item's url stored under "id".
                val args = Bundle().apply { putString("id", newsItem.url) }
                ActivityStarter.startMainActivity(it.context, args)
            })

            newsItem.type == NewsItem.Type.Card && showCardStyle -> frontCardComponentItem(newsItem, content)

            else -> {
                // The layout is chosen in order: lede, then video, then slideshow, then text-only
                // when there is no cover art, then the default item layout. A card that is not
                // shown in card style skips the lede layout even when isLede is true.
                val selectedLayout = when {

                    isLede && newsItem.type != NewsItem.Type.Card -> ledeLayout

                    newsItem.type == NewsItem.Type.Video ->
                        videoLayout

                    newsItem.type == NewsItem.Type.Slideshow ->
                        galleryLayout
                    TextUtils.isEmpty(newsItem.coverArtUrl) ->
                        textOnlyLayout

                    else -> itemLayout
                }

                // Clicking records the item as the selected story before calling storyClick, so
                // the selection lambda of this item, and of any other item with the same id, now
                // returns true.
                frontNewsItemComponentItem(
                        newsItem,
                        content,
                        selectedLayout,
                        isLede,
                        clickAction = {
                            currentSelectedStory = newsItem.id
                            storyClick(newsItem.id)
                        },
                        selection = {
                            currentSelectedStory == newsItem.id
                        })

            }
        }
    }


}
