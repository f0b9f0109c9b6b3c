/*
 * Cover widget: it uses the app_widget_1 layout, and its click template broadcasts the
 * main-activity action back to this provider, where onReceive turns it into an activity launch.
 */
package com.brarelia.newsappui.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brarelia.newsappui.R;

public class HomeScreenWidgetCover extends HomeScreenWidget {

    @Override
    int getResourceID() {
        return R.layout.app_widget_1;
    }

    @Override
    void setClickIntent(Context context, int widgetId, RemoteViews views) {
        Intent listClickIntent = new Intent(context,HomeScreenWidgetCover.class);
        listClickIntent.setAction("com.zumobi.eltevio.MAIN_ACTIVITY_ACTION");
        // Request code 0 with FLAG_UPDATE_CURRENT gives all cover widgets one shared template, and
        // each row adds its own extras through a fill-in intent.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, listClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.stackView, clickPendingIntentTemplate);
    }
}
