/*
 * Installs a span-size lookup on grid layout managers, so each position's column width comes from
 * the collector; other layout managers are left unchanged.
 */
package com.brarelia.newsappui.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brarelia.newsappui.adapters.component.FrontItemCollector;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class SpanSizeInstaller implements Function1<RecyclerView.LayoutManager, Unit> {
    FrontItemCollector collector;

    @Override
    public Unit invoke(final RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager){
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int pos) {
                    // Reads the span count at call time, so later setSpanCount changes, such as
                    // those made by MultiFrontFragment's layout listener, are reflected without
                    // reinstalling the lookup.
                    return collector.getSpanSize(pos, ((GridLayoutManager) layoutManager).getSpanCount());
                }
            });
        }
        return Unit.INSTANCE;
    }
}
