/*
 * Base home-screen widget provider that connects each widget's stack view to
 * HomeScreenWidgetService and handles two broadcasts. An update broadcast asks the manager to
 * reload stack data for every cover widget. The main-activity action opens the main activity with
 * the tapped row's extras. Subclasses supply the layout and the click template that sends that
 * action.
 */
package com.brarelia.newsappui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.utils.ActivityStarter;

public abstract class HomeScreenWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // For update broadcasts the superclass dispatches to onUpdate first, so views and adapters
        // are bound before data is refreshed below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context.getPackageName(),
                    HomeScreenWidgetCover.class.getName());
            // Ids are looked up for HomeScreenWidgetCover whatever subclass received the
            // broadcast. The call makes each factory's onDataSetChanged run again.
            manager.notifyAppWidgetViewDataChanged(
                    manager.getAppWidgetIds(cn),
                    R.id.stackView);
        } else if (action.equals("com.zumobi.eltevio.MAIN_ACTIVITY_ACTION")) {
            ActivityStarter.startMainActivity(context, intent.getExtras());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //get a hold of all the ids being used
        for (int ctr = 0; ctr < appWidgetIds.length; ctr++) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),getResourceID());

            //intent for building the stack view
            Intent adapter = new Intent(context, HomeScreenWidgetService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[ctr]);
            // Extras are ignored when intents are compared, so turning the intent into its own URI
            // makes each widget id's intent distinct and gives every widget its own factory.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(appWidgetIds[ctr], R.id.stackView, adapter);

            setClickIntent(context, appWidgetIds[ctr], remoteViews);

            //update the view
            appWidgetManager.updateAppWidget(appWidgetIds[ctr], remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    abstract int getResourceID();

    abstract void setClickIntent(Context context, int widgetId, RemoteViews views);
}
