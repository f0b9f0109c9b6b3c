/*
 * Reacts to three broadcast actions: it shows a network-failure dialog whose button finishes the
 * activity, or it hides or shows the progressBar view. Every handler casts the context to
 * Activity, so the receiver works only when the context it is given is an Activity.
 */
package com.eltevio.nightlynews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/**
 * Handles the START/STOP progress and network failure dialog messages
 */
public class NightlyNewsReceiver extends BroadcastReceiver
{
	public static final String SHOW_AND_KILL = "com.eltevio.nightlynews.broadcast.showandkill";
	public static final String STOP_PROGRESS_INDICATOR = "com.eltevio.nightlynews.broadcast.stopprogress";
	public static final String START_PROGRESS_INDICATOR = "com.eltevio.nightlynews.broadcast.startprogress";

	public void onReceive(Context context, Intent intent)
	{
		// compareTo returning 0 is string equality here; any other action matches none of the
		// branches and is ignored.
		if (intent.getAction().compareTo(SHOW_AND_KILL) == 0)
			showDialogAndKill(context);
		else if (intent.getAction().compareTo(STOP_PROGRESS_INDICATOR) == 0)
			stopProgress(context);
		else if (intent.getAction().compareTo(START_PROGRESS_INDICATOR) == 0)
			startProgress(context);
		
		// If this is an Activity, show the dialog right away
		if ( (intent.getAction().compareTo(SHOW_AND_KILL) == 0) && (context instanceof Activity))
			showDialogAndKill(context);
	}
	
	/**
	 * Shows a dialog; closing it finishes the activity
	 * 
	 * @param context
	 */
	private void showDialogAndKill(final Context context)
	{
		// The dialog is built on the given context, so it belongs to that activity's window.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.network_failure)
			   .setNegativeButton(R.string.close_app, new DialogInterface.OnClickListener() {
					// The dialog is dismissed before the activity is finished.
					public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						    ((Activity)context).finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * INVISIBLE hides the bar but keeps its layout space, so surrounding views do not shift.
	 */
	private void stopProgress(Context context)
	{
		((Activity)context).findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	}
	
	private void startProgress(Context context)
	{
		((Activity)context).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	}
}
