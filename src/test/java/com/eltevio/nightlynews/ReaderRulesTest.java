/*
 * Checks reader rules directly through the injected services, with no activity on screen. One test
 * expands the story template against a feed server it starts itself. The others check that
 * unpacking a zip skips entries naming paths outside its folder, that only configured story hosts
 * count as story URLs and non-story pages resolve to no item, and that search text is stripped of
 * SQL wildcard characters.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.sql.QueryUtilsKt;
import com.brarelia.newsappcommon.utils.SafeZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.FeedServer;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @Test
    public void theTemplateIsFilledWithTheStoryAndItsLinksAreLocalized() throws Exception {
        // Without a sample-server base class, this test makes its own server and host, points the
        // app at it and loads the app config before expanding the template.
        FeedServer server = new FeedServer(FeedServer.sampleData());
        new Host().pointAt(server);
        D.I().getAppConfig().retrieveAppConfig();
        String url = "http://www.publisher.example/news/governors-meet-on-budget";
        String html = D.I().getTemplateExpander().expandStory(url, "/story.html").toBlocking().first();
        // The server is stopped as soon as the HTML is in hand; everything after this checks only
        // the string.
        server.stop();

        // The base tag lets relative links in the story resolve against the story's own URL.
        assertTrue(html, html.contains("<base href=\"" + url + "\">"));
        // The stylesheet link is rewritten to a file URL in the local template folder.
        assertTrue(html, html.contains("href=\"file://" + D.I().getTemplateHelpers().getFolder().getAbsolutePath() + "//story.css\""));
        assertTrue(html, html.contains("Governors meet on budget shortfall") && html.contains("xscript"));
        // Neither the raw content placeholder nor an escaped embed script tag may remain in the
        // output.
        assertFalse(html, html.contains("{inputcontent}") || html.contains("<script src=\\\"https://embed"));
    }

    @Test
    public void zipEntriesThatLeaveTheFolderAreSkipped() throws Exception {
        // Builds a zip in memory with empty entries, since only the names matter.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The first name climbs out through "..", the second is absolute, and only the third
            // stays inside the folder.
            for (String name : new String[]{"bundle/../../evil.js", "/etc/evil", "bundle/story.html"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        SafeZipInputStream in = new SafeZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Both escaping entries are skipped, so the first entry returned is the inside one, and
        // the stream then ends with null.
        assertEquals("bundle/story.html", in.getNextEntry().getName());
        assertNull(in.getNextEntry());
    }

    @Test
    public void storyHostsAndNonStoryUrls() {
        // A subdomain of the story host is accepted, a host that only ends in the same letters is
        // not, and a bare path has no host to accept.
        assertTrue(D.I().getAppConfig().getConfig().isUrlFromValidStoryHost("https://m.publisher.example/a"));
        assertFalse(D.I().getAppConfig().getConfig().isUrlFromValidStoryHost("https://xpublisher.example/a"));
        assertFalse(D.I().getAppConfig().getConfig().isUrlFromValidStoryHost("/news/a"));
        // Non-story pages are never looked up: they resolve to no item without a request.
        assertNull(D.I().getApiManager().getNewsItem("http://www.publisher.example/news/api/channels/7").toBlocking().first());
        assertNull(D.I().getApiManager().getNewsItem("http://www.publisher.example/a.pdf").toBlocking().first());
        assertNull(D.I().getApiManager().getNewsItem("http://www.publisher.example/a?notadreamystory=1").toBlocking().first());
    }

    @Test
    public void searchTextIsSanitized() {
        // Percent and underscore are removed and runs of spaces collapse, so "  storm%  _high "
        // becomes "storm high".
        assertEquals("storm high", QueryUtilsKt.sanitizeQueryForDB("  storm%  _high "));
        // Input made only of wildcard characters sanitizes to an empty string.
        assertEquals("", QueryUtilsKt.sanitizeQueryForDB("%_"));
    }
}
