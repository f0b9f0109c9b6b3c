/*
 * Callback that refreshes the stored feed through the superclass path unless the emitted feed
 * names that feed as its related feed.
 */
package com.brarelia.newsappui.fragments;

import android.text.TextUtils;

import com.brarelia.newsappcommon.model.storables.Feed;

import rx.functions.Action1;

class RelatedFeedRefresher implements Action1<Feed> {
    MultiFrontFragment fragment;
    Feed feed;

    @Override
    public void call(Feed related) {
        if (TextUtils.isEmpty(related.getRelated()) || !related.getRelated().equals(feed.getId()))
            fragment.refreshFeedFromSuper(feed);
    }
}
