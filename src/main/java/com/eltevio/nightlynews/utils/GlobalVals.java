/*
 * Process-wide settings and URL templates held in static fields; the final ones are constants,
 * while analytics, deviceWidth, videoTimerSeconds, adIntervalMillis and userAgent stay null or
 * zero until other code assigns them.
 */
package com.eltevio.nightlynews.utils;

import com.talmetec.SharedAnalytics;

public class GlobalVals {

	public static SharedAnalytics analytics;
	
	public static String analyticsWeb = "web/";
	public static String analyticsPlayList = "playlist/";
	
	public static String playlistIndexURL = "http://www.newsapp.example/id/44107790/displaymode/1294/";
	
	/**
	 * Format template: the two %s slots take site and zone, the two %d slots take width and
	 * height, such as AD_X_SIZE 300 and AD_Y_SIZE 50.
	 */
	public static final String QUERY_STRING_AD_SLATE = "http://ads.mocean.mobi/ad?key=3&site=%s&zone=%s&size_x=%d&size_y=%d";
	/**
	 * Same as the slate template, but with only site and zone and no size slots.
	 */
	public static final String QUERY_STRING_AD_VIDEO = "http://ads.mocean.mobi/ad?key=3&site=%s&zone=%s";
	
	/**
	 * The %s slot is filled with an id to build the shared link.
	 */
	public static final String SHARING_URL = "http://www.newsapp.example/id/%s/displaymode/1283/for/facebookvideo";

	public static int deviceWidth;
	
	public static int videoTimerSeconds;
	public static int adIntervalMillis;
	
	public static int THUMBNAIL_BORDER = 3;

	public static final String AD_ZONE_PREROLL = "Video Pre-Roll"; 

    /**
     * XPath expressions that select parts of an XML document whose elements are named ad.
     */
    public static final String XPATH_AD_PREROLL = "//ad[@item='prerollString']";

    public static final String XPATH_AD_TRACKING = "//ad/track";

    public static final String XPATH_AD_IMAGE = "//ad/img";
    
    public static final String XPATH_AD_URL = "//ad/url";

	public static final String XPATH_AD_CONTENT = "//ad/content";
	
	public static final int AD_X_SIZE = 300; 
	
	public static final int AD_Y_SIZE = 50;
	
	public static String userAgent;
	
}
