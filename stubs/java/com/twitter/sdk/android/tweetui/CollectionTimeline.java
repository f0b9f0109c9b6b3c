/*
 * Stand-in for Twitter Kit's CollectionTimeline: with no Twitter service here, a collection has
 * no tweets.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Collections;

public class CollectionTimeline {

    public void next(Long minPosition, Callback<TimelineResult<Tweet>> callback) {
        callback.success(new Result<>(new TimelineResult<>(Collections.<Tweet>emptyList())));
    }

    public static class Builder {
        public Builder id(Long collectionId) { return this; }

        public Builder maxItemsPerRequest(Integer max) { return this; }

        public CollectionTimeline build() { return new CollectionTimeline(); }
    }
}
