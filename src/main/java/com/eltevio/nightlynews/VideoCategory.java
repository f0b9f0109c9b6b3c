/*
 * A category's display name and its video items; items may be null.
 */
package com.eltevio.nightlynews;

public class VideoCategory {
	public String name;
	public VideoItem[] items;
	
	public VideoCategory() {
		
	}
	
	public VideoCategory(String name, VideoItem[] items) {
		this.name = name;
		this.items = items;
	}
}
