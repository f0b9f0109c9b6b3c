/*
 * Section fragment whose items hold nested sub-item lists: it configures the inherited sections
 * list with a sub-item collector wired to a group-click callback that opens another front. Nested
 * lists get grid layout managers whose column count follows the view width in the decision group
 * and is one otherwise. Item and group clicks are routed to the activity as details or front
 * navigation.
 */
package com.brarelia.newsappui.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.brarelia.newsappcommon.model.storables.Feed;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.adapters.component.FrontItemCollector;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class MultiFrontFragment extends SectionFragment {
    /**
     * Created lazily by getGroupClickListener and then reused, so every collector it is passed to
     * shares one instance.
     */
    Function1<String, Unit> groupListener = null;

    // Calls the superclass implementation, bypassing any override of refreshFeed
    void refreshFeedFromSuper(Feed feed) {
        super.refreshFeed(feed);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the superclass has created its views, because sectionsList must exist before
        // the collector configures it.
        FrontItemCollector collector = getSubitemCollector(getGroupClickListener());
        collector.configureRecyclerView(sectionsList);
    }

    protected void showFront(String id){
        getNbcActivity().showFront(id);
    }

    protected void showDetails(String sectionId, String newsItemId){
        getNbcActivity().showItemInSection(sectionId, newsItemId);
    }

    protected FrontItemCollector getSubitemCollector(Function1<String, Unit> groupClick){
        return new GridSubItemCollector(groupClick);
    }

    private int getGridWidth(){
        if (isDecisionSection()){
            View v = getView();
            // Example: with a view width of 1080 px and a target item width of 300 px, this gives
            // 3 columns; before layout the width is 0, and the result is clamped to 1.
            return Math.max(1, (v == null ? 0 : v.getWidth()) / getResources().getDimensionPixelSize(R.dimen.target_front_item_width));
        }

        return 1;
    }

    protected RecyclerView.LayoutManager getSubitemLayoutManager(RecyclerView recyclerView){
        final GridLayoutManager grid = new GridLayoutManager(getContext(), getGridWidth());
        // Recomputes the column count on every global layout but calls setSpanCount only when the
        // count changes. isAdded guards getGridWidth, which reads the fragment's resources.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastSpanCount = -1;

            @Override
            public void onGlobalLayout() {
                if(isAdded()) {
                    int newSpanCount = MultiFrontFragment.this.getGridWidth();

                    if (newSpanCount != lastSpanCount)
                        grid.setSpanCount(newSpanCount);

                    lastSpanCount = newSpanCount;
                }
            }
        });

        return grid;
    }

    protected Function1<String,Unit> getGroupClickListener(){
        if(groupListener == null){
            groupListener = new Function1<String, Unit>() {
                @Override
                public Unit invoke(String id) {
                    showFront(id);
                    return Unit.INSTANCE;
                }
            };
        }

        return groupListener;
    }

    private boolean isDecisionSection(){
        return TextUtils.equals(getArguments().getString("group"), Feed.Group.Decision2016.getSname());
    }
}
