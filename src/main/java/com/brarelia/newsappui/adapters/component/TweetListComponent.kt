/*
 * Fills a LinearLayout with compact tweet views fetched from a Twitter list or collection
 * timeline. Each bind clears the layout, tags it with this item's properties, builds a timeline
 * and requests one page. The async callback adds one view per returned tweet only while the tag
 * still matches, and failures are reported through crashManager as nonfatal. Unbind clears the
 * views again.
 */
package com.brarelia.newsappui.adapters.component

import android.view.ViewGroup
import android.widget.LinearLayout
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.R
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CollectionTimeline
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TwitterListTimeline

class TweetListComponent(id: Int = R.id.tweet_list_layout, private val properties: NewsItem.Properties) : Component<LinearLayout>(id, LinearLayout::class.java) {

    /**
     * This is the page size of the single request, and only one page is fetched, so at most this
     * many tweets appear.
     */
    private val maxListItems = 3

    override fun onBind(view: LinearLayout) {
        view.removeAllViews()
        // Marks the layout as this bind's, so a late answer to an earlier bind adds nothing.
        view.setTag(R.id.tweet_list_layout, properties)

        val callback = object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>?) {
                if (view.getTag(R.id.tweet_list_layout) !== properties) return
                result?.data?.items?.forEach {
                    val tweet = it
                    val tweetView = CompactTweetView(view.context, tweet)
                    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // The dimension is truncated to whole pixels, so for example 12.6 becomes 12.
                    layoutParams.bottomMargin = view.resources.getDimension(R.dimen.cover_card_item_margin).toInt()
                    tweetView.layoutParams = layoutParams
                    view.addView(tweetView)
                }
            }

            override fun failure(exception: TwitterException?) {
                exception?.let {
                    crashManager.reportNonfatal(it, "TweetListComponent:next")
                }
            }
        }
        // A list name takes precedence, and the collection id is used only when the name is null
        // or empty.
        if (!properties.twitterListName.isNullOrEmpty()) {
            TwitterListTimeline.Builder()
                    .slugWithOwnerScreenName(properties.twitterListName, properties.twitterScreenName)
                    .maxItemsPerRequest(maxListItems)
                    .build()
                    .next(null, callback)
        } else {
            var collectionId: Long = 0
            try {
                // A missing id gives 0. A non-numeric id throws, is reported, and also leaves 0,
                // so a request is still made with id 0.
                collectionId = properties.twitterCollectionId?.toLong() ?: 0
            } catch (e: Exception) {
                crashManager.reportNonfatal(e, "TweetListComponent:onBind")
            }
            CollectionTimeline.Builder()
                    .id(collectionId)
                    .maxItemsPerRequest(maxListItems)
                    .build()
                    .next(null, callback)
        }
    }

    override fun onUnbind(view: LinearLayout) {
        super.onUnbind(view)
        view.removeAllViews()
    }
}
