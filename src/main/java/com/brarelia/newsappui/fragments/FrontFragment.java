/*
 * Base fragment for a section front: it inflates a layout chosen by the subclass and lists stories
 * in a RecyclerView whose grid column count and per-item span sizes come from the subclass's item
 * collector. onViewCreated finds the views and posts creation of the GridLayoutManager.
 * onActivityCreated then attaches the adapter and calls setSection, which loads the feed, sets the
 * title and records the loaded section for analytics. refreshContent reloads stories from the
 * model store, hands them to the collector, shows or hides the empty-state image and re-applies
 * the saved scroll state. Feed-service events drive the pull-to-refresh spinner and reloads, and
 * the collector is paused, resumed and destroyed with the fragment lifecycle.
 */
package com.brarelia.newsappui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction;
import com.brarelia.newsappcommon.analyticssupport.PageType;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.model.storables.Feed;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.sync.FeedsService;
import com.brarelia.newsappcommon.model.sync.FeedsServiceKt;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.adapters.component.ComponentAdapter;
import com.brarelia.newsappui.adapters.component.ComponentViewHolder;
import com.brarelia.newsappui.adapters.component.FrontItemCollector;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rx.android.schedulers.AndroidSchedulers;

public abstract class FrontFragment extends NBCNavFragment {
    /**
     * Asks the item collector how many columns the item at pos occupies, given the current span
     * count; this lookup is installed only on storyBrowserLayoutManager, so that field is set
     * whenever the lookup runs.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeAdapter = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int pos) {
            return getItemCollector().getSpanSize(pos, storyBrowserLayoutManager.getSpanCount());
        }
    };

    protected RecyclerView storyBrowser;
    /**
     * Built during construction, so getItemCollector() is called before subclass field
     * initialisers have run and must not depend on them. For each view holder that contains a
     * RecyclerView with id subitems, the callback gives it a vertical list layout and shares the
     * outer list's recycled view pool, so nested rows reuse views from the main list.
     */
    private ComponentAdapter storyBrowserAdapter = new ComponentAdapter(getItemCollector(), new Function1<ComponentViewHolder, Unit>() {
        @Override
        public Unit invoke(ComponentViewHolder componentViewHolder) {
            View subitems = componentViewHolder.itemView.findViewById(R.id.subitems);
            if ((subitems != null) && (subitems instanceof RecyclerView)){
                RecyclerView subitemsRecycler = (RecyclerView)subitems;
                subitemsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                subitemsRecycler.setRecycledViewPool(storyBrowser.getRecycledViewPool());
            }
            return Unit.INSTANCE;
        }
    }, true);

    /**
     * Id of the section whose feed setSection last received; it starts empty, so the first feed
     * for any non-empty section id counts as new and triggers trackDisplayEvent.
     */
    private String loadedSection = "";

    protected ViewGroup root;

    protected SwipeRefreshLayout frontRefresher;

    protected GridLayoutManager storyBrowserLayoutManager;
    /**
     * Layout state saved in refreshContent and onDestroyView, re-applied after the grid manager is
     * recreated or new stories arrive.
     */
    private Parcelable lastLayoutManagerState;

    private ImageView noStories;
    private TextView titleView = null;

    protected abstract int getLayout();
    protected abstract FrontItemCollector getItemCollector();
    protected abstract int getViewsPerRow();

    /**
     * No-argument constructor, which the framework uses when it recreates the fragment.
     */
    public FrontFragment(){
    }

    /**
     * Stores title, section id and logo resource into the argument bundle; getArguments() must
     * already return a bundle here, and getPrimarySectionId later reads "sectionId" back.
     */
    public FrontFragment(String id, String title, int titlelogo){
        Bundle args = getArguments();
        args.putString("title", title);
        args.putString("sectionId", id);
        args.putInt("titlelogo", titlelogo);
    }

    @Override
    public String getPrimarySectionId() {
        // Falls back to "" when no id was stored, so the many equals calls on the result never see
        // null.
        return getArguments().getString("sectionId", "");
    }


    @Override
    public AnalyticsAction getBackEvent() {
        return AnalyticsAction.BACK_FROM_FRONT;
    }

    @Override
    public void trackDisplayEvent(){
        // Just return if the section that we will be tracking isn't the one that was effectively loaded OR if this
        // fragment is not currently visible ...
        if (!getPrimarySectionId().equals(loadedSection) || !getUserVisibleHint())
            return;

        // Choice of page event: "XXXsearch" is tracked as a search page under the title, secondary
        // sections as a front by id, "2016-election" as a front with an extra "latest updates"
        // label, and every other section as a standard front.
        if (getPrimarySectionId().equals("XXXsearch"))
            eventTracker.trackPageSearch(getTitle());
        else if (Feed.isSecondarySection(getPrimarySectionId()))
            eventTracker.trackPageFront(getPrimarySectionId());
        else if ("2016-election".equals(getPrimarySectionId())) {
            eventTracker.trackPageFront(PageType.FRONT, PageType.FRONT, getPrimarySectionId(), "latest updates");
        } else
            eventTracker.trackPageFront(PageType.FRONT, getPrimarySectionId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    protected int getMenuRes() {
        // The history section gets its own menu; every other section uses the stripped menu.
        return getPrimarySectionId().equals("XXXhistory") ? R.menu.menu_history : R.menu.menu_stripped;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The layout must provide refresher and recyclerview views, which later code uses without
        // null checks; title may be missing because setFragmentTitle checks it.
        root = (ViewGroup)view;
        frontRefresher = (SwipeRefreshLayout)view.findViewById(R.id.refresher);
        noStories = (ImageView)view.findViewById(R.id.empty);
        storyBrowser = (RecyclerView)view.findViewById(R.id.recyclerview);
        titleView = (TextView)view.findViewById(R.id.title);

        getItemCollector().configureRecyclerView(storyBrowser);

        // The grid manager is created in a posted runnable, so storyBrowserLayoutManager stays
        // null until it runs; this is why refreshContent, onDestroyView and the layout-change
        // listener check it. isAdded skips the work if the fragment was detached in the meantime.
        storyBrowser.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    storyBrowserLayoutManager = new GridLayoutManager(storyBrowser.getContext(), getViewsPerRow());
                    storyBrowserLayoutManager.setSpanSizeLookup(spanSizeAdapter);
                    storyBrowser.setLayoutManager(storyBrowserLayoutManager);

                    // A new manager starts at the top, so any state saved before the view was
                    // destroyed is re-applied here.
                    restoreListPosition();
                }
            }
        });
    }

    /**
     * Does nothing when no state was saved; expects storyBrowserLayoutManager to have been created
     * already.
     */
    protected void restoreListPosition(){
        if(lastLayoutManagerState != null){
            storyBrowserLayoutManager.onRestoreInstanceState(lastLayoutManagerState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupSectionFrontRefresher();
        storyBrowser.setAdapter(storyBrowserAdapter);

        storyBrowser.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                // Because && binds tighter than ||, this returns when the horizontal bounds are
                // unchanged or no manager exists yet. Example: right changing from 1080 to 1920 (a
                // rotation) recomputes the columns, while a height-only change does not.
                if( (left == leftWas) && (right == rightWas) ||
                        (storyBrowserLayoutManager == null) )
                    return;
                storyBrowser.post(new Runnable() {
                    @Override
                    public void run() {
                        storyBrowserLayoutManager.setSpanCount(getViewsPerRow());
                    }
                });
            }
        });

        // Passes the raw argument, which is null rather than "" when no section id was stored.
        setSection(getArguments().getString("sectionId"), getTitle());
    }

    /**
     * For the saved, history and search sections, records where the story was opened from, then
     * opens it within the current section.
     */
    protected void showStory(String id){
        if (getPrimarySectionId().equals("XXXsaved"))
            eventTracker.trackEventOpenFromSaved();
        else if (getPrimarySectionId().equals("XXXhistory"))
            eventTracker.trackEventOpenFromHistory();
        else if (getPrimarySectionId().equals("XXXsearch"))
            eventTracker.trackEventOpenFromSearch();

        getNbcActivity().showItemInSection(getPrimarySectionId(), id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with resume in onResume, so the collector is active only while the fragment is
        // resumed.
        getItemCollector().pause();
    }

    @Override
    protected void refreshContent() {
        NBCLog.d("CoverFragment", "Refreshing stories for " + getPrimarySectionId());

        // Saves the scroll position before reloading, so the refreshed list can return to the same
        // offset.
        if (storyBrowserLayoutManager != null)
            lastLayoutManagerState = storyBrowserLayoutManager.onSaveInstanceState();

        // The subscription is wrapped in untilDestroy, and its emissions are observed on the main
        // thread because onNext touches views.
        untilDestroy(modelStore.storiesForSectionidWithFeedIfExists(getPrimarySectionId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportErrorObserver<Pair<Feed, List<NewsItem>>>("CoverFragment:refreshItems") {
                    @Override
                    public void onNext(Pair<Feed, List<NewsItem>> tuple) {
                        List<NewsItem> newItems = tuple.second;

                        NBCLog.d("CoverFragment", newItems.size() + " stories for " + getPrimarySectionId());
                        // The collector is updated before fadeInLists, so the empty-state image
                        // matches the list the collector now shows.
                        getItemCollector().updateForNewsItems(tuple.first, newItems);

                        fadeInLists(newItems.isEmpty());

                        // Only a non-empty result updates lastRefreshedTime.
                        if (newItems.size() > 0)
                            lastRefreshedTime = System.currentTimeMillis();
                        // The restore is posted so it runs after the current main-thread work,
                        // including the collector update; the manager is checked again inside
                        // because it is created by another posted runnable.
                        if (storyBrowser != null && lastLayoutManagerState != null) {
                            storyBrowser.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (storyBrowserLayoutManager != null) {
                                        storyBrowserLayoutManager.onRestoreInstanceState(lastLayoutManagerState);
                                    }
                                }
                            });
                        }
                    }
                })
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the scroll state when the view is torn down, because this fragment instance can
        // outlive its view and restoreListPosition uses the state for the next view.
        if (storyBrowserLayoutManager != null)
            lastLayoutManagerState = storyBrowserLayoutManager.onSaveInstanceState();
    }


    @Override
    public void onDestroy() {
        // The collector is torn down before the superclass finishes destruction.
        getItemCollector().destroy();
        super.onDestroy();
    }

    private void setupSectionFrontRefresher(){
        // The spinner cycles through these four colours.
        frontRefresher.setColorSchemeResources(R.color.blue1, R.color.purple, R.color.red, R.color.yellow1);
        frontRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onPullToRefresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getItemCollector().resume();
    }

    protected void onPullToRefresh(){
        // Starts a feed update for this section only; the spinner is driven afterwards by
        // OnUpdatingSetChanged events, not set here.
        FeedsServiceKt.startFeedUpdate(getActivity(), true, getPrimarySectionId(), false);
    }

    /**
     * The spinner shows while the service is preparing or while this section's feed is in the
     * updating set. Example: if preparing is false and the set holds feeds "a" and this section,
     * the spinner turns on; if neither holds, it turns off, which also stops a spinner started by
     * a swipe.
     */
    public void onEventMainThread(FeedsService.Event.OnUpdatingSetChanged event){
        boolean isRefreshing = event.getPreparing();

        if(!isRefreshing){
            for(Feed feed : event.getUpdating()){
                if(feed.getId().equals(getPrimarySectionId())){
                    isRefreshing = true;
                    break;
                }
            }
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean finalIsRefreshing = isRefreshing;
        frontRefresher.post(new Runnable() {
            @Override
            public void run() {
                frontRefresher.setRefreshing(finalIsRefreshing);
            }
        });
    }

    private void setSection(final String id, final String inputTitle){
        // Each feed emission refreshes the title, but the page view is tracked only when the id
        // differs from loadedSection, so later updates to the same feed are not counted again.
        // Pull-to-refresh is disabled for secondary sections.
        untilDestroy(modelStore.feedById(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportErrorObserver<Feed>("setSection"){
                    @Override
                    public void onNext(Feed feed) {
                        setTitleOnRefresh(feed, inputTitle);
                        if(!loadedSection.equals(id)) {
                            loadedSection = id;
                            trackDisplayEvent();
                        }

                        frontRefresher.setEnabled(!Feed.isSecondarySection(getPrimarySectionId()));
                    }
                })
        );
    }

    protected void setTitleOnRefresh(Feed feed, String inputTitle){
        // An explicit title wins, then the feed's title, else null; for example, a null inputTitle
        // and a feed titled "Politics" give "Politics".
        String finalTitle = inputTitle != null ? inputTitle : (feed == null) ? null : feed.getTitle();

        getArguments().putString("title", finalTitle);
        refreshTitle();
    }

    public void onEventMainThread(FeedsService.Event.OnSectionChanged event){
        // Reloads only when the changed feed is this fragment's section.
        if(event.getFeedResult().getFeed().getId().equals(getPrimarySectionId())){
            refreshContent();
        }
    }

    /**
     * fade is true when the loaded list is empty; in that case only the saved, history and search
     * sections show a tailored image, and every other section keeps the image hidden.
     */
    protected void fadeInLists(boolean fade){
        if (fade) {
            // Show appropriate 'no stories' images
            noStories.setVisibility(View.VISIBLE);
            if (getPrimarySectionId().equals("XXXsaved"))
                noStories.setImageResource(R.drawable.no_saved_items);
            else if (getPrimarySectionId().equals("XXXhistory"))
                noStories.setImageResource(R.drawable.plate_nohistory);
            else if (getPrimarySectionId().equals("XXXsearch"))
                noStories.setImageResource(R.drawable.no_search_results);
            else {
                // Hide the image
                noStories.setVisibility(View.GONE);
                // Drops any image left from an earlier empty state.
                noStories.setImageDrawable(null);
            }
        } else
            noStories.setVisibility(View.GONE);
    }

    @Override
    protected boolean setFragmentTitle() {
        // Returns whether this fragment set the title itself; it is false when the layout has no
        // title view.
        if (titleView != null)
            titleView.setText(getTitle());
        return titleView != null;
    }
}
