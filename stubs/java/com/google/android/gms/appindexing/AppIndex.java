/*
 * Stand-in for Google App Indexing's AppIndex (not served): the indexing API.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {

    public static final GoogleApiClient.Api API = new GoogleApiClient.Api("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
