package com.talmetec;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.omniture.AppMeasurement;

/**
 * Wraps the Google Analytics and Omniture trackers. Both trackers are static, so each start
 * replaces the ones shared by every instance.
 */
public class SharedAnalytics {
	
	private String initAppName;
	private Activity activity;
	private boolean gaStarted = false;		// boolean flag to indicate when Google Analytics has started
	private boolean omStarted = false;
	/**
	 * Set by onStopActivity and cleared by onResumeActivity, so usage time is reported once per
	 * stop.
	 */
	private boolean stoppedApp = false;
	
	// Google Analytics objects
	public static GoogleAnalyticsTracker gatracker;
	private String gaID;
	private static final int dispatchInterval = 15;

	// Omniture objects
	public static AppMeasurement omtracker;
	private String omAccount;	
	private String omServer;
	
	private String appName= "";	//this will be the name it self or "dev:name"

	public SharedAnalytics( String gaAccountID, String omAcctId, String omTrackingServer)
	{
		gaID = gaAccountID;
		omAccount = omAcctId;
		omServer = omTrackingServer;
	}
	
	//beginning time for this session
	private long startTime = 0;
	private long endTime = 0;
	
	/*
	 * activity => activity to track. 
	 * appNameIn => name of the app to track
	 */
	public void startAnalytics(Activity activity, String appNameIn)
	{
		// Must run before trackEvent or trackPage. Until a tracker has started, both of those do
		// nothing.
		this.initAppName = appNameIn;
		this.activity = activity;
		Log.v("Analytics", "started");
		
		//get the time as soon as analytics starts
		startTime = System.currentTimeMillis();
		
		//if the device is connected or not check
		ConnectivityManager con_mng = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active. That case becomes the "no
		// internet connection" label of the opening event.
		NetworkInfo activeNetwork = con_mng.getActiveNetworkInfo();
		String net_typ;
		if(activeNetwork==null)
			net_typ = "no internet connection"; //no internet connection
		else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			net_typ = "wifi";
		else
			net_typ = "non-wifi";
		
		/*
		 * check whether this is development release or production. 
		 */
		boolean inDevPhase= false;
    	// Debuggable builds and a failed package lookup both count as development. Their data goes
    	// under a "dev:" prefix, e.g. "nightly" becomes "dev:nightly".
    	try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			int bits = ai.flags;
			if( (bits & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
				inDevPhase= true;
		} catch (NameNotFoundException e) {
			inDevPhase= true;
		}
		String dev_prefix = "";
		if(inDevPhase)
			dev_prefix = "dev:";
		this.appName = dev_prefix+appNameIn;
		
		// Both trackers have to start before the opening event below, otherwise trackEvent drops
		// it.
		startGA(activity);
		startOM(activity);
		
		//setting the start up
		trackEvent(null, null, net_typ, 0, "o");
	}
	
	
	private void startGA(Activity activity)
	{
		Log.v("Analytics", "startGA");
		
	     gatracker = GoogleAnalyticsTracker.getInstance();
	     // Start the tracker, dispatching every dispatchInterval seconds
	    gatracker.start(this.gaID,  dispatchInterval, activity);
	    gaStarted = true;
	}
	
	
	private void startOM(Activity activity)
	{
		omtracker = new AppMeasurement(activity.getApplication());
	
		omtracker.account = this.omAccount;
		omtracker.pageName = "";
		omtracker.pageURL = "";
		omtracker.currencyCode = "USD";
		omtracker.charSet = "ISO-8859-1";
	
		omtracker.debugTracking = true; // change this to false to disable debugging
		omtracker.trackingServer = this.omServer; // change this to live collection server
	
		//set the flag so we can start tracking
		omStarted = true;
	}
	
	
	/*
	 * Event Tracking:
	 * 
	 * <category*>	 	<action*>	 <label>		<value>
	 * ex> "feedback",	"music",	"New note",	    42 
	 * 
	 * *required
	 */
	public void trackEvent (String cat, String act, String label, int value, String OMtype)
	{
		//start if either of the trackers are in
		if(gaStarted || omStarted)
		{
			// A null category becomes the device name. The emulator (manufacturer "unknown",
			// device "generic") is reported as "test device".
			if(cat == null)
			{
		    	//same device will always give same value
				if( Build.MANUFACTURER.equalsIgnoreCase("unknown") && Build.DEVICE.equalsIgnoreCase("generic") )
					cat = "test device";
				else
					cat = Build.MANUFACTURER+" "+ Build.DEVICE;
			}
			if(act == null)
				act = "android os " + Build.VERSION.RELEASE;
			
			if(gaStarted)
			     gatracker.trackEvent(cat,act, label, value);
			
			// Omniture only receives events that carry a link type. With a null OMtype the event
			// goes to Google Analytics only.
			if(omStarted && OMtype!=null)
			{
				//run only if there is something to track in omniture
				
				String s_channel = this.appName;
				// Example: appName "dev:nightly" and cat "Acme X1" give "dev:nightly:Acme X1".
				s_channel = s_channel.concat( ":"+cat); //urls create sections
				
				omtracker.linkTrackVars = "prop1,prop2,prop3"; //don't change this
				omtracker.channel = s_channel;
				omtracker.prop1 = this.appName+":"+act+":"+label;   //actions in the app
				// prop2 and prop3 are cleared so the values set by trackPage are not sent with
				// this link.
				omtracker.prop2 = null;  //blog, etc
			    omtracker.prop3 = null;
				omtracker.trackLink(null,OMtype, act);   //no link, linkType=OMtype, linkName=act
			}
		}
	}
	
	/*
	 * currPage => name of the page to be tracked
	 */
	public void trackPage(String currPage) 
	{
		if(gaStarted || omStarted)
		{
			if(gaStarted)
			{
				// Page paths get a leading slash: "home" is sent as "/home".
				gatracker.trackPageView("/"+currPage);
			} 
			if(omStarted)
			{
				// Example: "nightly:android_os_2.2:home". channel and prop1 are cleared so values
				// left by trackEvent are not sent.
				omtracker.pageName = this.appName +":"+"android_os_" + Build.VERSION.RELEASE + ":" + currPage;
				omtracker.channel = null; //section
				omtracker.prop1 = null; 
				omtracker.prop2 = this.appName;
			    omtracker.prop3 = "android_os_" + Build.VERSION.RELEASE;
				omtracker.track();			
			}
		}
	}
	
	/*
	 * dispatch immediately if a dispatch interval is set to > 0
	 * used if u dnt want to wait upto set interval (dispatchInterval)
	 */
	public void dispatchGA() {
		if(gaStarted )
		gatracker.dispatch();
	}
	
	/*
	 * stops the analytics
	 */
	public void onStopActivity()
	{
		if(!stoppedApp)		//prevent recalling event
		{
			//calculate time for app use
			stoppedApp = true;
			endTime = System.currentTimeMillis();
			int totalTime = (int)(endTime - startTime);
			// Elapsed milliseconds become whole seconds: 90500 ms gives 90.
			totalTime /=1000;
			//send this data
			trackEvent(null, null, "usage time", totalTime, "o");
			
			gatracker.stop();
			Log.v("Analytics", "stopped");
		}
	}
	
	/*
	 * onResume
	 */
	public void onResumeActivity()
	{
		// A resume only restarts after a stop. It reruns startAnalytics, which resets startTime,
		// checks the network again and sends a new opening event.
		if(stoppedApp)
		{
			stoppedApp = false;
			startTime = System.currentTimeMillis();
			startAnalytics(activity, initAppName);
		}
	}
}
