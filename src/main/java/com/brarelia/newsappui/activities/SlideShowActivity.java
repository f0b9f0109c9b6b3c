/*
 * Shows a news item's media as a swipeable slideshow with autoplay, share, and save or unsave
 * actions. onCreate loads the item named by the intent's data string and "extra.hostid". An entry
 * response already carries its media list, while any other item has its content fetched by id. The
 * list reaches setup() on the main thread, which builds the SlideShowView and its listeners.
 * Autoplay is a runnable on a main-looper Handler that advances a slide and reposts itself every 3
 * s until pause or onPause removes it. The menu pairs play with pause and save with unsave,
 * showing one of each, and the saved state is re-read from the store whenever the menu is prepared
 * and again after setup.
 */
package com.brarelia.newsappui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction;
import com.brarelia.newsappcommon.image.ImageUtilsKt;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.storables.NewsItemContent;
import com.brarelia.newsappcommon.model.structures.NewsItemResponse;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappcommon.rx.ReportErrorObserverWithToast;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.utils.ShareUtils;
import com.brarelia.newsappui.views.SharePopup;
import com.brarelia.newsappui.views.ShareableNewsItem;
import com.brarelia.newsappui.views.SlideShowView;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SlideShowActivity extends NBCActivity {
    private int startPos;
    private int currPage;
    private MenuItem menuItemPlay;
    private MenuItem menuItemPause;
    private MenuItem menuItemSaveItem;
    private MenuItem menuItemUnsaveItem;
    /**
     * Bound to the main looper so autoplay touches the slide view on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable nextSlideRunnable;
    private SlideShowView slideShowView;
    private List<? extends NewsItem> slideItems;
    private ViewGroup slideView;
    private NewsItem slideShowItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slideView = (ViewGroup) findViewById(android.R.id.content);
        String articleId = getIntent().getDataString();
        String articleHostId = getIntent().getStringExtra("extra.hostid");
        // Defaults to the first slide.
        startPos = getIntent().getIntExtra("extra.startPos", 0);

        // Without a data string nothing loads and setup never runs, so slideShowView stays null
        // and share does nothing.
        if (articleId != null) {
            modelStore.getMediaItem(articleHostId, articleId)
                    .flatMap(new Func1<NewsItem, Observable<? extends NewsItemContent>>() {
                        @Override
                        public Observable<? extends NewsItemContent> call(NewsItem newsItem) {
                            // Stored inside flatMap, which runs before onNext, so setup sees it.
                            slideShowItem = newsItem;
                            if (newsItem instanceof NewsItemResponse.Entry) {
                                // Wrapped in a NewsItemContent with empty text fields so the
                                // following map treats both sources alike.
                                return Observable.just(
                                        new NewsItemContent(
                                                "", "", null, ((NewsItemResponse.Entry) newsItem).getMediaList()
                                        )
                                );
                            }
                            return modelStore.getContent(slideShowItem.getId());
                        }
                    })
                    .map(new Func1<NewsItemContent, List<? extends NewsItem>>() {
                        @Override
                        public List<? extends NewsItem> call(NewsItemContent newsItemContent) {
                            return newsItemContent.getMediaList();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ReportErrorObserver<List<? extends NewsItem>>("SlideshowActivity:onCreate") {
                        @Override
                        public void onNext(List<? extends NewsItem> trackedSlides) {
                            slideItems = trackedSlides;
                            setup();
                        }
                    });
        }
    }

    private void setup() {
        if (slideShowItem != null) {
            slideShowView = new SlideShowView(slideView, slideShowItem, slideItems, startPos);
            slideView.setClickable(true);
            slideShowView.setOnSlideClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isActionBarVisible()) {
                        hideChrome();
                    } else {
                        showChrome();
                    }
                }
            });
            slideShowView.setViews();
            nextSlideRunnable = new Runnable() {
                @Override
                public void run() {
                    slideShowView.nextSlide();
                    // Reposts itself, so slides advance every 3000 ms until removeCallbacks runs.
                    // startPlayTask posts it with no delay, so the first advance is immediate.
                    handler.postDelayed(this, 3000);
                }
            };
            slideShowView.setOnSlideChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // currPage is one-based while the pager position is zero-based.
                    currPage = position + 1;
                    setActionBarHeaderToText(getSlideTitle(position));
                }
            });
            // The change listener is attached after the view is built, so the starting slide's
            // title is set here, for example "3 of 10" with startPos 2 and ten slides.
            setActionBarHeaderToText(getSlideTitle(startPos));
            // A menu prepared before the item loaded skipped the saved lookup.
            updateSavedIconForCurrentItem();
        }
        // Applied even when no item loaded, so the header text is white either way.
        setActionBarTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.slideshow);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onPause() {
        // Stops autoplay when the activity leaves the foreground; the menu offers play again.
        handler.removeCallbacks(nextSlideRunnable);
        setPlayVisible(true);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.slideshow, menu);
        // Menu items are null until this runs, which setPlayVisible and setStorySavedIcon check
        // before touching them.
        menuItemPlay = menu.findItem(R.id.menu_play);
        menuItemPause = menu.findItem(R.id.menu_pause);
        menuItemSaveItem = menu.findItem(R.id.menu_save_item);
        menuItemUnsaveItem = menu.findItem(R.id.menu_unsave_item);
        ImageUtilsKt.tintMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each preparation queries the store, and the result arrives later and updates the icons
        // asynchronously.
        updateSavedIconForCurrentItem();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_play) {
            // The play item is hidden once autoplay starts, so pause is the only way offered to
            // stop it.
            startPlayTask();
            setPlayVisible(false);
            return true;
        } else if (id == R.id.menu_pause) {
            stopPlayTask();
            setPlayVisible(true);
            return true;
        } else if (id == R.id.menu_share) {
            shareClick();
            return true;
        } else if (id == R.id.menu_save_item) {
            eventTracker.trackEventSave();
            setStorySaved(true);
            return true;
        } else if (id == R.id.menu_unsave_item) {
            eventTracker.trackEventUnSave();
            setStorySaved(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setStorySaved(final boolean saved) {
        // The icon flips before the store call finishes; the saved or removed toast appears only
        // on success.
        setStorySavedIcon(saved);

        if (slideShowItem != null) {
            modelStore.setSaved(slideShowItem.getId(), saved)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ReportErrorObserverWithToast<Unit>(
                            "setSaved", this, R.string.error_saving
                    ) {
                        @Override
                        public void onNext(Unit unit) {
                            ShareUtils.showSavedToast(saved, SlideShowActivity.this);
                        }
                    });

            // Only saving logs this extra action; unsaving has just the trackEventUnSave call.
            if (saved) {
                eventTracker.trackBasicAction(AnalyticsAction.CLICKED_SAVE_NEWS_ITEM);
            }
        }
    }

    private void updateSavedIconForCurrentItem() {
        if (slideShowItem != null) {
            // Scoped to the pause set. After onPause or onSaveInstanceState that set is
            // unsubscribed, so a lookup started then is cancelled at once and the icon waits for
            // the next menu preparation.
            untilPauseOrSaveInstance(modelStore.isSaved(slideShowItem.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ReportErrorObserver<Boolean>("splitBarReadSaved") {
                        @Override
                        public void onNext(Boolean saved) {
                            setStorySavedIcon(saved);
                        }
                    }));
        }
    }

    private void setStorySavedIcon(boolean saved) {
        // Both items are assigned together in onCreateOptionsMenu, so checking one is enough
        // before the menu exists.
        if (menuItemSaveItem != null) {
            menuItemSaveItem.setVisible(!saved);
            menuItemUnsaveItem.setVisible(saved);
        }
    }

    private void shareClick() {
        // Needs a built slideshow with a current media item, but the popup shares the slideshow
        // item as a whole, not the current slide.
        if (slideShowView != null && slideShowView.getSlideMediaItem() != null) {
            SharePopup sharePopup = new SharePopup(slideView, new ShareableNewsItem(slideShowItem));
            sharePopup.onCreate();
            sharePopup.showAtLocation(slideView, Gravity.CENTER, 0, 0);
        }
    }

    private void stopPlayTask() {
        handler.removeCallbacks(nextSlideRunnable);
    }

    private void startPlayTask() {
        handler.postDelayed(nextSlideRunnable, 0);
    }

    private void setPlayVisible(boolean visible) {
        // Exactly one of play and pause shows: visible true shows play and hides pause.
        if (menuItemPlay != null && menuItemPause != null) {
            menuItemPlay.setVisible(visible);
            menuItemPause.setVisible(!visible);
        }
    }

    private void showChrome() {
        showActionBar();
        // Captions follow the action bar, so tapping a slide toggles both.
        slideShowView.setCaptionsVisible(true);
    }

    private void hideChrome() {
        hideActionBar();
        slideShowView.setCaptionsVisible(false);
    }

    private String getSlideTitle(int position) {
        int count = slideShowView.getCount();
        // Locale.US keeps the digits Western whatever the device locale; position 0 of 12 slides
        // reads "1 of 12".
        return String.format(Locale.US, "%d of %d", (position + 1), count);
    }
}
