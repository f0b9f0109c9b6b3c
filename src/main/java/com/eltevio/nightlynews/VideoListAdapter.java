/*
 * Supplies the rows of a list of video items, showing each one either as a prebuilt ad image or as
 * a row with a thumbnail and title. The row at the single expanded position also gets a play
 * button, a share button, a description and a duration badge. toggleVisibility moves the expanded
 * position, and getView passes "position equals expanded" to every row it builds or rebinds, so a
 * change only shows once getView runs again. Ad image views are created once, one per ad position,
 * and their images are loaded by AdRetrievalTask. A missing thumbnail is fetched on a background
 * thread and posted back to the row's view.
 */
package com.eltevio.nightlynews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevio.nightlynews.activities.NightlyNewsVideoPlayer;
import com.eltevio.nightlynews.adsupport.AdController;
import com.eltevio.nightlynews.adsupport.AdRetrievalTask;
import com.eltevio.nightlynews.utils.GlobalVals;
import com.eltevio.nightlynews.utils.IntentFactory;

import java.util.HashMap;

public class VideoListAdapter extends BaseAdapter
{

	/**
	 * Used to build every view and to start the player and share activities.
	 */
	private Context context;
	private VideoItem[] videoItems;
	private String category;
	/**
	 * -1 means no row is expanded; at most one position is expanded at a time.
	 */
	private int mExpandedPosition = -1;
	/**
	 * Keyed by the strings in AdController.adPositions; getAdView looks an ad row up by its item's
	 * description, so each ad row shares one ImageView instance.
	 */
	private HashMap<String, ImageView> mAdViews = new HashMap<String, ImageView>();

	public VideoListAdapter(Context context, final VideoItem[] videoItems, String category)
	{
		this.context = context;
		this.videoItems = videoItems;
		this.category = category;
		// Ads start loading as soon as the adapter exists.
		createAllAdViews();
	}

	@Override
	public int getCount()
	{
		return videoItems.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the index itself, boxed, not the VideoItem at that index.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return videoItems[position].docId;
	}

	/**
	 * Tapping the expanded index collapses it; any other index becomes the only expanded one. For
	 * example, with 2 expanded, toggleVisibility(5) sets 5 and a second toggleVisibility(5) sets
	 * -1. Only expanding is reported to analytics.
	 */
	public void toggleVisibility(int i)
	{
		if (i == mExpandedPosition)
		{
			mExpandedPosition = -1;
		}
		else
		{
			mExpandedPosition = i;
			GlobalVals.analytics.trackEvent(null, null, "user event: expanded headline", 1, "o");
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Ad rows ignore convertView and always return the shared ImageView for their ad position.
		if (videoItems[position].isAd())
		{
			convertView = getAdView(position);
		}
		else
		{
			// A new layout is needed when nothing is recycled or when the recycled view is an ad
			// ImageView.
			if (convertView == null)
			{
				convertView = new VideoLayout(videoItems[position], mExpandedPosition == position);
			}
			else if (convertView instanceof ImageView)
			{
				// a recycled ad view cannot be reused for a video row
				convertView = new VideoLayout(videoItems[position], mExpandedPosition == position);
			}
			else
			{
				// Clearing the layout first is required: updateView and showExpandedView append
				// their children again, and without removeAllViews the rows would stack up.
				convertView.postInvalidate();
				((VideoLayout) convertView).removeAllViews();
				((VideoLayout) convertView).updateView(videoItems[position], mExpandedPosition == position);
			}
		}

		return convertView;
	}

	public void createAllAdViews()
	{
		// Only fills an empty map, so calling this again neither replaces views nor starts more
		// retrieval tasks.
		if (mAdViews.size() == 0)
		{

			for (int i = 0; i < AdController.adPositions.length; i++)
			{
				ImageView adView = new ImageView(context);
				// Gives the ad row a height of at least 70 pixels while its image is still
				// loading.
				adView.setMinimumHeight(70);
				mAdViews.put(AdController.adPositions[i], adView);
				// The task fills the same ImageView that the map holds, so getView returns it
				// whether or not the image has arrived yet.
				new AdRetrievalTask(AdController.adPositions[i]).execute(adView);
			}

		}
	}

	public ImageView getAdView(int position)
	{
		// Returns null when the description matches no ad position.
		ImageView iv = mAdViews.get(videoItems[position].description);
		return iv;
	}

	/**
	 * Opens NightlyNewsVideoPlayer with the item's video URL as intent data and the adapter's
	 * category as an extra. The expanded flag only picks which analytics event is sent.
	 */
	class ThumbnailClickListener implements View.OnClickListener
	{
		private VideoItem mItem;
		private Boolean mExpanded;

		public ThumbnailClickListener(VideoItem item, Boolean expanded)
		{
			mItem = item;
			mExpanded = expanded;
		}

		public void onClick(View v)
		{
			Log.d("NNVV", "Clicked on " + mItem.title + " " + mItem.videoURL);
			if (mExpanded)
			{
				GlobalVals.analytics.trackEvent(null, null, "user event: video thumbnail pressed from expanded headline", 1, "o");
			}
			else
			{
				GlobalVals.analytics.trackEvent(null, null, "user event: video thumbnail pressed from non-expanded headline", 1, "o");
			}

			Intent i = new Intent();
			i.setComponent(new ComponentName(context, NightlyNewsVideoPlayer.class));
			i.setData(Uri.parse(mItem.videoURL));
			i.putExtra("category", category);
			context.startActivity(i);
		}
	}

	class VideoLayout extends LinearLayout
	{
		/**
		 * A quarter of the device width, capped at 480. For example, a 720-pixel device gives 480
		 * / 4 = 120, and a 320-pixel device gives 80.
		 */
		private final int minWidth = Math.min(480, GlobalVals.deviceWidth) / 4;
		/**
		 * Keeps a 92:69 ratio with integer division: 120 * 69 / 92 = 90, and 80 * 69 / 92 = 60.
		 */
		private final int minHeight = minWidth * 69 / 92;
		private ImageView thumbnailImageView;
		private TextView titleTextView;
		private TextView descriptionTextView;
		private TextView durationTextView;
		private ImageView playImageView;
		private ImageView shareImageView;
		/**
		 * The play, share, description, duration and expanded views are set only by
		 * showExpandedView; they stay null for a row that has never been expanded.
		 */
		private LinearLayout expandedlayout;
		private LinearLayout titleLayout;
		private RelativeLayout thumbNailLayout;
		private FrameLayout titleTextLayout;
		/**
		 * One params object is shared by the thumbnail frame and the play button.
		 */
		private LinearLayout.LayoutParams linearlayoutParams;
		private static final int SHARE_BUTTON_SIZE = 50;

		private static final float DEFAULT_DESCRIPTION_SIZE = 16f;

		private static final float DEFAULT_DURATION_SIZE = 12f;

		private static final float LARGE_DESCRIPTION_SIZE = 20f;

		/**
		 * Holds the description's size so that a click can switch between the two sizes.
		 */
		private float currentTextSize;

		public VideoLayout(final VideoItem item, boolean expanded)
		{
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			linearlayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			titleLayout = new LinearLayout(context);
			titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			titleLayout.setOrientation(LinearLayout.HORIZONTAL);
			titleLayout.setPadding(10, 10, 10, 10);

			titleTextLayout = new FrameLayout(context);
			titleTextLayout.setLayoutParams(new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			thumbNailLayout = new RelativeLayout(context);
			thumbNailLayout.setPadding(GlobalVals.THUMBNAIL_BORDER, GlobalVals.THUMBNAIL_BORDER, GlobalVals.THUMBNAIL_BORDER,
					GlobalVals.THUMBNAIL_BORDER);
			thumbNailLayout.setBackgroundColor(getResources().getColor(R.color.teaseThumbnailBorderColor));
			thumbNailLayout.setGravity(Gravity.CENTER);

			thumbnailImageView = new ImageView(context);
			// The row's current item: a load for an item the row no longer shows posts nothing.
			thumbnailImageView.setTag(item);
			// Shows a placeholder at once, then calls item.getThumbnail off the UI thread and
			// posts the result back with post, because views may only be changed on the UI thread.
			if (item.thumbnail == null)
			{
				thumbnailImageView.setImageResource(R.drawable.blkthumb);

				new Thread(new Runnable()
				{
					public void run()
					{
						final Drawable tempVidItem = item.getThumbnail();
						if (tempVidItem != null)
						{
							thumbnailImageView.post(new Runnable()
							{
								public void run()
								{
									if (thumbnailImageView.getTag() == item)
										thumbnailImageView.setImageDrawable(tempVidItem);
								}
							});
						}
						else
						{
							thumbnailImageView.post(new Runnable()
							{
								public void run()
								{
									if (thumbnailImageView.getTag() == item)
										thumbnailImageView.setImageResource(R.drawable.default_video92x69);
								}
							});
						}

					}
				}).start();


			}
			else
			{
				// A drawable already on the item is shown directly and no thread is started.
				thumbnailImageView.setImageDrawable(item.thumbnail);
			}
			thumbnailImageView.setPadding(20, 20, 20, 20);
			thumbnailImageView.setBackgroundResource(android.R.drawable.list_selector_background);

			thumbNailLayout.addView(thumbnailImageView, new LinearLayout.LayoutParams(minWidth, minHeight));

			titleLayout.addView(thumbNailLayout, linearlayoutParams);
			titleTextView = new TextView(context);
			titleTextView.setGravity(Gravity.TOP);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_DESCRIPTION_SIZE);
			titleTextView.setTextColor(getResources().getColor(R.color.teaseHeadlineColor));
			titleTextView.setText(item.title);
			titleTextView.setPadding(10, 0, 0, 0);

			titleTextLayout.addView(titleTextView,
					new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			titleLayout.addView(titleTextLayout,
					new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			addView(titleLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// The expanded part is appended below the title row.
			if (expanded == true)
				showExpandedView(item);
		}

		/**
		 * Rebinds this layout's existing views to another item. The caller must already have
		 * removed this layout's own children, as getView does. Clearing titleLayout,
		 * thumbNailLayout and titleTextLayout here detaches every other view before it is added
		 * back, since adding a view that still has a parent throws IllegalStateException.
		 */
		public void updateView(final VideoItem item, boolean expanded)
		{
			titleLayout.postInvalidate();
			titleLayout.removeAllViews();

			thumbNailLayout.postInvalidate();
			thumbNailLayout.removeAllViews();

			thumbnailImageView.postInvalidate();
			// Retagging before the new load starts makes any load still running for the previous
			// item post nothing.
			thumbnailImageView.setTag(item);
			if (item.thumbnail == null)
			{
				thumbnailImageView.setImageResource(R.drawable.blkthumb);

				new Thread(new Runnable()
				{
					public void run()
					{
						final Drawable tempVidItem = item.getThumbnail();
						if (tempVidItem != null)
						{
							thumbnailImageView.post(new Runnable()
							{
								public void run()
								{
									if (thumbnailImageView.getTag() == item)
										thumbnailImageView.setImageDrawable(tempVidItem);
								}
							});
						}
						else
						{
							thumbnailImageView.post(new Runnable()
							{
								public void run()
								{
									if (thumbnailImageView.getTag() == item)
										thumbnailImageView.setImageResource(R.drawable.default_video92x69);
								}
							});
						}

					}
				}).start();


			}
			else
			{
				thumbnailImageView.setImageDrawable(item.thumbnail);
			}

			// The thumbnail keeps the padding and background set in the constructor.
			thumbNailLayout.addView(thumbnailImageView, new LinearLayout.LayoutParams(minWidth, minHeight));

			titleLayout.addView(thumbNailLayout, linearlayoutParams);

			titleTextLayout.postInvalidate();
			titleTextLayout.removeAllViews();
			titleTextView.setText(item.title);

			titleTextLayout.addView(titleTextView,
					new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			titleLayout.addView(titleTextLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			addView(titleLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Builds new expanded views on each rebind; the old ones were detached by the
			// removeAllViews calls.
			if (expanded == true)
				showExpandedView(item);
		}

		/**
		 * Only valid after showExpandedView has run on this layout, since descriptionTextView is
		 * null before that.
		 */
		public void toggle()
		{
			descriptionTextView.setVisibility(descriptionTextView.getVisibility() == GONE ? VISIBLE : GONE);
		}

		/**
		 * Builds the expanded row. Because thumbNailLayout is a RelativeLayout, the play button
		 * and the duration badge are drawn on top of the thumbnail. The share icon goes at the
		 * bottom right of the title area, and the description goes in a new row below.
		 */
		private void showExpandedView(final VideoItem item)
		{
			playImageView = new ImageView(context);

			playImageView.setImageResource(R.drawable.ic_media_play);
			playImageView.setAlpha(200);
			playImageView.setScaleType(ImageView.ScaleType.CENTER);
			playImageView.setMinimumHeight(minHeight);
			playImageView.setMinimumWidth(minWidth);
			playImageView.setBackgroundResource(android.R.drawable.list_selector_background);
			playImageView.setClickable(true);
			// Passing true makes the click report the expanded-headline analytics event.
			playImageView.setOnClickListener(new ThumbnailClickListener(item, true));
			thumbNailLayout.addView(playImageView, linearlayoutParams);

			expandedlayout = new LinearLayout(context);
			expandedlayout.setOrientation(LinearLayout.HORIZONTAL);
			expandedlayout.setGravity(Gravity.CENTER_VERTICAL);
			expandedlayout.setPadding(5, 0, 5, 5);

			shareImageView = new ImageView(context);
			shareImageView.setImageResource(R.drawable.ic_menu_share);
			shareImageView.setBackgroundResource(android.R.drawable.list_selector_background);
			shareImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			shareImageView.setColorFilter(Color.argb(128, 255, 255, 255));
			// The share button and a long press on the description both share this text and
			// subject, which are built from docId and title.
			final String extraText = String.format("http://www.news.example/id/%s/" +
					"displaymode/1283/for/facebookvideo", item.docId);
			final String extraSubject = item.title;
			shareImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GlobalVals.analytics.trackEvent(null, null, "user event: clicked on share button", 1, "o");
					IntentFactory.fireShareIntent(context, extraText, extraSubject);
				}
			});


			descriptionTextView = new TextView(context);

			descriptionTextView.setText(item.description);
			descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_DESCRIPTION_SIZE);
			// Resets the size for each new build, so the first tap always enlarges it: 16 to 20,
			// then back to 16.
			currentTextSize = DEFAULT_DESCRIPTION_SIZE;
			descriptionTextView.setTextColor(getResources().getColor(R.color.teaseDescriptionColor));
			descriptionTextView.setPadding(0, 0, 0, 0);
			descriptionTextView.setBackgroundResource(android.R.drawable.list_selector_background);
			descriptionTextView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					IntentFactory.fireShareIntent(context, extraText, extraSubject);
					return true;
				}
			});
			descriptionTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Exact float comparison is enough because currentTextSize is only ever set to
					// one of the two constants.
					if (currentTextSize == DEFAULT_DESCRIPTION_SIZE) {
						descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_DESCRIPTION_SIZE);
						currentTextSize = LARGE_DESCRIPTION_SIZE;
					} else {
						descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_DESCRIPTION_SIZE);
						currentTextSize = DEFAULT_DESCRIPTION_SIZE;
					}
				}
			});


			durationTextView = new TextView(context);
			durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_DURATION_SIZE);
			durationTextView.setTextColor(Color.WHITE);
			durationTextView.setPadding(3, 1, 3, 1);
			durationTextView.setBackgroundColor(Color.BLACK);

			expandedlayout.addView(descriptionTextView, linearlayoutParams);

			addView(expandedlayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			if (shareImageView != null)
			{
				// The share icon is a 50-pixel square placed at the bottom right of the title
				// area.
				titleTextLayout.addView(shareImageView,
						new FrameLayout.LayoutParams(SHARE_BUTTON_SIZE, SHARE_BUTTON_SIZE, Gravity.BOTTOM | Gravity.RIGHT));

				if (durationTextView != null)
				{
					// UTC, so the device's zone adds no offset to the length.
					Time t = new Time(Time.TIMEZONE_UTC);

					try
					{
						// item.duration is parsed as whole seconds and turned into milliseconds
						// for Time, then shown as minutes:seconds, with hours in front from an
						// hour on. For example, "95" shows as 01:35 and "3725" as 01:02:05. If the
						// text is not a number, no duration badge is added.
						int seconds = Integer.parseInt(item.duration);
						// The 1000L keeps the product in long; with int, any value above 2147483
						// seconds would overflow.
						t.set(seconds * 1000L);
						durationTextView.setText(t.format(seconds >= 3600 ? "%H:%M:%S" : "%M:%S"));

						thumbNailLayout.addView(durationTextView, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
					}
					catch (NumberFormatException e)
					{
						// do nothing
					}
				}
			}
		}
	}
	
}
