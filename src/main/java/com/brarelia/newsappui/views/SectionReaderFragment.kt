/*
 * Scopes the story reader to one section. The section id is stored in the fragment arguments next
 * to what the parent constructor stores. It is read back when the story list is queried, and the
 * results are paged with a StoryViewPagerAdapter.
 */
package com.brarelia.newsappui.views

import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.adapters.LifecyclePagerAdapter
import com.brarelia.newsappui.adapters.StoryViewPagerAdapter
import rx.Observable

open class SectionReaderFragment : StoryReaderFragment {

    private val ARGS_SECTION_ID = "sectionId"
    val sectionId: String get() = arguments.getString(ARGS_SECTION_ID)
    /**
     * These two types are passed to the store query as the item types to leave out.
     */
    private val excludedSet: Set<NewsItem.Type> = setOf(NewsItem.Type.Unknown, NewsItem.Type.Promo)

    constructor(sectionId: String, storyId: String, source: String?)
            : super(storyId, source) {

        arguments.putString(ARGS_SECTION_ID, sectionId)
    }

    @Suppress("unused")
    constructor()

    /**
     * Asks the store for this section's stories, making sure storyId is included and the excluded
     * types are left out, then filters each list the query emits.
     */
    override fun getStoryQuery(): Observable<List<NewsItem>> {
        return modelStore.storiesForSectionIdIncludingStory(
                arguments.getString(ARGS_SECTION_ID), storyId, excludedSet)
                .map {
                    // drop link-out items unless they are breaking news
                    it.filter { it.linkOut == null || it.isBreaking }
                }
    }

    override fun getPrimarySectionId() = sectionId

    override fun getAdapter(items: List<NewsItem>): LifecyclePagerAdapter<NewsItem, *> {
        return StoryViewPagerAdapter(items)
    }
}
