/*
 * Stand-in for Twitter Kit's CompactTweetView.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends TweetView {
    public CompactTweetView(Context context, Tweet tweet) {
        super(context, tweet);
    }
}
