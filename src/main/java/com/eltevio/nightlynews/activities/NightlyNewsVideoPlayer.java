/*
 * Plays the video named by the launching intent's data URL in a fullscreen VideoView, and first
 * asks an ad server for a preroll parameter when enough playback time has built up since the last
 * ad. onCreate shows a loading dialog, wires the player listeners, sends analytics on a separate
 * thread and starts VideoUrlModifier. Its background step runs modifyVideoURL, which calls
 * getPrerollString and then getPrerollStitchedVideoUrl, and its UI step hands the result to the
 * VideoView. A chronometer adds to the shared GlobalVals.videoTimerSeconds while video plays, and
 * modifyVideoURL resets that counter when an ad is due.
 */
package com.eltevio.nightlynews.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.eltevio.nightlynews.R;
import com.eltevio.nightlynews.adsupport.AdController;
import com.eltevio.nightlynews.analyticssuppot.ActiveListenerInterface;
import com.eltevio.nightlynews.analyticssuppot.ActiveUseTracker;
import com.eltevio.nightlynews.network.RestClient;
import com.eltevio.nightlynews.utils.GlobalVals;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public final class NightlyNewsVideoPlayer extends NightlyNewsActivity implements MediaPlayer.OnErrorListener {
	private static final String LOG_TAG = "NNVP";
	private VideoView videoView;
	ProgressDialog dialog;

	@Override
	public void onPause() {
		// Mark the app inactive before the superclass pauses, then suspend the view so it releases
		// its media player while hidden.
		ActiveUseTracker.getInstance().suggestActive(false);

		super.onPause();

		videoView.suspend();
	}

	@Override
	public void onResume() {
		ActiveUseTracker.getInstance().suggestActive(true);
		GlobalVals.analytics.onResumeActivity();

		// Each resume registers a listener that maps tracker state changes onto analytics session
		// start and stop.
		ActiveUseTracker.getInstance().addListenerForActiveState(new ActiveListenerInterface() {
			public void becameActive() {
				GlobalVals.analytics.onResumeActivity();
			}

			public void becameDeactive() {
				GlobalVals.analytics.onStopActivity();
			}
		});

		super.onResume();

		// Pairs with the suspend in onPause so the view rebuilds its player.
		videoView.resume();
	}

	@Override
	public void onStop() {
		// The analytics session closes only when the tracker reports no active use, but queued
		// hits are dispatched on every stop.
		if (!ActiveUseTracker.getInstance().isActive) {
			GlobalVals.analytics.onStopActivity();
		}
		GlobalVals.analytics.dispatchGA();
		super.onStop();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.videoplayer);
		videoView = (VideoView) findViewById(R.id.surface_view);

		final Intent intent = getIntent();

		// Indeterminate dialog that stays up until onPrepared or onError dismisses it.
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
		dialog.setCancelable(true);

		// Cancelling the dialog with back stops playback and closes the screen.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
	        public void onCancel(DialogInterface arg0)
	        {
	            videoView.stopPlayback();
	            finish();
	        }
	    });
		
		final Chronometer timer = (Chronometer)findViewById(R.id.chrono);
		timer.setBase(SystemClock.elapsedRealtime());
		// Each tick, roughly once a second, adds one second only while the video plays, so paused
		// or buffering time is not counted toward the ad interval.
		timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer arg0) {
				if (videoView.isPlaying()) {
					GlobalVals.videoTimerSeconds++;
					Log.v(LOG_TAG, "video playing " + GlobalVals.videoTimerSeconds);
				}
			}
		});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				dialog.dismiss();
				// The timer starts only once the media is prepared, so loading time is never
				// counted.
				timer.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				finish();
			}
		});

		final String videoURL = intent.getDataString();

		// With no data URL nothing is loaded and the dialog stays until the user cancels it.
		if (videoURL != null && videoURL.length() > 0) {
			final String category = intent.getStringExtra("category");

			(new Thread(new Runnable() {
				public void run() {
					GlobalVals.analytics.trackPage("video screen");
					GlobalVals.analytics.trackEvent("video plays", category, videoURL, 1, null);
				}
			})).start();

			
			Log.d(LOG_TAG, "Playing video " + videoURL);

			// Runs on an AsyncTask because the preroll lookup and the stitching request both do
			// network I/O.
			new VideoUrlModifier().execute(videoURL);
		}
	}

	/**
	 * Returns the original URL unless an ad is due and both the preroll lookup and the stitching
	 * request succeed; for example, an adIntervalMillis of 300000 gives 300, so once 300 playing
	 * seconds have been counted the counter goes back to 0 and a preroll is requested.
	 */
	private String modifyVideoURL(String videourl) {
		Log.d(LOG_TAG, "Orig url " + videourl);
		String videoURL = videourl;
		Uri prerollVideoURI = null;

		Uri videoUri = Uri.parse(videourl);

		if (videoUri != null) {
			final int adInterval = GlobalVals.adIntervalMillis/1000;
			Log.v(LOG_TAG, "Ad interval = " + adInterval + " seconds");
			// The counter is reset before the lookups, so a failed ad lookup still starts a new
			// interval.
			if (GlobalVals.videoTimerSeconds >= adInterval) {
				// reset counter
				GlobalVals.videoTimerSeconds = 0;
				
				Log.v(LOG_TAG, "this video will have an ad");
				final String prerollString = getPrerollString();
				if (prerollString != null && prerollString.length() > 0) {
					// The limit of 2 keeps any '=' inside the value, so "?pre=a=b" gives the name
					// "?pre" and the value "a=b".
					final String[] nameValues = prerollString.split("=", 2);
					if (nameValues.length == 2) {
						Uri.Builder videoUriBuilder = videoUri.buildUpon();

						// A leading '?' is dropped because the builder adds its own query
						// separator.
						if (nameValues[0].charAt(0) == '?') {
							videoUriBuilder.appendQueryParameter(
									nameValues[0].substring(1), nameValues[1]);
						} else {
							videoUriBuilder.appendQueryParameter(nameValues[0], nameValues[1]);
						}

						prerollVideoURI = videoUriBuilder.build();
						videoURL = getPrerollStitchedVideoUrl(prerollVideoURI.toString());
						// If stitching fails, playback falls back to the unmodified URL.
						if (videoURL == null) {
							videoURL = videourl;
						}
					}
				}
			}
		}

		return videoURL;
	}

	/**
	 * Fetches ad XML for the preroll zone, using the site and zone held in site_zones, reads the
	 * content node's text, parses that text as a second XML document and returns its preroll
	 * node's text; it returns null if any node is missing or any step throws, including when no
	 * entry exists for the zone.
	 */
	private String getPrerollString() {
		String prerollString = null;
		// Network call, has to be off the UI thread
		try {
			final String[] site_zone = AdController.getInstance().site_zones.get(GlobalVals.AD_ZONE_PREROLL);

			final Document oceanDocument = RestClient.connectAndGetXML(String.format(
					GlobalVals.QUERY_STRING_AD_VIDEO, site_zone[0],
					site_zone[1]));
			
			if (oceanDocument != null) {
				Log.d(LOG_TAG, "Full Ad document " + oceanDocument.asXML());
				final Node contentNode = oceanDocument.selectSingleNode(GlobalVals.XPATH_AD_CONTENT);

				Document adContentDocument;

				if (contentNode != null) {
					try {
						// The content node holds XML as escaped text, so it needs a second parse.
						adContentDocument = DocumentHelper.parseText(contentNode.getText());

						Log.d(LOG_TAG, "Ad preroll document " + adContentDocument.asXML());
						final Node querystringNode = adContentDocument.selectSingleNode(GlobalVals.XPATH_AD_PREROLL);

						if (querystringNode != null) {
							prerollString = querystringNode.getText();
						}
					} catch (DocumentException e) {
						Log.e(LOG_TAG, "XML was mal-formed");
						prerollString = null;
					}
				}
			}
		} catch (Exception x) {
			prerollString = null;
		}
		
		return prerollString;
	}

	/**
	 * Requests the URL with the app's user agent; the client follows redirects and leaves the last
	 * request and target host in the context. A non-200 final status rebuilds the URL from that
	 * host plus the request URI, a 200 returns the input unchanged, and any exception returns null
	 * so the caller can fall back.
	 */
	private String getPrerollStitchedVideoUrl(String videourl) {
		String returnURL = null;
		final HttpGet httpget = new HttpGet(videourl);
		httpget.setHeader("User-Agent", GlobalVals.userAgent);

		final HttpContext localContext = new BasicHttpContext();
		final HttpClient mHttpClient = new DefaultHttpClient();

		try {
			
			HttpResponse response = mHttpClient.execute(httpget, localContext);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute("http.request");
				HttpHost currentHost = (HttpHost) localContext.getAttribute("http.target_host");
				
				Log.v(LOG_TAG, "currenthost: " + currentHost.toURI());
				Log.v(LOG_TAG, "currentReq: " + currentReq.getURI());

				//create redirect string
				returnURL = currentHost.toURI() + currentReq.getURI();
			} else {
				returnURL = videourl;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return returnURL;
	}
	

	/**
	 * Keeps the network work of modifyVideoURL off the UI thread, then starts playback on the UI
	 * thread in onPostExecute.
	 */
	private class VideoUrlModifier extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... videourl) {
			final String videoURL = modifyVideoURL(videourl[0]);
	        return videoURL;
	    }

	    @Override
	    protected void onPostExecute(String videoURL) {
	    	videoView.setVideoPath(videoURL);
			MediaController mc = new MediaController(NightlyNewsVideoPlayer.this);
			if (mc != null) {
				mc.setMediaPlayer(videoView);
				videoView.setMediaController(mc);
				// The error listener is set here, before start, so playback failures reach
				// onError.
				videoView.setOnErrorListener(NightlyNewsVideoPlayer.this);
				videoView.requestFocus();
				videoView.start();
			} 
	    }
	    
	 }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Dismiss only if the dialog is still up, since onPrepared may already have closed it;
		// returning true marks the error handled, so the completion listener does not run and the
		// screen stays open.
		if (dialog.isShowing()) {
			dialog.dismiss();
			
		}
		Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.video_failure), Toast.LENGTH_LONG).show();
		return true;
	}
}
