package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.ImageActivity;
import com.brarelia.newsappui.activities.SlideShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SampleServerTest;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class GalleryTest extends SampleServerTest {

    @Before
    public void setUp() throws Exception {
        launch("Scenes from the holiday parade");
    }

    @Test
    public void aSlideshowShowsItsSlidesAndPlaysThem() {
        Screen.tap(host.current().getWindow().getDecorView(), "Scenes from the holiday parade");
        host.runUntil(5000, () -> host.current() instanceof SlideShowActivity
                && host.current().findViewById(R.id.slideShowPager) != null
                && ((ViewPager) host.current().findViewById(R.id.slideShowPager)).getAdapter() != null);
        SlideShowActivity slides = (SlideShowActivity) host.current();
        ViewPager pager = (ViewPager) slides.findViewById(R.id.slideShowPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Screen.texts(pager).toString(), Screen.texts(pager).contains("Floats line up downtown."));

        // Play moves on a slide at once and then every three seconds, until paused.
        shadowOf(slides).clickMenuItem(R.id.menu_play);
        host.run(200);
        assertEquals(1, pager.getCurrentItem());
        host.run(3200);
        assertEquals(2, pager.getCurrentItem());
        shadowOf(slides).clickMenuItem(R.id.menu_pause);
        host.run(3200);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(server.log.toString(), server.log.toString().contains("GET /j/parade3.400;"));
    }

    @Test
    public void anImageOpensFullScreen() {
        Screen.tap(host.current().getWindow().getDecorView(), "Photo of the day: first snow");
        host.runUntil(5000, () -> host.current() instanceof ImageActivity
                && server.log.toString().contains("GET /j/photo.400;"));
        assertTrue(host.current() instanceof ImageActivity);
        // The image is fetched at the screen's full width.
        assertTrue(server.log.toString(), server.log.toString().contains("GET /j/photo.400;"));
    }
}
