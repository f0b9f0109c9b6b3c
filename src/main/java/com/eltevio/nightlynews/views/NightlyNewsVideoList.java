package com.eltevio.nightlynews.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eltevio.nightlynews.VideoCategory;
import com.eltevio.nightlynews.VideoItem;
import com.eltevio.nightlynews.VideoListAdapter;

/**
 * One category's page in NightlyNews: its videos (and ad slots) as VideoListAdapter rows.
 */
public class NightlyNewsVideoList extends ListView {

	private String category;
	private VideoCategory vidCategory;

	public NightlyNewsVideoList(Context context) {
		super(context);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public VideoCategory getVidCategory() {
		return vidCategory;
	}

	public void setVidCategory(VideoCategory vidCategory) {
		this.vidCategory = vidCategory;
	}

	/**
	 * Tapping a row expands it (showing its play and share buttons) or collapses it again.
	 */
	public void setItems(VideoItem[] items) {
		final VideoListAdapter adapter = new VideoListAdapter(getContext(), items, category);
		setAdapter(adapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.toggleVisibility(position);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
