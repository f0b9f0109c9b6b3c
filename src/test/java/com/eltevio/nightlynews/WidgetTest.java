/*
 * Robolectric test of the home-screen widget. Once the app has loaded the sample feed, the test
 * creates a widget through the shadow AppWidgetManager. It loads the items from
 * HomeScreenWidgetService's factory on a background thread and inflates each RemoteViews into the
 * widget's StackView. A tap on one item is then checked to open that story in the main activity,
 * found by polling reader().
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCLeftDrawerActivity;
import com.brarelia.newsappui.views.StoryReaderFragment;
import com.brarelia.newsappui.widget.HomeScreenWidgetCover;
import com.brarelia.newsappui.widget.HomeScreenWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.SampleServerTest;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class WidgetTest extends SampleServerTest {

    @Test
    public void theWidgetListsTheCoverStoriesAndATapOpensTheStory() throws Exception {
        // Waits until the main screen shows the storm story before the widget is created.
        launch("Storm closes coastal highways");

        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        int widgetId = shadowOf(manager).createWidget(HomeScreenWidgetCover.class, R.layout.app_widget_1);
        StackView stack = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.stackView);

        // The launcher asks the widget's service for the items, off the main thread.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(HomeScreenWidgetService.class)
                .onGetViewFactory(new Intent(host.app, HomeScreenWidgetService.class));
        List<RemoteViews> items = new ArrayList<>();
        // runUntil keeps the main looper turning while the factory loads off the main thread;
        // get() then rethrows any exception the load raised.
        Future<?> loaded = Executors.newSingleThreadExecutor().submit(() -> {
            factory.onDataSetChanged();
            for (int i = 0; i < factory.getCount(); i++) {
                items.add(factory.getViewAt(i));
            }
        });
        host.runUntil(20000, loaded::isDone);
        loaded.get();
        List<View> views = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (RemoteViews item : items) {
            // As the launcher's collection adapter marks them, so that their fill-in clicks apply.
            item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // Each item is inflated with the StackView as its parent.
            View view = item.apply(host.app, stack);
            views.add(view);
            titles.addAll(Screen.texts(view));
        }
        assertTrue(titles.toString(), titles.contains("Storm closes coastal highways")
                && titles.contains("City council approves new transit plan"));

        // The adapter serves the already inflated views, so the click below reaches the view that
        // carries the item's fill-in intent.
        stack.setAdapter(new BaseAdapter() {
            public int getCount() { return views.size(); }
            public Object getItem(int position) { return views.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return views.get(position); }
        });
        int storm = titles.indexOf("Storm closes coastal highways");
        // Position and id are both the storm story's index.
        stack.performItemClick(views.get(storm), storm, storm);
        // Polls until the story reader shows the tapped story's title.
        assertTrue(host.runUntil(10000, () -> reader() != null
                && Screen.texts(reader().getView()).contains("Storm closes coastal highways")));
    }

    /**
     * Returns null while the current activity is not the main screen or the content container
     * holds some other fragment.
     */
    private StoryReaderFragment reader() {
        if (!(host.current() instanceof NBCLeftDrawerActivity)) return null;
        Object shown = ((NBCLeftDrawerActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_container);
        return shown instanceof StoryReaderFragment ? (StoryReaderFragment) shown : null;
    }
}
