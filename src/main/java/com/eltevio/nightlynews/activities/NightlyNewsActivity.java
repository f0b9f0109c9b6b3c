/*
 * Builds a four-item options menu and sends each selection to an IntentFactory helper; activities
 * marked with Home get Home disabled, and Show in Browser starts disabled for subclasses to
 * enable.
 */
package com.eltevio.nightlynews.activities;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.eltevio.nightlynews.R;
import com.eltevio.nightlynews.utils.IntentFactory;

public class NightlyNewsActivity extends Activity {
	/**
	 * Used both as the item id and, by NightlyNews, as the index passed to menu.getItem, so it
	 * must stay equal to this item's position.
	 */
	final int MENU_SHOW_IN_BROWSER = 3;
	final int MENU_SEND_FEEDBACK = 2;
	final int MENU_REFER_FRIEND = 1;
	final int MENU_HOME = 0;
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_HOME, 0, "Home").setIcon(R.drawable.ic_menu_home);
                		
        // The Home marker means this activity already is home.
        if (this instanceof Home) {
			item.setEnabled(false);
		}
        
        //TODO i18n -- work my way through the strings.xml file
		menu.add(0, MENU_SEND_FEEDBACK, 1, "Send feedback").setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, MENU_REFER_FRIEND, 2, "Refer to friend").setIcon(R.drawable.ic_menu_invite);
		//TODO i18n -- work my way through the strings.xml file		
		menu.add(0, MENU_SHOW_IN_BROWSER, 2, "Show in Browser").setIcon(R.drawable.ic_menu_view).setEnabled(false);		
        return true;    	
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_HOME:
        	IntentFactory.goHome(this);
            return true;
                
        case MENU_REFER_FRIEND:
        	IntentFactory.referToFriendIntent(this);
            return true;
            
        case MENU_SEND_FEEDBACK:
        	IntentFactory.fireFeedbackIntent(this);
            return true;
            
        case MENU_SHOW_IN_BROWSER:
        	IntentFactory.showInBrowser(this);
            return true;
        }
        // Unknown ids return false so default handling continues.
        return false;
    }  	
}
