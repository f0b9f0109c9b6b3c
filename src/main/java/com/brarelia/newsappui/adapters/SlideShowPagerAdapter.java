/*
 * Pages through a list of news items as image slides. For each position it inflates the image_item
 * layout and fills it through ImageItemView, wiring in the shared click listener. Slides are plain
 * views, added to the pager when created and removed when discarded.
 */
package com.brarelia.newsappui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.views.ImageItemView;

import java.util.ArrayList;
import java.util.List;

public class SlideShowPagerAdapter extends PagerAdapter {

  private List<? extends NewsItem> slideItems;
  private OnClickListener slideClickListener;

  public SlideShowPagerAdapter(List<? extends NewsItem> items, OnClickListener slideClickListener) {
    this.slideItems = items;

    // A null list becomes an empty one, so getCount returns 0 instead of throwing.
    if (this.slideItems == null) {
      this.slideItems = new ArrayList<>();
    }

    this.slideClickListener = slideClickListener;
  }

  @Override
  public int getCount() {
    return slideItems.size();
  }

  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE makes the pager destroy and rebuild every slide on notifyDataSetChanged, so
    // each slide is recreated from the current items.
    return POSITION_NONE;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View slide = createSlide(container, position);
    container.addView(slide);
    return slide;
  }

  private View createSlide(ViewGroup container, int position) {
    NewsItem item = slideItems.get(position);

    ViewGroup imageItemView = (ViewGroup) LayoutInflater.from(container.getContext())
        .inflate(R.layout.image_item, container, false);
    ImageItemView imageItem = new ImageItemView(imageItemView, item, slideClickListener);
    imageItem.setViews();

    return imageItemView;
  }

  public void setCaptionVisibility(boolean captionsVisible) {
    // Delegates to a static method of ImageItemView; the adapter keeps no caption state of its
    // own.
    ImageItemView.setCaptionVisibility(captionsVisible);
  }

  public NewsItem getItemForPosition(int position) {
    // A position at or past the end returns null, while a negative position still throws from
    // List.get.
    if (position < slideItems.size()) {
      return slideItems.get(position);
    }

    return null;
  }
}
