/*
 * Hands its tweet id to the TweetLayout on each bind and has nothing to undo on unbind.
 */
package com.brarelia.newsappui.adapters.component

import com.brarelia.newsappui.R
import com.brarelia.newsappui.views.TweetLayout

class TweetComponent(id : Int = R.id.tweet_layout, private val tweetId : Long)
    : Component<TweetLayout>(id,TweetLayout::class.java) {
    override fun onBind(view: TweetLayout) {
        view.tweetId = tweetId
    }

}
