/*
 * Binder callback that gives each view holder's nested sub-item list a layout manager obtained
 * from the fragment.
 */
package com.brarelia.newsappui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.adapters.component.ComponentViewHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class SubitemsBinder implements Function1<ComponentViewHolder, Unit> {
    MultiFrontFragment fragment;

    @Override
    public Unit invoke(ComponentViewHolder componentViewHolder) {
        View subitems = componentViewHolder.itemView.findViewById(R.id.subitems);
        // A holder without a RecyclerView under id subitems is left untouched.
        if ((subitems != null) && (subitems instanceof RecyclerView)){
            RecyclerView subitemsRecycler = (RecyclerView)subitems;
            subitemsRecycler.setLayoutManager(fragment.getSubitemLayoutManager(subitemsRecycler));
            // Sharing the outer sectionsList pool lets nested lists in different rows reuse view
            // holders instead of each keeping its own.
            subitemsRecycler.setRecycledViewPool(fragment.sectionsList.getRecycledViewPool());
        }
        return Unit.INSTANCE;
    }
}
