/*
 * Checks the media screens reached from the cover front. Tapping the slideshow headline opens a
 * slideshow activity, whose pager is checked for its slides, its timed autoplay and its save and
 * play menu state. Tapping the photo headline opens the full-screen image activity. Image fetches
 * are confirmed through the sample server's request log, where the requested size follows the
 * 400dp-wide screen set by the configuration qualifiers.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.ImageActivity;
import com.brarelia.newsappui.activities.SlideShowActivity;
import com.brarelia.newsappui.injection.D;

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
        // The pager view can exist before its adapter is set, so the wait also requires the
        // adapter before the slide count is read.
        host.runUntil(5000, () -> host.current() instanceof SlideShowActivity
                && host.current().findViewById(R.id.slideShowPager) != null
                && ((ViewPager) host.current().findViewById(R.id.slideShowPager)).getAdapter() != null);
        SlideShowActivity slides = (SlideShowActivity) host.current();
        ViewPager pager = (ViewPager) slides.findViewById(R.id.slideShowPager);
        // The sample slideshow has three slides.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Screen.texts(pager).toString(), Screen.texts(pager).contains("Floats line up downtown."));

        // Play moves on a slide at once and then every three seconds, until paused.
        shadowOf(slides).clickMenuItem(R.id.menu_play);
        // 200 ms is long enough for the immediate first advance, from slide 0 to slide 1, but
        // shorter than the three-second interval.
        host.run(200);
        assertEquals(1, pager.getCurrentItem());
        // 3200 ms passes one three-second tick, so the pager moves from 1 to 2.
        host.run(3200);
        assertEquals(2, pager.getCurrentItem());
        shadowOf(slides).clickMenuItem(R.id.menu_pause);
        // After pause, another 3200 ms leaves the pager on slide 2.
        host.run(3200);
        assertEquals(2, pager.getCurrentItem());
        // Shows that the third slide's image was requested at the 400-wide size.
        assertTrue(server.log.toString(), server.log.toString().contains("GET /j/parade3.400;"));
    }

    @Test
    public void aSavedSlideshowOffersUnsaveAndPausingOffersPlay() {
        // Marking the slideshow saved before it opens makes its menu start in the saved state.
        D.I().getNbcModelStore().setSaved("http://www.publisher.example/news/slideshow/holiday-parade", true)
                .toBlocking().first();
        Screen.tap(host.current().getWindow().getDecorView(), "Scenes from the holiday parade");
        host.runUntil(5000, () -> host.current() instanceof SlideShowActivity
                && host.current().findViewById(R.id.slideShowPager) != null);
        // The extra 500 ms lets the menu update from the saved state after the screen loads.
        host.run(500);
        SlideShowActivity slides = (SlideShowActivity) host.current();
        // The menu is read from the toolbar, where the activity shows its actions.
        Menu menu = ((Toolbar) slides.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_unsave_item).isVisible());
        assertFalse(menu.findItem(R.id.menu_save_item).isVisible());

        // Leaving the screen stops autoplay, so coming back offers play again.
        shadowOf(slides).clickMenuItem(R.id.menu_play);
        host.run(200);
        // Pausing and resuming the top activity's controller stands for leaving the screen and
        // coming back.
        host.stack.get(host.stack.size() - 1).pause().resume();
        assertTrue(menu.findItem(R.id.menu_play).isVisible());
        assertFalse(menu.findItem(R.id.menu_pause).isVisible());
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
