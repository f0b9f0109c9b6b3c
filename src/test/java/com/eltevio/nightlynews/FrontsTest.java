/*
 * Exercises the main drawer activity's fronts against the sample feed server. Each test starts
 * from the activity launched in setUp. It switches tabs, opens fronts or seeds the model store
 * directly, then advances the host clock with run or runUntil. It reads the visible texts under
 * the content container of whatever activity host.current() returns at that moment. The refresh
 * test reads the server's request log instead, to show that pulling to refresh reaches the
 * network.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCLeftDrawerActivity;
import com.brarelia.newsappui.fragments.StandardMultiFrontFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.SampleServerTest;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class FrontsTest extends SampleServerTest {

    /**
     * Story URL used as the key when the test marks the story saved and adds it to history.
     */
    private static final String STORM = "http://www.publisher.example/news/storm-closes-coastal-highways";

    private NBCLeftDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        // The headline passed to launch is one that the cover front lists.
        main = launch("Storm closes coastal highways");
    }

    /**
     * Looks the container up again on every call, so after a tab switch or navigation it reads the
     * new content; the asserts call it once for the check and once for the failure message.
     */
    private List<String> texts() {
        return Screen.texts(host.current().findViewById(R.id.content_container));
    }

    private void tab(int index) {
        TabLayout tabs = (TabLayout) host.current().findViewById(R.id.tabBar);
        tabs.getTabAt(index).select();
        // The 300 ms run gives the selected tab time to swap its fragment in before texts() reads
        // the container.
        host.run(300);
    }

    @Test
    public void latestListsTheCoverStoriesAndTabsListTheFeeds() {
        // Tab 0 is the front shown at launch, so no tab() call is needed before this check.
        assertTrue(texts().toString(), texts().contains("City council approves new transit plan"));
        tab(1);
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList("Tonight's Broadcast", "Weekend Edition")));
        tab(2);
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList("Politics", "Health", "Elections")));
    }

    @Test
    public void aSectionOpensItsFrontAndAParentItsChildren() {
        tab(2);
        Screen.tap(host.current().findViewById(R.id.content_container), "Politics");
        // runUntil polls for up to 3000 ms until the section's stories appear; the assert after it
        // fails with the visible texts if they never did.
        host.runUntil(3000, () -> texts().contains("Governors meet on budget shortfall"));
        assertTrue(texts().toString(), texts().contains("Governors meet on budget shortfall"));

        // Back returns from the Politics front to the tabbed screen; tab 2 is selected again
        // before tapping, so the test does not depend on the tab being restored.
        main.onBackPressed();
        host.run(300);
        tab(2);
        Screen.tap(host.current().findViewById(R.id.content_container), "Elections");
        host.runUntil(3000, () -> texts().contains("Senate race tightens"));
        Fragment front = main.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Elections has child sections, so it opens a multi-front fragment that lists the children
        // (Senate, House) together with a child's stories.
        assertTrue(front instanceof StandardMultiFrontFragment);
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList("Senate", "House", "Forty house seats in play")));
    }

    @Test
    public void aFeedWithoutStoriesShowsAnEmptyFront() {
        // The health feed carries no stories in the sample data.
        main.showFront("health");
        host.run(1000);
        View list = host.current().findViewById(R.id.content_container).findViewById(R.id.recyclerview);
        // An adapter count of 0 shows that the front still builds its list for an empty feed.
        assertEquals(0, ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshStartsASync() {
        // Clearing the log first means only requests made after the refresh can satisfy the check.
        server.log.clear();
        android.support.v4.widget.SwipeRefreshLayout refresher = (android.support.v4.widget.SwipeRefreshLayout)
                host.current().findViewById(R.id.refresher);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(refresher, "mListener")).onRefresh();
        host.runUntil(5000, () -> server.log.toString().contains("/feed/cover.json"));
        assertTrue(server.log.toString(), server.log.toString().contains("/feed/cover.json"));
    }

    @Test
    public void savedAndHistoryListTheirStoriesAndHistoryClears() {
        // Blocking on the store's result makes the save finish before the saved front is opened
        // and read.
        D.I().getNbcModelStore().setSaved(STORM, true).toBlocking().first();
        // The front id "XXXsaved" selects the saved-stories front; "XXXhistory" below selects
        // history.
        main.showFrontUserInitiated("XXXsaved");
        host.runUntil(3000, () -> texts().contains("Storm closes coastal highways"));
        assertTrue(texts().toString(), texts().contains("Storm closes coastal highways"));

        D.I().getNbcModelStore().addToHistory(STORM).toBlocking().first();
        main.showFrontUserInitiated("XXXhistory");
        host.runUntil(3000, () -> texts().contains("Storm closes coastal highways"));
        assertTrue(texts().toString(), texts().contains("Storm closes coastal highways"));

        org.robolectric.shadows.ShadowActivity activity = org.robolectric.Shadows.shadowOf(main);
        // The clear-history item asks for confirmation, and the test confirms through the dialog's
        // positive button.
        activity.clickMenuItem(R.id.menu_clear_history);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1000);
        // After the history is cleared and the front reloads, the story is no longer listed.
        assertFalse(texts().toString(), texts().contains("Storm closes coastal highways"));
    }
}
