/*
 * Turns a feed's news items into ComponentItems and publishes them through a GroupedListCollector,
 * which also backs getItem, getItemCount and adapter. updateForNewsItems loads content where the
 * componentizer needs it and keeps the incoming order. It sorts each result into a main list or an
 * external-link list, adds a live-audio promo and ads, then hands both lists to the grouped
 * collector in one step. Ad components are kept per position across refreshes so that pause,
 * resume and destroy can reach them.
 */
package com.brarelia.newsappui.adapters.component

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.model.storables.AdInfo
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.storables.NewsItemContent
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.core.Collector
import com.brarelia.newsappui.adapters.core.GroupedListCollector
import com.brarelia.newsappui.injection.D
import com.brarelia.newsappui.utils.ActivityStarter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Observes a list of [NewsItem]s and converts each
 * item to its correcponding [ComponentItem].
 *
 *
 * Then keeps these [ComponentItem]s in its internal
 * list.
 *
 */
abstract class FrontItemCollector(
        private val groupCollector: GroupedListCollector<ComponentItem> = GroupedListCollector<ComponentItem>(),
        private val showCards: Boolean = true
) : Collector<ComponentItem> {
    protected val resources: Resources = D.I().resources

    private val prefs: SharedPreferences = D.I().sharedPreferences

    private val eventTracker = D.I().eventTracker

    private val context: Context = D.I().context

    private val appConfig: ApplicationConfiguration = D.I().appConfig

    /**
     * Group index passed to groupCollector.setList for the main list of components.
     */
    private val NEWSITEM_GROUP = 1

    private val EXTERNAL_ITEMS_GROUP = 2

    private val modelStore = D.I().nbcModelStore

    private val pushTagManager = D.I().pushTagManager

    /**
     * Subclass-supplied layout settings: adLayout becomes the layout of each ad ComponentItem, and
     * dividerLayout that of the divider item created in init.
     */
    protected abstract val fullWidthAds: Boolean
        get

    protected abstract val adLayout: Int
        get

    protected abstract val dividerLayout: Int
        get

    /**
     * Turns one NewsItem into a ComponentItem, with its content when requiresContent returns true
     * and null otherwise; viewIdPoolSize maps view types to recycled-view pool limits for
     * configureRecyclerView.
     */
    interface Componentizer {
        abstract val viewIdPoolSize: Map<Int, Int>
            get

        abstract fun requiresContent(newsItem: NewsItem): Boolean

        abstract fun componentize(newsItem: NewsItem, content: NewsItemContent?, isLede: Boolean, showCards: Boolean): ComponentItem
    }

    protected abstract val componentizer: Componentizer
        get

    /**
     * When false, insertAds adds nothing.
     */
    protected abstract val adsEnabled: Boolean
        get

    /**
     * Ad components keyed by list position. Entries are reused on later refreshes and never
     * removed, so pause, resume and destroy act on every ad created so far.
     */
    private val adComponents: SparseArray<AdComponent>

    abstract fun getSpanSize(position: Int, totalSpanCount: Int): Int

    /**
     * Registers three groups in order, the last seeded with a divider item; later, setList
     * replaces the lists of NEWSITEM_GROUP and EXTERNAL_ITEMS_GROUP.
     */
    init {
        groupCollector.addGroup(null)
        groupCollector.addGroup(null)
        groupCollector.addGroup(ComponentItem(0, 0, dividerLayout))
        adComponents = SparseArray<AdComponent>()
    }

    /**
     * Caps the recycled view pool for each view type at the count the componentizer gives for it.
     */
    fun configureRecyclerView(recyclerView: RecyclerView) {
        for (viewPool in componentizer.viewIdPoolSize) {
            recyclerView.recycledViewPool.setMaxRecycledViews(viewPool.key, viewPool.value)
        }
    }

    /**
     * Builds both lists from scratch on each call. Nothing reaches groupCollector until the stream
     * completes, so an error leaves the previous lists in place.
     */
    fun updateForNewsItems(feed: Feed?, newsItems: List<NewsItem>) {
        val items = ArrayList<ComponentItem>()
        val externalItems = ArrayList<ComponentItem>()

        Observable.from(newsItems)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap<Pair<NewsItem, NewsItemContent?>> {
                    // Items that need content are paired with what modelStore returns; the rest
                    // are paired with null without a store lookup.
                    if (componentizer.requiresContent(it))
                        Observable.zip(
                                Observable.just<NewsItem>(it),
                                modelStore.getContent(it.id).observeOn(AndroidSchedulers.mainThread()),
                                { newsItem, newsItemContent -> Pair<NewsItem, NewsItemContent?>(newsItem, newsItemContent) })
                    else
                        Observable.zip<NewsItem, NewsItemContent?, Pair<NewsItem, NewsItemContent?>>(Observable.just<NewsItem>(it), Observable.just<NewsItemContent?>(null)) { newsItem, _
                            -> Pair<NewsItem, NewsItemContent?>(newsItem, null)
                        }

                }
                .subscribe({
                    val list: ArrayList<ComponentItem>
                    // A link-out item goes to the bottom list only when the feed asks for that and
                    // the item is not breaking; a breaking story with a link out stays in the main
                    // list.
                    if (shouldPutExternalLinksAtBottom(feed) && it.first.linkOut != null && !it.first.isBreaking) {
                        list = externalItems
                    } else {
                        list = items
                    }

                    // If componentizing one item fails, the failure is reported, that item is
                    // dropped and the stream goes on with the next.
                    try {
                        addComponentizer(list, it, items, feed)
                    } catch (e: Exception) {
                        D.I().crashManager.reportNonfatal(e, "FrontItemCollector:componentize")
                    }
                }, {
                    D.I().crashManager.reportNonfatal(it, "FrontItemCollector:updateForNewsItems")
                }, {
                    // The promo is inserted before the ads, so ad positions count the promo.
                    if (feed?.id == "cover") {
                        insertLiveAudioPromo(items)
                    }
                    insertAds(feed?.adInfo, items, externalItems)

                    // When every item went to the external list, those items take the main group's
                    // place instead of showing below an empty main group.
                    if (items.size == 0 && externalItems.size > 0) {
                        groupCollector.setList(NEWSITEM_GROUP, externalItems)
                        // The external group lets go of an earlier refresh's list.
                        groupCollector.setList(EXTERNAL_ITEMS_GROUP, ArrayList())
                    } else {
                        groupCollector.setList(NEWSITEM_GROUP, items)
                        groupCollector.setList(EXTERNAL_ITEMS_GROUP, externalItems)
                    }
                })
    }

    protected abstract fun shouldPutExternalLinksAtBottom(feed: Feed?): Boolean

    /**
     * The lede flag is true only for the first item put into the main list, and only when showLede
     * allows it. If the first item went to the external list, the next main-list item still
     * becomes the lede.
     */
    open fun addComponentizer(addTo: ArrayList<ComponentItem>, result: Pair<NewsItem, NewsItemContent?>, items: ArrayList<ComponentItem>, feed: Feed?) {
        addTo.add(
                componentizer.componentize(
                        result.first,
                        result.second,
                        addTo === items && items.size == 0 && showLede(feed),
                        showCards
                )
        )
    }

    protected abstract fun showLede(feed: Feed?): Boolean

    /**
     * Places ads by position across the main list followed by the external list, in ascending key
     * order, so each position already counts the ads placed before it. Example with no earlier
     * ads: main has 5 items and external has 3; an ad at 5 is appended to main, one at 7 goes to
     * external index 2, and one at 9 would need index 4 and is dropped.
     */
    private fun insertAds(info: AdInfo?, list: MutableList<ComponentItem>, list1: MutableList<ComponentItem>) {
        val adLocations = appConfig.config.adConfig.getAdLocations(context)

        if (adsEnabled && !adLocations.isEmpty() && info != null) {
            for (position in adLocations.keys.sorted()) {
                // Negative positions and locations with no ad unit sizes are skipped.
                if (position >= 0 && (!info.getAdUnitSizes(adLocations[position]!!).isEmpty())) {
                    // Reuses the AdComponent already made for this position, so a refresh does not
                    // create a second one there.
                    var adComponent = adComponents.get(position)

                    if (adComponent == null) {
                        adComponent = AdComponent(
                                adLocations[position]!!,
                                info,
                                R.id.inline_ad_view_container
                        )
                    }

                    // The header shows the location and ad unit id only in debug mode; otherwise
                    // its text is empty.
                    val headerTxt = if (appConfig.isDebugMode) (adLocations[position]!! + " - " + info.getAdUnitId(appConfig.useTestAds)) else ""
                    val textComponent = TextComponent(headerTxt, true, R.id.inline_ad_view_header)

                    val item = ComponentItem(position.toLong(), position.toLong(), adLayout, listOf(adComponent, textComponent))
                    adComponents.put(position, adComponent)

                    if (position <= list.size) {
                        list.add(position, item)
                    } else if (position - list.size < list1.size) {
                        list1.add(position - list.size, item)
                    }
                }
            }
        }
    }

    /**
     * Adds the configured promo card only when it exists and is enabled; a position past the end
     * is clamped, so the card is appended.
     */
    private fun insertLiveAudioPromo(list: MutableList<ComponentItem>) {
        val promo = appConfig.config.liveAudioPromo

        promo?.let {
            if (promo.enabled) {
                val position = promo.position
                val item = ComponentItem(position.toLong(), position.toLong(), R.layout.cover_liveaudio_promo, listOf(
                        ImageComponent(promo.bgImage),
                        TextComponent(promo.label, id = R.id.itemview_section_text),
                        TextComponent(promo.title, id = R.id.itemview_text),
                        ClickActionComponent(0, {
                            // The click is tracked before the live audio screen is started from
                            // the context of the callback's argument.
                            eventTracker.trackBasicAction(AnalyticsAction.LIVE_AUDIO_PROMO_CLICK)
                            ActivityStarter.startLiveAudioActivity(it.context)
                        })
                ))

                list.add(Math.min(position, list.size), item)
            }
        }
    }

    /**
     * pause, resume and destroy pass the host's lifecycle on to each held ad component, including
     * ones not placed in the last refresh.
     */
    fun pause() {
        for (i in 0 until adComponents.size()) {
            adComponents.valueAt(i).pause()
        }
    }

    fun resume() {
        for (i in 0 until adComponents.size()) {
            adComponents.valueAt(i).resume()
        }
    }

    fun destroy() {
        for (i in 0 until adComponents.size()) {
            adComponents.valueAt(i).destroy()
        }
    }

    /**
     * Delegates to groupCollector, where updateForNewsItems placed the lists.
     */
    override fun getItem(position: Int): ComponentItem {
        return groupCollector.getItem(position)
    }

    override fun getItemCount(): Int {
        return groupCollector.getItemCount()
    }

    override var adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>
        get() = groupCollector.adapter
        set(adapter) { groupCollector.adapter = adapter }
}
