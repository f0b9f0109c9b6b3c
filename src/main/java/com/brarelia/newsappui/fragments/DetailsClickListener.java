/*
 * Click callback that opens a news item's details, passing the clicked item id together with the
 * id of the collection's feed to the fragment.
 */
package com.brarelia.newsappui.fragments;

import com.brarelia.newsappcommon.model.structures.FeedCollection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class DetailsClickListener implements Function1<String, Unit> {
    MultiFrontFragment fragment;
    FeedCollection feedCollection;

    @Override
    public Unit invoke(String id) {
        fragment.showDetails(feedCollection.getFeed().getId(), id);
        return Unit.INSTANCE;
    }
}
