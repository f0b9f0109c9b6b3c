/*
 * Static helpers that build an Android intent and start it at once on the given context. They
 * cover a feedback email that carries device and version details, a recommendation email with a
 * store link, a share through a chooser, opening the current web view page in a browser, returning
 * to the main activity, and viewing an ad link in a new task. None of them returns a value.
 */
package com.eltevio.nightlynews.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.eltevio.nightlynews.activities.NightlyNews;
import com.eltevio.nightlynews.web.NightlyNewsWebView;

public final class IntentFactory {

	/**
	 * Two %s slots: the first takes GlobalVals.userAgent and the second takes the app version
	 * name.
	 */
	private static final String EMAIL_FEEDBACK_BODY = "\n\r\n\r\n\r\n\rMy device type is:-\n\r%s\n\rApp Version is:-\n\r%s";
	
	private static final String MARKET_URL = "https://market.android.com/details?id=com.example.nightlynews&hl=en";
	
	/**
	 * The %s slot takes MARKET_URL.
	 */
	private static final String EMAIL_FRIEND_BODY = "Try this cool app\n\r\n\r%s";
	
	private static final String EMAIL_FEEDBACK_ALIAS="app.feedback@newsapp.example";
	
	private static final String EMAIL_FEEDBACK_SUBJECT = "Nightly News for Android";
	
	private static final String SHARE = "Share";
	
	public static void fireFeedbackIntent(Context context) {
		
		// Stays null if the package lookup below fails, and in that case the body gets an empty
		// string in place of the version.
		String version = null;
		
        // creating new intent to send email
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Creating mail Id Array.
        String[] aEmailList = { EMAIL_FEEDBACK_ALIAS };

        // Putting values to intent.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        
        // email subject
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, EMAIL_FEEDBACK_SUBJECT);
        
        // message type.(Plain Message/ Text)
        emailIntent.setType("plain/text");
        
        try {
	   		version = context.getPackageManager().getPackageInfo(
			    		context.getPackageName(), 0 ).versionName; 
        } catch (PackageManager.NameNotFoundException ex) {}
		
		// If userAgent was never assigned, String.format writes the text null into that slot.
		String message = String.format(EMAIL_FEEDBACK_BODY, 
								GlobalVals.userAgent, (version == null?"":version));
        
        // add the text body in the message body
       	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        
        context.startActivity(emailIntent);

	}
	
	public static void referToFriendIntent(Context context) {
		
		// Unlike the feedback mail, no EXTRA_EMAIL is added, so the recipient is left blank.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // email subject
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, EMAIL_FEEDBACK_SUBJECT);
        
        // message type.(Plain Message/ Text)
        emailIntent.setType("plain/text");
        
		String message = String.format(EMAIL_FRIEND_BODY, MARKET_URL);
        // add the text body in the message body
       	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        
        context.startActivity(emailIntent);        
		
	}
	
	
	public static void fireShareIntent(Context context, String extraText, 
			String extraSubject){
		
		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
	    
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, extraSubject);
		
	    // The chooser titled SHARE lets the user pick the target app each time instead of using a
	    // saved default.
	    context.startActivity(Intent.createChooser(sharingIntent, SHARE));
	    
	}
	
	public static void showInBrowser(Context context){
		
		// Does nothing unless the context is the NightlyNews activity and it returns a web view;
		// the link opened is that view's current URL.
		if (context instanceof NightlyNews) {
			NightlyNews nn = (NightlyNews) context; 
			NightlyNewsWebView webView = nn.getWebView();
			if (webView != null) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(webView.getUrl()));
				context.startActivity(intent);				
			}
		}
		
	}

	public static void goHome(Context context){
		
		final Intent intent = new Intent(context, NightlyNews.class);
		// REORDER_TO_FRONT brings an existing NightlyNews instance in the task forward instead of
		// starting a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
		
	}

	public static void fireAdIntent(Context context, Uri uri) {
		final Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// NEW_TASK allows this call to start the activity from a context that is not itself an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);
		
		context.startActivity(intent);
	}
}
