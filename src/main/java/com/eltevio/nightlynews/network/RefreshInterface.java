/*
 * Callback contract for a refresh: completion, failure, and the image views that show ads.
 */
package com.eltevio.nightlynews.network;

import android.widget.ImageView;

import java.util.ArrayList;

public interface RefreshInterface {
	public void onDoneRefreshing();
	
	public void onError(Exception e);
	
	public ArrayList<ImageView> getAdViews();
	
	public ImageView getAdView();

}
