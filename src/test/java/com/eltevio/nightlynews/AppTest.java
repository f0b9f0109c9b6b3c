/*
 * App tests against the sample server and host supplied by SampleServerTest. One launches through
 * SplashActivity and checks the main activity's home pager tabs. The other runs a full sync and
 * checks three things: the section-changed events, the cover stories and feed order, and that a
 * second sync sends its stored ETag and gets 304 without losing stories.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.sync.FeedsService;
import com.brarelia.newsappcommon.model.sync.FeedsServiceKt;
import com.brarelia.newsappui.R;
import com.eltevio.nightlynews.activities.NightlyMainActivity;
import com.eltevio.nightlynews.fragments.NightlyHomePagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SampleServerTest;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends SampleServerTest {

    private List<String> coverTitles() {
        List<String> titles = new ArrayList<>();
        // Blocks on the store query's first emission, so the titles reflect what the store holds
        // right now.
        for (NewsItem item : D.I().getNbcModelStore().storiesForSectionid("cover").toBlocking().first()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void launchShowsTheHomePagerWithItsTabs() {
        host.start(new Intent(Intent.ACTION_MAIN).setClassName(host.app, "com.brarelia.newsappui.activities.SplashActivity"));
        // Gives the splash time to move on, so current() is the main activity.
        host.run(1500);

        NightlyMainActivity main = (NightlyMainActivity) host.current();
        Fragment root = main.getSupportFragmentManager().findFragmentByTag("root");
        assertTrue(root instanceof NightlyHomePagerFragment);
        TabLayout tabs = (TabLayout) root.getView().findViewById(R.id.tabBar);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Latest", tabs.getTabAt(0).getText().toString());
        assertEquals("Topics", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void syncStoresTheFeedsAndTellsTheFronts() {
        Sections sections = new Sections();
        final List<FeedsService.Event.OnSectionChanged> changed = sections.changed;
        D.I().getEventBus().register(sections);
        FeedsServiceKt.startFeedUpdate(host.app, true, null, false);
        // Stops once 9 events have arrived. The exact check below then fails if more came in the
        // same run.
        host.runUntil(10000, () -> changed.size() >= 9);

        assertEquals(9, changed.size());
        List<String> titles = coverTitles();
        assertEquals(7, titles.size());
        // Story order in the store puts this title first.
        assertEquals("Storm closes coastal highways", titles.get(0));
        // The supplemental feed goes in at its feed order.
        assertEquals("weather", D.I().getNbcModelStore().feeds().toBlocking().first().get(3).getId());

        // A second sync asks with the ETags it stored and is told nothing changed.
        server.log.clear();
        FeedsServiceKt.startFeedUpdate(host.app, true, null, false);
        // Waits until the second sync has logged at least 11 requests.
        host.runUntil(10000, () -> server.log.size() >= 11);
        // The log was cleared, so etag finds the cover request of the second sync that carries a
        // quoted ETag. Without one it returns "none" and the check fails.
        assertTrue(server.log.toString(), server.log.contains("GET /feed/cover.json " + etag(0) + " -> 304"));
        // A 304 leaves the stored cover stories as they were, still 7.
        assertEquals(7, coverTitles().size());
    }

    /**
     * Public and static so the event bus can call onEvent on it.
     */
    public static class Sections {
        final List<FeedsService.Event.OnSectionChanged> changed = new ArrayList<>();

        public void onEvent(FeedsService.Event.OnSectionChanged event) {
            changed.add(event);
        }
    }

    private String etag(int unused) {
        for (String line : server.log) {
            if (line.startsWith("GET /feed/cover.json \"")) {
                // Takes the text between the request path and " ->", which is the ETag the request
                // sent.
                return line.substring("GET /feed/cover.json ".length(), line.indexOf(" ->"));
            }
        }
        return "none";
    }
}
