/*
 * Drives a slideshow pager found in a given layout, forwarding slide clicks and page selections to
 * listeners and sending launch and per-page analytics through the injected tracker. setViews, with
 * a non-null slideShow, must run before setCaptionsVisible, nextSlide, getSlideMediaItem or
 * getCount, because it creates the adapter they read. The anonymous click and page listeners read
 * the listener fields when each event arrives, so listeners can be registered before or after
 * setViews.
 */
package com.brarelia.newsappui.views;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.adapters.SlideShowPagerAdapter;

import java.util.List;

public class SlideShowView {

    private final AnalyticsEventTracker eventTracker;
    private SlideShowPagerAdapter adapter;
    private NewsItem slideShow;
    private List<? extends NewsItem> slideItems;
    private View.OnClickListener slideClickListener;
    private ViewPager.OnPageChangeListener slideChangeListener;
    private NBCViewPager slideShowPager;
    private final int startPos;

    public SlideShowView(ViewGroup ui, NewsItem slideShow, List<? extends NewsItem> slideItems, int startPos) {
        findImportantViews(ui);
        this.eventTracker = D.I().getEventTracker();
        this.slideShow = slideShow;
        this.slideItems = slideItems;
        this.startPos = startPos;
    }

    public void setOnSlideChangeListener(ViewPager.OnPageChangeListener slideChangeListener) {
        this.slideChangeListener = slideChangeListener;
    }

    public void setOnSlideClickListener(View.OnClickListener slideClickListener) {
        this.slideClickListener = slideClickListener;
    }

    private void findImportantViews(ViewGroup ui) {
        slideShowPager = (NBCViewPager) ui.findViewById(R.id.slideShowPager);
    }

    public void setViews() {
        if (slideShow != null) {
            showSlideShow();
        }
    }

    private void showSlideShow() {
        // The adapter is built only once; a repeated setViews call keeps the existing pages and
        // only re-registers the page listener, transformer and scroller below.
        if (slideShowPager.getAdapter() == null) {
            adapter = new SlideShowPagerAdapter(slideItems, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slideClickListener != null) {
                        slideClickListener.onClick(v);
                    }
                }
            });
            slideShowPager.setAdapter(adapter);
            slideShowPager.setOffscreenPageLimit(1);
        }
        // setOnPageChangeListener replaces any earlier listener, so repeated calls do not stack.
        // Only positions inside slideItems are tracked: with 4 slide items, selecting page 1, 2 or
        // 3 sends a page event, while page 0 and any page from 4 on do not.
        slideShowPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                if (slideChangeListener != null) {
                    slideChangeListener.onPageSelected(i);
                }

                // don't track loading images or first one
                if (i > 0 && i < slideItems.size()) {
                    eventTracker.trackActionSlideshowPage(slideShow);
                }
            }
        });

        slideShowPager.setPageTransformer(true, new PagerTransform());
        slideShowPager.useFixedSpeedScroller(700);
        // Launch is tracked before jumping to startPos, and the jump passes false so the pager
        // lands there without a scroll animation.
        eventTracker.trackActionLaunchSlideshow(slideShow);
        slideShowPager.setCurrentItem(startPos, false);
    }


    public void setCaptionsVisible(boolean capShown) {
        // Show Hide captions for each visible page:
        for (int i = 0; i < slideShowPager.getChildCount(); i++) {
            View page = slideShowPager.getChildAt(i);
            if (page != null) {
                View cap = page.findViewById(R.id.summary);
                if (cap != null) {
                    animateVisibility(cap, capShown);
                }
            }
        }
        //Set caption visibility for new pages:
        adapter.setCaptionVisibility(capShown);
    }

    private void animateVisibility(View cap, boolean capShown) {
        // Animates only on a real change, so a call asking for the state a caption already has
        // does nothing; showing fades alpha 0 to 1 and hiding fades 1 to 0, each over 300 ms.
        if ((capShown && cap.getVisibility() != View.VISIBLE) || !capShown && cap.getVisibility() != View.GONE) {
            float start = (capShown) ? 0 : 1;
            float end = (!capShown) ? 0 : 1;

            AlphaAnimation anim = new AlphaAnimation(start, end);
            anim.setDuration(300);
            cap.startAnimation(anim);
            cap.setVisibility((capShown) ? View.VISIBLE : View.GONE);
        }
    }

    public void nextSlide() {
        int next = slideShowPager.getCurrentItem();
        int count = adapter.getCount();

        // Wraps to the first slide after the last: with 5 pages at position 4, next is 0 and
        // forward is false, so the jump back is not smooth-scrolled while ordinary forward steps
        // are.
        next = (next + 1) % count;
        boolean forward = next > slideShowPager.getCurrentItem();
        slideShowPager.setCurrentItem(next, forward);
    }

    public NewsItem getSlideMediaItem() {
        int currentItem = slideShowPager.getCurrentItem();
        return adapter.getItemForPosition(currentItem);
    }

    public int getCount() {
        return adapter.getCount();
    }
}
