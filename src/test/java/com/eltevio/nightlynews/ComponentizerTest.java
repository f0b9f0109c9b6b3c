/*
 * Tests NightlyFrontComponentizer on entries parsed by the app's object mapper. One test checks
 * which layout each kind of entry gets; the other inflates and binds items to check the duration,
 * live and breaking views. The story click passed in does nothing.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.model.structures.NewsItemResponse;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.adapters.component.ComponentItem;
import com.brarelia.newsappui.adapters.component.ComponentViewHolder;
import com.eltevio.nightlynews.component.NightlyFrontComponentizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentizerTest {

    private final NightlyFrontComponentizer componentizer = new NightlyFrontComponentizer(id -> kotlin.Unit.INSTANCE);

    /**
     * Parses one entry with id "x" plus the given fields.
     */
    private NewsItemResponse.Entry entry(String fields) throws Exception {
        return D.I().getObjectMapper().readValue("{\"entries\": [{\"id\": \"x\", " + fields + "}]}",
                NewsItemResponse.class).getEntries().get(0);
    }

    private View bind(ComponentItem item) {
        // An item's view type is its layout id. The layout is inflated against a FrameLayout
        // without being attached, then bound through the holder's binder.
        View view = LayoutInflater.from(D.I().getContext()).inflate(item.getViewType(), new FrameLayout(D.I().getContext()), false);
        new ComponentViewHolder(view, item.getViewType()).getBinder().bindComponents(item.getComponents());
        return view;
    }

    @Test
    public void eachKindOfItemGetsItsLayout() throws Exception {
        String art = "\"coverArt\": {\"id\": \"i\", \"url\": \"http://h/i/a.png\"}";
        // The same video entry gets the lede layout when the first boolean is true and the video
        // layout when it is false.
        assertEquals(R.layout.cover_ledeitem, componentizer.componentize(entry("\"type\": \"Video\", " + art), null, true, true).getViewType());
        assertEquals(R.layout.cover_videoitem, componentizer.componentize(entry("\"type\": \"Video\", " + art), null, false, true).getViewType());
        assertEquals(R.layout.cover_galleryitem, componentizer.componentize(entry("\"type\": \"Slideshow\", " + art), null, false, true).getViewType());
        assertEquals(R.layout.cover_newsitem, componentizer.componentize(entry("\"type\": \"Entry\", " + art), null, false, true).getViewType());
        // An Entry without cover art gets the text layout instead of the news layout.
        assertEquals(R.layout.cover_textitem, componentizer.componentize(entry("\"type\": \"Entry\""), null, false, true).getViewType());
        assertEquals(R.layout.cover_promoitem, componentizer.componentize(entry("\"type\": \"Promo\", " + art), null, false, true).getViewType());
    }

    @Test
    public void videoShowsMinutesAndRoundedSecondsAndLiveShowsLive() throws Exception {
        // For "01:03:07.6" the hour part is dropped and 7.6 seconds round up, giving 03:08.
        View video = bind(componentizer.componentize(entry("\"type\": \"Video\", \"title\": \"V\", \"videoDuration\": \"01:03:07.6\""), null, false, true));
        assertEquals("03:08", ((TextView) video.findViewById(R.id.itemview_videoduration)).getText().toString());
        // This video type shows LIVE in place of a duration.
        View live = bind(componentizer.componentize(entry("\"type\": \"Video\", \"videoType\": \"Non Broadcast Live Video\""), null, false, true));
        assertEquals("LIVE", ((TextView) live.findViewById(R.id.itemview_videoduration)).getText().toString());
        View story = bind(componentizer.componentize(entry("\"type\": \"Entry\", \"summary\": \"S\""), null, false, true));
        // A plain story with only a summary hides the breaking text.
        assertEquals(View.GONE, story.findViewById(R.id.itemview_breaking_text).getVisibility());
    }
}
