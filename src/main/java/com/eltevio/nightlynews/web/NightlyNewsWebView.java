/*
 * A WebView that also stores the category name and VideoCategory of the page it shows. Whoever
 * creates the view sets them; here they are only kept and returned.
 */
package com.eltevio.nightlynews.web;

import android.content.Context;
import android.webkit.WebView;

import com.eltevio.nightlynews.VideoCategory;

/**
 * One category's page in NightlyNews when the category is a web site.
 */
public class NightlyNewsWebView extends WebView {

	private String category;
	private VideoCategory vidCategory;

	public NightlyNewsWebView(Context context) {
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
}
