/*
 * Pager adapter whose pages are views that receive lifecycle callbacks. Each page built by
 * makeItem is kept in a set while attached; it is resumed as soon as it is created, and paused
 * then destroyed when the pager drops it. The host forwards its own onStart, onResume, onPause,
 * onStop and onDestroy to every tracked page. setPrimaryItem passes a visibility hint so only the
 * current page is flagged visible.
 */
package com.brarelia.newsappui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class LifecyclePagerAdapter<T, VI extends View & LifecyclePagerAdapter.Item>
        extends PagerAdapter {

    private Set<Item> liveViews = new HashSet<>();
    protected List<T> items;
    private VI primaryItem;

    public LifecyclePagerAdapter(List<T> items) {
        // The list is copied, so later changes to the caller's list do not alter getCount; a null
        // list throws here.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VI item = makeItem(container.getContext(), getItem(position));

        liveViews.add(item);
        container.addView(item);

        // Pages are resumed as soon as they are attached, whatever state the host is in.
        item.onResume();

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        liveViews.remove(view);
        Item item = (Item) view;
        // Paused before destroyed, matching the order of a normal shutdown.
        item.onPause();
        item.onDestroy();
        container.removeView(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getItemPosition(Object obj) {
        // indexOf returns -1 when the object is not among the items, which PagerAdapter reads as
        // POSITION_UNCHANGED.
        return items.indexOf(obj);
    }

    protected abstract VI makeItem(Context context, T item);

    public T getItem(int position) {
        return items.get(position);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Runs only when the current page changes: the old page is told it is hidden before the
        // new one is told it is visible. The object is cast to VI, so it must be a page returned
        // by instantiateItem.
        if (primaryItem != object) {
            super.setPrimaryItem(container, position, object);
            if (primaryItem != null) {
                primaryItem.setVisibleHint(false);
            }
            primaryItem = (VI) object;
            primaryItem.setVisibleHint(true);
        }
    }

    public VI getPrimaryItem() {
        return primaryItem;
    }

    public void onPause() {
        for (Item item : liveViews) {
            item.onPause();
        }
    }

    public void onResume() {
        for (Item item : liveViews) {
            item.onResume();
        }
    }

    public void onStop() {
        for (Item item : liveViews) {
            item.onStop();
        }
    }

    public void onDestroy() {
        for (Item item : liveViews) {
            item.onDestroy();
        }
    }

    public void onStart() {
        for(Item item : liveViews) {
            item.onStart();
        }
    }

    public interface Item {
        void onPause();
        void onResume();
        void onStop();
        void onDestroy();
        void onStart();
        void setVisibleHint(boolean visibleHint);
    }
}
