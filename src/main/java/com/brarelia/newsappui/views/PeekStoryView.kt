/*
 * Shows one story as the content of a vertical peek view, with the stories before and after it in
 * a storyline list peeking above and below as title-and-image cards. The list starts with the
 * given item. When a resume finds no loaded story, the section's other stories are fetched from
 * the model store and appended, and the peek managers are rebuilt. shiftContent moves an index
 * within the list, and the make methods build the story and both peeks from that index. Resume and
 * visibility state are kept in fields so each newly made story view starts in the same state.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappcommon.rx.LogAndReturnNull
import com.brarelia.newsappui.adapters.LifecyclePagerAdapter
import com.brarelia.newsappui.adapters.component.ComponentBinder
import com.brarelia.newsappui.adapters.component.ImageComponent
import com.brarelia.newsappui.adapters.component.TextComponent
import com.brarelia.newsappui.injection.D
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class PeekStoryView(context: Context,
                    private val sectionId: String,
                    private val newsItem: NewsItem,
                    @LayoutRes peekLayout: Int)
        : VerticalPeekView(context),
        LifecyclePagerAdapter.Item {

    private val modelStore: NBCModelStore = D.I().nbcModelStore
    private val eventTracker: AnalyticsEventTracker = D.I().eventTracker


    /**
     * Each holder's view is inflated once and rebound whenever a peek is made, so the top and
     * bottom peeks each reuse one view.
     */
    private val topPeekViewHolder: ComponentBinder
    private val bottomPeekViewHolder: ComponentBinder

    private val storylineItems: MutableList<NewsItem> = mutableListOf(newsItem)
    private var contentIndex = 0

    private var storylineSubscription: Subscription? = null

    init {
        topPeekViewHolder = ComponentBinder(LayoutInflater.from(context).inflate(peekLayout, this, false), 0)
        bottomPeekViewHolder = ComponentBinder(LayoutInflater.from(context).inflate(peekLayout, this, false), 0)
    }

    // the current content manager, when it is a story view
    private val storyView: StoryView? get() = contentManager as? StoryView?

    override fun shiftContent(offset: Int) {
        // Clamps to the list: with three items at index 2, an offset of +1 stays at 2, and from
        // index 0 an offset of -1 stays at 0.
        contentIndex = Math.max(0, Math.min(storylineItems.size - 1, contentIndex + offset))

        // The event is tracked for the clamped index even when clamping left it unchanged; an
        // offset of zero counts as next, and a missing storyline is sent as an empty string.
        if (offset < 0) {
            eventTracker.trackEventStorylinePrevious(storylineItems[contentIndex].storyline ?: "")
        }
        else {
            eventTracker.trackEventStorylineNext(storylineItems[contentIndex].storyline ?: "")
        }
    }

    /**
     * getOrNull gives null past either end, so there is no top peek at index 0 and no bottom peek
     * at the last index.
     */
    override fun makeTopPeekManager(): PeekManager? = peekForNewsItem(storylineItems.getOrNull(contentIndex - 1), topPeekViewHolder)

    override fun makeBottomPeekManager(): VerticalPeekView.PeekManager? = peekForNewsItem(storylineItems.getOrNull(contentIndex + 1), bottomPeekViewHolder)

    override fun makeContentManager(): VerticalPeekView.ContentManager {
        val storyViewContentManager = StoryViewContentManager(context, storylineItems[contentIndex])

        // carry the current resume and visibility state over to the new story view
        if (resumed) storyViewContentManager.onResume()
        storyViewContentManager.setVisibleHint(visible)

        return storyViewContentManager
    }

    private fun peekForNewsItem(newsItem: NewsItem?, viewHolder: ComponentBinder): PeekManager? {
        if (newsItem == null) return null

        return object : PeekManager {
            override val view: View = with(viewHolder) {
                bindComponents(listOf(
                        TextComponent(newsItem.title),
                        ImageComponent(newsItem.coverArtUrl)
                ))

                return@with parentView
            }

            override fun setPeekFraction(peekFraction: Float, isSettled: Boolean) {
                // While moving, the peek is at most half opaque, so a fraction of 0.6 gives alpha
                // 0.3; once settled it is fully shown.
                view.alpha = if (isSettled) 1.0f else peekFraction / 2
            }

            override fun destroy() {
                viewHolder.unbind()
            }
        }
    }

    private class StoryViewContentManager(context: Context, newsItem: NewsItem): StoryView(context, newsItem),
            VerticalPeekView.ContentManager {
        override val view: StoryViewContentManager = this

        /**
         * Both edges report false until the page has loaded, so an unloaded story is neither at
         * its top nor at its bottom.
         */
        override val isAtTop: Boolean
            get() = isLoaded && webScrollY <= 0

        override val isAtBottom: Boolean
            get() = isLoaded && webScrollY >= webScrollMaxY

        override fun destroy() {
            // pause the story view before destroying it
            super.onPause()
            super.onDestroy()
        }

        override fun setAppearanceFraction(appearanceFraction: Float) {
            alpha = appearanceFraction
        }
    }

    /**
     * Read by makeContentManager so a story view made later gets the current visibility.
     */
    private var visible = false
    override fun setVisibleHint(visible: Boolean) {
        this.visible = visible
        storyView?.setVisibleHint(visible)
    }

    private var resumed = false

    override fun onPause() {
        resumed = false
        storyView?.onPause()
    }

    override fun onResume() {
        resumed = true

        // storyView is null when the content manager is not a StoryView; that case also takes the
        // branch that makes a new content manager.
        if (storyView?.isLoaded ?: false) {
            // the story is already loaded, just resume it
            storyView?.onResume()
        }
        else {
            updateContentManager()

            // fetch the other stories of the section for the peeks; a fetch still running from an
            // earlier resume is dropped so its stories are not added twice
            storylineSubscription?.unsubscribe()
            storylineSubscription = modelStore.storiesForSectionid(sectionId)
                    .onErrorReturn(LogAndReturnNull("peeksForStoryline:$sectionId"))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // leave out the story that is already first in the list; a failed fetch
                        // (null) adds none
                        val peekedStories = it.orEmpty().filter { it.id != newsItem.id }

                        // Peeks are rebuilt only when stories were added; the index is unchanged,
                        // but the current story may now have neighbours.
                        if (!peekedStories.isEmpty()) {
                            storylineItems.addAll(peekedStories)
                            updatePeekManagers()
                        }
                    }

        }
    }

    override fun onDestroy() {
        storylineSubscription?.unsubscribe()
        storyView?.onDestroy()
    }

    override fun onStart() {
        // any "resuming" logic should happen in onResume
    }

    override fun onStop() {
        // any "pausing" logic should happen in onPause
    }
}
