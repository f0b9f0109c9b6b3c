package com.brarelia.newsappui.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.brarelia.newsappui.widget.adapters.RemoteViewsCoverAdapter;

/**
 * Feeds the home-screen widget's stack with the cover stories.
 */
public class HomeScreenWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RemoteViewsCoverAdapter(getApplicationContext());
    }
}
