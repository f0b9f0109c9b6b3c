/*
 * Stand-in for Twitter Kit's TweetView: shows the tweet's link.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends TextView {

    public TweetView(Context context, Tweet tweet) {
        super(context);
        setTweet(tweet);
    }

    public void setTweet(Tweet tweet) {
        // A link replaces Twitter Kit's rendered tweet.
        setText(tweet == null ? "" : "https://twitter.com/i/web/status/" + tweet.id);
    }
}
