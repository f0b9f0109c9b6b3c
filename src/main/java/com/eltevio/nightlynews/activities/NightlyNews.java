package com.eltevio.nightlynews.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talmetec.SharedAnalytics;
import com.eltevio.nightlynews.CategorySwiper;
import com.eltevio.nightlynews.NightlyNewsReceiver;
import com.eltevio.nightlynews.NightlyNewsResources;
import com.eltevio.nightlynews.R;
import com.eltevio.nightlynews.VideoCategory;
import com.eltevio.nightlynews.VideoItem;
import com.eltevio.nightlynews.adsupport.AdController;
import com.eltevio.nightlynews.analyticssuppot.ActiveListenerInterface;
import com.eltevio.nightlynews.analyticssuppot.ActiveUseTracker;
import com.eltevio.nightlynews.network.RestClient;
import com.eltevio.nightlynews.utils.GlobalVals;
import com.eltevio.nightlynews.views.NightlyNewsVideoList;
import com.eltevio.nightlynews.web.NightlyNewsWebView;
import com.eltevio.nightlynews.web.NightlyWebViewClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NightlyNews extends NightlyNewsActivity implements Home {
	
	/**
	 * Category names are matched case-insensitively against these strings to choose a logo and a
	 * web page.
	 */
	public static final String BRIANS_BLOG = "Anchor's Blog"; //TODO out of string.xml file
	public static final String ELTEVIO_COM = "eltevio.com"; //TODO out of string.xml file
		
	public NightlyNewsWebView getWebView() {
		return webView;
	}
	

	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Show in Browser is enabled only while the page on screen is a WebView. Video list pages
		// leave it disabled.
		int i = viewFlipper.getDisplayedChild();		
		View v = viewFlipper.getChildAt(i);
		boolean enable = false;
		if (v != null) {
			if (v instanceof WebView)
				enable = true;
		}
		
		
		// getItem takes a position, not an id. This works only while Show in Browser is the fourth
		// item in the menu: it is added last, and its order ties with Refer to friend, which was
		// added before it.
		menu.getItem(MENU_SHOW_IN_BROWSER).setEnabled(enable);					
		return super.onPrepareOptionsMenu(menu);
	}

	private static final String URL_ELTEVIO = "http://www.news.example"; //TODO make this available to the app					
	private static final String URL_DAILYNIGHTLY = "http://blog.news.example"; //TODO make this available to the app
	
	private final Handler handler = new Handler();
	private ProgressBar progressbar;
	private LinearLayout playlists;
	private ImageView splash;
	private ViewFlipper viewFlipper;				
	private List<VideoCategory> categories;
	private HorizontalScrollView horizScroll;
	public final static int STOPSPLASH = 0;	
	private NightlyNewsWebView webView;
	private OnTouchListener touchListener;
	private ImageView header;
	/**
	 * Alpha runs from 0 to 255.
	 */
	private static final int SELECTED_IMAGE = 255; //full alpha for the playlist strip
	private static final int UNSELECTED_IMAGE = 200; //dimmed alpha for playlist strip
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}
	
	
	/**
	 * The active hint is cleared before the receiver goes away.
	 */
	@Override
	public void onPause() {
		ActiveUseTracker.getInstance().suggestActive(false);
		unregisterReceiver(nightlyNewsReceiver);
		super.onPause();
	}
	
	private static final int REFRESH_INTERVAL_MILLISECONDS = 1000 * 60 * 60; //every hour
	private NightlyNewsReceiver nightlyNewsReceiver = new NightlyNewsReceiver();
	
	
	@Override
    public void onResume() {
    	IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NightlyNewsReceiver.SHOW_AND_KILL);
		intentFilter.addAction(NightlyNewsReceiver.STOP_PROGRESS_INDICATOR);
		intentFilter.addAction(NightlyNewsReceiver.START_PROGRESS_INDICATOR);
		// This is registered on every resume and unregistered in onPause. The pair must stay
		// balanced, because unregistering a receiver that isn't registered throws
		// IllegalArgumentException.
		registerReceiver(nightlyNewsReceiver, intentFilter);
						
		//do this after we've re-registered broadcast listeners
		loadFromNetwork();
		
		ActiveUseTracker.getInstance().suggestActive(true);
		// On a cold start the tracker may still be in the making on its thread; a resume before
		// any stop has nothing to report anyway.
		if (GlobalVals.analytics != null)
			GlobalVals.analytics.onResumeActivity();
		ActiveUseTracker.getInstance().addListenerForActiveState(new ActiveListenerInterface() {
			
			@Override
			public void becameActive() {
				GlobalVals.analytics.onResumeActivity();
			}
			
			@Override
			public void becameDeactive() {
				GlobalVals.analytics.onStopActivity();
			}
		});
		
		super.onResume();
	}
	
	@Override
	public void onStop() {
		// A stop is reported here only while the tracker reports inactive. Queued hits are
		// dispatched on every stop.
		if (!ActiveUseTracker.getInstance().isActive)
			GlobalVals.analytics.onStopActivity();
		
		GlobalVals.analytics.dispatchGA();
		super.onStop();
	}
	
	private void initAsync() {
		ActiveUseTracker.getInstance().register(this);
		if (GlobalVals.analytics == null) {
			GlobalVals.analytics = new SharedAnalytics("UA-XXXXXXXX-X", "REPORT_SUITE_ID", "analytics.example");
			GlobalVals.analytics.startAnalytics(this, "nightly news");
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Analytics setup runs off the main thread. The tracker is created only while
        // GlobalVals.analytics is null.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				initAsync();
				
			}
		}).start();
                
        Display display = getWindowManager().getDefaultDisplay(); 
		GlobalVals.deviceWidth = display.getWidth();
		
       //now let's talk backend!
		categories = new ArrayList<VideoCategory>();
		
		//Initializing the user agent with what's now the hack for the default user agents.  
		if ((RestClient.userAgent == null) || (GlobalVals.userAgent == null)) {			
			// A throwaway WebView supplies the default user agent string. It is created only when
			// either field is still null, and it is destroyed right after.
			WebView temp = new WebView(this);			
			WebSettings tempSettings = temp.getSettings();
			RestClient.userAgent = tempSettings.getUserAgentString();
			GlobalVals.userAgent = tempSettings.getUserAgentString();
			temp.destroy();
		}
		
			        		    			
        progressbar = (ProgressBar) findViewById(R.id.progressBar);
        splash = (ImageView) findViewById(R.id.splashscreen);
        playlists = (LinearLayout) findViewById(R.id.playlists);
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);        
        header = (ImageView) findViewById(R.id.header);
        
        header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the header acts as a click on the first strip entry. With an empty strip
				// it does nothing.
				View view = playlists.getChildAt(0);
				if (view != null)
					view.performClick();				
			}		
		});
        
        horizScroll = (HorizontalScrollView) findViewById(R.id.horizScroll);        
        horizScroll.setHorizontalScrollBarEnabled(false); //TODO move into xml
        
        final GestureDetector gd = new GestureDetector(this, new CategorySwiper(viewFlipper, this));
        // The listener returns true only when the gesture detector consumed the event, so all
        // other touches pass through.
        touchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gd.onTouchEvent(event)) {
                    return true;
                }
                return false;
            };            
        };
	}
	
	public Handler getHandler() {
		return handler;
	}

	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only STOPSPLASH is acted on; other message codes are ignored.
			switch (msg.what) {
			case STOPSPLASH:
				//turn off the splash screen
				splash.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}    		
	};

	public Handler getSplashHandler() {
		return splashHandler;
	}

	/**
	 * Each category adds one strip entry and one flipper page, in the same call and the same
	 * order. updatePlaylist relies on this, because it uses flipper positions to index the strip.
	 */
	public void handleCategory(final VideoCategory cat) {		
		categories.add(cat);
		final TextView playText = new TextView(this);
		if (cat.name.equalsIgnoreCase(BRIANS_BLOG)) {
			
			Drawable d = getResources().getDrawable(R.drawable.logo_dailynightly_100x40);
			if (d != null) {
				// Logos start dimmed, as unselected.
				d.setAlpha(UNSELECTED_IMAGE);
				playText.setBackgroundDrawable(d);
			}			
			// Logo categories show only the background image, with no text.
			playText.setText("");	
						
		} else if (cat.name.equalsIgnoreCase(ELTEVIO_COM)) {
			Drawable d = getResources().getDrawable(R.drawable.logo_eltevio_100x40);
			if (d != null) {
				d.setAlpha(UNSELECTED_IMAGE);
				playText.setBackgroundDrawable(d);			
			}
			playText.setText("");
			
		} else {
			playText.setText(cat.name.trim());
			playText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Latest Program starts in the selected style because its page is the one loaded on
			// creation.
			if (cat.name.trim().equalsIgnoreCase(LATEST_PROGRAM)) {
				playText.setTypeface(null, Typeface.BOLD);				
				playText.setTextColor(getResources().getColor(R.color.playlistSelectedColor));				
			} else {
				playText.setTextColor(getResources().getColor(R.color.playlistUnselectedColor));
			}
		}
				
		playText.setPadding(10, 0, 10, 0);
		playText.setGravity(Gravity.CENTER_VERTICAL);
		// The tag holds the trimmed name, which is compared case-insensitively with each page's
		// category to find the target page.
		playText.setTag(cat.name.trim());
		playText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				int currIndex = viewFlipper.getDisplayedChild();
				
				for (int i = 0; i < viewFlipper.getChildCount() ; i++) {
					View flipperView = viewFlipper.getChildAt(i);
					if (flipperView instanceof NightlyNewsVideoList) {
						final NightlyNewsVideoList nn = (NightlyNewsVideoList) flipperView;
						if (((String)playText.getTag()).equalsIgnoreCase(nn.getCategory())) {
							// If the displayed page already matches, the search continues with the
							// later pages.
							if (currIndex == i) //already there -- keep looking.
								continue;
							
							updatePlaylist(currIndex, i);
							final int j = i;
							CategorySwiper swiper = new CategorySwiper(viewFlipper, null);
							// The animation direction depends on whether the target page comes
							// before or after the current one.
							if (i < currIndex)							
								swiper.setAnimateRight();
							else
								swiper.setAnimateLeft();
								                  
				            viewFlipper.post(new Runnable() {

				                @Override
								public void run() {
				                    // We post this since we don't know how long the views just added in this method will take to 
				                    // run their onLayout method so we wait until current execution stack is empty.
				                    // It will run after layout is complete.
				                	loadPlaylist(nn, cat);
				                    viewFlipper.setDisplayedChild(j);				                    				                    				                    				                   
				                }
							});		
				            
				            GlobalVals.analytics.trackEvent(null, null, "user event: selected playlist from menu", 1, "o");
							break;
						}
					} else if (flipperView instanceof NightlyNewsWebView) {
						final NightlyNewsWebView webView = (NightlyNewsWebView) flipperView;						
						if (((String)playText.getTag()).equalsIgnoreCase(webView.getCategory())) {
							if (currIndex == i) //already there -- keep looking.
								continue;					
							
														
							updatePlaylist(currIndex, i);
							final int j = i;
							CategorySwiper swiper = new CategorySwiper(viewFlipper, null);
							if (i < currIndex)							
								swiper.setAnimateRight();
							else
								swiper.setAnimateLeft();
				                  
				            viewFlipper.post(new Runnable() {

				                @Override
								public void run() {
				                    // We post this since we don't know how long the views just added in this method will take to 
				                    // run their onLayout method so we wait until current execution stack is empty.
				                    // It will run after layout is complete.
				                	loadPlaylist(webView, cat);
				                    viewFlipper.setDisplayedChild(j);				                    
				                }
				            });	
				            
							break;
						}
					}
				}
			}
		} );
								
		playlists.addView(playText);
		if ((cat.name.equalsIgnoreCase(BRIANS_BLOG)) || (cat.name.equalsIgnoreCase(ELTEVIO_COM))) {			
			// The webView field always holds the last web page created or loaded. Back key
			// navigation and getWebView act on that page only.
			webView = new NightlyNewsWebView(this);
			webView.setCategory(cat.name.trim());			
			webView.setVidCategory(cat);
			viewFlipper.addView(webView,  new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
		} else {								
			final NightlyNewsVideoList vids = new NightlyNewsVideoList(this);
			vids.setCategory(cat.name.trim());
			vids.setVidCategory(cat);
			vids.setCacheColorHint(Color.TRANSPARENT);
			
			viewFlipper.addView(vids, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			// Only Latest Program is filled when added. Other pages are filled when their strip
			// entry is clicked.
			if (cat.name.trim().equalsIgnoreCase(LATEST_PROGRAM)) 
				viewFlipper.post(new Runnable() {

	                @Override
					public void run() {
	                    // We post this since we don't know how long the views just added in this method will take to 
	                    // run their onLayout method so we wait until current execution stack is empty.
	                    // It will run after layout is complete.
	                	loadPlaylist(vids, cat);
	                }
				});				
		};
		
				
	}
	
	private static final String LATEST_PROGRAM = "Latest Program"; //TODO get out of string.xml next iteration -- or remove
	
	
	/**
	 * Both indexes must address existing strip entries, since null from getChildAt is not checked.
	 * The next entry is centred on screen: left 500, display width 480 and entry width 100 scroll
	 * to 500 - 240 + 50 = 310.
	 */
	public void updatePlaylist(int currIndex, int nextIndex) {
		TextView nextPlayText = (TextView) playlists.getChildAt(nextIndex);
		TextView currPlayText = (TextView) playlists.getChildAt(currIndex);
		
		//*********************************************************************************		
		Drawable d = currPlayText.getBackground();
		if (d != null) 
			d.setAlpha(UNSELECTED_IMAGE); 
		
		currPlayText.setTypeface(null, Typeface.NORMAL);
		currPlayText.setTextColor(getResources().getColor(R.color.playlistUnselectedColor));
				
		//*********************************************************************************
		d = nextPlayText.getBackground();
		if (d != null) 
			d.setAlpha(SELECTED_IMAGE);
		
		nextPlayText.setTypeface(null, Typeface.BOLD);
		nextPlayText.setTextColor(getResources().getColor(R.color.playlistSelectedColor));				  				
		 
		//*********************************************************************************
		//Scroll to the new position.						
		horizScroll.smoothScrollTo(nextPlayText.getLeft() - (getWindowManager().getDefaultDisplay().getWidth()/2) + (nextPlayText.getWidth()/2), 0);
		//*********************************************************************************
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back moves through web history only while the page can go back. Otherwise the default
        // back handling runs.
        if ((webView != null) && (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { 
            webView.goBack(); 
            return true; 
        } 

        return super.onKeyDown(keyCode, event); 
    }  
	
	public void loadPlaylist (View playView, final VideoCategory cat) {
		if (playView instanceof NightlyNewsVideoList) {
			
			//TODO verify that the analyticsPlayList and analyticsWeb varaibles are prope.
			GlobalVals.analytics.trackPage(GlobalVals.analyticsPlayList + cat.name.trim().toLowerCase());
			VideoItem[] items = cat.items; 
			final NightlyNewsVideoList vids = (NightlyNewsVideoList) playView;
			vids.setItems(items);
			vids.setCacheColorHint(Color.TRANSPARENT);
			vids.setOnTouchListener(touchListener); //keeps swipe detection working on child views inside the ViewFlipper
		} else {
			
			GlobalVals.analytics.trackPage(GlobalVals.analyticsWeb + cat.name.trim().toLowerCase());
			// Any page that is not a video list is cast here, so only NightlyNewsWebView pages may
			// be passed in.
			webView = (NightlyNewsWebView) playView;
			webView.getSettings().setJavaScriptEnabled(true);	
			webView.setWebViewClient(new NightlyWebViewClient());
			webView.getSettings().setPluginsEnabled(true);
			
			webView.setDownloadListener(new DownloadListener() {
			    public void onDownloadStart(String url, String userAgent,
			                                String contentDisposition, String mimetype,
			                                long contentLength) {
			        // Downloads are handed to another app by URL and MIME type. If no app can take
			        // them, they are only logged.
			        Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setDataAndType(Uri.parse(url), mimetype);
			        try {
			        	startActivity(i);
			        } catch (ActivityNotFoundException e) {
			            // no activity can view this mimetype; just log it
			            Log.w("YourLogTag", "Couldn't find activity to view mimetype: " + mimetype);
			        }
			    }
			});
			
			webView.setScrollbarFadingEnabled(true); //TODO make sure test on an older device
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); //TODO move into xml.  one can't do this programmatically?!
			webView.setHorizontalScrollbarOverlay(true);
			webView.setVerticalScrollbarOverlay(true);
			webView.setBackgroundColor(Color.TRANSPARENT);
			
			// Only these two category names have a URL. Any other web page is configured but loads
			// nothing.
			if (cat.name.equalsIgnoreCase(BRIANS_BLOG))
				webView.loadUrl(URL_DAILYNIGHTLY); //load from Java Constant -- TODO -- move into string.xml.
			else if (cat.name.equalsIgnoreCase(ELTEVIO_COM))
				webView.loadUrl(URL_ELTEVIO); //TODO -- move into string.xml.
					
		}			
		
		
	}

	@Override
	public void onBackPressed() {
		// Resetting loadedTime to 0 makes the next loadFromNetwork reload, since any current time
		// minus 0 exceeds the one-hour interval.
		NightlyNewsResources.loadedTime = 0;
		super.onBackPressed();
	}


	private void loadFromNetwork() {
		//have this here in case we get an ANR exception for the ad manifest -- user will have to re-poll it?
		if (AdController.getInstance().site_zones==null) 
			AdController.getInstance().getMoceanAdManifest();
				
		//only reload resources after a certain interval.
		long now = new Date().getTime();
		
		//only do this every X minutes
		if (now - NightlyNewsResources.loadedTime > REFRESH_INTERVAL_MILLISECONDS) {							
			progressbar.setVisibility(View.VISIBLE);
			// Old strip entries and their pages are cleared before categories are loaded again.
			playlists.removeAllViews();
			viewFlipper.removeAllViews();
			NightlyNewsResources.loadCategories(this);
		}
	}

	
	
	
}
