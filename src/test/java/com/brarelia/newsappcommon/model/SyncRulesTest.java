/*
 * Robolectric tests of model rules, run against the app's object mapper, etag store and feed sync.
 * They cover how published dates parse, that one bad entry or short ad size spoils nothing after
 * it, when stored ETags become visible and how many are kept, and which feed URLs a sync started
 * with false requests, read from a FeedServer's request log.
 */
package com.brarelia.newsappcommon.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.model.storables.AdInfo;
import com.brarelia.newsappcommon.model.structures.NewsItemResponse;
import com.brarelia.newsappcommon.model.sync.FeedsServiceKt;
import com.brarelia.newsappcommon.network.NBCEtagStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.FeedServer;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /**
     * Wraps the raw JSON value in a one-entry response and returns that entry's parsed date.
     * String values must bring their own quotes.
     */
    private Date published(String json) throws Exception {
        ObjectMapper mapper = D.I().getObjectMapper();
        String entry = "{\"entries\": [{\"id\": \"a\", \"published\": " + json + "}]}";
        return mapper.readValue(entry, NewsItemResponse.class).getEntries().get(0).getPublished();
    }

    @Test
    public void datesAreIsoMicrosoftOrEpoch() throws Exception {
        // An offset of -01:00 puts midnight at 01:00 UTC, which is 3,600,000 ms after the Z value.
        // The /Date(...)/ form and a bare number are both epoch milliseconds. A time with no zone,
        // or an empty string, gives null rather than an error.
        assertEquals(1577836800000L, published("\"2020-01-01T00:00:00Z\"").getTime());
        assertEquals(1577840400000L, published("\"2020-01-01T00:00:00-01:00\"").getTime());
        assertEquals(1500000000000L, published("\"/Date(1500000000000+0000)/\"").getTime());
        assertEquals(1500000000000L, published("1500000000000").getTime());
        assertNull(published("\"2020-01-01T00:00:00\""));
        assertNull(published("\"\""));
    }

    @Test
    public void aBrokenEntryOrShortAdSizeSpoilsNothingAfterIt() throws Exception {
        ObjectMapper mapper = D.I().getObjectMapper();
        // Entry "a" has "tags" as a plain string. Both entries must still come through, with the
        // second keeping its title.
        List<? extends NewsItemResponse.Entry> entries = mapper.readValue(
                "{\"entries\": [{\"id\": \"a\", \"tags\": \"oops\", \"title\": \"First\"}, {\"id\": \"b\", \"title\": \"Second\"}]}",
                NewsItemResponse.class).getEntries();
        assertEquals(2, entries.size());
        assertEquals("Second", entries.get(1).getTitle());

        AdInfo ads = mapper.readValue("{\"adunits\": {\"top\": {\"sizes\": [[320], [300, 250]]}}}", AdInfo.class);
        // A size with one number becomes width 320, height 0.
        assertEquals(Arrays.asList(new AdInfo.AdSize(320, 0), new AdInfo.AdSize(300, 250)), ads.getAdUnitSizes("top"));
    }

    @Test
    public void etagsAreSentOnlyOnceConfirmedAndKeptToTheirLimit() {
        // The store keeps at most 2 ETags, under its own name "etags-test".
        NBCEtagStore store = new NBCEtagStore(D.I().getContext(), 2, "etags-test");
        store.putEtag("a", "\"1\"");
        // A stored ETag is not returned until it is confirmed.
        assertNull(store.getEtag("a"));
        store.confirmEtag("a");
        assertEquals("\"1\"", store.getEtag("a"));
        store.putEtag("b", "\"2\"");
        store.confirmEtag("b");
        store.putEtag("c", "\"3\"");
        store.confirmEtag("c");
        // After three confirmed ETags with a limit of two, exactly one of a and b survives. The
        // test does not fix which one.
        int kept = (store.getEtag("a") == null ? 0 : 1) + (store.getEtag("b") == null ? 0 : 1);
        assertEquals(1, kept);
        assertEquals("\"3\"", store.getEtag("c"));
        store.removeEtag("c");
        assertNull(store.getEtag("c"));
        store.clearEtags();
        assertTrue(store.getEtag("a") == null && store.getEtag("b") == null);
    }

    @Test
    public void backgroundSyncSkipsFeedsOfPriorityTwoAndAbove() throws Exception {
        FeedServer server = new FeedServer(FeedServer.sampleData());
        Host host = new Host();
        host.pointAt(server);
        FeedsServiceKt.startFeedUpdate(host.app, false, null, false);
        // Waits up to 10000 for the politics feed to load, then runs 500 more so that any later
        // requests would also reach the log.
        host.runUntil(10000, () -> server.log.contains("GET /feed/politics.json -> 200"));
        host.run(500);
        server.stop();

        String log = server.log.toString();
        assertTrue(log, log.contains("/feed/cover.json") && log.contains("/feed/broadcast-tonight.json"));
        assertFalse(log, log.contains("/feed/health.json") || log.contains("/feed/broadcast-weekend.json")
                || log.contains("/feed/elections.json"));
    }
}
