package com.brarelia.newsappcommon.listeners;

/**
 * Hears the search box open and close, and the search that found results.
 */
public interface NBCSearchListener {
    void onSearchResultsLoaded(String searchString);

    void onSearchBoxShown();

    void onSearchBoxHidden();
}
