/*
 * Generic callback that receives a value of type T or an error.
 */
package com.eltevio.nightlynews.network;

public interface RestInterface<T> {
	public void receive(T instream);
	
	public void onError(Exception e);

}
