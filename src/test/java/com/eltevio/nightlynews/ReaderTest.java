/*
 * Exercises the story reader inside the main drawer activity. Most tests first open the storm
 * story from the cover front and wait for its body text. page() reads what a WebView was last
 * given, and anyPageHas() searches every WebView under a view, so text on neighbouring pager pages
 * can be checked too. Tests cover swiping between stories, the save, text size and share actions,
 * how links are routed, a deep link, and search, including the phrase that toggles test ads.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCLeftDrawerActivity;
import com.brarelia.newsappui.views.StoryReaderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SampleServerTest;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ReaderTest extends SampleServerTest {

    private static final String STORM = "http://www.publisher.example/news/storm-closes-coastal-highways";


    /**
     * Returns null while the content container holds some other fragment, so polls can wait on a
     * non-null result.
     */
    private StoryReaderFragment reader(NBCLeftDrawerActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_container);
        return f instanceof StoryReaderFragment ? (StoryReaderFragment) f : null;
    }

    /**
     * Prefers the HTML from the last loadDataWithBaseURL call; otherwise it falls back to the last
     * loaded URL through String.valueOf, so callers never get null and can call contains() safely.
     */
    private String page(WebView web) {
        String data = shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
        return data == null ? String.valueOf(shadowOf(web).getLastLoadedUrl()) : data;
    }

    @Test
    public void tappingAStoryOpensTheReaderOnItsPage() {
        NBCLeftDrawerActivity main = launch("Storm closes coastal highways");
        Screen.tap(main.findViewById(R.id.content_container), "Storm closes coastal highways");
        host.runUntil(5000, () -> reader(main) != null && main.findViewById(R.id.webView) != null
                && page((WebView) main.findViewById(R.id.webView)).contains("Storm closes coastal highways"));
        assertTrue(reader(main) != null);
        String html = page((WebView) main.findViewById(R.id.webView));
        assertTrue(html, html.contains("Storm closes coastal highways") && html.contains("High winds"));
    }

    /**
     * Waits for the body text "High winds", not just the title, so callers act on a fully rendered
     * story.
     */
    private NBCLeftDrawerActivity openStorm() {
        NBCLeftDrawerActivity main = launch("Storm closes coastal highways");
        Screen.tap(main.findViewById(R.id.content_container), "Storm closes coastal highways");
        host.runUntil(5000, () -> reader(main) != null && main.findViewById(R.id.webView) != null
                && page((WebView) main.findViewById(R.id.webView)).contains("High winds"));
        return main;
    }

    private Fragment shown() {
        // Reads the current activity each time, so it follows navigation between screens.
        return ((NBCLeftDrawerActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /**
     * Searches the view tree depth-first and stops at the first WebView whose page contains the
     * text; a pager keeps neighbouring pages alive, so their WebViews are found as well.
     */
    private boolean anyPageHas(android.view.View root, String text) {
        if (root instanceof WebView) {
            return page((WebView) root).contains(text);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (anyPageHas(((android.view.ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void swipeSaveTextSizeAndShareAct() {
        NBCLeftDrawerActivity main = openStorm();
        // The reader fragment's root view is the pager of stories.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) reader(main).getView();
        pager.setCurrentItem(1);
        // Page 1 holds the transit story that follows storm in the cover feed.
        host.runUntil(5000, () -> anyPageHas(pager, "The council voted"));
        assertTrue(anyPageHas(pager, "The council voted"));
        // Going back to page 0 makes the following menu actions apply to the storm story.
        pager.setCurrentItem(0);
        host.run(300);

        shadowOf(main).clickMenuItem(R.id.menu_save_item);
        host.run(500);
        assertTrue(D.I().getNbcModelStore().isSaved(STORM).toBlocking().first());

        // Records the size before the tap; tapping the max label raises it by 10 from this
        // starting value.
        int size = com.brarelia.newsappui.injection.D.I().getTextSizer().getTextSize();
        shadowOf(main).clickMenuItem(R.id.menu_text_sizer);
        // The text sizer opens as a popup window, found as the latest one the application shows.
        android.widget.PopupWindow sizer = shadowOf(host.app).getLatestPopupWindow();
        sizer.getContentView().findViewById(R.id.maxLabel).performClick();
        assertEquals(size + 10, com.brarelia.newsappui.injection.D.I().getTextSizer().getTextSize());

        shadowOf(main).clickMenuItem(R.id.menu_share);
        host.run(300);
        android.widget.PopupWindow share = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(Screen.texts(share.getContentView()).contains("Storm closes coastal highways"));
    }

    @Test
    public void storyLinksOpenInTheReaderAndOtherLinksInTheBrowser() {
        NBCLeftDrawerActivity main = openStorm();
        WebView web = (WebView) main.findViewById(R.id.webView);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // As the WebView would, once it has shown the story page.
        String shownUrl = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // Reporting the page as started and then finished lets the client route later links as
        // clicks from a loaded page.
        client.onPageStarted(web, shownUrl, null);
        client.onPageFinished(web, shownUrl);
        // A link to a story on the story host is handled inside the reader, so the client returns
        // true and loads that story.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.publisher.example/news/city-council-approves-transit-plan"));
        host.runUntil(5000, () -> page(web).contains("The council voted"));
        assertTrue(page(web), page(web).contains("The council voted"));

        // An outside link is also claimed by the client, but it opens in a simple web fragment
        // instead of the reader.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://external.example/weather"));
        host.runUntil(5000, () -> shown() instanceof com.brarelia.newsappui.fragments.SimpleWebFragment);
        Fragment shown = shown();
        assertTrue(String.valueOf(shown), shown instanceof com.brarelia.newsappui.fragments.SimpleWebFragment);
    }

    @Test
    public void aDeepLinkOpensItsStory() {
        // Storm sits in the cover feed alone: the reader holds the cover's stories and opens on storm's place.
        NBCLeftDrawerActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(STORM)), "Storm closes coastal highways");
        host.runUntil(5000, () -> reader(main) != null && anyPageHas(reader(main).getView(), "High winds"));
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) reader(main).getView();
        // The reader holds the five cover stories.
        assertEquals(5, pager.getAdapter().getCount());
        // Storm is at index 0, so the pager opens there.
        assertEquals(0, pager.getCurrentItem());
        // The next story's page is already rendered beside it.
        assertTrue(anyPageHas(pager, "The council voted"));
    }

    @Test
    public void searchListsMatchingTitlesAndTestAdsToggles() {
        NBCLeftDrawerActivity main = launch("Storm closes coastal highways");
        // The search field exists only after showSearch, so it is looked up afterwards.
        main.showSearch();
        android.widget.EditText field = (android.widget.EditText) main.findViewById(R.id.search_field);
        field.setText("transit");
        // The search runs on the text change, without a submit.
        host.runUntil(5000, () -> Screen.texts(main.findViewById(R.id.content_container)).contains("City council approves new transit plan"));
        java.util.List<String> found = Screen.texts(main.findViewById(R.id.content_container));
        assertTrue(found.toString(), found.contains("City council approves new transit plan") && !found.contains("Storm closes coastal highways"));

        field.setText("zebra");
        // A search with no matches leaves the cached results empty.
        host.run(1500);
        assertTrue(D.I().getNbcModelStore().getCachedSearchResults().isEmpty());

        // A box closed before its search runs asks for nothing.
        field.setText("storm");
        ((com.brarelia.newsappui.views.NBCSearchView) Screen.find(main.getWindow().getDecorView(),
                com.brarelia.newsappui.views.NBCSearchView.class)).dismissSearch();
        host.run(1500);
        assertTrue(D.I().getNbcModelStore().getCachedSearchResults().isEmpty());
        // Reopening the search makes the field live again for the next input.
        main.showSearch();

        boolean testAds = D.I().getAppConfig().getUseTestAds();
        // Entering this phrase toggles the test-ads flag; comparing with the negated earlier value
        // holds whichever state the flag started in.
        field.setText("TEST ADS!");
        host.run(300);
        assertEquals(!testAds, D.I().getAppConfig().getUseTestAds());
    }

}
