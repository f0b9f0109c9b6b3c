/*
 * Stand-in for Twitter Kit's Tweet: with no Twitter service here, a tweet is known by its id.
 */
package com.twitter.sdk.android.core.models;

public class Tweet {
    public final long id;

    public Tweet(long id) {
        this.id = id;
    }
}
