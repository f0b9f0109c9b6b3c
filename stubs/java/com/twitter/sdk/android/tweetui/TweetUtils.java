/*
 * Stand-in for Twitter Kit's TweetUtils: a plain stand-in for Twitter's service, which answers
 * with the tweet of the id asked for.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

public class TweetUtils {
    public static void loadTweet(long tweetId, Callback<Tweet> callback) {
        callback.success(new Result<>(new Tweet(tweetId)));
    }
}
