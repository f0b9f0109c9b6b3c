/*
 * Builds the tablet navigation drawer as a grouped `RecyclerView`. Subclasses register sections in
 * order, and each section adds one headed group to the shared collector. On resume, and whenever a
 * matching feed changes, each section's feeds are loaded from the model store. The non-empty feeds
 * replace that group's items, with clicks opening the feed's front and the selected id
 * highlighting one item.
 */
package com.brarelia.newsappui.fragments

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.sync.FeedsService
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.ClickActionComponent
import com.brarelia.newsappui.adapters.component.ComponentAdapter
import com.brarelia.newsappui.adapters.component.ComponentItem
import com.brarelia.newsappui.adapters.component.DrawableComponent
import com.brarelia.newsappui.adapters.component.TextComponent
import com.brarelia.newsappui.adapters.component.feedComponentItem
import com.brarelia.newsappui.adapters.core.GroupedListCollector
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

public open class TabletDrawerFragment : NBCLeftDrawerFragment() {
    /**
     * The kinds of drawer section: feeds of a playlist type, feeds of a feed type, or the fixed
     * personal items.
     */
    sealed class Section {
        class PlaylistSection(public val type: Feed.PlaylistType): Section()
        class TypeSection protected constructor(): Section() {
            public lateinit var type: Feed.Type
                private set
        }
        class Me: Section()
    }

    /**
     * Index i here is also group i in the collector, because `addSection` and `addMeSection` each
     * add exactly one section and one group, in the same order; `updateSection` relies on this
     * when it calls `setList(i)`.
     */
    private val sections = ArrayList<Section>()

    protected fun addSection(s: Section, title: String) {
        sections.add(s)
        addGroupWithHeader(title, listOf())
    }

    private fun textComponent(text: String) = TextComponent(text)

    private fun addGroupWithHeader(title: String, list: List<ComponentItem>) {
        val item = ComponentItem(0, 0, R.layout.section_header, listOf(textComponent(title)))
        collector.addGroup(item, list)
    }

    private fun drawerItem(id: String, title: String, iconRes: Int): ComponentItem {
        // The hash of the string id serves as the item's numeric id.
        return ComponentItem(id.hashCode().toLong(), 0, R.layout.drawer_item, listOf(
                textComponent(title),
                DrawableComponent(iconRes),
                ClickActionComponent { onItemClick(id) }
        ))
    }

    protected fun addMeSection() {
        // The Me group keeps these three fixed items, because `updateSection` gives it an empty
        // observable that never calls `onNext`.
        sections.add(Section.Me())
        val title = getString(R.string.me_section_title)
        addGroupWithHeader(title, listOf(
                drawerItem("XXXsaved", getString(R.string.saved_item_title), R.drawable.options_saved),
                drawerItem("XXXhistory", getString(R.string.history_item_title), R.drawable.options_history),
                drawerItem("XXXsettings", getString(R.string.settings_item_title), R.drawable.options_settings)))
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): RecyclerView {
        val view = RecyclerView(inflater.context)
        view.setBackgroundColor(ContextCompat.getColor(inflater.context, R.color.navmenu_background))
        view.setVerticalScrollBarEnabled(false)
        view.setHorizontalScrollBarEnabled(false)
        return view
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast holds because `onCreateView` always returns a `RecyclerView`.
        val view = view as RecyclerView
        view.setAdapter(adapter)
        view.setLayoutManager(LinearLayoutManager(activity))
    }

    /**
     * These are initialised at construction, so the sections that subclasses add before the view
     * exists already land in this collector.
     */
    protected val collector = GroupedListCollector<ComponentItem>()
    private val adapter = ComponentAdapter(collector)

    override fun onResume() {
        super.onResume()
        // Every resume subscribes again for every section, so each group is refilled from the
        // model store.
        sections.forEachIndexed { i, section ->
            updateSection(section, i)
        }
    }

    private fun updateSection(section: Section, i: Int) {
        (when(section) {
            is TabletDrawerFragment.Section.PlaylistSection -> modelStore.feedsByPlaylistType(section.type)
            is TabletDrawerFragment.Section.TypeSection -> modelStore.feedsByType(section.type)
            is TabletDrawerFragment.Section.Me -> Observable.empty<List<Feed>>()
        } as Observable<List<Feed>>)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ReportErrorObserver<List<Feed>>("updateSection:"+section) {
            override fun onNext(feeds: List<Feed>) {
                // Runs on the main thread and replaces only group i, leaving the headers and other
                // groups untouched.
                collector.setList(i, makeDrawerItems(feeds))
            }
        })
    }

    public var selectedId = ""
        private set

    public fun setSelected(sectionId: String) {
        // A full refresh lets each item's selection check run again against the new id.
        selectedId = sectionId
        adapter.notifyDataSetChanged()
    }

    private fun makeDrawerItems(list: List<Feed>): List<ComponentItem> {
        // Feeds with no stories are left out of the drawer.
        return list.filter { it.storyCount > 0 }
                .map { feedComponentItem(it, R.layout.drawer_item, { onItemClick(it) }, {selectedId==it}) }
    }

    open fun onItemClick(id: String) {
        nbcActivity.showFront(id)
    }

    public fun onEventMainThread(event: FeedsService.Event.OnSectionChanged) {
        val feed = event.feedResult.feed
        // Only sections whose playlist type or feed type equals the changed feed's are refreshed.
        // A null feed matches none, and the Me section never matches.
        sections.forEachIndexed { i, s ->
            if (s is Section.PlaylistSection && feed?.playlistType == s.type)
                updateSection(s, i)
            else if (s is Section.TypeSection && feed?.type == s.type)
                updateSection(s, i)
        }
    }

}
