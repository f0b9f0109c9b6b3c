/*
 * Stand-in for Twitter Kit's TwitterListTimeline: with no Twitter service here, a list's
 * timeline has no tweets.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Collections;

public class TwitterListTimeline {

    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        callback.success(new Result<>(new TimelineResult<>(Collections.<Tweet>emptyList())));
    }

    public static class Builder {
        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) { return this; }

        public Builder maxItemsPerRequest(Integer max) { return this; }

        public TwitterListTimeline build() { return new TwitterListTimeline(); }
    }
}
