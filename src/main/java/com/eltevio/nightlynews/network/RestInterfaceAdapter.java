/*
 * Package-private base whose callbacks do nothing, so subclasses override only what they need.
 */
package com.eltevio.nightlynews.network;

abstract class RestInterfaceAdapter<T> implements RestInterface<T> {

	public void receive(T instream) {
		
	}

	public void onError(Exception e){
		
	}
	
}
