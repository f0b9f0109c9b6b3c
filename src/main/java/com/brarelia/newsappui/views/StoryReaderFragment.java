/*
 * Base fragment for a swipeable story reader: the whole view is a pager, subclasses supply the
 * story list query and the page adapter, and the fragment keeps menu, title, history and analytics
 * in step with the selected story. The story id and title live in the arguments Bundle and are
 * rewritten on every selection, so a recreated fragment reopens at the last story read.
 * onActivityCreated starts the query; each emitted list rebuilds the adapter and positions the
 * pager, and onSelected then updates currItem and what depends on it. Resume, pause and stop are
 * forwarded to the adapter once one exists.
 */
package com.brarelia.newsappui.views;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.utils.ModelUtilsKt;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappcommon.rx.ReportErrorObserverWithToast;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.adapters.LifecyclePagerAdapter;
import com.brarelia.newsappui.fragments.NBCNavFragment;
import com.brarelia.newsappui.utils.ShareUtils;

import java.lang.reflect.Field;
import java.util.List;

import kotlin.Unit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public abstract class StoryReaderFragment extends NBCNavFragment {

    /**
     * Position of the last selected page, compared in onSelected with the newly selected one to
     * choose between next and previous tracking.
     */
    protected int currPosition = 0;
    private MenuItem menuItemSaveItem;
    private MenuItem menuItemUnsaveItem;
    private LifecyclePagerAdapter<NewsItem,?> storyPagerAdapter;
    private ViewPager pager;

    /**
     * Story on the current page; null until the first selection, so share and the store calls have
     * nothing to act on before then.
     */
    private NewsItem currItem;

    protected abstract Observable<List<NewsItem>> getStoryQuery();

    protected String getStoryId() {
        return getArguments().getString("storyId");
    }

    private void setStoryId(String storyId) {
        getArguments().putString("storyId", storyId);
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    protected void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public StoryReaderFragment() {
        super();
    }


    /**
     * getArguments() must already return a Bundle here, because the story id and title are written
     * into it directly.
     */
    public StoryReaderFragment(String storyId, String title) {
        this();
        setStoryId(storyId);
        setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager is the entire fragment view; onViewCreated casts it back and stretches it to
        // fill its parent.
        return new NBCViewPager(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view;

        ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            pager.setLayoutParams(layoutParams);
        }
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setOffscreenPageLimit(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter and the listener leaves the discarded pager holding neither.
        pager.setAdapter(null);
        pager.removeOnPageChangeListener(pageChangeListener);
    }

    protected abstract LifecyclePagerAdapter getAdapter(List<NewsItem> list);

    @Override
    protected int getMenuRes() {
        return R.menu.menu_general;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menuItemSaveItem = menu.findItem(R.id.menu_save_item);
        menuItemUnsaveItem = menu.findItem(R.id.menu_unsave_item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateSavedIconForCurrentItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and unsave record the tap, then switch the menu icon and update the store through
        // setStorySaved; share posts an event for currItem and is dropped when no story is
        // selected.
        if(item.getItemId() == R.id.menu_save_item) {
            eventTracker.trackEventSave();
            setStorySaved(true);
            return true;
        } else if (item.getItemId() == R.id.menu_unsave_item) {
            eventTracker.trackEventUnSave();
            setStorySaved(false);
            return true;
        } else if (item.getItemId() == R.id.menu_share) {
            showPopup(currItem);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPopup(NewsItem newsItem) {
        if (newsItem == null) {
            return;
        }
        eventBus.post(new ShareUtils.ShareNewsItemEvent(new ShareableNewsItem(newsItem)));
    }

    private void reloadAllStories() {
        untilDestroy(getStoryQuery()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ReportErrorObserver<List<NewsItem>>("storyReaderFragment:getSTories") {
            @Override
            public void onNext(List<NewsItem> newsItems) {
                // Each emission keeps the reader's place: the story already on screen is looked up
                // in the new list, and only on the first load, while currItem is null, is the id
                // from the arguments used.
                String curId = currItem == null ? getStoryId(): currItem.getId();
                int position = ModelUtilsKt.findById(newsItems,curId);
                storyPagerAdapter = getAdapter(newsItems);

                boolean usedHack = true;
                // Writing the pager's private restored-position field before setAdapter makes the
                // first layout start at the target page instead of page 0. If reflection fails,
                // the error is reported as nonfatal and the position is set after attaching
                // instead.
                try {
                    //set the starting item directly on the pager's internals before the adapter is attached
                    Field field = ViewPager.class.getDeclaredField("mRestoredCurItem");
                    field.setAccessible(true);
                    field.set(pager, position);
                } catch (Exception e) {
                    D.I().getCrashManager().reportNonfatal(e,"setPagerInitial");
                    usedHack = false;
                }

                pager.setAdapter(storyPagerAdapter);

                // On the reflection path onSelected is called directly with isUserDragged false,
                // so the starting page sets currItem, title and saved icon without counting as a
                // swipe; the fallback goes through setCurrentItem.
                if (!usedHack) {
                    pager.setCurrentItem(position);
                } else {
                    onSelected(position, false);
                }
            }
        }));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Invalidating the menu makes the framework call onPrepareOptionsMenu again, which
        // refreshes the saved icon.
        getActivity().invalidateOptionsMenu();
        reloadAllStories();
    }

    @Override
    public void onStop() {
        NBCLog.d("StoryReader","onStop");
        super.onStop();
        // The adapter only exists after the query first emits, so lifecycle calls arriving earlier
        // are skipped.
        if(storyPagerAdapter != null){
            storyPagerAdapter.onStop();
        }
    }

    @Override
    public void onResume() {
        NBCLog.d("StoryReader","onResume");
        super.onResume();
        if(storyPagerAdapter != null){
            storyPagerAdapter.onResume();
        }
    }

    @Override
    public void onPause() {
        NBCLog.d("StoryReader","onPause");
        super.onPause();
        if(storyPagerAdapter != null){
            storyPagerAdapter.onPause();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        NBCLog.d("StoryReader","setUserVisibleHint: " + isVisibleToUser);
    }

    /**
     * Kept as a field so onDestroyView removes the same instance that onViewCreated added.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        boolean isUserDragged = false;
        @Override
        public void onPageScrollStateChanged(int state) {
            // Used to determine if last page change was caused by drag of next/previous
            switch (state) {
                // State 1 sets the flag and state 0 clears it, while other states leave it as is,
                // so a page selected after state 1 and before the next state 0 counts as
                // user-driven.
                case 0:
                    isUserDragged = false;
                    break;
                case 1:
                    isUserDragged = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) { onSelected(position, isUserDragged); }
    };

    private void setStorySaved(final boolean isSaved) {
        setStorySavedIcon(isSaved);
        if(currItem != null){
            // The icon switches before the store write completes; success shows a saved or unsaved
            // toast and failure shows the error_saving message. Only saving sends the extra save
            // action event.
            modelStore.setSaved(currItem.getId(), isSaved)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ReportErrorObserverWithToast<Unit>("setSaved",getActivity(),R.string.error_saving) {
                        @Override
                        public void onNext(Unit aVoid) {
                            ShareUtils.showSavedToast(isSaved,getActivity());
                        }
                    });
            if(isSaved){
                eventTracker.trackBasicAction(AnalyticsAction.CLICKED_SAVE_NEWS_ITEM);
            }
        }
    }

    private void setStorySavedIcon(boolean saved) {
        // Both menu items are looked up together in onCreateOptionsMenu, so checking one covers
        // the other; before the menu exists this does nothing.
        if(menuItemSaveItem != null) {
            menuItemSaveItem.setVisible(!saved);
            menuItemUnsaveItem.setVisible(saved);
        }
    }

    private void updateSavedIconForCurrentItem(){
        if(currItem != null){
            untilPauseOrSaveInstance(modelStore.isSaved(currItem.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ReportErrorObserver<Boolean>("splitBarReadSaved") {
                        @Override
                        public void onNext(Boolean item) {
                            setStorySavedIcon(item);
                        }
                    }));
        }
    }

    private void setCurrentItem(NewsItem item){
        // Selecting a story with the same id as the current one keeps currItem and skips
        // trackDisplayEvent.
        if(currItem == null || !item.getId().equals(currItem.getId())){
            currItem = item;
            trackDisplayEvent();
        }
    }

    private void onSelected(int position, boolean isUserDragged) {
        setCurrentItem((NewsItem) ((LifecyclePagerAdapter)pager.getAdapter()).getItem(position));
        if(currItem != null) {
            // Title and story id go into the arguments so the title refresh and any recreation use
            // the new story; history and the saved icon then follow for the same item.
            setTitle(currItem.getSectionLabel());
            setStoryId(currItem.getId());
            refreshTitle();
            updateHistory();
            updateSavedIconForCurrentItem();
        }

        if(isUserDragged) {
            eventTracker.trackEventPageChange();
            if(currItem != null){
                String storyline = "";
                if(currItem.getStoryline() != null){
                    storyline = currItem.getStoryline();
                }
                // Direction comes from the previous position: moving from 2 to 3 tracks next, 3 to
                // 2 tracks previous, and reselecting the same position tracks neither. A missing
                // storyline is sent as an empty string.
                if(currPosition < position){
                    eventTracker.trackEventPageNext(storyline);
                }else if(currPosition > position){
                    eventTracker.trackEventPagePrevious(storyline);
                }
            }
        }
        // Updated last so the comparison above sees the old position; this also runs for
        // selections not made by dragging.
        currPosition = position;
    }

    private void updateHistory() {
        if(currItem != null) {
            modelStore.addToHistory(currItem.getId()).subscribe(new ReportErrorObserver("StoryReaderFragment:updateHistory"));
        }
    }

    @Override
    public void trackDisplayEvent() {
        //no display event;
    }

    @Override
    public AnalyticsAction getBackEvent() {
        return AnalyticsAction.BACK_FROM_STORY;
    }

}
