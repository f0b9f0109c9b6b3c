/*
 * Reports a slideshow-page analytics event when the user swipes in the gallery. The event names
 * the slideshow, not the photo on the page, and the first page is skipped.
 */
package com.brarelia.newsappui.adapters

import android.support.v4.view.ViewPager
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.injection.D

class GalleryPageChangeListener(
        private val slideShowItem: NewsItem,
        private val imageItems: List<NewsItem>
) : ViewPager.SimpleOnPageChangeListener() {

    private val eventTracker: AnalyticsEventTracker = D.I().eventTracker

    override fun onPageSelected(position: Int) {
        // The upper bound also skips any selected position at or past the number of photos, so
        // only positions 1 to imageItems.size - 1 are tracked.
        if (position > 0 && position < imageItems.size) { // don't send the event for the first page
            eventTracker.trackActionSlideshowPage(slideShowItem)
        }
    }
}
