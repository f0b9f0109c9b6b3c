package com.eltevio.nightlynews.activities;

/**
 * marker interface for the home activity. mainly used for enabling/disabling home icon 
 *
 */
interface Home {
	
}
